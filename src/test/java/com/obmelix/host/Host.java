/*
 * Test-side helpers that stand in for the device. launch starts the stub server and MainActivity;
 * idle drains the main looper and turns each started service intent into a Robolectric service;
 * await polls a condition while it keeps idling. The services list is shared static state: idle
 * adds to it, endServices destroys and clears it, and launch calls endServices first so that each
 * launch behaves like a new process. call and signIn talk HTTP to the stub server and store the
 * session in the default shared preferences, while the rest find views, collect their texts and
 * draw screenshots.
 */
package com.obmelix.host;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.obmelix.app.activity.MainActivity;
import com.obmelix.widget.TopBar;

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
		// Destroys services from an earlier launch before the server and the activity start.
		endServices();
		ApiServer.start();
		// External storage is marked mounted so the app can write files such as saved pictures.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, MainActivity.class);
		// setup runs create, start and resume; idle then lets posted work and requested services
		// run before the controller is returned.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		return controller;
	}

	/** The device is on Wi-Fi, so the start asks nothing and the send queue may upload. */
	public static void onWifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Sets both the Wi-Fi entry and the active network, then a sticky connectivity broadcast
		// reaches receivers registered now or later.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * A session as the app keeps it between runs: the account is registered (or signed in) at
	 * the server, and its token and user stand in the preferences, as after a login.
	 */
	public static String signIn(String email, String password, String nickname) throws Exception {
		// When create's answer has no token, optString gives an empty string and login with the
		// same email and password supplies it instead.
		String token = new JSONObject(call("/account/create", "account=" + enc(email) + "&password=" + enc(password)
				+ "&nickname=" + enc(nickname), "")).optString("token", "");
		if (token.length() == 0) {
			token = new JSONObject(call("/account/login", "email=" + enc(email) + "&password=" + enc(password), ""))
					.getString("token");
		}
		// Stores the whole verify answer as my_self next to the token, with the first flag set to
		// false.
		String self = call("/account/verify", null, token);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("token", token).putString("my_self", self).putBoolean("first", false).commit();
		return token;
	}

	/** One request to the replacement server, as a plain HTTP client would send it. */
	public static String call(String action, String post, String token) throws Exception {
		// Each request first calls ApiServer.start, so helpers may send requests before any
		// launch.
		ApiServer.start();
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.tripnet.example" + action + ".smpauth").openConnection();
		// The token goes into a cookie, URL-encoded.
		c.setRequestProperty("Cookie", "VYJ__TOKEN__KEY=" + enc(token));
		// A null post sends a GET; any other value, even an empty one, sends a form POST.
		if (post != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(post.getBytes("UTF-8"));
		}
		// An error status makes getInputStream throw, so a failed request surfaces as an
		// exception.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/**
	 * Controllers for the services running in this JVM, kept across launches until endServices.
	 */
	private static final List<ServiceController<?>> services = new ArrayList<>();

	/** Ends the services an earlier run of the app left, as the end of its process would. */
	public static void endServices() {
		for (ServiceController<?> service : services) {
			service.destroy();
		}
		services.clear();
	}

	/** Runs the main looper and creates each service the app asked to start, unless it runs already. */
	@SuppressWarnings("unchecked")
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
				ServiceController<?> running = null;
				// idle adds a controller only when no running one matches, so at most one per
				// class is found here.
				for (ServiceController<?> started : services) {
					running = started.get().getClass() == type ? started : running;
				}
				// As on Android, a service already running is only started again, not made anew.
				if (running != null) {
					// Each start uses flags 0 and start id 1.
					running.startCommand(0, 1);
				} else {
					services.add(Robolectric.buildService(type, service).create().startCommand(0, 1));
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			// Idles again after each service, so intents started from its onCreate or
			// onStartCommand are picked up on the loop's next turn.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets the main looper's clock run on (animations, delayed posts), a tenth of a second at a time. */
	public static void run(long millis) {
		// Rounds up to whole tenths: 250 milliseconds run as three steps of 100.
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			idle();
		}
	}

	/** Lets the app's threads and the main looper run until the condition holds. */
	public static boolean await(BooleanSupplier condition, long millis) {
		// Background threads run in real time, so the deadline is wall-clock; each pass idles,
		// checks, then sleeps 20 ms, and the condition gets one last check after the deadline has
		// passed.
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
				// An interrupted wait counts as a failure.
				return false;
			}
		}
	}

	/** The left or right button of the visible top bar of a screen. */
	public static View topBarButton(Activity screen, boolean right) {
		// Finds the first visible TopBar, depth first; a screen without one gives null and then a
		// NullPointerException.
		ViewGroup bar = (ViewGroup) find(screen.getWindow().getDecorView(), v -> v instanceof TopBar && v.getVisibility() == View.VISIBLE);
		for (int i = 0; i < bar.getChildCount(); i++) {
			View v = bar.getChildAt(i);
			// Children must carry RelativeLayout params; a child counts as the button when it is
			// clickable and has the parent-right or parent-left rule.
			int[] rules = ((RelativeLayout.LayoutParams) v.getLayoutParams()).getRules();
			if (v.isClickable() && rules[right ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT] != 0) {
				return v;
			}
		}
		throw new AssertionError("no top bar button");
	}

	/** The first view, depth first, that matches. */
	public static View find(View v, Predicate<View> match) {
		if (match.test(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View t = find(((ViewGroup) v).getChildAt(i), match);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** The window on top: the showing dialog if there is one, else the activity's. */
	public static View topWindow(Activity activity) {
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
		// Invisible and gone views are skipped together with their whole subtree.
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
		// At least 1 by 1, because createBitmap rejects zero sizes, so a view never laid out is
		// drawn as a single pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// Creates the folder for the file if it is missing.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
