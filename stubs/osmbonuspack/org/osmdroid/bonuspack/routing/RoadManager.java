/*
 * Stand-in for osmbonuspack's RoadManager, which no package registry serves: only what this app
 * calls, written from its callers.
 */
package org.osmdroid.bonuspack.routing;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

public abstract class RoadManager {

	public abstract Road getRoad(ArrayList<GeoPoint> waypoints);

	/** A line through the road's points. */
	public static Polyline buildRoadOverlay(Road road) {
		Polyline polyline = new Polyline();
		polyline.setPoints(road.mRouteHigh);
		return polyline;
	}
}
