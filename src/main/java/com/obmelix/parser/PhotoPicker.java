/*
 * Lets a host pick a photo from the camera or gallery through a dialog, optionally crop it, and
 * receive it as a Bitmap. The picker never starts activities itself: it hands each Intent and
 * request code to OnPhotoPickEvent. The host must pass results back through isPhotoResult and
 * onActivityResult. Each result goes either to the platform crop activity, whose returned bitmap
 * is scaled and delivered at once, or to an AsyncTask. The AsyncTask decodes the image, sampling
 * and centre-cropping it when an expected size is set, and delivers it on the main thread through
 * OnPhotoResultEvent.
 */
package com.obmelix.parser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.obmelix.util.ImageUtil;
import com.obmelix.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class PhotoPicker implements DialogInterface.OnClickListener {

	private static final String TAG = "PhotoPicker";

	/**
	 * Request codes sent with each Intent; isPhotoResult recognises exactly these three.
	 */
	private final static int REQUEST_CAMERA = 21;

	private final static int REQUEST_GALLERY = 22;

	private final static int REQUEST_CROP = 23;

	private final static String IMAGE_UNSPECIFIED = "image/*";

	/**
	 * Longest crop output side; setAspectXY shrinks the other side from it.
	 */
	private final static int MAX_OUTPUT_SIZE = 380;

	private static final File PHOTO_DIR = new File(
			Environment.getExternalStorageDirectory() + "/DCIM/Camera");

	/**
	 * Set when the camera item is chosen and read when the camera result arrives. It stays null if
	 * this instance made no camera request.
	 */
	private File mCurrentPhotoFile;

	private Dialog dialog;

	private boolean isCropEnable;

	// 裁剪比例
	private int aspectX = 1;
	private int aspectY = 1;

	// 裁剪图片大小
	private int outputX = MAX_OUTPUT_SIZE;
	private int outputY = MAX_OUTPUT_SIZE;

	/**
	 * 这个值对应预加载的最终尺寸，为0则不根据目标尺寸优化截取加载，并裁剪，默认0
	 */
	private volatile int expectedWidth = 0;
	/**
	 * volatile because the AsyncTask decoders read these on a worker thread.
	 */
	private volatile int expectedHeight = 0;

	/**
	 * Without this listener nothing is launched, so set it before showing the dialog.
	 */
	private OnPhotoPickEvent onPhotoPickEvent;

	/**
	 * Without it, decoded and cropped photos are dropped.
	 */
	private OnPhotoResultEvent onPhotoResultEvent;

	public PhotoPicker(Context context) {
		initDialog(context, "Pick photo from", "Cancel", new String[] {
				"Camera", "Gallery" });
	}

	public PhotoPicker(Context context, int titleId, int cancelId, int itemsId) {
		String title = context.getString(titleId);
		String cancel = context.getString(cancelId);
		String[] items = context.getResources().getStringArray(itemsId);
		initDialog(context, title, cancel, items);
	}

	public PhotoPicker(Context context, String title, String cancel,
			String[] items) {
		initDialog(context, title, cancel, items);
	}

	private void initDialog(Context context, String title, String cancel,
			String[] items) {
		// The picker itself is the item listener, so item clicks reach onClick; Cancel only
		// dismisses.
		dialog = new AlertDialog.Builder(context).setTitle(title)
				.setNegativeButton(cancel, null).setItems(items, this)
				.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Item 0 is the camera and every other index opens the gallery, so item arrays must list
		// the camera first.
		if (which == 0) {
			// Each camera request writes over the same temp.PNG in DCIM/Camera.
			mCurrentPhotoFile = new File(PHOTO_DIR, "temp.PNG");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(mCurrentPhotoFile));
			startActivityForResult(intent, REQUEST_CAMERA);
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					IMAGE_UNSPECIFIED);
			startActivityForResult(intent, REQUEST_GALLERY);
		}
		dialog.dismiss();
	}

	private void startActivityForResult(Intent intent, int requestCode) {
		if (onPhotoPickEvent != null)
			onPhotoPickEvent.onRequestAPI(intent, requestCode);
	}

	public void setOnPhotoPickEvent(OnPhotoPickEvent event) {
		onPhotoPickEvent = event;
	}

	public void setOnPhotoResultEvent(OnPhotoResultEvent event) {
		onPhotoResultEvent = event;
	}

	public void setCropEnable(boolean cropEnable) {
		isCropEnable = cropEnable;
	}

	/**
	 * Resets both output sides to 380, then shrinks the shorter one by integer division to keep
	 * the ratio. For example, 4:3 gives 380x285, 3:4 gives 285x380, and 1:1 keeps 380x380.
	 */
	public void setAspectXY(int x, int y) {
		aspectX = x;
		aspectY = y;
		outputX = MAX_OUTPUT_SIZE;
		outputY = MAX_OUTPUT_SIZE;
		if (x > y)
			outputY = outputX * y / x;
		else if (x < y)
			outputX = outputY * x / y;
	}

	/**
	 * 根据长宽比设置预期最终尺寸，长宽都大于0，则按该尺寸优化裁剪加载。若只有一个大于0则优化另一个，为0则默认被优化，也可不必调用
	 */
	public void setExpectSize(int width, int height) {
		// Reads the current aspect, so call it after setAspectXY. A missing side is derived from
		// the other: aspect 4:3 with width 0 and height 300 gives width 400. With both sides unset
		// nothing is derived.
		expectedWidth = width;
		expectedHeight = height;
		if (width <= 0 && height > 0)
			expectedWidth = (int) (height * ((float) aspectX / aspectY));
		else if (width > 0 && height <= 0)
			expectedHeight = (int) (width * ((float) aspectY / aspectX));
	}

	public void showPhotoPickDialog() {
		dialog.show();
	}

	public void showPhotoPickDialog(int resid) {
		dialog.setTitle(resid);
		dialog.show();
	}

	public void showPhotoPickDialog(String title) {
		dialog.setTitle(title);
		dialog.show();
	}

	/**
	 * Lets the host send only this picker's results on to onActivityResult.
	 */
	public boolean isPhotoResult(int requestCode) {
		return requestCode == REQUEST_CAMERA || requestCode == REQUEST_GALLERY
				|| requestCode == REQUEST_CROP;
	}

	public void onActivityResult(final Context context, int requestCode,
			int resultCode, Intent data) {
		// A cancelled camera, gallery or crop ends without any callback.
		if (resultCode == Activity.RESULT_CANCELED)
			return;
		// Camera is handled before the data null check because, with EXTRA_OUTPUT, the image is in
		// the file and the result Intent may be null.
		if (requestCode == REQUEST_CAMERA) {
			Log.i(TAG, "load camera result: " + (mCurrentPhotoFile == null));
			if (mCurrentPhotoFile != null) {
				if (isCropEnable)
					startPhotoZoom(Uri.fromFile(mCurrentPhotoFile));
				else
					parseCameraResult(mCurrentPhotoFile.getAbsolutePath());
			}
		} else if (data != null) {
			// photo from gallery
			if (requestCode == REQUEST_GALLERY) {
				Log.i(TAG, "load gallery result");
				if (isCropEnable)
					startPhotoZoom(data.getData());
				else {
					ContentResolver resolver = context.getContentResolver();
					parseGalleryResult(resolver, data.getData());
				}
			}
			// photo clip result
			if (requestCode == REQUEST_CROP) {
				Log.i(TAG, "load zoom result");
				Bundle extras = data.getExtras();
				if (extras != null && extras.getParcelable("data") != null) {
					Bitmap photo = extras.getParcelable("data");

					// 获取字节数组
				    ByteArrayOutputStream baos = new ByteArrayOutputStream();  
				    photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);  
				    
				    Log.i(TAG, "original photo size: " + photo.getWidth() + ", " + photo.getHeight());
				    
				    // Scaling happens only when both expected sides are positive; otherwise the
				    // bitmap is delivered at the size the crop activity returned.
				    if (expectedWidth > 0 && expectedHeight > 0) {
				    	Log.i(TAG, "scale bitmap to " + expectedWidth + ", " + expectedHeight);
				    	photo = Bitmap.createScaledBitmap(photo, expectedWidth, expectedHeight, true);
				    }
					
					// Delivered synchronously on the calling thread, unlike the camera and gallery
					// paths.
					if (onPhotoResultEvent != null)
						onPhotoResultEvent.onPhotoGet(photo);
				} else
					Log.e(TAG, "photo null");
			}
		}
	}

	/**
	 * Asks the platform crop activity for the current aspect and output size. Its result returns
	 * under REQUEST_CROP through the same pick listener.
	 */
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CROP);
	}

	private void parseGalleryResult(final ContentResolver resolver,
			final Uri uri) {
		new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bitmap = null;
				InputStream inputStream = null;
				// With both expected sides unset, the image is decoded at full size. Otherwise it
				// is measured on one stream, then decoded with the computed sample size on a
				// second stream and centre-cropped to the expected size.
				if (expectedWidth <= 0 && expectedHeight <= 0) {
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
					// If the image can't be opened or measured, null is returned and onPostExecute
					// skips the callback.
					if (pointOriginal == null)
						return null;

					Log.i(TAG, "original photo size: " + pointOriginal);
					Log.i(TAG, "excepted size: " + expectedWidth + ", "
							+ expectedHeight);
					int sampleSize = ImageUtil.getBestSampleSize(pointOriginal,
							new Point(expectedWidth, expectedHeight));

					try {
						inputStream = resolver.openInputStream(uri);
						bitmap = ImageUtil.getSampleBitmap(inputStream,
								sampleSize);
						bitmap = ImageUtil.getCenterDropImage(bitmap,
								expectedWidth, expectedHeight);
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

			@Override
			protected void onPostExecute(Bitmap result) {
				// A null bitmap, such as one from a swallowed FileNotFoundException, produces no
				// callback at all.
				if (onPhotoResultEvent != null && result != null)
					onPhotoResultEvent.onPhotoGet(result);
			}

		}.execute((Void) null);
	}

	/**
	 * Same steps as parseGalleryResult, but reading the camera's output file by path.
	 */
	private void parseCameraResult(final String filePath) {
		new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Void... params) {
				Log.e(TAG, "doInBackground");

				Bitmap bitmap = null;

				if (expectedWidth <= 0 && expectedHeight <= 0) {
					bitmap = BitmapFactory.decodeFile(filePath);
				} else {
					Point pointOriginal = null;
					InputStream inputStream = null;
					try {
						inputStream = new FileInputStream(filePath);
						pointOriginal = ImageUtil.getImageSize(inputStream);
					} catch (FileNotFoundException e) {
					} finally {
						if (inputStream != null)
							try {
								inputStream.close();
							} catch (IOException e) {
							}
					}
					// If the file is missing or unreadable, this logs and returns null so no
					// callback fires.
					if (pointOriginal == null) {
						Log.i(TAG, "get photo size null");
						return null;
					}

					Log.i(TAG, "original photo size: " + pointOriginal);
					Log.i(TAG, "excepted size: " + expectedWidth + ", "
							+ expectedHeight);
					int sampleSize = ImageUtil.getBestSampleSize(pointOriginal,
							new Point(expectedWidth, expectedHeight));
					try {
						inputStream = new FileInputStream(filePath);
						bitmap = ImageUtil.getSampleBitmap(inputStream,
								sampleSize);
						bitmap = ImageUtil.getCenterDropImage(bitmap,
								expectedWidth, expectedHeight);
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

			@Override
			protected void onPostExecute(Bitmap result) {
				if (onPhotoResultEvent != null && result != null)
					onPhotoResultEvent.onPhotoGet(result);
			}

		}.execute((Void) null);
	}

	/**
	 * The host implements this to start the Intent for a result with the given request code.
	 */
	public interface OnPhotoPickEvent {
		public void onRequestAPI(Intent intent, int requestCode);
	}

	/**
	 * Receives the final bitmap; it is called only with a non-null photo.
	 */
	public interface OnPhotoResultEvent {
		public void onPhotoGet(Bitmap photo);
	}

}
