// Stand-in for the Baidu map SDK's Projection, used because the real SDK cannot be had here.
// Not a map projection: points are placed around the view centre by a linear scale from the zoom
// (256 * 2^zoom pixels per 360 degrees).
package com.baidu.mapapi;

import android.graphics.Point;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint point, Point reuse) {
		Point out = reuse != null ? reuse : new Point();
		double pxPerDegree = 256.0 * Math.pow(2, mapView.zoom) / 360.0;
		GeoPoint c = mapView.center;
		double dLon = (point.longitudeE6 - c.longitudeE6) / 1E6;
		double dLat = (point.latitudeE6 - c.latitudeE6) / 1E6;
		out.x = (int) Math.round(mapView.getWidth() / 2.0 + dLon * pxPerDegree);
		out.y = (int) Math.round(mapView.getHeight() / 2.0 - dLat * pxPerDegree);
		return out;
	}
}
