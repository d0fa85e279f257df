/*
 * Robolectric tests that drive the settings, message, menu, feedback and web-page screens and
 * check the result both on screen and on the Host test server. Each test makes its accounts
 * through Host.call or Host.signIn, launches the app with start(), and reaches a screen through
 * the home top bar's right button, the QuickNavActivity menu, and one of its items. The activity
 * controller and main come from AppScreens and are shared by the helpers. Static state in Memory
 * and Configer and the default preferences carry the session between steps. interval() sends the
 * server's poll result to MainActivity by hand, so message assertions must follow an interval()
 * call.
 */
package com.obmelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.obmelix.R;
import com.obmelix.app.activity.MainActivity;
import com.obmelix.app.activity.MsgActivity;
import com.obmelix.app.activity.PhotoActivity;
import com.obmelix.app.activity.WelcomeActivity;
import com.obmelix.app.activity.feedback.FeedbackActivity;
import com.obmelix.app.activity.friend.AddFriendActivity;
import com.obmelix.app.activity.friend.MyFriendActivity;
import com.obmelix.app.activity.setting.AccountActivity;
import com.obmelix.app.activity.setting.PwdModifyActivity;
import com.obmelix.app.activity.setting.QuickNavActivity;
import com.obmelix.app.activity.setting.SyncSettingActivity;
import com.obmelix.app.activity.timeline.CommentActivity;
import com.obmelix.app.activity.timeline.UserTimelineActivity;
import com.obmelix.app.activity.web.BindActivity;
import com.obmelix.app.activity.web.UrlActivity;
import com.obmelix.app.activity.web.YoujiActivity;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.Form;
import com.obmelix.entity.HttpResult;
import com.obmelix.host.Host;
import com.obmelix.util.Configer;
import com.obmelix.util.HandlerManager;
import com.obmelix.widget.HeadView;

