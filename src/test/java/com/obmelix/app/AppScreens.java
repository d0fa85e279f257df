/*
 * Drives the app as a user would for the job tests, all through MainActivity, which hosts each
 * screen as a child activity in its LocalActivityManager and shows one at a time in a ViewFlipper.
 * freshProcess resets the process before each test, then start launches MainActivity and keeps its
 * controller. screen, home and settle wait up to ten seconds for a state, while click, key, menu
 * and webResult act and then let Host idle so posted work runs before the next read. The options
 * menu is found as the topmost visible window.
 */
package com.obmelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ComponentCaller;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import com.obmelix.R;
import com.obmelix.app.activity.LoginActivity;
import com.obmelix.app.activity.MainActivity;
import com.obmelix.app.activity.timeline.HomeTimelineActivity;
import com.obmelix.dataaccess.Memory;
import com.obmelix.host.Host;
import com.obmelix.util.FileUtil;

/**
 * What a user does on the app's screens, for the job tests: start as the launcher does, tap,
 * type, press keys, open the options menu, run a web screen, and read what the screens show.
 */
abstract class AppScreens {

	/**
	 * Both are set only by start, so start must run before any helper that reads them.
	 */
	protected ActivityController<MainActivity> controller;
	protected MainActivity main;

	@Before
	public void freshProcess() {
		// The earlier process ends first, with its services and what they still post.
		Host.endServices();
		// A new process starts with these; the app keeps them in statics.
		Memory.mSelf = null;
		Memory.spot = null;
		Memory.lastMsg = null;
		Memory.tourists = null;
		// The device has its SD card in, and the picture cache is made anew in this run's cache dir.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage is mounted before the singleton is cleared, so the next FileUtil the app builds
		// sees the mounted card.
		dropFileCache();
	}

