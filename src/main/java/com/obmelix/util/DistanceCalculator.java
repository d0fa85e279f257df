/*
 * Measures the distance from the stored current position to a point with the haversine formula on
 * a sphere of the earth's mean radius, then formats it for display.
 */
package com.obmelix.util;

import com.obmelix.dataaccess.Memory;

public final class DistanceCalculator {

	/** Mean radius of the earth, in metres. */
	private static final double EARTH_RADIUS = 6371000;

	/**
	 * Distance from the current position (Memory.la, Memory.lo) to the point, for display: whole
	 * metres under 1 km ("350m"), kilometres with one decimal above ("1.2km").
	 */
	public static String getDistance(double la, double lo) {
		double meters = getDistance(Memory.la, Memory.lo, la, lo);
		if (meters < 1000) {
			// The cast truncates, so 999.9 m shows as "999m" and does not round up to "1.0km".
			return (int) meters + "m";
		}
		return StringUtil.subDecimal(meters / 1000, 1) + "km";
	}

	/**
	 * Great-circle distance in metres between two points given in degrees (haversine).
	 */
	public static double getDistance(double la1, double lo1, double la2, double lo2) {
		double dLa = Math.toRadians(la2 - la1);
		double dLo = Math.toRadians(lo2 - lo1);
		double a = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(Math.toRadians(la1))
				* Math.cos(Math.toRadians(la2)) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
		// This gives the central angle times the radius; for example, one degree of latitude comes
		// to about 111195 m.
		return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
