/*
 * Starts the system gallery picker or camera for an Activity, then turns the returned image into a
 * Bitmap. applyCameraAction picks a file under DCIM/Camera named to the second and stores it in a
 * static field that getBitmapFromCamera reads, so those calls must come in that order. When
 * setLimitSize has given a positive side, the image is measured, decoded with a computed sample
 * size and passed to ImageUtil.getCenterDropImage with the limits; otherwise it is decoded at full
 * size.
 */
package com.obmelix.parser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.obmelix.util.ImageUtil;
import com.obmelix.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class PhotoParser {

	private static final String TAG = "PhotoParser";

	private static final File PHOTO_DIR = new File(
			Environment.getExternalStorageDirectory() + "/DCIM/Camera");

	/**
	 * Static, so the last camera request from any PhotoParser decides which file
	 * getBitmapFromCamera reads. It stays null until applyCameraAction runs.
	 */
	private static File mCurrentPhotoFile;

	private static final SimpleDateFormat formatLocal = new SimpleDateFormat(
			"yyyy_MM_dd_HH_mm_ss");

	private int limitWidth;

	private int limitHeight;

	/**
	 * 设置限定的图片宽高，若不设置，则图片为原始大小
	 */
	public void setLimitSize(int width, int height) {
		limitWidth = width;
		limitHeight = height;
	}

	public void applyGalleryAction(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		try {
			// If no app handles the Intent, only the stack trace is printed and the caller gets no
			// result.
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException a) {
			a.printStackTrace();
		}
	}

	public void applyCameraAction(Activity activity, int requestCode) {
		// The folder is made beforehand because the camera writes straight to this file through
		// EXTRA_OUTPUT.
		if (!PHOTO_DIR.exists())
			PHOTO_DIR.mkdirs();
		mCurrentPhotoFile = new File(PHOTO_DIR,
				formatLocal.format(new Date()) + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(mCurrentPhotoFile));
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException a) {
			a.printStackTrace();
		}
	}

	public Bitmap getBitmapFromGallery(Context context, Intent intent) {
		Bitmap bitmap = null;
		Uri uri = intent.getData();

		ContentResolver resolver = context.getContentResolver();
		InputStream inputStream = null;
		// The full image is decoded only when both limits are unset. A single positive limit takes
		// the sampled path with the other value as given.
		if (limitWidth <= 0 && limitHeight <= 0) {
			try {
				inputStream = resolver.openInputStream(uri);
				bitmap = BitmapFactory.decodeStream(inputStream);
			} catch (FileNotFoundException e) {
			} finally {
				if (inputStream != null)
					try {
						inputStream.close();
					} catch (IOException e) {
					}
			}
		} else {
			Point pointOriginal = null;
			// This first stream only measures the image and is then closed. A fresh stream is
			// opened for decoding, since a consumed stream can't be read again.
			try {
				inputStream = resolver.openInputStream(uri);
				pointOriginal = ImageUtil.getImageSize(inputStream);
			} catch (FileNotFoundException e) {
			} finally {
				if (inputStream != null)
					try {
						inputStream.close();
					} catch (IOException e) {
					}
			}
			// A missing file or unreadable size returns null. FileNotFoundException is swallowed
			// throughout, so callers see only a null Bitmap.
			if (pointOriginal == null)
				return null;

			Log.i(TAG, "original size: " + pointOriginal);

			Point pointExpect = new Point(limitWidth, limitHeight);
			Log.i(TAG, "excepted size: " + limitWidth + ", " + limitHeight);

			int sampleSize = ImageUtil.getBestSampleSize(pointOriginal,
					pointExpect);

			try {
				inputStream = resolver.openInputStream(uri);
				bitmap = ImageUtil.getSampleBitmap(inputStream, sampleSize);
				bitmap = ImageUtil.getCenterDropImage(bitmap, limitWidth,
						limitHeight);
			} catch (FileNotFoundException e) {
			} finally {
				if (inputStream != null)
					try {
						inputStream.close();
					} catch (IOException e) {
					}
			}

		}
		return bitmap;
	}

	public Bitmap getBitmapFromCamera(Context context) {
		Bitmap bitmap = null;
		// With no earlier applyCameraAction, the result is null.
		if (mCurrentPhotoFile != null) {
			String path = mCurrentPhotoFile.getAbsolutePath();
			if (limitWidth <= 0 && limitHeight <= 0) {
				bitmap = BitmapFactory.decodeFile(path);
			} else {
				// Same measure, sample and crop steps as the gallery path, but read from the file
				// path.
				Point pointOriginal = ImageUtil.getImageSize(path);
				if (pointOriginal == null) {
					Log.i(TAG, "get photo size null");
					return bitmap;
				}

				Log.i(TAG, "original size: " + pointOriginal);

				Point pointExpect = new Point(limitWidth, limitHeight);
				Log.i(TAG, "excepted size: " + limitWidth + ", " + limitHeight);

				int sampleSize = ImageUtil.getBestSampleSize(pointOriginal,
						pointExpect);

				bitmap = ImageUtil.getSampleBitmap(path, sampleSize);
				bitmap = ImageUtil
						.getCenterDropImage(bitmap, limitWidth, limitHeight);
			}
		}
		return bitmap;
	}

}
