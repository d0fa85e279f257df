/*
 * Robolectric tests that drive the account screens end to end. Each test prepares accounts or
 * preferences through Host.call or the preference helpers, starts the app and moves through the
 * screens with the AppScreens helpers. It then checks what the UI shows as well as what the
 * backend or the preferences hold. The jobs section follows a user's paths, and the rules section
 * feeds invalid input and expects the matching refusal message. The tests read and write the
 * shared static state in Memory and Configer, so preferencesRoundTrip resets those fields itself
 * before it reloads.
 */
package com.obmelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.obmelix.R;
import com.obmelix.app.IZYApplication;
import com.obmelix.app.activity.LoginActivity;
import com.obmelix.app.activity.RegisterActivity;
import com.obmelix.app.activity.WelcomeActivity;
import com.obmelix.app.activity.destination.DestDiscoveryActivity2;
import com.obmelix.app.activity.destination.DestDiscoveryActivity;
import com.obmelix.app.activity.guide.GuideActivity;
import com.obmelix.app.activity.timeline.UserTimelineActivity;
import com.obmelix.app.activity.web.ConnectActivity;
import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.Spot;
import com.obmelix.entity.User;
import com.obmelix.host.Host;
import com.obmelix.util.Configer;
import com.obmelix.util.EntityUtil;