	@After
	public void dropFileCache() {
		// Clears FileUtil's static singleInstance by reflection so the next use builds a new one;
		// a renamed or missing field becomes IllegalStateException, so the JUnit hooks need not
		// declare reflective exceptions.
		try {
			Field single = FileUtil.class.getDeclaredField("singleInstance");
			single.setAccessible(true);
			single.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	protected static String unique(String p) {
		// System.nanoTime makes each call distinct: unique("j1-") gives "j1-", the current
		// nanosecond count and "@example.com", so sign-ups in one run never share an address.
		return p + System.nanoTime() + "@example.com";
	}

	protected static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	protected static SharedPreferences.Editor editPrefs() {
		return prefs().edit();
	}

	protected void start() {
		// Wi-Fi is set before launch so MainActivity starts with the network already up.
		Host.onWifi();
		controller = Host.launch();
		main = controller.get();
	}

	/** The screen of that class, once it is the one MainActivity shows. */
	protected <T extends Activity> T screen(Class<T> type) {
		// For children that MainActivity registers under their class name.
		return screen(type, type.getName());
	}

	/** The screen MainActivity runs under that id, once it is the one shown. */
	protected <T extends Activity> T screen(Class<T> type, String id) {
		// A screen counts as shown only when its window's decor view is the ViewFlipper's current
		// child, not merely when it exists; after 10000 ms the test fails with the id in the
		// message.
		assertTrue(id + " shown", Host.await(() -> {
			Activity a = main.getLocalActivityManager().getActivity(id);
			return a != null && a.getWindow().getDecorView() == ((ViewFlipper) main.findViewById(R.id.content_view)).getCurrentView();
		}, 10000));
		// The cast throws ClassCastException if a different activity runs under that id.
		return type.cast(main.getLocalActivityManager().getActivity(id));
	}

	/** Logs in on the login screen with e-mail and password. */
	protected void login(String email, String password) {
		Activity login = screen(LoginActivity.class);
		// Fields are filled with setText directly, so no key events or focus changes happen before
		// the button is tapped.
		type(login, R.id.inputEmail, email);
		type(login, R.id.inputPwd, password);
		click(login.findViewById(R.id.btnLogin));
	}

	/** The home timeline, once it has loaded its entries. */
	protected Activity home() {
		Activity home = screen(HomeTimelineActivity.class);
		View loading = home.findViewById(R.id.loadingLayout);
		View reload = home.findViewById(R.id.ivReload);
		// Loaded means the loading view is animating or gone and, at the same time, the reload
		// icon has no animation.
		assertTrue("home loaded", Host.await(() -> (loading.getAnimation() != null || loading.getVisibility() == View.GONE)
				&& reload.getAnimation() == null, 10000));
		return home;
	}

	protected void click(View v) {
		// performClick runs the listener even on a disabled view, so this assertion makes a
		// disabled or unclickable view fail the test, since a real touch would do nothing there.
		assertTrue(v.isClickable() && v.isEnabled());
		v.performClick();
		Host.idle();
	}

	/** The visible view in the tree whose text is exactly this. */
	protected static View withText(View root, String text) {
		// Any view that is not VISIBLE, whether INVISIBLE or GONE, hides its whole subtree from
		// the search.
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Only clickable TextViews match, buttons included; contentEquals compares the
		// CharSequence, so styled text matches on its characters alone.
		if (root instanceof TextView && root.isClickable() && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			// Depth first in child order: among duplicate texts the one earliest in the tree is
			// returned.
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = withText(((ViewGroup) root).getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	/** Taps the visible clickable text on the screen that reads this string resource. */
	protected void tap(Activity screen, int textRes) {
		View v = withText(screen.getWindow().getDecorView(), str(textRes));
		assertNotNull(str(textRes), v);
		click(v);
	}

	protected static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	protected String str(int res) {
		return RuntimeEnvironment.getApplication().getString(res);
	}

	/** The text of the app's own toast (PopupMsg), "" before any. */
	protected static String toast() {
		if (ShadowToast.getLatestToast() == null) {
			return "";
		}
		// Reads the R.id.txt child of the toast's custom view.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txt)).getText().toString();
	}

	/** Presses MENU unless the options menu is open, and reads the titles of its panel. */
	protected List<String> menu() throws Exception {
		// When the topmost visible window is MainActivity's own decor, no panel is open and MENU
		// is pressed; a panel already on top is read as it is.
		if (panel() == main.getWindow().getDecorView()) {
			// SDK 35 keeps a closed options panel's frame but drops its content and then will not
			// open it again; the platforms this app targets showed it again: rebuild the frame.
			Method state = main.getWindow().getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
			state.setAccessible(true);
			// With false as the second argument, no panel state is created, so this is null before
			// the menu was ever opened and only an existing state is flagged.
			Object panel = state.invoke(main.getWindow(), Window.FEATURE_OPTIONS_PANEL, false);
			if (panel != null) {
				Field refresh = panel.getClass().getDeclaredField("refreshDecorView");
				refresh.setAccessible(true);
				refresh.setBoolean(panel, true);
			}
			key(KeyEvent.KEYCODE_MENU);
		}
		// The panel's text is split at line breaks, one entry per line.
		return Arrays.asList(Host.texts(panel()).split("\n"));
	}

	/** Taps the item with that title in the options menu. */
	protected void pick(String title) throws Exception {
		menu();
		View item = withText(panel(), title);
		assertNotNull(title, item);
		click(item);
	}

	/** The visible window on top: the options menu panel once MENU opened it. */
	protected View panel() {
		// The window manager shadow lists windows in the order they were added, so the scan runs
		// from the newest down and returns the first visible one.
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(main.getSystemService(Context.WINDOW_SERVICE))).getViews();
		for (int i = views.size() - 1;; i--) {
			if (views.get(i).getVisibility() == View.VISIBLE) {
				return views.get(i);
			}
		}
	}

	/** Waits until the app's progress popup is gone (the screen's loading has ended). */
	protected static void settle() {
		// Loading counts as ended when there is no dialog, or it is hidden, or it lacks the
		// R.id.img view that marks the progress popup, or its window is not visible; any other
		// dialog on top also ends the wait.
		assertTrue("loading ends", Host.await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d == null || !d.isShowing() || d.findViewById(R.id.img) == null
					|| d.getWindow().getDecorView().getVisibility() != View.VISIBLE;
		}, 10000));
	}

	/**
	 * Runs the web screen the child screen started for a result: loads the page its WebView was
	 * given from the server (with the cookies the app set for it), hands the page's alert text to
	 * the screen's WebChromeClient as the WebView would, and returns its result to the child.
	 */
	protected <T extends Activity> T webResult(Class<? extends Activity> child, Class<T> web) throws Exception {
		// MainActivity starts the web screen on the child's behalf, so the pending request and its
		// request code are read from MainActivity's shadow.
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(web.getName(), started.intent.getComponent().getClassName());
		T screen = Robolectric.buildActivity(web, started.intent).setup().get();
		WebView view = (WebView) screen.findViewById(R.id.webView);
		String url = shadowOf(view).getLastLoadedUrl();
		// The page is fetched over real HTTP; sending the cookie the app stored for that URL lets
		// the server see the same session.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		String cookie = CookieManager.getInstance().getCookie(url);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		String page;
		try (InputStream in = c.getInputStream()) {
			page = new String(in.readAllBytes(), "UTF-8");
		}
		// Takes the first alert call whose argument is a double-quoted literal; the non-greedy
		// match stops at the first quote followed by ");".
		Matcher m = Pattern.compile("alert\\((\".*?\")\\);").matcher(page);
		assertTrue(page, m.find());
		// Wrapping the literal in a JSON array decodes its escapes, so alert("a\nb"); gives a
		// message with a line break between a and b.
		String message = new JSONArray("[" + m.group(1) + "]").getString(0);
		// The JsResult's receiver does nothing; the client's handling of the alert must then
		// finish the screen.
		shadowOf(view).getWebChromeClient().onJsAlert(view, url, message, new JsResult(r -> { }));
		assertTrue(screen.isFinishing());
		// As ActivityThread hands a result to the ActivityGroup, which passes it to the child.
		Method dispatch = ActivityGroup.class.getDeclaredMethod("dispatchActivityResult", String.class, int.class,
				int.class, Intent.class, ComponentCaller.class, String.class);
		dispatch.setAccessible(true);
		// The request code, result code and intent go back under the child's class name as its id,
		// so they reach that child's onActivityResult.
		dispatch.invoke(main, child.getName(), started.requestCode, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent(), null, "ACTIVITY_RESULT");
		Host.idle();
		return screen;
	}

	/** A key pressed on the device: it reaches MainActivity's window. */
	protected void key(int code) {
		View decor = main.getWindow().getDecorView();
		// Down then up on the decor view, so handlers that act on either event see a full press.
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		Host.idle();
	}

	protected void back() {
		key(KeyEvent.KEYCODE_BACK);
	}
}
