/*
 * Lets the user take or pick a photo, apply one of several image filters or turn it by quarter
 * turns, and save it to a cache file. onCreate either reuses the static srcImg or starts the
 * camera or gallery through PhotoParser. onActivityResult then receives the bitmap, and initFilter
 * wraps it in an ImageFilter shown in ivPic. Filter taps run FilterTask in the background,
 * rotation rebuilds the filter, and OK saves on a background task. Results go back through Memory:
 * photoCacheFileName holds the saved file name and filterType the chosen filter code, and leaving
 * without saving resets them to empty and 0.
 */
package com.obmelix.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.dataaccess.Memory;
import com.obmelix.imagefilter.ImageFilter;
import com.obmelix.parser.PhotoParser;
import com.obmelix.util.FileUtil;
import com.obmelix.util.ImageUtil;
import com.obmelix.util.Log;
import com.obmelix.util.TimeUtil;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 拍照，图片编辑
 */
public final class PhotoActivity extends Activity {
	private static final String TAG = "PhotoActivity";

	/**
	 * 调用摄像机
	 */
	static final int REQUEST_CAMERA = 11;

	/**
	 * 调用相册
	 */
	static final int REQUEST_GALLERY = 12;

	/**
	 * 打开拍照或选择照片的界面时传的extra参数，type的类型为int
	 */
	static final String EXTRA_REQUEST_PHOTO_TYPE = "type";
	/**
	 * 打开拍照或选择照片的界面时传的extra参数（指定图片的宽度），width的类型为int
	 */
	static final String EXTRA_WIDTH = "width";
	/**
	 * 打开拍照或选择照片的界面时传的extra参数（指定图片的高度），height的类型为int
	 */
	static final String EXTRA_HEIGHT = "height";

	private PopupMsg popupMsg;
	private ImageView ivPic;

	private ImageFilter filter;
	private final ArrayList<ImageView> filterIcons = new ArrayList<ImageView>();
	/**
	 * Set on the UI thread by FilterTask; while it is true, filter taps are ignored, so only one
	 * filter runs at a time.
	 */
	private volatile boolean isFilterRunning;

	private PhotoParser photoParser;

	// 避免内存换页后丢图
	private static Bitmap srcImg = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		this.setContentView(R.layout.photo);

		// Width and height default to 0 when the caller passes none, and the request type defaults
		// to the gallery.
		int width = getIntent().getIntExtra(EXTRA_WIDTH, 0);
		int height = getIntent().getIntExtra(EXTRA_HEIGHT, 0);
		int type = getIntent().getIntExtra(EXTRA_REQUEST_PHOTO_TYPE, REQUEST_GALLERY);

		popupMsg = new PopupMsg(this, false);

		ivPic = ((ImageView) findViewById(R.id.ivPic));

		findViewById(R.id.btnOK).setOnClickListener(btnClick);
		findViewById(R.id.btnCancel).setOnClickListener(btnClick);
		findViewById(R.id.btnRotateLeft).setOnClickListener(btnClick);
		findViewById(R.id.btnRotateRight).setOnClickListener(btnClick);

		/*****
		 * 不同的图片规格
		 ****************************************/
		photoParser = new PhotoParser();

		// A 1280x960 request is lowered to a 640x480 limit. saveImage later doubles any bitmap
		// with a 640 side, so such a photo ends up saved at 1280x960.
		if (width == 1280 && height == 960) {
			width = 640;
			height = 480;
		}
		photoParser.setLimitSize(width, height);

		// A bitmap still held in the static field from an earlier instance is shown again, and no
		// new photo is requested.
		if (srcImg != null) {
			initFilter(srcImg);
		} else {
			if (type == REQUEST_GALLERY) {
				photoParser.applyGalleryAction(this, REQUEST_GALLERY);
			} else {
				photoParser.applyCameraAction(this, REQUEST_CAMERA);
			}
		}

		String[] filterNames = getResources().getStringArray(R.array.entities_filter);
		// Icon backgrounds are matched by position: the i-th filter name takes filterIconsId[i].
		final int[] filterIconsId = { R.drawable.effects_0, R.drawable.effects_1, R.drawable.effects_2,
				R.drawable.effects_3, R.drawable.effects_4, R.drawable.effects_5, R.drawable.effects_6, R.drawable.effects_9 };

