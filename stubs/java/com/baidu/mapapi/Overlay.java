// Stand-in for the Baidu map SDK's Overlay, used because the real SDK cannot be had here.
package com.baidu.mapapi;

import android.graphics.Canvas;

public class Overlay {
	public Overlay() {
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
