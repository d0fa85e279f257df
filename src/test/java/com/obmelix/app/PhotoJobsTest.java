/*
 * Runs PhotoActivity as the app uses it and checks the pictures it produces pixel by pixel.
 * MediaStore registers each file under a numbered content Uri with the shadow content resolver, so
 * the camera's output Uri and a gallery pick both read and write a real file. writePicture
 * supplies a 1600x1200 JPEG that is blue on the left half and green on the right. The first test
 * goes from the home timeline through the camera, every filter, a rotation and saving, to the post
 * showing the saved file; the second feeds a gallery pick to three size requests and checks the
 * sample size and the centre crop.
 */
package com.obmelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.obmelix.R;
import com.obmelix.app.activity.MainActivity;
import com.obmelix.app.activity.PhotoActivity;
import com.obmelix.app.activity.timeline.HomeTimelineActivity;
import com.obmelix.app.activity.timeline.SubmitActivity;
import com.obmelix.dataaccess.Memory;
import com.obmelix.host.Host;
import com.obmelix.util.FileUtil;
import com.obmelix.util.ImageUtil;
import com.obmelix.widget.BloomButton;

/**
 * Take or pick a photo, apply each filter (the native libimagefilter), rotate, save; the
 * caller gets the file. The camera, the gallery and the media store are other apps: the run
 * answers their intents with a picture file, as they would. Also the sample and crop sizes.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {


	/**
	 * The system's media store as the camera and the gallery use it: a content Uri for each file
	 * it is asked to scan or is given, and the file's bytes behind that Uri.
	 */
	public static class MediaStore extends ContentProvider {
		private static int count;

		static Uri add(File file) {
			Uri uri = Uri.parse("content://media/external/images/media/" + ++count);
			ShadowContentResolver media = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
			// Each supplier opens a new stream on every request, so a file can be written and then
			// read back any number of times; failures to open become IllegalStateException because
			// the supplier cannot throw checked exceptions.
			media.registerInputStreamSupplier(uri, () -> open(() -> new FileInputStream(file)));
			media.registerOutputStreamSupplier(uri, () -> open(() -> new FileOutputStream(file)));
			return uri;
		}

		private static <T> T open(Callable<T> stream) {
			try {
				return stream.call();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A camera's picture: left half blue, right half green, 1600x1200, as JPEG. */
	private static void writePicture(OutputStream out) throws Exception {
		// The split at 800 puts the colour seam exactly on the middle column. Blue
		// rgb(100,150,220) has a luma of 143 and green rgb(40,120,50) has 88.
		Bitmap bm = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		c.drawColor(Color.rgb(100, 150, 220));
		Paint p = new Paint();
		p.setColor(Color.rgb(40, 120, 50));
		c.drawRect(800, 0, 1600, 1200, p);
		bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
		// The stream is closed here, so callers hand it over and must not use it afterwards.
		out.close();
	}

	/**
	 * A fresh process: FileUtil keeps the folder of the first run that used it, and each run has
	 * its own cache directory; so it starts anew before the photo run and after each.
	 */
	@After
	public void freshFileCache() throws Exception {
		Field single = FileUtil.class.getDeclaredField("singleInstance");
		single.setAccessible(true);
		single.set(null, null);
	}

	private static int[] pixels(Bitmap bm) {
		int[] px = new int[bm.getWidth() * bm.getHeight()];
		bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
		return px;
	}

	private static int luma(int c) {
		// Integer Rec. 601 weights in thousandths; for rgb(100,150,220) this is (29900 + 88050 +
		// 25080) / 1000 = 143.
		return (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
	}

	private static boolean sepia(int c) {
		// Requires red ≥ green ≥ blue with red strictly above blue, so a pure grey pixel fails.
		return Color.red(c) >= Color.green(c) && Color.green(c) >= Color.blue(c) && Color.red(c) > Color.blue(c);
	}

	/**
	 * Every pixel must have three equal channels; a single coloured pixel makes this false.
	 */
	private static boolean grey(int[] px) {
		for (int c : px) {
			if (Color.red(c) != Color.green(c) || Color.green(c) != Color.blue(c)) {
				return false;
			}
		}
		return true;
	}

	private static void tap(View v) {
		v.performClick();
		// The wait reads ShadowDialog's latest dialog, so a dialog must have been shown before;
		// the wait's result is not asserted, but the pixel checks that follow are.
		Host.await(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
	}

	@Test
	public void takePhotoForPostApplyEachFilterRotateAndSave() throws Exception {
		Robolectric.setupContentProvider(MediaStore.class, "media");
		// The device has its SD card in: the camera's folder and the app's file cache are there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		freshFileCache();
		Host.signIn("j40-" + System.nanoTime() + "@example.com", "secret1", "photo40");
		Host.onWifi();
		ActivityController<MainActivity> home = Host.launch();
		MainActivity main = home.get();
		// A photo post: the bloom menu's second item opens the post, which asks for a picture.
		BloomButton bloom = (BloomButton) main.getLocalActivityManager()
				.getActivity(HomeTimelineActivity.class.getName()).findViewById(R.id.bloom);
		// Host.run(1500) after each tap lets 1500 ms of posted and delayed work run before the
		// next tap.
		bloom.getChildAt(1).performClick();
		Host.run(1500);
		((ViewGroup) bloom.getChildAt(0)).getChildAt(1).performClick();
		Host.run(1500);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		// MainActivity is paused and stopped, as it would be under another activity, and the
		// editor is built from the intent MainActivity started.
		home.pause().stop();
		ActivityController<PhotoActivity> editor = Robolectric.buildActivity(PhotoActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		PhotoActivity photo = editor.get();
		// The camera writes its picture where it is told to.
		Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		writePicture(photo.getContentResolver().openOutputStream(
				(Uri) camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)));
		// The camera returns no data intent, so the editor must take the picture from the Uri it
		// gave in EXTRA_OUTPUT.
		shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
		Host.idle();
		Bitmap pic = ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.ivPic)).getDrawable()).getBitmap();
		// The 1600x1200 picture is shown at 640x480, which keeps its 4:3 ratio.
		assertEquals(640, pic.getWidth());
		assertEquals(480, pic.getHeight());
		int[] first = pixels(pic);
		// Points: a corner and the centre of the blue half, the centre of the green half, the edge.
		int corner = 2 * 640 + 2, blue = 240 * 640 + 280, green = 240 * 640 + 480, edge = 240 * 640 + 320;
		LinearLayout strip = (LinearLayout) photo.findViewById(R.id.filterLayout);
		assertEquals(8, strip.getChildCount());
		// codes[k] is the Memory.filterType expected after tapping strip child k.
		int[] codes = { 0, 1, 3, 2, 5, 4, 6, 9 };
		// i % 8 visits children 1 to 7 and then 0, so the original is tapped last and must give
		// back the first pixels exactly after seven filters.
		for (int i = 1; i <= 8; i++) {
			tap(strip.getChildAt(i % 8));
			// pic was read once before the loop, so these checks depend on the filters redrawing
			// that same Bitmap.
			int[] px = pixels(pic);
			assertEquals(codes[i % 8], Memory.filterType);
			switch (i % 8) {
			case 0: // 原图
				assertTrue(Arrays.equals(first, px));
				break;
			case 1: // LOMO: dark corners
				// The corner's brightness as a percentage of its original must be under 80 % of
				// the same percentage at the blue centre; the original corner luma of about 143
				// keeps the divisor above zero.
				assertTrue(luma(px[corner]) * 100 / luma(first[corner]) < luma(px[blue]) * 80 / luma(first[blue]));
				break;
			case 2: // 胶片: a cool tint
				// At the green centre, blue minus red must grow by more than 10.
				assertTrue(Color.blue(px[green]) - Color.red(px[green]) > Color.blue(first[green]) - Color.red(first[green]) + 10);
				break;
			case 3: // 印象: lighter, washed-out colours
				assertTrue(luma(px[blue]) > luma(first[blue]) && luma(px[green]) > luma(first[green]));
				assertTrue(Color.blue(px[blue]) - Color.red(px[blue]) < Color.blue(first[blue]) - Color.red(first[blue]));
				break;
			case 4: // 年代: sepia
				assertTrue(sepia(px[blue]) && sepia(px[green]));
				break;
			case 5: // 黑白: grey
				assertTrue(grey(px));
				break;
			case 6: // 旧时光: yellowed, darker at the edges
				assertTrue(sepia(px[blue]) && sepia(px[corner]) && luma(px[corner]) < luma(px[blue]));
				break;
			case 7: // 亮边 (light edge): flat parts dark, the edge bright
				// The flat halves fall under a luma of 30, while the seam at x = 320 rises above
				// 100.
				assertTrue(luma(px[blue]) < 30 && luma(px[green]) < 30 && luma(px[edge]) > 100);
				break;
			}
		}
		// Rotate a quarter turn (it drops the filter and its code), black and white, save.
		tap(strip.getChildAt(1));
		photo.findViewById(R.id.btnRotateRight).performClick();
		assertEquals(0, Memory.filterType);
		Bitmap turned = ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.ivPic)).getDrawable()).getBitmap();
		// A quarter turn makes the 640x480 picture 480x640.
		assertEquals(480, turned.getWidth());
		assertEquals(640, turned.getHeight());
		// Strip child 5, with code 4 in codes, is the filter the loop checked as grey, so the
		// saved picture must be grey.
		tap(strip.getChildAt(5));
		photo.findViewById(R.id.btnOK).performClick();
		assertTrue(Host.await(photo::isFinishing, 10000));
		editor.pause().stop().destroy();
		home.restart().resume();
		Host.idle();
		// The post shows the saved picture: twice the size, turned, grey.
		File saved = new File(Memory.cacheDir, Memory.photoCacheFileName);
		Bitmap file = BitmapFactory.decodeFile(saved.getPath());
		// 960x1280 is the turned 480x640 picture doubled.
		assertEquals(960, file.getWidth());
		assertEquals(1280, file.getHeight());
		assertTrue(grey(pixels(file)));
		Activity post = main.getLocalActivityManager().getActivity(SubmitActivity.class.getName());
		Bitmap shown = ((BitmapDrawable) ((ImageView) post.findViewById(R.id.ivPhoto)).getDrawable()).getBitmap();
		// The post's preview must hold exactly the saved file's pixels.
		assertTrue(Arrays.equals(pixels(file), pixels(shown)));
	}
	@Test
	public void picturesAreSampledAndCentreCroppedToTheRequest() throws Exception {
		File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gallery.jpg");
		writePicture(new FileOutputStream(picture));
		Uri chosen = MediaStore.add(picture);
		// Requests as the account head, the account background and a post make them; a post's
		// picture is loaded at half its size.
		int[][] requests = { { 180, 180, 180, 180, 4 }, { 480, 480, 480, 480, 2 }, { 1280, 960, 640, 480, 2 } };
		for (int[] r : requests) {
			// getBestSampleSize is given the shown size r[2] by r[3], not the request, so the post
			// row is sampled for 640x480.
			assertEquals(r[4], ImageUtil.getBestSampleSize(new Point(1600, 1200), new Point(r[2], r[3])));
			Intent request = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class)
					.putExtra("width", r[0]).putExtra("height", r[1]).putExtra("type", 12);
			ActivityController<PhotoActivity> editor = Robolectric.buildActivity(PhotoActivity.class, request).setup();
			Intent gallery = shadowOf(editor.get()).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_PICK, gallery.getAction());
			assertEquals("image/*", gallery.getType());
			// The pick returns the chosen Uri as data, and it is read back through the file that
			// MediaStore.add registered.
			shadowOf(editor.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(chosen));
			Bitmap pic = ((BitmapDrawable) ((ImageView) editor.get().findViewById(R.id.ivPic)).getDrawable()).getBitmap();
			assertEquals(r[2], pic.getWidth());
			assertEquals(r[3], pic.getHeight());
			// The centre is kept: blue to the left of the middle, green to the right.
			int left = pic.getPixel(r[2] / 2 - 4, r[3] / 2), right = pic.getPixel(r[2] / 2 + 3, r[3] / 2);
			assertTrue(Color.blue(left) > 180 && Color.green(right) > Color.blue(right) + 40);
			// Cancel must finish the editor; it is then destroyed, so the next request starts on a
			// new one.
			editor.get().findViewById(R.id.btnCancel).performClick();
			assertTrue(editor.get().isFinishing());
			editor.pause().stop().destroy();
		}
	}
}
