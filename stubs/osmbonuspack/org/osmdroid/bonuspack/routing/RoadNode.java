/*
 * Stand-in for osmbonuspack's RoadNode, which no package registry serves: one step of a road, where
 * it starts, its length in km and its duration in seconds.
 */
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

public class RoadNode {
	public GeoPoint mLocation;
	public double mLength;
	public double mDuration;

	@Override
	public String toString() {
		return mLocation + " " + mLength + "km " + mDuration + "s";
	}
}
