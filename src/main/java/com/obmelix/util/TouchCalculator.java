/*
 * Turns successive touch samples into per-event deltas, each measured against the previous sample.
 * One finger gives a drag offset; two fingers give a scale ratio and a rotation. A two-finger
 * sample clears the one-finger baseline, so the next single touch yields a null offset, and reset
 * clears both baselines.
 */
package com.obmelix.util;

import android.graphics.Point;

public final class TouchCalculator {

	private Point previouseTouchPoint = null;
	private double previousDistance = 0;
	private double previousAngleDegrees = 0;
	
	private Point offset = null;
	private float scaleRatios = 0;
	private float rotateDegrees = 0;
	
	public TouchCalculator() {
	}

	public void onSingleTouch(float x, float y) {
		if (previouseTouchPoint == null) {
			previouseTouchPoint = new Point(0, 0);
			offset = null;
		} else {
			// The offset is the truncated move since the last sample, so going from (10,20) to
			// (13,18) gives (3,-2).
			int dx = (int)(x - previouseTouchPoint.x);
			int dy = (int)(y - previouseTouchPoint.y);
			offset = new Point(dx, dy);
		}
		previouseTouchPoint.set((int)x, (int)y);
	}

	public void onMultiTouch(float x1, float y1, float x2, float y2) {
		double distance = getDistanceBetween2Point(x1, y1, x2, y2);
		double angleDegrees = getAngleBetween2Points(x1, y1, x2, y2);
		// A zero distance means there is no two-finger baseline yet, so the first sample reports
		// scale 1 and rotation 0. Moving from 100 px apart to 150 px apart gives scale 1.5.
		if (previousDistance == 0) {
			scaleRatios = 1;
			rotateDegrees = 0;
		} else {
			scaleRatios = (float)(distance / previousDistance);
			rotateDegrees = (float)(previousAngleDegrees - angleDegrees);
		}
		previouseTouchPoint = null;
		previousDistance = distance;
		previousAngleDegrees = angleDegrees;
	}
	
	public void reset() {
		previouseTouchPoint = null;
		previousDistance = 0;
	}
	
	public Point getOffset() {
		return offset;
	}

	public float getScaleRatios() {
		return scaleRatios;
	}

	public float getRotateDegrees() {
		return rotateDegrees;
	}
	
	private double getDistanceBetween2Point(float x1, float y1, float x2, float y2) {
		float x = x1 - x2;
		float y = y1 - y2;
		return Math.sqrt(x * x + y * y);
	}
	
	private double getAngleBetween2Points(float x1, float y1, float x2, float y2) {
		// atan2 takes the x difference first, so the angle is measured from the vertical axis.
		return Math.toDegrees(Math.atan2(x1 - x2, y1 - y2));
	}
}