		LinearLayout filterLayout = ((LinearLayout) findViewById(R.id.filterLayout));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		lp.leftMargin = 5;
		lp.rightMargin = 5;
		View.OnClickListener itemClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// There is no filter until a photo has been loaded.
				if (filter == null || isFilterRunning) {
					return;
				}
				// The tag is the item index set in the loop below; the matching icon gets the
				// highlight image and every other icon is cleared.
				int type = (Integer) v.getTag();
				int i = 0;
				for (ImageView iv : filterIcons) {
					if (type == i) {
						iv.setImageResource(R.drawable.effects_bg);
					} else {
						iv.setImageBitmap(null);
					}
					i++;
				}
				new FilterTask().execute(type);
			}
		};
		LayoutInflater factory = LayoutInflater.from(this);
		for (int i = 0; i < filterNames.length; i++) {
			View item = factory.inflate(R.layout.filter_sample, null);
			item.setTag(i);
			item.setOnClickListener(itemClick);
			TextView txt = (TextView) item.findViewById(R.id.txt);
			txt.setText(filterNames[i]);
			ImageView img = (ImageView) item.findViewById(R.id.img);
			img.setBackgroundResource(filterIconsId[i]);
			filterLayout.addView(item, lp);
			filterIcons.add(img);
		}
		final HorizontalScrollView filterScroll = ((HorizontalScrollView) findViewById(R.id.filterScroll));
		filterScroll.setHorizontalScrollBarEnabled(false);
		final ImageView ivControl = ((ImageView) findViewById(R.id.ivControl));
		// The control button toggles the filter strip between visible and gone and swaps its own
		// icon to match.
		ivControl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (filterScroll.getVisibility() == View.VISIBLE) {
					filterScroll.setVisibility(View.GONE);
					ivControl.setImageResource(R.drawable.photo_show);
				} else {
					filterScroll.setVisibility(View.VISIBLE);
					ivControl.setImageResource(R.drawable.photo_updown);
				}
			}
		});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = true;
		// Back is handled on key-up by leaving without saving; the key-down for back is also
		// consumed and never passed to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			exitWithoutSaveImg();
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + ",+ " + resultCode + "," + data + ")");
		// Any result other than OK, such as a cancelled camera or gallery, closes the screen with
		// nothing saved.
		if (resultCode != RESULT_OK) {
			exitWithoutSaveImg();
		} else {
			if (requestCode == REQUEST_CAMERA) {
				// The bitmap goes straight into the static field; if either source returns null,
				// the screen closes.
				srcImg = photoParser.getBitmapFromCamera(this);
			} else if (requestCode == REQUEST_GALLERY) {
				srcImg = photoParser.getBitmapFromGallery(this, data);
			}

			if (srcImg != null) {
				Log.i(TAG, "photo size " + srcImg.getWidth() + ", " + srcImg.getHeight());

				initFilter(srcImg);
			} else {
				exitWithoutSaveImg();
			}
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		// srcImg is not cleared here, so it outlives this instance unless a save or exit has
		// already reset it.
		if (filter != null)
			filter.release();

		popupMsg.destoryProgressDialog();

		// 强制进行系统垃圾回收
		System.gc();
		super.onDestroy();
	}

	/**
	 * 初始化滤镜，显示图片
	 */
	private void initFilter(Bitmap bm) {
		// The old filter is released first, so only one ImageFilter is built over srcImg at a
		// time.
		if (filter != null) {
			filter.release();
			filter = null;
		}

		// Bitmaps that are not ARGB_8888 are converted through ImageUtil.toARGBImage, and srcImg
		// is set to the bitmap that the filter actually wraps.
		final boolean isARGBImg = bm.getConfig() == Bitmap.Config.ARGB_8888;

		if (isARGBImg) {
			srcImg = bm;
		} else {
			srcImg = ImageUtil.toARGBImage(bm);
		}

		filter = new ImageFilter(srcImg);

		ivPic.setImageBitmap(srcImg);
	}

	/**
	 * 用户放弃图片编辑
	 */
	private void exitWithoutSaveImg() {
		resetImageView();
		// Resetting the shared Memory fields tells the caller that nothing was chosen.
		Memory.filterType = 0;
		Memory.photoCacheFileName = "";

		finish();
	}

	/**
	 * 清空图像
	 */
	private void resetImageView() {
		ivPic.setImageBitmap(null);

		// An already recycled bitmap is not recycled again; the field is set to null so the next
		// onCreate asks for a new photo.
		if (srcImg != null && !srcImg.isRecycled()) {
			srcImg.recycle();
		}

		srcImg = null;
	}

	private void saveImage() {
		if (srcImg == null) {
			Log.e(TAG, "bitmap null");
			popupMsg.showToat(R.drawable.icon_error, getString(R.string.toast_null_pic), 2000);
		} else {
			new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... params) {
					final int w = srcImg.getWidth();
					final int h = srcImg.getHeight();
					// For example, a 640x480 bitmap is saved as 1280x960, while a bitmap with
					// neither side equal to 640 keeps its size.
					if (w == 640 || h == 640) {
						android.util.Log.i(TAG, "scale photo double size to (1280,960) from (" + w + ", " + h + ")");
						srcImg = Bitmap.createScaledBitmap(srcImg, srcImg.getWidth() * 2, srcImg.getHeight() * 2, true);
					}
					// The file name comes from the current time and the quality is 80; on
					// IOException an empty name marks the failure.
					String cacheName = TimeUtil.nowTimeFileName();
					String fileName;
					try {
						FileUtil.getInstance().saveImage(srcImg, cacheName, 80);
						fileName = cacheName;
					} catch (IOException e) {
						fileName = "";
					}

					return fileName;
				}

				@Override
				protected void onPreExecute() {
					popupMsg.showProgressDialog(getString(R.string.saving));
				}

				@Override
				protected void onPostExecute(String result) {
					popupMsg.hideProgressDialog();
					// Only a successful save clears the image, publishes the file name and
					// finishes; if the save failed, the screen stays open.
					if (result.length() > 0) {
						Log.d(TAG, "save bitmap to: " + result);
						resetImageView();
						Memory.photoCacheFileName = result;
						finish();
					}
				}
			}.execute();
		}
	}

	private void rotateImage(float degrees) {
		if (srcImg == null) {
			Log.e(TAG, "bitmap null");
			popupMsg.showToat(R.drawable.icon_error, getString(R.string.toast_null_pic), 2000);
		} else {
			// Rotation starts a fresh filter over the turned bitmap: the old filter gets
			// original() and is released, filterType goes back to 0, and every icon highlight is
			// cleared.
			if (filter != null) {
				filter.original();
				filter.release();
				filter = null;
			}
			Memory.filterType = 0;
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			// Builds a new bitmap turned by the given degrees: -90 from the left button, 90 from
			// the right.
			srcImg = Bitmap.createBitmap(srcImg, 0, 0, srcImg.getWidth(), srcImg.getHeight(), matrix, true);
			ivPic.setImageBitmap(srcImg);

			// init image filter
			filter = new ImageFilter(srcImg);

			for (ImageView iv : filterIcons) {
				iv.setImageBitmap(null);
			}
		}
	}

	private final View.OnClickListener btnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnOK:
				saveImage();
				break;
			case R.id.btnCancel:
				exitWithoutSaveImg();
				break;
			case R.id.btnRotateLeft:
				rotateImage(-90);
				break;
			case R.id.btnRotateRight:
				rotateImage(90);
				break;
			}
		}
	};
	private final class FilterTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the flag is set before the next tap
			// is checked.
			isFilterRunning = true;
			popupMsg.showProgressDialog(getString(R.string.loading));
		}

		@Override
		protected void onPostExecute(Void result) {
			isFilterRunning = false;
			popupMsg.hideProgressDialog();
			// ivPic gets no new bitmap; invalidate makes it redraw the bitmap it already shows.
			ivPic.invalidate();
		}

		@Override
		protected Void doInBackground(Integer... params) {
			// The tap index does not map to the same filterType code: index 2 stores 3, 3 stores
			// 2, 4 stores 5, 5 stores 4 and 7 stores 9. Index 0, and any index not listed, stores
			// 0 and calls original().
			switch (params[0]) {
			case 1:
				Memory.filterType = 1;
				// The lomo and good-old-days masks are decoded from resources for one run and
				// recycled right after it.
				final Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.lomo_mask);
				filter.lomo(bm);
				bm.recycle();
				break;
			case 2:
				Memory.filterType = 3;
				filter.film();
				break;
			case 3:
				Memory.filterType = 2;
				filter.impression();
				break;
			case 4:
				Memory.filterType = 5;
				filter.years();
				break;
			case 5:
				Memory.filterType = 4;
				filter.blackWhite();
				break;
			case 6:
				Memory.filterType = 6;
				final Bitmap bm2 = BitmapFactory.decodeResource(getResources(), R.drawable.good_old_days_mask);
				filter.goodOldDays(bm2);
				bm2.recycle();
				break;
			case 7:
				Memory.filterType = 9;
				filter.lightEdge();
				break;
			default:
				Memory.filterType = 0;
				filter.original();
				break;
			}
			return null;
		}

	}
}
