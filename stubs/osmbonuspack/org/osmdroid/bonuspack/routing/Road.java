/*
 * Stand-in for osmbonuspack's Road, which no package registry serves: a route's points, its
 * turn-by-turn nodes, its length in km and its duration in seconds.
 */
package org.osmdroid.bonuspack.routing;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class Road {
	public ArrayList<GeoPoint> mRouteHigh = new ArrayList<GeoPoint>();
	public ArrayList<RoadNode> mNodes = new ArrayList<RoadNode>();
	public double mLength;
	public double mDuration;
}
