/*
 * Shows one remote image full screen with zoom, and lets the user save it as a PNG. onCreate
 * builds the views and starts PicLoadTask with the url extra. The task fetches and scales the
 * bitmap off the main thread, then hands it to the zoomable view and keeps it in pic. The save
 * button stays hidden until loading ends, and only then gets saveBtnClick, which starts
 * PicSaveTask with the kept bitmap. Both tasks show and hide the one PopupMsg progress dialog.
 */
package com.obmelix.app.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ZoomControls;

import com.obmelix.R;
import com.obmelix.dataaccess.Memory;
import com.obmelix.parser.HttpImageParser;
import com.obmelix.util.ImageUtil;
import com.obmelix.util.Log;
import com.obmelix.util.TimeUtil;
import com.obmelix.widget.TouchImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class PicActivity extends Activity {

	/**
	 * Built from the external storage path when the activity object is created; every saved image
	 * is written into this folder.
	 */
	private final String PIC_FOLDER = Environment.getExternalStorageDirectory() + "/obmelix/pic";

	static final String EXTRA_URL = "url";

	private TouchImageView ivPic;
	private ZoomControls zoomControls;
	private View btnSave;

	private Bitmap pic;
	private PopupMsg popupMsg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pic);

		// Makes sure the save folder exists before PicSaveTask writes a file into it.
		File folder = new File(PIC_FOLDER);
		if (!folder.exists()) {
			folder.mkdirs();
		}

		popupMsg = new PopupMsg(this, true);
		ivPic = (TouchImageView) findViewById(R.id.ivPic);
		ivPic.setCallback(new TouchImageView.CallBack() {

			@Override
			public void onZoomLevelChange(float zoomLevel) {
				// Keeps the zoom buttons in step with the view: zoom-in turns off at the maximum
				// level and zoom-out at the minimum.
				zoomControls.setIsZoomInEnabled(zoomLevel < ivPic.getMaxZoomLevel());
				zoomControls.setIsZoomOutEnabled(zoomLevel > ivPic.getMinZoomLevel());
			}
		});

		btnSave = findViewById(R.id.btnSave);
		// Hidden until PicLoadTask finishes, so there is nothing to save before an image arrives.
		btnSave.setVisibility(View.GONE);

		zoomControls = (ZoomControls) findViewById(R.id.zoomControls);
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ivPic.zoomIn();
			}
		});
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ivPic.zoomOut();
			}
		});

		// 取得图片url
		String url = getIntent().getStringExtra(EXTRA_URL);
		Log.i("PicActivity", "load pic from url " + url);
		// A missing or empty url starts no task, so no progress dialog appears and the view stays
		// empty.
		if (url != null && url.length() > 0) {
			new PicLoadTask().execute(url);
		}
	}

	// 处理返回事件
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-up of Back closes the screen, with the scale_out exit animation; key-down
		// and other keys go to the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			finish();
			overridePendingTransition(0, R.anim.scale_out);
		} else {
			return super.dispatchKeyEvent(event);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// The progress dialog may still be open if a task is running when the activity goes away.
		popupMsg.destoryProgressDialog();
		System.gc();
		super.onDestroy();
	}

	private final class PicLoadTask extends AsyncTask<String, Void, Bitmap> {

		protected Bitmap doInBackground(String... params) {
			Bitmap img = HttpImageParser.getImage(params[0]);
			// Scales the fetched bitmap with width -1 and the screen height stored in Memory.
			img = ImageUtil.getCenterDropImage(img, -1, Memory.screenHeight);
			return img;
		}

		@Override
		protected void onPreExecute() {
			btnSave.setVisibility(View.GONE);
			popupMsg.showProgressDialog(getString(R.string.loading));
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			popupMsg.hideProgressDialog();
			// Shown even when loading failed; in that case pic stays null and a click does
			// nothing.
			btnSave.setVisibility(View.VISIBLE);
			btnSave.setOnClickListener(saveBtnClick);
			if (result != null) {
				ivPic.importImg(result, Memory.screenWidth, Memory.screenHeight);
				pic = result;
			}
		}

	}

	private final View.OnClickListener saveBtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (pic != null) {
				new PicSaveTask().execute(pic);
			}
		}
	};

	private final class PicSaveTask extends AsyncTask<Bitmap, Void, Boolean> {

		protected Boolean doInBackground(Bitmap... params) {
			Bitmap bm = params[0];
			if (bm == null) {
				return false;
			}
			try {
				// Each save gets a new file named by TimeUtil.nowTimeFileName inside PIC_FOLDER.
				File file = new File(PIC_FOLDER, TimeUtil.nowTimeFileName());
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
				try {
					bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
					bos.flush();
				} finally {
					// Closed in finally so the stream is released even if compress or flush
					// throws; any IOException makes the task return false.
					bos.close();
				}
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		protected void onPreExecute() {
			// Drops the click listener so repeated taps can't start a second save; onPostExecute
			// does not restore it, so each loaded image can be saved only once.
			btnSave.setOnClickListener(null);
			popupMsg.showProgressDialog(getString(R.string.saving));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			popupMsg.hideProgressDialog();
			// A failed save shows no message; only success shows the saved toast for 3000.
			if (result) {
				popupMsg.showToat(R.drawable.icon_saved, getString(R.string.toast_save_success), 3000);
			}
		}

	}

}
