// Stand-in for the Baidu map SDK's GeoPoint, used because the real SDK cannot be had here.
// Latitude and longitude in microdegrees.
package com.baidu.mapapi;

public class GeoPoint {
	final int latitudeE6;
	final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}
}