/** Welcome, log in, register, options menu, log out, back, guide. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppScreens {

	// ---------------------------------------------------------------- jobs

	/** The Welcome screen turns its backgrounds and leads to discovery, the guide and login. */
	@Test
	public void welcomeScreen() throws Exception {
		start();
		Activity welcome = screen(WelcomeActivity.class);
		ViewAnimator bg = (ViewAnimator) welcome.findViewById(R.id.bgAnimator);
		// Waits up to 5000 ms for the background animator to reach its second child, which shows
		// that the Welcome backgrounds change on their own.
		assertTrue(Host.await(() -> bg.getDisplayedChild() == 1, 5000));
		click(welcome.findViewById(R.id.btnSpot));
		screen(DestDiscoveryActivity2.class);
		settle();
		// Each back returns to Welcome, so the next button is looked up on the screen that is
		// showing then.
		back();
		click(screen(WelcomeActivity.class).findViewById(R.id.btnHelp));
		screen(GuideActivity.class);
		back();
		click(screen(WelcomeActivity.class).findViewById(R.id.btnAccess));
		screen(LoginActivity.class);
	}

	/** Log in with e-mail and password; a returning user lands on the home timeline. */
	@Test
	public void logInWithEmail() throws Exception {
		String email = unique("j03");
		// The account exists on the backend before the app starts, and "first" is set false so
		// that login leads home and not to the guide.
		Host.call("/account/create", "account=" + email + "&password=pw03&nickname=login03", "");
		editPrefs().putBoolean("first", false).commit();
		start();
		click(screen(WelcomeActivity.class).findViewById(R.id.btnAccess));
		login(email, "pw03");
		home();
		assertEquals(str(R.string.toast_login_success), toast());
		assertEquals("login03", Memory.mSelf.getNickName());
		// The token is saved to the preferences, but no saved value may contain the password.
		assertEquals(Memory.token, prefs().getString("token", ""));
		assertTrue(!prefs().getAll().toString().contains("pw03"));
	}

	/** Log in through Sina: the connect page's alert carries the token, then as after login. */
	@Test
	public void logInThroughSina() throws Exception {
		start();
		click(screen(WelcomeActivity.class).findViewById(R.id.btnAccess));
		click(screen(LoginActivity.class).findViewById(R.id.btnSina));
		// The connect page's result goes back to LoginActivity. Because "first" was not cleared,
		// the app goes on to the guide.
		webResult(LoginActivity.class, ConnectActivity.class);
		screen(GuideActivity.class);
		assertEquals(str(R.string.toast_login_success), toast());
		// The account the stand-in's Sina identity signs in (a new one unless a run bound Sina before).
		assertEquals(Memory.mSelf.getId(), new JSONObject(Host.call("/account/verify", null, Memory.token)).getLong("id"));
		// bindInfo is JSON text with one key per bound service.
		assertTrue(new JSONObject(Memory.bindInfo).has("sina"));
	}

	/** Register a new account (e-mail, password twice, nickname), then the guide on first use. */
	@Test
	public void register() throws Exception {
		String email = unique("j05");
		start();
		click(screen(WelcomeActivity.class).findViewById(R.id.btnAccess));
		tap(screen(LoginActivity.class), R.string.register);
		Activity reg = screen(RegisterActivity.class);
		type(reg, R.id.inputEmail, email);
		type(reg, R.id.inputPwd, "pw05");
		type(reg, R.id.inputConfirm, "pw05");
		// Five Chinese characters measure 10 under chineseLength, which is inside the nickname
		// range.
		type(reg, R.id.inputNick, "旅行者小五");
		tap(reg, R.string.register);
		screen(GuideActivity.class);
		assertEquals(str(R.string.toast_register_success), toast());
		JSONObject self = new JSONObject(Host.call("/account/verify", null, Memory.token));
		assertEquals("旅行者小五", self.getString("nickname"));
		// The new account is checked on the backend directly: verify must show the nickname, and a
		// login with the chosen password must succeed.
		assertTrue(Host.call("/account/login", "email=" + email + "&password=pw05", "").contains("token"));
	}

	/** The options menu offers the tourist items, then after login the user items; each opens its screen. */
	@Test
	public void optionsMenu() throws Exception {
		String email = unique("j06");
		Host.call("/account/create", "account=" + email + "&password=pw06&nickname=menu06", "");
		editPrefs().putBoolean("first", false).commit();
		start();
		screen(WelcomeActivity.class);
		String[] tourist = main.getResources().getStringArray(R.array.entities_menu_tourist);
		// Before login the menu lists exactly the tourist entries, in that order.
		assertEquals(Arrays.asList(tourist), menu());
		Class<?>[] opens = { LoginActivity.class, RegisterActivity.class, DestDiscoveryActivity.class, GuideActivity.class };
		// Goes from the last item to the first and leaves each opened screen with back, except
		// login at index 0, which stays open for the login that follows.
		for (int i = 3; i >= 0; i--) {
			pick(tourist[i]);
			// asSubclass turns the array's Class<?> into a Class of an Activity type.
			screen(opens[i].asSubclass(Activity.class));
			if (i > 0) {
				settle();
				back();
			}
		}
		login(email, "pw06");
		home();
		String[] user = main.getResources().getStringArray(R.array.entities_menu_user);
		assertEquals(Arrays.asList(user), menu());
		pick(user[1]);
		// The second user item opens the user's own timeline; the default of -1 would show that
		// the uid extra is missing.
		assertEquals(Memory.mSelf.getId(), screen(UserTimelineActivity.class).getIntent().getLongExtra("uid", -1));
		settle();
		pick(user[2]);
		screen(DestDiscoveryActivity.class);
		settle();
		// The first user item leads back to the home timeline.
		pick(user[0]);
		home();
	}

	/** Log out from the menu: the session is cleared and saved, history removed, Welcome shown. */
	@Test
	public void logOut() throws Exception {
		Host.signIn(unique("j07"), "pw07", "logout07");
		start();
		home();
		// The fourth user item logs out and asks for confirmation first.
		pick(main.getResources().getStringArray(R.array.entities_menu_user)[3]);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
		screen(WelcomeActivity.class);
		assertEquals("", Memory.token);
		assertNull(Memory.mSelf);
		assertEquals("", prefs().getString("token", null));
		// The flipper keeps a single child, which shows that the screens opened before log out
		// were removed.
		assertEquals(1, ((ViewFlipper) main.findViewById(R.id.content_view)).getChildCount());
		back();
		// At Welcome, one back only shows the exit hint.
		assertEquals(str(R.string.click_again_exit), ShadowToast.getTextOfLatestToast());
	}

	/** BACK goes back screen by screen (also after the soft keyboard closed); at the root a double BACK exits. */
	@Test
	public void backAndExit() throws Exception {
		start();
		click(screen(WelcomeActivity.class).findViewById(R.id.btnAccess));
		tap(screen(LoginActivity.class), R.string.register);
		screen(RegisterActivity.class);
		back();
		screen(LoginActivity.class);
		// The soft keyboard opens and closes (the IME takes the BACK that closes it): the layout shrinks and grows.
		View bg = main.findViewById(R.id.bg);
		int h = bg.getHeight();
		bg.layout(0, 0, bg.getWidth(), h - 300);
		bg.layout(0, 0, bg.getWidth(), h);
		// After the layout change, this BACK must still take Login back to Welcome.
		back();
		screen(WelcomeActivity.class);
		back();
		assertEquals(str(R.string.click_again_exit), ShadowToast.getTextOfLatestToast());
		// The first BACK at the root only warns; the second one finishes the activity group.
		assertTrue(!main.isFinishing());
		back();
		assertTrue(main.isFinishing());
	}

	/** The first-run guide: four pages; the last shares to the bound services when ticked and goes on. */
	@Test
	public void guideSharesAndGoesOn() throws Exception {
		String email = unique("j09");
		// The token from account creation binds two services on the backend, which is what the
		// share box on the last guide page offers.
		String token = new JSONObject(Host.call("/account/create", "account=" + email + "&password=pw09&nickname=guide09", "")).getString("token");
		Host.call("/account/bind", "type=sina", token);
		Host.call("/account/bind", "type=qq", token);
		start();
		click(screen(WelcomeActivity.class).findViewById(R.id.btnAccess));
		login(email, "pw09");
		Activity guide = screen(GuideActivity.class);
		// Android's getParent() is the ActivityGroup; Robolectric's ShadowActivity answers from a field of its own.
		shadowOf(guide).setParent(main);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.view_pager);
		assertEquals(4, pager.getAdapter().getCount());
		// The pages are stepped one at a time, with Host.idle after each, so every page change is
		// handled before the next one.
		for (int i = 1; i < 4; i++) {
			pager.setCurrentItem(i);
			Host.idle();
		}
		// The page indicator shows 4 on the last page.
		assertEquals("4", Host.texts(guide.findViewById(R.id.page)).trim());
		CheckBox share = (CheckBox) guide.findViewById(R.id.check_share);
		assertEquals(View.VISIBLE, share.getVisibility());
		// Clicking only when the box is unticked leaves it ticked, whatever its default state.
		if (!share.isChecked()) {
			click(share);
		}
		click(guide.findViewById(R.id.access_btn));
		home();
		long uid = Memory.mSelf.getId();
		// Within 10 s the backend records must hold two pushes for this user, one per bound
		// service, and they must carry Memory.shareText.
		assertTrue(Host.await(() -> pushesOf(uid).size() == 2, 10000));
		assertTrue(pushesOf(uid).toString().contains(Memory.shareText));
	}

	/**
	 * Keeps the /_records pushes of one uid. Checked exceptions become IllegalStateException so
	 * the method can be called inside the await lambdas.
	 */
	private static List<Object> pushesOf(long uid) {
		try {
			JSONArray all = new JSONObject(Host.call("/_records", null, "")).getJSONArray("pushes");
			List<Object> mine = new ArrayList<>();
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).getLong("uid") == uid) {
					mine.add(all.getJSONObject(i));
				}
			}
			return mine;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- rules

	/** Login refuses empty fields and a wrong password with their messages, and stays on the screen. */
	@Test
	public void loginFieldChecks() throws Exception {
		String email = unique("chk");
		Host.call("/account/create", "account=" + email + "&password=right&nickname=checker", "");
		start();
		click(screen(WelcomeActivity.class).findViewById(R.id.btnAccess));
		// Each case holds the account, the password and the expected toast. A password of one
		// space is refused as empty, and the wrong password's message is a literal text rather
		// than a resource.
		String[][] cases = { { "", "right", str(R.string.toast_account_empty) }, { email, " ", str(R.string.toast_pwd_empty) },
				{ email, "wrong", "邮箱或密码错误" } };
		for (String[] c : cases) {
			login(c[0], c[1]);
			// The expected text doubles as the assertion message, so a failing case names itself.
			assertTrue(c[2], Host.await(() -> c[2].equals(toast()), 10000));
			settle();
			screen(LoginActivity.class);
		}
		// None of the cases may leave a signed-in session.
		assertEquals("", Memory.token);
	}

	/** Register checks each field in turn (e-mail, password twice, nickname 4-20) and refuses a taken e-mail. */
	@Test
	public void registerFieldChecks() throws Exception {
		String taken = unique("taken");
		Host.call("/account/create", "account=" + taken + "&password=pw&nickname=taken", "");
		start();
		click(screen(WelcomeActivity.class).findViewById(R.id.btnAccess));
		tap(screen(LoginActivity.class), R.string.register);
		Activity reg = screen(RegisterActivity.class);
		String ok = unique("new");
		// Each case breaks one field while the earlier fields stay valid, in the order the screen
		// checks them. "abc" has length 3 and "abcdefghijklmnopqrstu" has length 21, just outside
		// 4 to 20.
		String[][] cases = { { "", "pw", "pw", "nick", str(R.string.toast_email_empty) },
				{ "not-an-email", "pw", "pw", "nick", str(R.string.toast_email_illegal) },
				{ ok, "", "", "nick", str(R.string.toast_pwd_empty) },
				{ ok, "pw", "pw2", "nick", str(R.string.toast_pwd_cofirm_fail) },
				{ ok, "pw", "pw", "  ", str(R.string.toast_nickname_empty) },
				{ ok, "pw", "pw", "abc", str(R.string.toast_nickname_short) },
				{ ok, "pw", "pw", "abcdefghijklmnopqrstu", str(R.string.toast_nickname_long) },
				{ taken, "pw", "pw", "nick", "该邮箱已被注册" } };
		for (String[] c : cases) {
			type(reg, R.id.inputEmail, c[0]);
			type(reg, R.id.inputPwd, c[1]);
			type(reg, R.id.inputConfirm, c[2]);
			type(reg, R.id.inputNick, c[3]);
			tap(reg, R.string.register);
			assertTrue(c[4], Host.await(() -> c[4].equals(toast()), 10000));
			settle();
			screen(RegisterActivity.class);
		}
		// The e-mail used by the failing cases is checked on the backend: the login answer for it
		// must contain 101001.
		assertTrue(Host.call("/account/login", "email=" + ok + "&password=pw", "").contains("101001"));
	}

	/** What the app saves to the preferences it reads back as saved (not the password); absent keys give the defaults. */
	@Test
	public void preferencesRoundTrip() throws Exception {
		IZYApplication app = (IZYApplication) RuntimeEnvironment.getApplication();
		// With nothing saved, loading gives the defaults: an empty token, first use, every switch
		// on, 23.80 for Memory.la, and the resource home tips.
		app.loadSharedPreferences();
		assertEquals("", Memory.token);
		assertTrue(Memory.isFirstUse && Configer.showMeNearby && Configer.allowNotifyCommented && Configer.isAllowSyncWithoutWifi);
		assertEquals(23.80, Memory.la, 0.001);
		assertEquals(str(R.string.timeline_head_text), Memory.homeTips);
		Memory.token = "tok";
		// mSelf and spot are built with the same JSON filler the app uses, so the round trip goes
		// through their JSON text.
		Memory.mSelf = (User) EntityUtil.jSONTOEntity(new JSONObject("{\"id\":7,\"nickname\":\"小七\",\"gender\":2,\"face_s\":\"f.png\"}"), User.class);
		Memory.spot = (Spot) EntityUtil.jSONTOEntity(new JSONObject("{\"id\":3,\"name\":\"西湖\",\"lat\":30.25,\"lng\":120.15}"), Spot.class);
		Memory.isFirstUse = false;
		Memory.cid = "c1";
		Memory.bindInfo = "{\"sina\":{\"nick\":\"n\",\"creator\":false}}";
		Memory.homeTips = "tips";
		Memory.loginAcc = "a@b.cn";
		Memory.loginPwd = "pw";
		Configer.showMeNearby = Configer.allowNotifyFriendJoin = Configer.allowNotifyFriendUpdate = false;
		Configer.allowNotifyCommented = Configer.isAllowSyncWithoutWifi = false;
		Memory.tourists = new JSONArray("[{\"type\":\"local\",\"uid\":9,\"nickname\":\"九\"}]");
		app.saveSharedPreferences();
		// Every field is then set to the opposite of the saved value, so a value read back can
		// only have come from the preferences.
		freshProcess();
		Memory.token = Memory.cid = Memory.bindInfo = Memory.homeTips = Memory.loginAcc = Memory.loginPwd = "";
		Memory.isFirstUse = Configer.showMeNearby = Configer.allowNotifyFriendJoin = Configer.allowNotifyFriendUpdate = true;
		Configer.allowNotifyCommented = Configer.isAllowSyncWithoutWifi = true;
		app.loadSharedPreferences();
		assertEquals("tok", Memory.token);
		assertEquals(7, Memory.mSelf.getId());
		assertEquals("小七", Memory.mSelf.getNickName());
		assertEquals(2, Memory.mSelf.getGender());
		assertEquals("西湖", Memory.spot.getName());
		assertEquals(120.15, Memory.spot.getLo(), 0.0001);
		assertTrue(!Memory.isFirstUse && !Configer.showMeNearby && !Configer.allowNotifyFriendJoin && !Configer.allowNotifyFriendUpdate
				&& !Configer.allowNotifyCommented && !Configer.isAllowSyncWithoutWifi);
		// The empty last part is loginPwd: the password is not read back, while the other four
		// strings return exactly as they were saved.
		assertEquals("c1|{\"sina\":{\"nick\":\"n\",\"creator\":false}}|tips|a@b.cn|",
				String.join("|", Memory.cid, Memory.bindInfo, Memory.homeTips, Memory.loginAcc, Memory.loginPwd));
		// tourists comes back as a JSON array with its entry's nickname intact.
		assertEquals("九", Memory.tourists.getJSONObject(0).getString("nickname"));
	}
}
