/*
 * Loads bitmaps from http URLs or local paths and applies them to Android views. getUrlImage
 * caches downloads through FileUtil when isSdcardEnable reports true, and getImage chooses URL or
 * local loading by prefix. The public setImage and setViewBackground calls wrap a view, a URL and
 * an optional size in an AsyncImage, whose type code selects how setImage(AsyncImage) applies the
 * result on a pooled worker thread. setImageByAsyncTask uses AsyncTask instead of the pool.
 */
package com.obmelix.parser;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.obmelix.entity.AsyncImage;
import com.obmelix.util.FileUtil;
import com.obmelix.util.ImageUtil;
import com.obmelix.util.Log;
import com.obmelix.util.MD5;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HttpImageParser {
	/**
	 * 线程池
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(2);
	private static final String HTTP_PREFIX = "http";
	private static final String PIC_SUFFIX = ".png";

	/**
	 * 网络请求并保存
	 * 
	 * @param urlString
	 * @return
	 */
	public static Bitmap getUrlImage(String urlString) {
		Bitmap img = null;
		if (null == urlString || urlString.length() == 0) {
			return img;
		}
		// The cache file name is the MD5 of the full URL plus .png, so the same URL always maps to
		// the same file.
		String filename = MD5.getMD5(urlString) + PIC_SUFFIX;
		if (FileUtil.getInstance().isSdcardEnable()) {
			if (FileUtil.getInstance().isFileExist(filename)) {
				img = FileUtil.getInstance().loadImage(filename);
			} else {
				img = ImageUtil.getHttpBitmap(urlString);
				if (img != null) {
					try {
						FileUtil.getInstance().saveImage(img, filename);
					} catch (IOException e) {
					}
				}
			}
		} else {
			// When the storage check fails, every call downloads and nothing is cached.
			img = ImageUtil.getHttpBitmap(urlString);
		}
		return img;
	}

	/**
	 * 加载图片
	 * 
	 * @param source
	 * @return
	 */
	public static Bitmap getImage(String source) {
		// The plain http prefix also matches https URLs; anything else is treated as a local file
		// name, and a null source throws NullPointerException here.
		if (source.startsWith(HTTP_PREFIX)) {
			return getUrlImage(source);
		} else {
			return FileUtil.getInstance().loadImage(source);
		}
	}

	/**
	 * 加载网络图片
	 * 
	 * @param iView
	 * @param url
	 */
	public static void setImage(ImageView iView, String url) {
		AsyncImage asyncImage = new AsyncImage();
		// Type codes read by setImage(AsyncImage): 1 image bitmap, 2 cropped image, 3 background,
		// 4 cropped background, 5 rounded-corner background.
		asyncImage.setType(1);
		asyncImage.setView(iView);
		asyncImage.setUrl(url);
		sendMsg(asyncImage);
	}

	/**
	 * 加载网络图片
	 * 
	 * @param iView
	 * @param url
	 * @param width
	 * @param height
	 */
	public static void setImage(ImageView iView, String url, int width, int height) {
		if (null == url || url.length() == 0) {
			return;
		}
		AsyncImage asyncImage = new AsyncImage();
		asyncImage.setType(2);
		asyncImage.setView(iView);
		asyncImage.setUrl(url);
		asyncImage.setWidth(width);
		asyncImage.setHeight(height);
		sendMsg(asyncImage);
	}

	/**
	 * 设置背景
	 * 
	 * @param view
	 * @param url
	 */
	@SuppressWarnings("deprecation")
	public static void setViewBackground(View view, String url) {
		if (null == url || url.length() == 0) {
			return;
		}
		AsyncImage asyncImage = new AsyncImage();
		asyncImage.setType(3);
		asyncImage.setView(view);
		asyncImage.setUrl(url);
		sendMsg(asyncImage);
	}

	/**
	 * 设置背景
	 * 
	 * @param view
	 * @param url
	 * @param width
	 * @param height
	 */
	@SuppressWarnings("deprecation")
	public static void setViewBackground(View view, String url, int width, int height) {
		if (null == url || url.length() == 0) {
			return;
		}
		AsyncImage asyncImage = new AsyncImage();
		asyncImage.setType(4);
		asyncImage.setView(view);
		asyncImage.setUrl(url);
		asyncImage.setWidth(width);
		asyncImage.setHeight(height);
		sendMsg(asyncImage);
	}

	/**
	 * 多线程加载
	 * 
	 * @param asyncImage
	 */
	private static void sendMsg(final AsyncImage asyncImage) {
		// Runs the load on a pool thread; setImage(AsyncImage) posts each view update back through
		// View.post because Android views must be changed on the main thread.
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				Log.v("AsyncImage", "load bitmap from url:" + asyncImage.getUrl());
				setImage(asyncImage);
			}
		});
	}

	/**
	 * 加载图片
	 * 
	 * @param asyncImage
	 */
	private static void setImage(AsyncImage asyncImage) {
		final Bitmap b = HttpImageParser.getImage(asyncImage.getUrl());
		switch (asyncImage.getType()) {
		case 1:
			if (b != null) {
				final ImageView iView = (ImageView) asyncImage.getView();
				iView.post(new Runnable() {
					@Override
					public void run() {
						iView.setImageBitmap(b);
					}
				});
			}
			break;
		case 2:
			// Cropping to the requested width and height happens on the worker thread before
			// posting; a null result skips the view update.
			final Bitmap b2 = ImageUtil.getCenterDropImage(b, asyncImage.getWidth(), asyncImage.getHeight());
			if (b2 != null) {
				final ImageView iView = (ImageView) asyncImage.getView();
				iView.post(new Runnable() {
					@Override
					public void run() {
						iView.setImageBitmap(b2);
					}
				});
			}
			break;
		case 3:
			if (b != null) {
				final View view = asyncImage.getView();
				view.post(new Runnable() {
					@Override
					@SuppressWarnings("deprecation")
					public void run() {
						// BitmapDrawable(Bitmap) is a deprecated constructor, which is why these
						// methods carry the suppression annotations.
						view.setBackgroundDrawable(new BitmapDrawable(b));
					}
				});
			}
			break;
		case 4:
			final Bitmap b4 = ImageUtil.getCenterDropImage(b, asyncImage.getWidth(), asyncImage.getHeight());
			if (b4 != null) {
				final View view = asyncImage.getView();
				view.post(new Runnable() {
					@Override
					@SuppressWarnings("deprecation")
					public void run() {
						view.setBackgroundDrawable(new BitmapDrawable(b4));
					}
				});
			}
			break;
		case 5:
			// Rounds the corners with radius 10 before using the bitmap as the background.
			final Bitmap b5 = ImageUtil.toRoundCorner(b, 10);
			if (b5 != null) {
				final View view = asyncImage.getView();
				view.post(new Runnable() {
					@Override
					@SuppressWarnings("deprecation")
					public void run() {
						view.setBackgroundDrawable(new BitmapDrawable(b5));
					}
				});
			}
			break;
		}
	}

	/**
	 * 使用AsyncTask加载图片
	 * 
	 * @param view
	 * @param url
	 */
	public static void setImageByAsyncTask(final ImageView view, String url) {
		if (null == url || url.length() == 0) {
			return;
		}

		// doInBackground runs off the main thread and onPostExecute runs on it, so the view is set
		// directly; this path does not use the shared two-thread pool.
		AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... res) {
				return HttpImageParser.getImage(res[0]);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				if (result != null) {
					view.setImageBitmap(result);
				}
			}
		};
		task.execute(url);
	}
}
