/*
 * Stand-in for osmbonuspack's OSRMRoadManager, which no package registry serves: asks an OSRM
 * route service for the road through the waypoints and reads its answer.
 */
package org.osmdroid.bonuspack.routing;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class OSRMRoadManager extends RoadManager {
	private String mServiceUrl;

	/**
	 * The context is ignored in this stub; osmbonuspack's manager uses it for localized turn
	 * instructions.
	 */
	public OSRMRoadManager(Context context) {
	}

	public void setService(String serviceUrl) {
		mServiceUrl = serviceUrl;
	}

	/**
	 * GETs the service URL followed by "lon,lat;lon,lat..." and reads routes[0]: its encoded
	 * geometry, distance, duration and the steps of its legs. On failure the road is empty.
	 */
	@Override
	public Road getRoad(ArrayList<GeoPoint> waypoints) {
		StringBuilder url = new StringBuilder(mServiceUrl);
		for (int i = 0; i < waypoints.size(); i++) {
			url.append(i == 0 ? "" : ";").append(waypoints.get(i).getLongitude()).append(',')
					.append(waypoints.get(i).getLatitude());
		}
		Road road = new Road();
		try (InputStream in = new URL(url.toString()).openStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			JSONObject route = new JSONObject(body.toString("UTF-8")).getJSONArray("routes").getJSONObject(0);
			road.mRouteHigh = decodePolyline(route.getString("geometry"));
			road.mLength = route.getDouble("distance") / 1000;
			road.mDuration = route.getDouble("duration");
			JSONArray legs = route.getJSONArray("legs");
			for (int l = 0; l < legs.length(); l++) {
				JSONArray steps = legs.getJSONObject(l).getJSONArray("steps");
				for (int s = 0; s < steps.length(); s++) {
					JSONObject step = steps.getJSONObject(s);
					JSONArray location = step.getJSONObject("maneuver").getJSONArray("location");
					// Nodes get only location, length and duration here, whereas osmbonuspack also
					// fills each node's maneuver type and instructions.
					RoadNode node = new RoadNode();
					node.mLocation = new GeoPoint(location.getDouble(1), location.getDouble(0));
					node.mLength = step.getDouble("distance") / 1000;
					node.mDuration = step.getDouble("duration");
					road.mNodes.add(node);
				}
			}
		} catch (IOException | JSONException e) {
			Log.e("OSRMRoadManager", "No road: " + e);
		}
		return road;
	}

	/** Google's encoded polyline, 5 decimals. */
	static ArrayList<GeoPoint> decodePolyline(String encoded) {
		ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
		int index = 0, lat = 0, lng = 0;
		while (index < encoded.length()) {
			int[] value = new int[2];
			for (int k = 0; k < 2; k++) {
				int shift = 0, result = 0, b;
				do {
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				value[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += value[0];
			lng += value[1];
			points.add(new GeoPoint(lat / 1e5, lng / 1e5));
		}
		return points;
	}
}
