package com.obmelix.host;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.obmelix.app.activity.MainActivity;

import stubserver.ApiServer;

/**
 * The host's part of a run: Robolectric stands where Android would. It starts the replacement
 * server, launches MainActivity as the launcher does, creates the services the app asks to
 * start as the system would, and lets the main looper and the app's threads run.
 */
public final class Host {

	private Host() {
	}

	public static ActivityController<MainActivity> launch() {
		ApiServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, MainActivity.class);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		return controller;
	}

	/** Runs the main looper and creates each service the app asked to start. */
	@SuppressWarnings("unchecked")
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
				Robolectric.buildService(type, service).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets the app's threads and the main looper run until the condition holds. */
	public static boolean await(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** The window on top: the showing dialog if there is one, else the activity's. */
	public static View topWindow(android.app.Activity activity) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			return dialog.getWindow().getDecorView();
		}
		return activity.getWindow().getDecorView();
	}

	/** The texts a user sees in a view tree, one a line. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), sb);
			}
		}
	}

	/** Draws a laid-out window into a PNG file. */
	public static void screenshot(View view, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