/** Session, messages, quick navigation, settings, feedback, web pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends AppScreens {

	/** The session and the settings survive a restart of the app. */
	@Test
	public void sessionSurvivesRestart() throws Exception {
		String email = unique("j10");
		Host.call("/account/create", "account=" + email + "&password=pw10&nickname=restart10", "");
		// Written before start() so the launch already sees it; the test then expects the Welcome
		// screen and its access button.
		editPrefs().putBoolean("first", false).commit();
		start();
		click(screen(WelcomeActivity.class).findViewById(R.id.btnAccess));
		login(email, "pw10");
		Activity account = openAccount();
		// One tap turns show-me-nearby off, and settle() lets the save finish before the activity
		// is torn down.
		click(account.findViewById(R.id.itemShowMeNearBy));
		settle();
		controller.pause().stop().destroy();
		freshProcess();
		// Both in-memory values are overwritten before the second launch: the token is cleared and
		// the flag forced back on. Whatever that launch shows must therefore come from what was
		// stored, not from leftover statics.
		Memory.token = "";
		Configer.showMeNearby = true;
		start();
		// Memory.mSelf holding the nickname shows that the self record was restored at launch
		// without a new login.
		assertEquals("restart10", Memory.mSelf.getNickName());
		account = openAccount();
		assertEquals("restart10", ((TextView) account.findViewById(R.id.tvNick)).getText().toString());
		// The unchecked icon, icon_checkbox_normal, means the off state came back even though
		// Configer.showMeNearby was set to true just before start().
		assertEquals(R.drawable.icon_checkbox_normal, shadowOf(((ImageView) account.findViewById(R.id.ivShowMeNearBy)).getDrawable()).getCreatedFromResId());
	}

	/** The poll's result shows the message bar; a tap opens its screen; the list pages and opens each kind. */
	@Test
	public void messagesBarAndList() throws Exception {
		// signIn returns the session token; id() turns it into the user id that later intents are
		// compared with.
		String me = Host.signIn(unique("j11"), "pw11", "me11");
		long myId = id(me);
		String b = account(unique("j11b"), "friendB");
		String c = account(unique("j11c"), "friendC");
		long first = 0;
		for (int i = 0; i < 9; i++) { // each comment is a view too: 9 views and 9 comments
			long post = new JSONObject(Host.call("/izy/timeline/create", "type=3&content=trip" + i, me)).getLong("id");
			Host.call("/izy/timeline/comment/post", "id=" + post + "&text=nice" + i, b);
			if (i == 0) {
				first = post;
				long mine = new JSONObject(Host.call("/izy/timeline/comment/post", "id=" + post + "&text=thanks", me)).getLong("id");
				Host.call("/izy/timeline/comment/reply", "cid=" + mine + "&text=welcome", c);
			}
		}
		// The users_at parameter mentions me in b's entry, which becomes the message that opens
		// b's timeline below.
		Host.call("/izy/timeline/create", "type=3&content=together&users_at="
				+ URLEncoder.encode("[{\"type\":\"local\",\"uid\":" + myId + "}]", "UTF-8"), b);
		// c follows me last, so this is the newest message and the one the bar shows.
		Host.call("/friendships/create", "user_id=" + myId, c);
		start();
		Activity home = home();
		// The poll runs only when interval() is called, so the bar stays empty until then.
		interval();
		View bar = main.findViewById(R.id.msgLayout);
		// The bar shows the newest message and then the unread count, 22 here.
		assertEquals("你有新粉丝：friendC\n22\n", Host.texts(bar));
		click(bar);
		screen(MyFriendActivity.class);
		// Opening the bar's screen marks the messages read on the server; the check polls the
		// server's unread count for up to 10 s instead of waiting a fixed time.
		assertTrue(Host.await(() -> unread(me) == 0, 10000));
		settle();
		back();
		// Two others open my first entry: one message names the first viewer, then both.
		String d = account(unique("j11d"), "friendD");
		String e = account(unique("j11e"), "friendE");
		Host.call("/izy/timeline/get", "ids=" + first, d);
		interval();
		// One view gives a count of 1.
		assertEquals("friendD 浏览了你的旅途\n1\n", Host.texts(bar));
		Host.call("/izy/timeline/get", "ids=" + first, e);
		interval();
		// A second view of the same entry does not add a message: the count stays 1 and the text
		// lists both viewers, newest first.
		assertEquals("friendE、friendD 浏览了你的旅途\n1\n", Host.texts(bar));
		click(bar);
		// The merged view message opens the timeline of the most recent viewer, e.
		assertEquals(id(e), screen(UserTimelineActivity.class).getIntent().getLongExtra("uid", 0));
		settle();
		back();
		click(Host.topBarButton(home(), true));
		click(screen(QuickNavActivity.class).findViewById(R.id.item13));
		Activity msgs = screen(MsgActivity.class);
		ListView list = (ListView) msgs.findViewById(R.id.msgList);
		// The first page holds 20 messages plus the "more" footer, so the adapter counts 21.
		assertTrue(Host.await(() -> list.getAdapter().getCount() == 21, 10000)); // 20 and the footer
		// Position 20 is the footer, and the tap goes to its view that shows the "more" text.
		click(withText(list.getAdapter().getView(20, null, list), str(R.string.more)));
		// 23 rows means every message is loaded and the footer is gone.
		assertTrue(Host.await(() -> list.getAdapter().getCount() == 23, 10000)); // all, no footer
		tapRow(list, "friendE、friendD 浏览了你的旅途");
		assertEquals(id(e), screen(UserTimelineActivity.class).getIntent().getLongExtra("uid", 0));
		settle();
		back();
		// A comment on my first entry and a reply to my comment both open the CommentActivity of
		// that entry.
		tapRow(list, "friendB: nice0");
		assertEquals(first, screen(CommentActivity.class).getIntent().getLongExtra("timeline_id", 0));
		settle();
		back();
		tapRow(list, "friendC 回复了你的评论");
		assertEquals(first, screen(CommentActivity.class).getIntent().getLongExtra("timeline_id", 0));
		settle();
		back();
		tapRow(list, "friendB 与你一起出游");
		assertEquals(id(b), screen(UserTimelineActivity.class).getIntent().getLongExtra("uid", 0));
		settle();
		back();
		tapRow(list, "你有新粉丝：friendC");
		// The follower message opens the friend list with isVisiable set to true.
		assertTrue(screen(MyFriendActivity.class).getIntent().getBooleanExtra("isVisiable", false));
		settle();
	}

	/** Each item of the quick navigation menu opens its screen; log out from it. */
	@Test
	public void quickNavigation() throws Exception {
		String me = Host.signIn(unique("j12"), "pw12", "nav12");
		start();
		click(Host.topBarButton(home(), true));
		Activity nav = screen(QuickNavActivity.class);
		// The menu's text starts with my nickname, which later shows whether a rename reached the
		// menu.
		assertTrue(Host.texts(nav.getWindow().getDecorView()).startsWith("nav12\n"));
		// Parallel arrays: items[i] must open opens[i], so both have to keep the same length and
		// order.
		int[] items = { R.id.item12, R.id.item13, R.id.item14, R.id.item21, R.id.item22, R.id.item31, R.id.item32 };
		Class<?>[] opens = { UserTimelineActivity.class, MsgActivity.class, FeedbackActivity.class, MyFriendActivity.class,
				AddFriendActivity.class, AccountActivity.class, SyncSettingActivity.class };
		for (int i = 0; i < items.length; i++) {
			click(nav.findViewById(items[i]));
			Class<? extends Activity> type = opens[i].asSubclass(Activity.class);
			// The user timeline, item12, is looked up by its class name followed by my id; the
			// other screens by the class name alone.
			screen(type, type.getName() + (i == 0 ? String.valueOf(id(me)) : ""));
			settle();
			back();
			// BACK has to bring the menu back before the next item is tapped, since every tap goes
			// to the same nav activity.
			screen(QuickNavActivity.class);
		}
		click(nav.findViewById(R.id.item34));
		// item34 starts an outside ACTION_VIEW intent with an http URI and not a child screen, so
		// it is read from main's started intents.
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http", browser.getData().getScheme());
		// Home from the menu is the top again: BACK there is the root's.
		click(nav.findViewById(R.id.item11));
		back();
		assertEquals(str(R.string.click_again_exit), ShadowToast.getTextOfLatestToast());
		click(Host.topBarButton(home(), true));
		click(screen(QuickNavActivity.class).findViewById(R.id.item33));
		// item33 asks for confirmation, and the positive button logs out.
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		screen(WelcomeActivity.class);
		// After log-out the token key is still present but holds an empty string: a removed key
		// would return the null default.
		assertEquals("", prefs().getString("token", null));
	}

	/** Nickname, gender, show-me-nearby and the three notification toggles, each saved to the server. */
	@Test
	public void accountSettings() throws Exception {
		String me = Host.signIn(unique("j13"), "pw13", "settings13");
		start();
		Activity account = openAccount();
		click(account.findViewById(R.id.itemNick));
		AlertDialog nick = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) Host.find(nick.getWindow().getDecorView(), v -> v instanceof EditText)).setText("旅行的小明");
		click(nick.getButton(DialogInterface.BUTTON_POSITIVE));
		settle();
		click(account.findViewById(R.id.itemGender));
		AlertDialog gender = (AlertDialog) ShadowDialog.getLatestDialog();
		// List position 1 picks the second gender entry: the server stores it as 2 and the screen
		// shows genders[1].
		gender.getListView().performItemClick(null, 1, 1);
		Host.idle();
		settle();
		// All four options start on; one tap each turns them off, and settle() lets each save
		// finish before the next tap.
		for (int item : new int[] { R.id.itemShowMeNearBy, R.id.itemNewFriend, R.id.itemNewTrip, R.id.itemNewComm }) {
			click(account.findViewById(item));
			settle();
		}
		// The server's own record is read back, so the check does not rest on what the app keeps
		// locally.
		JSONObject self = new JSONObject(Host.call("/account/verify", null, me));
		assertEquals("旅行的小明", self.getString("nickname"));
		assertEquals(2, self.getInt("gender"));
		for (String flag : new String[] { "public", "new_friend", "new_dynamic", "recomment" }) {
			assertEquals(flag, 0, self.getInt(flag));
		}
		String[] genders = main.getResources().getStringArray(R.array.entities_gender);
		assertEquals("旅行的小明", ((TextView) account.findViewById(R.id.tvNick)).getText().toString());
		assertEquals(genders[1], ((TextView) account.findViewById(R.id.tvGender)).getText().toString());
		back();
		// The menu header follows the new nickname once the account screen is left.
		assertTrue(Host.texts(screen(QuickNavActivity.class).getWindow().getDecorView()).startsWith("旅行的小明\n"));
	}

	/** A new head picture and background: pick, crop, upload, shown. */
	@Test
	public void headAndBackgroundPictures() throws Exception {
		String me = Host.signIn(unique("j14"), "pw14", "pics14");
		start();
		Activity account = openAccount();
		View row = account.findViewById(R.id.itemHeadModify);
		// The row height is kept to check that the new picture does not change the row's size.
		int height = row.getHeight();
		click(row);
		// The head picture is requested at a width of 180 px; PhotoActivity gets it as the "width"
		// extra.
		takePhoto(180);
		assertTrue(Host.await(() -> str(R.string.toast_save_success).equals(toast()), 10000));
		settle();
		ImageView head = ((HeadView) account.findViewById(R.id.ivHead)).getHead();
		assertEquals(180, ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth());
		assertEquals(height, row.getHeight());
		click(account.findViewById(R.id.itemBgModify));
		takePhoto(480);
		// No toast is awaited for the background; the upload counts as done once Memory.mSelf has
		// a non-empty background.
		assertTrue(Host.await(() -> !Memory.mSelf.getIzyBackground().isEmpty(), 10000));
		settle();
		assertEquals(480, ((BitmapDrawable) ((ImageView) account.findViewById(R.id.ivBg)).getDrawable()).getBitmap().getWidth());
		JSONObject self = new JSONObject(Host.call("/account/verify", null, me));
		// Both pictures must now be image URLs on the server and not local paths.
		assertTrue(self.getString("face_s").startsWith("http://api.tripnet.example/img/"));
		assertTrue(self.getString("izy_background").startsWith("http://api.tripnet.example/img/"));
	}

	/** Change the password: the server takes the new one, the old one no longer logs in. */
	@Test
	public void changePassword() throws Exception {
		String email = unique("j15");
		Host.signIn(email, "pw15", "pwd15");
		start();
		click(openAccount().findViewById(R.id.itemPwdModify));
		Activity pwd = screen(PwdModifyActivity.class);
		type(pwd, R.id.inputOldPwd, "pw15");
		// A non-ASCII password also checks the form encoding, which is why the login call below
		// encodes it.
		type(pwd, R.id.inputNewPwd, "新密码15");
		type(pwd, R.id.inputNewPwdConfirm, "新密码15");
		click(pwd.findViewById(R.id.btnPwdModify));
		assertTrue(Host.await(() -> str(R.string.toast_pwd_modify_success).equals(toast()), 10000));
		assertTrue(Host.call("/account/login", "email=" + email + "&password=" + URLEncoder.encode("新密码15", "UTF-8"), "").contains("token"));
		// The old password is refused with the server's error code 101001 instead of a token.
		assertTrue(Host.call("/account/login", "email=" + email + "&password=pw15", "").contains("101001"));
	}

	/** Bind Sina on the account screen (bind page, alert result, bind info refreshed), then unbind. */
	@Test
	public void bindAndUnbind() throws Exception {
		String me = Host.signIn(unique("j16"), "pw16", "bind16");
		start();
		Activity account = openAccount();
		click(account.findViewById(R.id.itemBindSina));
		webResult(AccountActivity.class, BindActivity.class);
		assertEquals(str(R.string.toast_bind_success), toast());
		TextView sina = (TextView) account.findViewById(R.id.txtBindSina);
		// Once bound, the row reads the Sina label followed by the account's nickname; without the
		// binding only the label is shown, as after the unbind below.
		assertTrue(Host.await(() -> sina.getText().toString().equals(str(R.string.sina) + "bind16"), 10000));
		assertTrue(Host.call("/account/get_bind", "", me).contains("\"sina\""));
		click(account.findViewById(R.id.itemBindSina));
		// A tap on a bound item asks to unbind, and the positive button confirms.
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(Host.await(() -> sina.getText().toString().equals(str(R.string.sina)), 10000));
		settle();
		// An account with no bindings gets an empty JSON array back.
		assertEquals("[]", Host.call("/account/get_bind", "", me));
	}

	/** Send feedback from the quick navigation menu. */
	@Test
	public void feedback() throws Exception {
		String me = Host.signIn(unique("j17"), "pw17", "idea17");
		start();
		click(Host.topBarButton(home(), true));
		click(screen(QuickNavActivity.class).findViewById(R.id.item14));
		Activity feedback = screen(FeedbackActivity.class);
		type(feedback, R.id.content, "路线推荐很好用，谢谢！");
		// The top bar's right button sends the feedback, and the screen then closes back to the
		// menu.
		click(Host.topBarButton(feedback, true));
		screen(QuickNavActivity.class);
		assertEquals(str(R.string.feedback_success), toast());
		// /_records returns what the test server stored; the last feedback entry is the one just
		// sent.
		JSONArray all = new JSONObject(Host.call("/_records", null, "")).getJSONArray("feedback");
		JSONObject last = all.getJSONObject(all.length() - 1);
		assertEquals(id(me), last.getLong("uid"));
		assertEquals("路线推荐很好用，谢谢！", last.getString("idea"));
	}

	/** An operator's notice with a link opens the web page (UrlActivity); a travel note opens YoujiActivity. */
	@Test
	public void webPageAndTravelNote() throws Exception {
		String me = Host.signIn(unique("j18"), "pw18", "web18");
		// An operator message for my user id, with a link, becomes the newest message the bar
		// shows after the poll.
		Host.call("/_admin_msg", "uid=" + id(me) + "&content=" + URLEncoder.encode("春季活动", "UTF-8")
				+ "&link=" + URLEncoder.encode("http://api.tripnet.example/spring", "UTF-8"), "");
		// A search with an empty name returns spots, and the first one is used as the departure
		// spot.
		long spot = new JSONObject(Host.call("/spots/search", "name=", me)).getJSONArray("spots").getJSONObject(0).getLong("id");
		Host.call("/izy/timeline/create", "type=1&content=go&spots_id=" + spot, me);
		// Leaving for a spot and then arriving with gen_youji=1 makes the server write a travel
		// note; its content is used to find the entry's row.
		String note = new JSONObject(Host.call("/izy/timeline/create_arrive_trip", "gen_youji=1", me)).getJSONObject("youji").getString("content");
		start();
		Activity home = home();
		interval();
		click(main.findViewById(R.id.msgLayout));
		// The page is started as a normal activity, so it is built from main's next started intent
		// instead of being looked up as a child.
		UrlActivity page = Robolectric.buildActivity(UrlActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertTrue(Host.texts(page.getWindow().getDecorView()).contains("春季活动"));
		assertEquals("http://api.tripnet.example/spring", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		ListView list = (ListView) home.findViewById(R.id.timelineList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (Host.texts(row).contains(note)) {
				// The tap goes to the row's text view, which is what opens the travel note.
				click(row.findViewById(R.id.txtContent));
				break;
			}
		}
		YoujiActivity youji = Robolectric.buildActivity(YoujiActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertTrue(Host.texts(youji.getWindow().getDecorView()).contains(note));
		assertTrue(shadowOf((WebView) youji.findViewById(R.id.webView)).getLastLoadedUrl().startsWith("http://www.sample-host.example?m=youji&_m=1&id="));
	}

	// ---------------------------------------------------------------- rules

	/** An option the server does not save (it no longer knows the session) goes back, with its message. */
	@Test
	public void optionNotSavedGoesBack() throws Exception {
		Host.signIn(unique("opt"), "pwopt", "option");
		// The stored token is replaced by one the server does not know, so every save on this run
		// fails.
		editPrefs().putString("token", "gone").commit();
		start();
		Activity account = openAccount();
		click(account.findViewById(R.id.itemNewFriend));
		settle();
		// The server's refusal text reaches the user as a toast.
		assertEquals("请先登录", toast());
		// The option goes back to on, both in Configer and in the checked icon,
		// icon_checkbox_over.
		assertTrue(Configer.allowNotifyFriendJoin);
		assertEquals(R.drawable.icon_checkbox_over, shadowOf(((ImageView) account.findViewById(R.id.ivNotifyNewFriend)).getDrawable()).getCreatedFromResId());
	}

	/**
	 * Password change refuses empty fields, a confirmation that differs and a wrong old password,
	 * each with its message; an account created from a third party cannot open it.
	 */
	@Test
	public void passwordChangeChecks() throws Exception {
		String email = unique("pwchk");
		Host.signIn(email, "old", "pwcheck");
		start();
		Activity account = openAccount();
		click(account.findViewById(R.id.itemPwdModify));
		Activity pwd = screen(PwdModifyActivity.class);
		// Each row holds the old, new and confirm inputs and the expected toast. A single space
		// counts as empty for the new password. Only the last row reaches the server, whose
		// message is expected verbatim.
		String[][] cases = { { "", "n", "n", str(R.string.toast_pwd_old_empty) }, { "old", " ", "n", str(R.string.toast_pwd_new_empty) },
				{ "old", "n", "", str(R.string.toast_pwd_confirm_empty) }, { "old", "n", "m", str(R.string.toast_pwd_comfirm_error) },
				{ "bad", "n", "n", "原密码错误" } };
		for (String[] c : cases) {
			type(pwd, R.id.inputOldPwd, c[0]);
			type(pwd, R.id.inputNewPwd, c[1]);
			type(pwd, R.id.inputNewPwdConfirm, c[2]);
			click(pwd.findViewById(R.id.btnPwdModify));
			// The expected text also serves as the failure message, so a failing case names
			// itself.
			assertTrue(c[3], Host.await(() -> c[3].equals(toast()), 10000));
			settle();
		}
		// The old password still logs in, so none of the refused attempts changed it.
		assertTrue(Host.call("/account/login", "email=" + email + "&password=old", "").contains("token"));
		controller.pause().stop().destroy();
		// Next run: a new account the QQ connect page created (no account has that QQ id), signed in as after a login.
		Matcher alert = Pattern.compile("alert\\(\"(\\w+)\"\\)").matcher(Host.call("/account/connect", "type=qq&bid=999999999", ""));
		assertTrue(alert.find());
		// Token, self record and bind info are written the way a login would store them, so the
		// next launch starts signed in as that account.
		editPrefs().putString("token", alert.group(1)).putString("my_self", Host.call("/account/verify", null, alert.group(1)))
				.putString("bind_info", Host.call("/account/get_bind", "", alert.group(1))).commit();
		freshProcess();
		start();
		click(openAccount().findViewById(R.id.itemPwdModify));
		// The account made through the connect page is refused with a toast, and the account
		// screen stays current.
		assertEquals("第三方登陆无法修改密码", toast());
		screen(AccountActivity.class);
	}

	// ---------------------------------------------------------------- helpers

	private Activity openAccount() {
		// The path to the account screen is the home top bar's right button, the menu, then
		// item31.
		click(Host.topBarButton(home(), true));
		click(screen(QuickNavActivity.class).findViewById(R.id.item31));
		return screen(AccountActivity.class);
	}

	/** In the picture dialog MainActivity shows: the gallery; the picked picture is saved by PhotoActivity. */
	private void takePhoto(int side) throws Exception {
		// Position 1 of the picture dialog chooses the gallery.
		AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
		pick.getListView().performItemClick(null, 1, 1);
		// main starts the crop screen and passes it the wanted width, which must match side.
		Intent toPhoto = shadowOf(main).getNextStartedActivity();
		assertEquals(side, toPhoto.getIntExtra("width", 0));
		// main is paused and stopped while PhotoActivity is built on its own, as if it were in
		// front; restart() and resume() below bring main back.
		controller.pause().stop();
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, toPhoto).setup().get();
		// PhotoActivity asks for a picture by a result request, which is answered with a file URI.
		Intent gallery = shadowOf(photo).getNextStartedActivityForResult().intent;
		File picked = File.createTempFile("picked", ".jpg");
		// The 1600×1200 picture is wider than both requested sides, so the widths checked
		// afterwards, 180 and 480, show that it was scaled down.
		Bitmap picture = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(90, 140, 210));
		try (FileOutputStream file = new FileOutputStream(picked)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, file);
		}
		shadowOf(photo).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Host.idle();
		click(photo.findViewById(R.id.btnOK));
		// OK saves the picture and finishes PhotoActivity; waiting for isFinishing keeps main from
		// resuming before the save.
		assertTrue(Host.await(photo::isFinishing, 10000));
		controller.restart().resume();
		Host.idle();
	}

	/**
	 * Creates an account with the password "pw" and returns its token.
	 */
	private static String account(String email, String nick) throws Exception {
		return new JSONObject(Host.call("/account/create", "account=" + email + "&password=pw&nickname=" + nick, "")).getString("token");
	}

	private static long id(String token) throws Exception {
		return new JSONObject(Host.call("/account/verify", null, token)).getLong("id");
	}

	/**
	 * Checked exceptions are wrapped so the call can be used inside an await condition.
	 */
	private static int unread(String token) {
		try {
			return new JSONObject(Host.call("/izy/interval", null, token)).getJSONObject("message").getInt("unread");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Taps the list's row that shows this text. */
	private static void tapRow(ListView list, String text) {
		// getView(i, null, list) builds a fresh row for each position, so rows are found even when
		// they are not laid out on screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (Host.texts(row).contains(text)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				Host.idle();
				return;
			}
		}
		// Fails the test when no row shows the text.
		throw new AssertionError("no row " + text);
	}

	/** The interval poll's result reaches MainActivity as the MessageQueue service hands it on (what -7). */
	private void interval() throws Exception {
		// The poll sends the position in Memory.la and Memory.lo, since the server's answer can
		// depend on where the user is.
		HashMap<String, String> p = new HashMap<>();
		p.put("lat", String.valueOf(Memory.la));
		p.put("lng", String.valueOf(Memory.lo));
		HttpResult r = DataCenter.httpRequest(new Form("/izy/interval", p));
		// The result goes to the handler that MainActivity registered under its class name, and
		// Host.idle() runs it so the bar is updated before the next assertion.
		HandlerManager.getHandler(MainActivity.class.getName()).obtainMessage(MainActivity.MSG_POPUP, r.getResult()).sendToTarget();
		Host.idle();
	}
}
