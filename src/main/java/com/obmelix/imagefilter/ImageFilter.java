/*
 * Loads the imagefilter native library once when the class initializes; the constructor passes the
 * source bitmap to native init, and every other method, including release, is implemented
 * natively.
 */
package com.obmelix.imagefilter;

import android.graphics.Bitmap;

public final class ImageFilter {

	static {
		System.loadLibrary("imagefilter");
	}

	public ImageFilter(Bitmap bitmap) {
		init(bitmap);
	}

	public native void goodOldDays(Bitmap mask);

	public native void impression();

	public native void lightEdge();

	public native void lomo(Bitmap mask);

	public native void original();

	public native void sketch();

	public native void zBlur();

	public native void years();

	public native void blackWhite();

	public native void film();

	public native void init(Bitmap source);

	public native void release();
}
