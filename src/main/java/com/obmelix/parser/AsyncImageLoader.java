/*
 * Each call first checks a map of soft references guarded by its own lock, then hands a miss to a
 * two-thread pool. The pool downloads through HttpImageParser.getImage, stores the result and
 * passes it to setIfCurrent, which is the only place a bitmap reaches a view. After finish the map
 * is empty and the pool is shut down, so loadBitmap does nothing more.
 */
package com.obmelix.parser;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Loads the image whose address (an http URL or a file name in the cache folder) is the String tag
 * of an ImageView, off the UI thread, and keeps what it loaded in memory. List rows are recycled,
 * so the image is only set if the view's tag still names it when it arrives.
 */
public final class AsyncImageLoader {

	/**
	 * The garbage collector can reclaim these bitmaps under memory pressure; getCached removes a
	 * cleared or recycled entry the next time it is looked up.
	 */
	private final HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	private final ExecutorService executorService = Executors.newFixedThreadPool(2);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void loadBitmap(final ImageView view) {
		final Object tag = view.getTag();
		if (!(tag instanceof String) || ((String) tag).length() == 0) {
			return;
		}
		final String url = (String) tag;

		Bitmap cached = getCached(url);
		if (cached != null) {
			setIfCurrent(view, url, cached);
			return;
		}
		if (executorService.isShutdown()) {
			return;
		}
		try {
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					// Skipped if the row was given another image while waiting.
					if (!url.equals(view.getTag())) {
						return;
					}
					// The cache is looked up again because another task for the same URL may have
					// finished while this one waited in the queue.
					Bitmap b = getCached(url);
					if (b == null) {
						try {
							b = HttpImageParser.getImage(url);
						} catch (Exception e) {
						} catch (OutOfMemoryError e) {
						}
						// A failed download is neither cached nor shown, and neither is a result
						// that arrives after finish, so a shut-down loader does not refill the map
						// that finish cleared.
						if (b == null || executorService.isShutdown()) {
							return;
						}
						synchronized (cache) {
							cache.put(url, new SoftReference<Bitmap>(b));
						}
					}
					setIfCurrent(view, url, b);
				}
			});
		} catch (RejectedExecutionException e) {
			// finish() ran meanwhile.
		}
	}

	/** Stops loading and drops the cached images; the loader loads nothing afterwards. */
	public void finish() {
		executorService.shutdownNow();
		synchronized (cache) {
			cache.clear();
		}
	}

	private Bitmap getCached(String url) {
		synchronized (cache) {
			SoftReference<Bitmap> ref = cache.get(url);
			if (ref == null) {
				return null;
			}
			Bitmap b = ref.get();
			if (b == null || b.isRecycled()) {
				cache.remove(url);
				return null;
			}
			return b;
		}
	}

	private void setIfCurrent(final ImageView view, final String url, final Bitmap b) {
		Runnable set = new Runnable() {
			@Override
			public void run() {
				if (url.equals(view.getTag())) {
					view.setImageBitmap(b);
				}
			}
		};
		// On a cache hit from the UI thread the bitmap is set at once; from a pool thread it is
		// posted, because only the main thread may touch the view. The tag is compared again at
		// that moment.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			set.run();
		} else {
			handler.post(set);
		}
	}
}
