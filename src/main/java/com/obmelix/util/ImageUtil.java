/*
 * Static bitmap helpers that share no state between calls. getImageSize reads only the header,
 * getBestSampleSize turns that size into a subsampling factor, and getSampleBitmap decodes with
 * that factor. The other helpers fetch a bitmap or reshape one, and each returns a new object; the
 * one exception is getCenterDropImage with no target size, which returns its input.
 */
package com.obmelix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ImageUtil {

	private static final int TIMEOUT = 15000;

	/**
	 * The bitmap stretched to width x height. A height of -1 (or less) follows the bitmap's
	 * aspect ratio at that width. A null bitmap gives null.
	 */
	@SuppressWarnings("deprecation")
	public static Drawable expandBitmap(Bitmap bm, int width, int height) {
		if (bm == null) {
			return null;
		}
		if (height <= 0) {
			// For example, a 400x300 bitmap at width 200 gets height 150; Math.max keeps the
			// result at 1 pixel or more.
			height = Math.max(1, Math.round((float) width * bm.getHeight() / bm.getWidth()));
		}
		return new BitmapDrawable(Bitmap.createScaledBitmap(bm, width, height, true));
	}

	/** An ARGB_8888 copy, as the image filters need it. */
	public static Bitmap toARGBImage(Bitmap bm) {
		// true asks for a mutable copy, so the filters can write pixels into it while the original
		// stays untouched.
		return bm.copy(Bitmap.Config.ARGB_8888, true);
	}

	/**
	 * Scales the bitmap to cover width x height and crops the centre. A side of -1 (or less)
	 * follows the aspect ratio of the other; with both so, the bitmap is returned as it is. A null
	 * bitmap gives null.
	 */
	public static Bitmap getCenterDropImage(Bitmap src, int width, int height) {
		if (src == null) {
			return null;
		}
		int srcW = src.getWidth();
		int srcH = src.getHeight();
		if (width <= 0 && height <= 0) {
			return src;
		}
		if (width <= 0) {
			// The missing side is derived from the source's aspect ratio, so no cropping happens:
			// for example, an 800x600 source at height 300 gets width 400.
			width = Math.max(1, Math.round((float) height * srcW / srcH));
		} else if (height <= 0) {
			height = Math.max(1, Math.round((float) width * srcH / srcW));
		}
		// The part of the source with the target's aspect ratio, centred.
		Rect from;
		// The aspect ratios are compared by cross-multiplying in long, which avoids both float
		// rounding and int overflow. A wider source loses its left and right sides; a taller one
		// loses its top and bottom.
		if ((long) srcW * height > (long) srcH * width) {
			// For example, 1000x500 to 200x200: since 1000*200 > 500*200, w = 500*200/200 = 500,
			// and the source x range is 250 to 750.
			int w = (int) ((long) srcH * width / height);
			from = new Rect((srcW - w) / 2, 0, (srcW - w) / 2 + w, srcH);
		} else {
			int h = (int) ((long) srcW * height / width);
			from = new Rect(0, (srcH - h) / 2, srcW, (srcH - h) / 2 + h);
		}
		// getConfig can return null for some decoded formats, in which case ARGB_8888 is used.
		Bitmap.Config config = src.getConfig() != null ? src.getConfig() : Bitmap.Config.ARGB_8888;
		Bitmap result = Bitmap.createBitmap(width, height, config);
		new Canvas(result).drawBitmap(src, from, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}

	/** A copy with corners rounded to radius pixels, transparent outside. A null bitmap gives null. */
	public static Bitmap toRoundCorner(Bitmap bm, int radius) {
		if (bm == null) {
			return null;
		}
		Bitmap result = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
		// An opaque rounded rectangle is painted first; SRC_IN then keeps the bitmap's pixels only
		// where that shape has alpha, which leaves the corners transparent.
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bm, rect, rect, paint);
		return result;
	}

	/**
	 * Downloads and decodes the image at url. Null on any failure. It blocks, so it must run off
	 * the UI thread.
	 */
	public static Bitmap getHttpBitmap(String url) {
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Any status other than 200 gives null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			is = conn.getInputStream();
			return BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			// An image too large to decode fails as OutOfMemoryError, which is not an Exception
			// and so needs its own catch.
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Width (x) and height (y) of the image in the stream, read from its header; null if unreadable. */
	public static Point getImageSize(InputStream is) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Only outWidth and outHeight are filled; no pixel memory is allocated.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, opts);
		return toSize(opts);
	}

	/** Width (x) and height (y) of the image file, read from its header; null if unreadable. */
	public static Point getImageSize(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		return toSize(opts);
	}

	private static Point toSize(BitmapFactory.Options opts) {
		// A failed header read leaves outWidth and outHeight at -1, which this check rejects.
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		return new Point(opts.outWidth, opts.outHeight);
	}

	/**
	 * The largest power of two (at least 1) by which the original can be subsampled while it still
	 * covers the expected size. A side of 0 or less in expected sets no limit; with both so, 1.
	 */
	public static int getBestSampleSize(Point original, Point expected) {
		int sampleSize = 1;
		if (expected.x <= 0 && expected.y <= 0) {
			return sampleSize;
		}
		// Keeps doubling while half the current size still meets both targets. For example,
		// 4000x3000 against 500x500: 2000x1500 passes, 1000x750 passes, 500x375 fails on y, so the
		// result is 4.
		while (covers(original.x / (sampleSize * 2), expected.x) && covers(original.y / (sampleSize * 2), expected.y)) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	private static boolean covers(int size, int expected) {
		// With an expected side of 0 or less, only size >= 1 limits the loop, and it stops once
		// the halved side reaches 0.
		return size >= 1 && size >= expected;
	}

	/** Decodes the stream subsampled by sampleSize; null if it cannot be decoded. */
	public static Bitmap getSampleBitmap(InputStream is, int sampleSize) {
		return BitmapFactory.decodeStream(is, null, sampleOptions(sampleSize));
	}

	/** Decodes the file subsampled by sampleSize; null if it cannot be decoded. */
	public static Bitmap getSampleBitmap(String path, int sampleSize) {
		return BitmapFactory.decodeFile(path, sampleOptions(sampleSize));
	}

	private static BitmapFactory.Options sampleOptions(int sampleSize) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sampleSize;
		return opts;
	}
}
