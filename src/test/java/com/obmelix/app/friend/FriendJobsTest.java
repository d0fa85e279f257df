/*
 * Drives the app's friend screens end to end under Robolectric. Each test first builds accounts
 * and follow links through Host.call against the server, then signs the acting user in and
 * launches MainActivity. It walks the screens with clicks, typed keywords, key events, touches and
 * sensor events, and checks list counts, toasts and the server's own records. Every screen lives
 * inside MainActivity's view flipper, so current() and screen() find the shown activity there, and
 * launch() must run before any helper that reads main. List counts include one footer row, so a
 * page of 20 reads as 21; unique nicknames and places keep one test's users out of another's
 * results.
 */
package com.obmelix.app.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.ReflectionHelpers;

import com.obmelix.R;
import com.obmelix.app.activity.MainActivity;
import com.obmelix.app.activity.MsgActivity;
import com.obmelix.app.activity.destination.DestDiscoveryActivity;
import com.obmelix.app.activity.friend.AddFriendActivity;
import com.obmelix.app.activity.friend.ContactsActivity;
import com.obmelix.app.activity.friend.ContactsDetailActivity;
import com.obmelix.app.activity.friend.FriendSearchResultActivity;
import com.obmelix.app.activity.friend.MyFriendActivity;
import com.obmelix.app.activity.friend.NearByFriendActivity;
import com.obmelix.app.activity.friend.SelectFriendActivity;
import com.obmelix.app.activity.friend.ShakeActivity;
import com.obmelix.app.activity.friend.ThemFriendActivity;
import com.obmelix.app.activity.friend.TouristActivity;
import com.obmelix.app.activity.friend.WeiBoFriendActivity;
import com.obmelix.app.activity.setting.QuickNavActivity;
import com.obmelix.app.activity.timeline.DestTimeLineActivity;
import com.obmelix.app.activity.timeline.HomeTimelineActivity;
import com.obmelix.app.activity.timeline.SubmitActivity;
import com.obmelix.app.activity.timeline.UserTimelineActivity;
import com.obmelix.app.activity.web.BindActivity;
import com.obmelix.entity.Contact;
import com.obmelix.host.Host;
import com.obmelix.widget.HeadView;

/** Finding, following and picking friends, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest {

	/**
	 * Counter shared by unique() and place(); every call advances it, so two calls never share the
	 * sequence part.
	 */
	private static int seq;
	/**
	 * The launched MainActivity, set by launch(); current(), back(), str() and bindThroughPage()
	 * read it, so they need launch() first.
	 */
	private MainActivity main;

	// ---------------------------------------------------------------- jobs

	/** Search users by keyword, page the results, follow one. */
	@Test
	public void searchUsersPageAndFollow() throws Exception {
		// Every nickname below starts with this keyword, so the search matches these 21 accounts
		// and no others.
		String kw = unique("kw");
		for (int i = 0; i < 21; i++) {
			account(kw + (100 + i));
		}
		String me = login("searcher");
		Activity add = openAddFriend();
		typeAndEnter(add.findViewById(R.id.search), kw);
		FriendSearchResultActivity result = screen(FriendSearchResultActivity.class);
		ListView list = (ListView) result.findViewById(R.id.list);
		assertTrue(Host.await(() -> list.getAdapter().getCount() == 21, 10000)); // 20 + footer
		// The second page adds the 21st match: 21 rows plus the footer give 22.
		loadMore(list);
		assertTrue(Host.await(() -> list.getAdapter().getCount() == 22, 10000));
		// The row is found by scrolling through the loaded rows; a nickname not on either page
		// would fail here.
		View row = rowWith(list, kw + 120);
		click(row.findViewById(R.id.opt_btn));
		assertTrue(Host.await(() -> toast().contains(str(R.string.cared_success)), 10000));
		// Besides the toast, the server's list of whom the user follows must now hold the
		// nickname.
		assertTrue(nicknames(Host.call("/friendships/friends", "user_id=" + id(me), me)).contains(kw + 120));
	}

	/** My follows and fans: paging, search within, unfollow, follow back a fan. */
	@Test
	public void myFollowsAndFans() throws Exception {
		String kw = unique("mf");
		String me = signIn("follower");
		long meId = id(me);
		// first keeps the token of the first followed account, which later follows back and so is
		// both a follow and a fan.
		String first = null;
		for (int i = 0; i < 21; i++) {
			String t = account(kw + (100 + i));
			follow(me, id(t));
			first = first == null ? t : first;
		}
		follow(first, meId);
		String fan = account(kw + "fan");
		follow(fan, meId);
		// The app starts only after all follow links exist, so its first load already sees them.
		launch();
		click(Host.topBarButton(screen(HomeTimelineActivity.class), true));
		click(screen(QuickNavActivity.class).findViewById(R.id.item21));
		MyFriendActivity my = screen(MyFriendActivity.class);
		ListView cared = (ListView) my.findViewById(R.id.cared_list);
		// 21 follows: a first page of 20 plus the footer.
		assertTrue(Host.await(() -> cared.getAdapter().getCount() == 21, 10000));
		loadMore(cared);
		assertTrue(Host.await(() -> cared.getAdapter().getCount() == 22, 10000));
		typeAndEnter(my.findViewById(R.id.search), kw + 105);
		// Only kw+105 matches the typed text: one row plus the footer.
		assertTrue(Host.await(() -> cared.getAdapter().getCount() == 2, 10000));
		clear(my.findViewById(R.id.search));
		// Clearing the search brings back both loaded pages at once, with no new wait.
		assertEquals(22, cared.getAdapter().getCount());
		// Unfollowing kw+110 needs the dialog confirmed; the list then drops to 20 rows plus the
		// footer.
		click(rowWith(cared, kw + 110).findViewById(R.id.cancel_cared_btn));
		confirm();
		assertTrue(Host.await(() -> cared.getAdapter().getCount() == 21, 10000));
		assertTrue(!nicknames(Host.call("/friendships/friends", "user_id=" + meId, me)).contains(kw + 110));
		click(my.findViewById(R.id.btn_my_fans));
		ListView fans = (ListView) my.findViewById(R.id.fans_list);
		// The fans are first, who followed back earlier, and fan: two rows plus the footer.
		assertTrue(Host.await(() -> fans.getAdapter().getCount() == 3, 10000));
		// On the fans tab the same button id follows the fan back.
		click(rowWith(fans, kw + "fan").findViewById(R.id.cancel_cared_btn));
		assertTrue(Host.await(() -> toast().contains(str(R.string.cared_success)), 10000));
		assertTrue(nicknames(Host.call("/friendships/friends", "user_id=" + meId, me)).contains(kw + "fan"));
		click(my.findViewById(R.id.btn_my_cared));
		// After the follow-back the follows are the 20 left plus the fan, 21 in all, listed again
		// from page one.
		assertTrue(Host.await(() -> findRow(cared, kw + "fan") != null, 10000));
		loadMore(cared); // the reload opened paging again
		// Second page loaded: 21 rows plus the footer.
		assertTrue(Host.await(() -> cared.getAdapter().getCount() == 22, 10000));
	}

	/** My fans, opened on the fans tab from a new-fan message: a fan followed back is listed once. */
	@Test
	public void fansTabFollowBackListsTheFanOnce() throws Exception {
		String fan = unique("ff");
		String me = signIn("fanned");
		// A single fan, who follows the acting user before the app starts.
		follow(account(fan), id(me));
		launch();
		click(Host.topBarButton(screen(HomeTimelineActivity.class), true));
		click(screen(QuickNavActivity.class).findViewById(R.id.item13));
		ListView msgs = (ListView) screen(MsgActivity.class).findViewById(R.id.msgList);
		assertTrue(Host.await(() -> findRow(msgs, "你有新粉丝：" + fan) != null, 10000));
		// Tapping the notice opens MyFriendActivity directly on its fans tab.
		tapRow(msgs, "你有新粉丝：" + fan);
		MyFriendActivity my = screen(MyFriendActivity.class);
		ListView fans = (ListView) my.findViewById(R.id.fans_list);
		// One fan plus the footer.
		assertTrue(Host.await(() -> fans.getAdapter().getCount() == 2, 10000));
		click(rowWith(fans, fan).findViewById(R.id.cancel_cared_btn));
		assertTrue(Host.await(() -> toast().contains(str(R.string.cared_success)), 10000));
		// The follows tab must list the fan once, although the follow-back happened on the other
		// tab.
		click(my.findViewById(R.id.btn_my_cared));
		ListView cared = (ListView) my.findViewById(R.id.cared_list);
		// A condition that never holds, used only for its delay so pending loads finish before
		// counting; its result is ignored.
		Host.await(() -> false, 1000);
		assertEquals(2, cared.getAdapter().getCount()); // the fan and the footer
	}

	/** Another user's follows (paged to the end) and fans. */
	@Test
	public void anotherUsersFollowsAndFans() throws Exception {
		String kw = unique("tf");
		String target = account(kw + "target");
		long tid = id(target);
		for (int i = 0; i < 21; i++) {
			// The target follows 21 accounts, one more than a page.
			follow(target, id(account(kw + (100 + i))));
		}
		// Two fans of the target.
		follow(account(kw + "fan1"), tid);
		follow(account(kw + "fan2"), tid);
		signIn("viewer");
		launch();
		typeAndEnter(openAddFriend().findViewById(R.id.search), kw + "target");
		ListView found = (ListView) screen(FriendSearchResultActivity.class).findViewById(R.id.list);
		// Only the target matches its full nickname: one row plus the footer.
		assertTrue(Host.await(() -> found.getAdapter().getCount() == 2, 10000));
		tapRow(found, kw + "target");
		Activity timeline = screen(UserTimelineActivity.class);
		View friendsButton = Host.topBarButton(timeline, true);
		// The click is repeated inside the wait until ThemFriendActivity shows, so a click that
		// does not open it is simply tried again.
		assertTrue(Host.await(() -> {
			friendsButton.performClick();
			return current() instanceof ThemFriendActivity;
		}, 10000));
		ThemFriendActivity them = screen(ThemFriendActivity.class);
		// The screen names the user whose friends these are.
		assertTrue(Host.texts(them.getWindow().getDecorView()).contains(kw + "target"));
		ListView cared = (ListView) them.findViewById(R.id.cared_list);
		assertTrue(Host.await(() -> cared.getAdapter().getCount() == 21, 10000));
		loadMore(cared);
		assertTrue(Host.await(() -> cared.getAdapter().getCount() == 22, 10000));
		// After both pages, scrolling to the end hides the footer: nothing is left to load.
		assertEquals("paging ended", View.GONE, scrollToEnd(cared).getVisibility());
		click(them.findViewById(R.id.btn_my_fans));
		ListView fans = (ListView) them.findViewById(R.id.fans_list);
		// fan1 and fan2: two rows plus the footer.
		assertTrue(Host.await(() -> fans.getAdapter().getCount() == 3, 10000));
		assertTrue(Host.texts(fans).contains(kw + "fan1\n"));
	}

	/** Nearby users, filtered by gender, follow one; then the users who have been at a place. */
	@Test
	public void nearbyAndAtAPlace() throws Exception {
		String kw = unique("nb");
		double[] place = place();
		// Both users sit 0.001 degrees north and east of this test's place, close to where the
		// device will say it is.
		String near = "&lat=" + (place[0] + 0.001) + "&lng=" + (place[1] + 0.001);
		String he = account(kw + "he");
		// he gets gender=1 and she gender=2; the filter chosen later keeps only he.
		Host.call("/izy/user/update_profile", "gender=1" + near, he);
		Host.call("/izy/user/update_profile", "gender=2" + near, account(kw + "she"));
		// A spot id taken from the clock, so the spot searched for later is this test's own.
		long spot = 800000 + (System.nanoTime() % 100000);
		// He posts at the spot, which makes him one of the people who have been there.
		Host.call("/izy/timeline/create", "type=5&content=been&lat=0&lng=0&spots_id=" + spot, he);
		String me = signIn("nearby");
		// stayAt runs before launch so the app reads this position as the device's last one.
		stayAt(place);
		launch();
		click(openAddFriend().findViewById(R.id.near_by));
		NearByFriendActivity nearby = screen(NearByFriendActivity.class);
		ListView list = (ListView) nearby.findViewById(R.id.list);
		// He and she: two rows plus the footer.
		assertTrue(Host.await(() -> list.getAdapter().getCount() == 3, 10000));
		click(Host.topBarButton(nearby, true));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // just male
		// With the male filter, one row plus the footer.
		assertTrue(Host.await(() -> list.getAdapter().getCount() == 2, 10000));
		assertTrue(Host.texts(list).contains(kw + "he\n"));
		click(rowWith(list, kw + "he").findViewById(R.id.opt_btn));
		assertTrue(Host.await(() -> toast().contains(str(R.string.cared_success)), 10000));
		assertTrue(nicknames(Host.call("/friendships/friends", "user_id=" + id(me), me)).contains(kw + "he"));
		for (int i = 0; i < 3; i++) { // back to the home timeline
			back();
		}
		// topBarButton with false gives the home timeline's other top-bar button, which leads to
		// DestDiscoveryActivity.
		click(Host.topBarButton(screen(HomeTimelineActivity.class), false));
		DestDiscoveryActivity dest = screen(DestDiscoveryActivity.class);
		typeAndEnter(dest.findViewById(R.id.search), "地点" + spot);
		ListView spots = (ListView) dest.findViewById(R.id.search_list);
		// The spot is found by searching its name, which carries the spot id.
		assertTrue(Host.await(() -> findRow(spots, "地点" + spot) != null, 10000));
		tapRow(spots, "地点" + spot);
		// peopleAtLayout lists the users who have been at the spot, on a NearByFriendActivity
		// screen.
		click(screen(DestTimeLineActivity.class).findViewById(R.id.peopleAtLayout));
		ListView been = (ListView) screen(NearByFriendActivity.class).findViewById(R.id.list);
		// Only he posted there: one row plus the footer.
		assertTrue(Host.await(() -> been.getAdapter().getCount() == 2, 10000));
		assertTrue(Host.texts(been).contains(kw + "he\n"));
	}

	/** A shake finds users who shook too, follow one; the tourist variant keeps those nearby. */
	@Test
	public void shakeAndTourist() throws Exception {
		String kw = unique("sk");
		double[] place = place();
		// Each account reports a shake from its own position before the acting user shakes: one
		// 0.001 degrees from the place, the other a whole degree away.
		Host.call("/izy/user/get_by_shocked", "near_only=0&lat=" + (place[0] + 0.001) + "&lng=" + place[1], account(kw + "near"));
		Host.call("/izy/user/get_by_shocked", "near_only=0&lat=" + (place[0] + 1) + "&lng=" + place[1], account(kw + "far"));
		String me = signIn("shaker");
		stayAt(place);
		launch();
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Robolectric's SensorManager starts with no sensors; adding an accelerometer gives
		// shake() and the shake screens a sensor to use.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Activity add = openAddFriend();
		click(add.findViewById(R.id.shark));
		ListView found = (ListView) screen(ShakeActivity.class).findViewById(R.id.content);
		// Looked up on the current screen, which is the ShakeActivity just awaited.
		SlidingDrawer drawer = (SlidingDrawer) current().findViewById(R.id.drawer);
		shake(sensors);
		// later() moves the main looper 100 ms on each poll, so the drawer's opening animation can
		// finish.
		assertTrue(Host.await(() -> later() && drawer.isOpened(), 15000));
		// The plain shake lists both users whatever their distance.
		assertTrue(findRow(found, kw + "near") != null && findRow(found, kw + "far") != null);
		click(rowWith(found, kw + "far").findViewById(R.id.opt_btn));
		assertTrue(Host.await(() -> toast().contains(str(R.string.cared_success)), 10000));
		assertTrue(nicknames(Host.call("/friendships/friends", "user_id=" + id(me), me)).contains(kw + "far"));
		back(); // closes the drawer first
		// Another wait for the closing animation; the screen must stay ShakeActivity.
		assertTrue(Host.await(() -> later() && !drawer.isOpened(), 10000));
		assertTrue(current() instanceof ShakeActivity);
		// A second back leaves the shake screen for AddFriendActivity.
		back();
		click(screen(AddFriendActivity.class).findViewById(R.id.tourist));
		ListView tourists = (ListView) screen(TouristActivity.class).findViewById(R.id.content);
		SlidingDrawer touristDrawer = (SlidingDrawer) current().findViewById(R.id.drawer);
		// The same added sensor serves the tourist screen.
		shake(sensors);
		assertTrue(Host.await(() -> later() && touristDrawer.isOpened(), 15000));
		assertTrue(findRow(tourists, kw + "near") != null);
		// The tourist variant drops the user a degree away.
		assertEquals(null, findRow(tourists, kw + "far"));
	}

	/** Phone contacts by letter, a contact's details, invite by SMS and by e-mail. */
	@Test
	public void phoneContacts() throws Exception {
		// A unique address, so the invite record checked at the end belongs to this run.
		String mail = unique("zoe") + "@example.com";
		DeviceContacts book = contacts();
		// Zoe has phone and mail; the loop adds twenty names starting with A or Z, e.g. Adam10
		// with 13800000010, so the list is long enough to need scrolling to a letter.
		book.add("Zoe", "13800000001", mail);
		book.add("李四", "13800000003", null);
		for (int i = 10; i < 20; i++) {
			book.add("Adam" + i, "138000000" + i, null);
			book.add("Zed" + i, "139000000" + i, null);
		}
		login("inviter");
		click(openAddFriend().findViewById(R.id.contact));
		ContactsActivity contacts = screen(ContactsActivity.class);
		ExpandableListView list = (ExpandableListView) contacts.findViewById(R.id.contacts);
		// The groups here are A, L and Z, with no '#' since every name starts with a letter, so
		// the index's letter at position 1 is L.
		pressLetter(contacts.findViewById(R.id.index), 1);
		Host.idle();
		assertEquals("L", ((TextView) contacts.findViewById(R.id.selected_letter)).getText().toString());
		// The first visible row must belong to group 1, the L group, so the list scrolled to it.
		assertEquals(1, ExpandableListView.getPackedPositionGroup(list.getExpandableListPosition(list.getFirstVisiblePosition())));
		click(rowWith(list, "Zoe"));
		ContactsDetailActivity detail = screen(ContactsDetailActivity.class);
		String shown = Host.texts(detail.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Zoe\n") && shown.contains("13800000001\n") && shown.contains(mail + "\n"));
		// The SMS intent is recorded on main's shadow, as the screens shown inside main start
		// activities through it.
		click(detail.findViewById(R.id.mobile_area));
		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto", sms.getData().getScheme());
		assertTrue(sms.getData().toString().endsWith("13800000001"));
		// The SMS body is the invite text formatted with the contact's name.
		assertEquals(str(R.string.sms_content, "Zoe"), sms.getStringExtra("sms_body"));
		click(detail.findViewById(R.id.mail_area));
		assertTrue(Host.await(() -> toast().contains(str(R.string.invite_success)), 10000));
		// The mail invite is checked in the server's records, where the address must appear in
		// quotes.
		assertTrue(Host.call("/_records", null, "").contains("\"" + mail + "\""));
	}

	/** Sina friends: bind first (through the bind page), list, page, search, follow. */
	@Test
	public void sinaFriends() throws Exception {
		String kw = unique("sn");
		for (int i = 0; i < 21; i++) {
			// 21 accounts bound to Sina: one more than a page.
			Host.call("/account/bind", "type=sina", account(kw + (100 + i)));
		}
		String me = login("weiboer");
		Activity add = openAddFriend();
		click(add.findViewById(R.id.weibo));
		// While the user is unbound, the tap shows the bind prompt instead of the list.
		assertEquals(str(R.string.bind_tips), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		// Confirming asks for the bind page; bindThroughPage plays it through and returns its
		// result to AddFriendActivity.
		bindThroughPage(add);
		WeiBoFriendActivity weibo = screen(WeiBoFriendActivity.class);
		ListView list = (ListView) weibo.findViewById(R.id.list);
		assertTrue(Host.await(() -> list.getAdapter().getCount() == 21, 10000));
		loadMore(list);
		// Only bounded from below, since Sina-bound accounts made by other tests can be listed
		// too.
		assertTrue(Host.await(() -> list.getAdapter().getCount() > 21, 10000));
		typeAndEnter(weibo.findViewById(R.id.search), kw + 107);
		// Searching kw+107 leaves one row plus the footer.
		assertTrue(Host.await(() -> list.getAdapter().getCount() == 2, 10000));
		click(rowWith(list, kw + 107).findViewById(R.id.opt_btn));
		assertTrue(Host.await(() -> toast().contains(str(R.string.cared_success)), 10000));
		assertTrue(nicknames(Host.call("/friendships/friends", "user_id=" + id(me), me)).contains(kw + 107));
		clear(weibo.findViewById(R.id.search));
		// Clearing brings back the whole list loaded before the search.
		assertTrue(list.getAdapter().getCount() > 21);
		// After the list is rebuilt, the first visible row's follow button must be enabled, not
		// left as it was on the row just followed.
		assertTrue("recycled follow buttons work", list.getChildAt(0).findViewById(R.id.opt_btn).isEnabled());
		back();
		click(screen(AddFriendActivity.class).findViewById(R.id.weibo)); // bound now: the list opens at once
		assertTrue(Host.await(() -> current() instanceof WeiBoFriendActivity, 10000));
	}

	/** Companions for a post from my follows, Sina friends and contacts; they reach the post. */
	@Test
	public void pickCompanionsForAPost() throws Exception {
		String kw = unique("cp");
		// The contact is a candidate from the phone's book; contacts() also puts a provider in
		// place to answer the picker's query.
		contacts().add(kw + "cara", "13700000001", null);
		String me = signIn("companion");
		// The acting user binds Sina too, so the picker's Sina group can list kw+sina.
		Host.call("/account/bind", "type=sina", me);
		follow(me, id(account(kw + "follow")));
		Host.call("/account/bind", "type=sina", account(kw + "sina"));
		launch();
		// openCompanions returns once the first group has rows.
		ExpandableListView list = openCompanions();
		tapRow(list, kw + "follow");
		tapRow(list, kw + "sina");
		tapRow(list, kw + "cara");
		Activity picker = current();
		// Each pick shows in the selected grid with its nickname.
		String picked = Host.texts(picker.findViewById(R.id.selected_tourist));
		assertTrue(picked, picked.contains(kw + "follow\n") && picked.contains(kw + "sina\n") && picked.contains(kw + "cara\n"));
		// The top bar's button hands the picks back to SubmitActivity.
		click(Host.topBarButton(picker, true));
		Activity submit = screen(SubmitActivity.class);
		// The label reads the pick count, 3, with its unit.
		assertEquals("3人", ((TextView) submit.findViewById(R.id.tvUserCount)).getText().toString());
		((EditText) submit.findViewById(R.id.inputContent)).setText(kw + " walk");
		click(Host.topBarButton(submit, true));
		// home() fits inside the wait's lambda because it wraps the checked exception.
		assertTrue(Host.await(() -> home(me).contains(kw + " walk"), 15000));
		// The newest post is first in the home list; its users_at holds the companions.
		JSONArray with = new JSONObject(home(me)).getJSONArray("list").getJSONObject(0)
				.getJSONArray("users_at");
		assertEquals(3, with.length());
		// Order and type follow the picks: the follow as local, the Sina friend as sina, the
		// contact as system.
		assertEquals("local " + kw + "follow|sina " + kw + "sina|system " + kw + "cara", with.getJSONObject(0).getString("type") + " "
				+ with.getJSONObject(0).getString("nickname") + "|" + with.getJSONObject(1).getString("type") + " "
				+ with.getJSONObject(1).getString("nickname") + "|" + with.getJSONObject(2).getString("type") + " "
				+ with.getJSONObject(2).getString("nickname"));
	}

	// ---------------------------------------------------------------- rules

	/** At most 10 companions: the 11th pick is refused with its message. */
	@Test
	public void companionsStopAtTen() throws Exception {
		String kw = unique("cl");
		// Only an empty provider is put in place, so the picker's contacts query has something to
		// answer it and adds no candidates.
		contacts();
		String me = signIn("ten");
		for (int i = 0; i < 11; i++) {
			// Eleven follows, one more than the limit.
			follow(me, id(account(kw + (100 + i))));
		}
		launch();
		ExpandableListView list = openCompanions();
		tapRow(list, str(R.string.more)); // the follows group shows 5 first
		// Waits for the rest of the follows group, with kw+100 among it.
		assertTrue(Host.await(() -> findRow(list, kw + 100) != null, 10000));
		for (int i = 0; i < 11; i++) {
			// The eleventh tap, on kw+110, must be refused.
			tapRow(list, kw + (100 + i));
		}
		assertTrue(toast().contains(str(R.string.select_tourists_tip1)));
		GridView grid = (GridView) current().findViewById(R.id.selected_tourist);
		// Exactly ten picks in the grid, and kw+110 is not among them.
		assertEquals(10, grid.getAdapter().getCount());
		assertTrue(!Host.texts(grid).contains(kw + 110 + "\n"));
	}

	/** Follow buttons show the friendship code (0, 2 follow; 1, 3 followed), also on recycled rows. */
	@Test
	public void followButtonsFollowTheFriendshipCode() throws Exception {
		String kw = unique("fb");
		double[] place = place();
		String me = signIn("codes");
		long meId = id(me);
		String[] users = new String[12];
		for (int i = 0; i < 12; i++) {
			users[i] = account(kw + (100 + i));
			// All twelve are male and sit on a line north of the place, 0.001 degrees apart: the
			// first at +0.001, the twelfth at +0.012.
			Host.call("/izy/user/update_profile", "gender=1&lat=" + (place[0] + 0.001 * (i + 1)) + "&lng=" + place[1], users[i]);
			// Users 6 to 11 are followed by the acting user.
			if (i >= 6) {
				follow(me, id(users[i])); // 1
			}
		}
		// users[5] follows the acting user without being followed, so it keeps a follow button;
		// users[11] is followed and follows back.
		follow(users[5], meId); // 2
		follow(users[11], meId); // 3
		stayAt(place);
		launch();
		click(openAddFriend().findViewById(R.id.near_by));
		ListView list = (ListView) screen(NearByFriendActivity.class).findViewById(R.id.list);
		// Twelve rows plus the footer.
		assertTrue(Host.await(() -> list.getAdapter().getCount() == 13, 10000));
		for (int i = 0; i < 12; i++) {
			View button = rowWith(list, kw + (100 + i)).findViewById(R.id.opt_btn);
			// Rows are found by scrolling, so they are laid out in recycled views; each background
			// must still match that user's code, and the message names the user.
			assertEquals(kw + (100 + i), i >= 6 ? R.drawable.btn_followed : R.drawable.btn_follow,
					shadowOf(button.getBackground()).getCreatedFromResId());
			if (i >= 6) {
				// Tapping a followed button must not unfollow: the count checked below stays 6.
				button.performClick();
			}
		}
		// Lets the taps' requests, if any, finish.
		Host.await(() -> false, 1000);
		// 6: users 6 to 11, followed before launch and unchanged by the taps.
		assertEquals(6, new JSONObject(Host.call("/friendships/friends", "user_id=" + meId, me)).getJSONArray("users").length());
		// users[5], a fan with code 2, shows a follow button; following it makes 7.
		click(rowWith(list, kw + 105).findViewById(R.id.opt_btn));
		assertTrue(Host.await(() -> toast().contains(str(R.string.cared_success)), 10000));
		assertEquals(7, new JSONObject(Host.call("/friendships/friends", "user_id=" + meId, me)).getJSONArray("users").length());
	}

	/**
	 * The Sina list when the server says "not bound" (418402) although the kept bind info says
	 * bound: it binds, then loads; its search, cleared, brings the whole list back.
	 */
	@Test
	public void sinaListBindsWhenTheServerSaysUnboundAndSearchRestores() throws Exception {
		String kw = unique("sb");
		// Two Sina-bound accounts share the keyword, so a partial keyword can find them.
		Host.call("/account/bind", "type=sina", account(kw + "one"));
		Host.call("/account/bind", "type=sina", account(kw + "two"));
		// The acting user stays unbound at the server.
		signIn("stale");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("bind_info", "{\"sina\":{\"nick\":\"old\",\"creator\":false}}").commit();
		launch();
		click(openAddFriend().findViewById(R.id.weibo));
		WeiBoFriendActivity weibo = screen(WeiBoFriendActivity.class);
		// The server's not-bound reply makes WeiBoFriendActivity ask for the bind page itself; the
		// result goes back to it.
		bindThroughPage(weibo);
		ListView list = (ListView) weibo.findViewById(R.id.list);
		assertTrue(Host.await(() -> findRow(list, kw + "one") != null, 10000));
		// The whole list's count, footer included, compared after each search is cleared.
		int all = list.getAdapter().getCount();
		EditText box = (EditText) ((ViewGroup) weibo.findViewById(R.id.search)).getChildAt(0);
		// Typing and deleting text without pressing enter must leave the list as it was.
		box.setText("x");
		box.setText("");
		Host.idle();
		assertEquals(all, list.getAdapter().getCount());
		typeAndEnter(weibo.findViewById(R.id.search), kw + "one");
		// kw+one: one row plus the footer.
		assertTrue(Host.await(() -> list.getAdapter().getCount() == 2, 10000));
		// A partial keyword still finds kw+two.
		typeAndEnter(weibo.findViewById(R.id.search), kw + "tw");
		assertTrue(Host.await(() -> findRow(list, kw + "two") != null, 10000));
		clear(weibo.findViewById(R.id.search));
		assertEquals(all, list.getAdapter().getCount());
	}

	/** Search results end on the last page; a new keyword opens paging again. */
	@Test
	public void searchPagingEndsAndOpensAgainForANewKeyword() throws Exception {
		String few = unique("pa"), many = unique("pb");
		for (int i = 0; i < 21; i++) {
			// few gets i 0 to 2, three accounts; many gets i 3 to 20 and 21 more numbered from
			// 200, 39 in all.
			account((i < 3 ? few : many) + (100 + i));
			account(many + (200 + i));
		}
		login("pager");
		typeAndEnter(openAddFriend().findViewById(R.id.search), few);
		FriendSearchResultActivity result = screen(FriendSearchResultActivity.class);
		ListView list = (ListView) result.findViewById(R.id.list);
		// Three rows plus the footer: less than a page, so paging is already over.
		assertTrue(Host.await(() -> list.getAdapter().getCount() == 4, 10000));
		assertEquals(View.GONE, scrollToEnd(list).getVisibility());
		typeAndEnter(result.findViewById(R.id.search), many);
		// A new keyword typed on the result screen restarts paging: 20 rows plus the footer.
		assertTrue(Host.await(() -> list.getAdapter().getCount() == 21, 10000));
		loadMore(list);
		// The second page brings the other 19: 39 rows plus the footer give 40.
		assertTrue(Host.await(() -> list.getAdapter().getCount() == 40, 10000));
		// The footer hides again at the new end.
		assertEquals(View.GONE, scrollToEnd(list).getVisibility());
	}

	/** A new keyword empties the list at once; a tap on an old row before the reply does no harm. */
	@Test
	public void newKeywordEmptiesTheResultsAtOnce() throws Exception {
		String kw = unique("pn");
		account(kw + "a");
		account(kw + "b");
		login("renewer");
		typeAndEnter(openAddFriend().findViewById(R.id.search), kw + "a");
		FriendSearchResultActivity result = screen(FriendSearchResultActivity.class);
		ListView list = (ListView) result.findViewById(R.id.list);
		assertTrue(Host.await(() -> list.getAdapter().getCount() == 2, 10000));
		EditText edit = (EditText) ((ViewGroup) result.findViewById(R.id.search)).getChildAt(0);
		edit.setText(kw + "b");
		// Only the enter key-up, with no idle after it, so the reply for kw+b is still pending
		// when the tap comes.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		int y = list.getChildAt(0).getTop() + 5; // a tap on the old row, before the reply is in
		// A down and an up at the same point, 10 ms apart, make a tap on the list.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, y, 0));
		// Passes when the tap raises no failure and the new results still arrive.
		assertTrue(Host.await(() -> findRow(list, kw + "b") != null, 10000));
	}

	/** "More" under Sina search results pages the whole list, not the results. */
	@Test
	public void sinaMoreUnderSearchResultsPagesTheWholeList() throws Exception {
		String kw = unique("sm");
		for (int i = 0; i < 41; i++) {
			// 20 accounts named with a (100 to 119) and 21 with b (120 to 140), all bound to Sina.
			Host.call("/account/bind", "type=sina", account(kw + (i < 20 ? "a" : "b") + (100 + i)));
		}
		// The acting user's token goes straight to the bind call.
		Host.call("/account/bind", "type=sina", signIn("morer"));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("bind_info", "{\"sina\":{\"nick\":\"me\",\"creator\":false}}").commit();
		launch();
		click(openAddFriend().findViewById(R.id.weibo));
		WeiBoFriendActivity weibo = screen(WeiBoFriendActivity.class);
		ListView list = (ListView) weibo.findViewById(R.id.list);
		// First page of the whole list: 20 plus the footer.
		assertTrue(Host.await(() -> list.getAdapter().getCount() == 21, 10000));
		typeAndEnter(weibo.findViewById(R.id.search), kw + "a");
		// kw+a119 is the last of the a accounts; its row means the search results are in.
		assertTrue(Host.await(() -> findRow(list, kw + "a119") != null, 10000));
		loadMore(list);
		// The footer below the search results pages the whole list, so a b account, kw+b140, turns
		// up.
		assertTrue(Host.await(() -> list.getAdapter().getCount() > 21, 10000));
		assertTrue(findRow(list, kw + "b140") != null);
	}

	/**
	 * Picking companions with some kept from before: a pick stays while more follows load, a Sina friend
	 * shows its head, and a search typed while the contacts load finds them once loaded.
	 */
	@Test
	public void companionPicksHeadsAndSearchWhileLoading() throws Exception {
		String kw = unique("cq");
		DeviceContacts book = contacts();
		// 600 contacts, so loading them takes long enough for the typing below to overlap it.
		for (int i = 0; i < 600; i++) {
			book.add(kw + "c" + i, "1370000" + i, null);
		}
		String me = signIn("keeper");
		Host.call("/account/bind", "type=sina", me);
		// Six follows: one more than the five the follows group shows first.
		for (int i = 0; i < 6; i++) {
			follow(me, id(account(kw + (100 + i))));
		}
		String sina = account(kw + "sina");
		Host.call("/account/bind", "type=sina", sina);
		// A 37 by 37 PNG becomes the Sina account's head, so its width tells it apart in the
		// picker.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(37, 37, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The head is uploaded as multipart form data, with the account's token sent as a cookie.
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.tripnet.example/account/update_profile_image.smpauth").openConnection();
		c.setRequestProperty("Cookie", "VYJ__TOKEN__KEY=" + sina);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=----head");
		c.setDoOutput(true);
		// Each part starts with two dashes before the boundary; the closing line adds two more
		// dashes after it.
		c.getOutputStream().write("------head\r\nContent-Disposition: form-data; name=\"image\"; filename=\"h.png\"\r\n\r\n".getBytes("UTF-8"));
		c.getOutputStream().write(png.toByteArray());
		c.getOutputStream().write("\r\n------head--\r\n".getBytes("UTF-8"));
		// Reading the response sends the request and waits for the server's answer.
		c.getInputStream().close();
		// An empty kept pick list, so the picker starts from kept picks with none in them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("tourists", "[]").commit();
		launch();
		ExpandableListView list = openCompanions();
		EditText box = (EditText) current().findViewById(R.id.search);
		// 300 searches typed while the contacts still load.
		for (int i = 0; i < 300; i++) {
			box.setText(kw + "c" + i);
		}
		// Clearing the box shows all groups again.
		box.setText("");
		Host.idle();
		ImageView head = ((HeadView) rowWith(list, kw + "sina").findViewById(R.id.head)).getHead();
		// The wait ends when the head holds a bitmap 37 wide, the uploaded one.
		assertTrue(Host.await(() -> head.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) head.getDrawable()).getBitmap() != null
				&& ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 37, 10000));
		// kw+105 is picked before more follows load; it must stay picked.
		tapRow(list, kw + 105);
		tapRow(list, str(R.string.more));
		assertTrue(Host.await(() -> findRow(list, kw + 100) != null, 10000));
		assertTrue(Host.texts(current().findViewById(R.id.selected_tourist)).contains(kw + 105 + "\n"));
		// The search is retyped until the group at index 2 holds just kw+c599, the only contact
		// whose name contains it, which needs all 600 loaded.
		assertTrue(Host.await(() -> {
			box.setText(kw + "c599");
			return list.getExpandableListAdapter().getChildrenCount(2) == 1;
		}, 20000));
	}

	/** Contacts with a name and a phone, grouped by first letter (pinyin initial, "#" else), groups sorted. */
	@Test
	public void contactsGroupByFirstLetter() throws Exception {
		DeviceContacts book = contacts();
		// Each gets a name and a phone built from the name's hash; the empty name is left out of
		// the groups.
		for (String name : new String[] { "Zoe", "张三", "adam", "Adele", "李四", "007", "" }) {
			book.add(name, "1380000" + name.hashCode(), null);
		}
		// Bob has no phone, so he is left out too.
		book.add("Bob", null, "bob@example.com");
		login("grouper");
		click(openAddFriend().findViewById(R.id.contact));
		ContactsActivity screen = screen(ContactsActivity.class);
		ExpandableListAdapter groups = ((ExpandableListView) screen.findViewById(R.id.contacts)).getExpandableListAdapter();
		StringBuilder seen = new StringBuilder();
		for (int g = 0; g < groups.getGroupCount(); g++) {
			seen.append(groups.getGroup(g)).append(':');
			// A sorted set, so the order within a group does not matter; Adele sorts before adam
			// because capitals come first.
			TreeSet<String> names = new TreeSet<String>();
			for (int c = 0; c < groups.getChildrenCount(g); c++) {
				names.add(((Contact) groups.getChild(g, c)).getNickName());
			}
			seen.append(names).append(' ');
		}
		// Groups come sorted with '#' first; 007 starts with a digit and lands there.
		assertEquals("#:[007] A:[Adele, adam] L:[李四] Z:[Zoe, 张三] ", seen.toString());
		// The letter index lists the group letters one per line.
		assertEquals("#\nA\nL\nZ", ((TextView) ((ViewGroup) screen.findViewById(R.id.index)).getChildAt(0)).getText().toString());
	}

	// ---------------------------------------------------------------- helpers

	/** Home, the bloom button's "record" item, then the companions row of the compose screen. */
	private ExpandableListView openCompanions() {
		// bloom holds the bloom button at child 1 and its items at child 0.
		ViewGroup bloom = (ViewGroup) screen(HomeTimelineActivity.class).findViewById(R.id.bloom);
		click(bloom.getChildAt(1));
		// Two seconds of main-looper time for the bloom animation, before and after choosing the
		// item.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		click(((ViewGroup) bloom.getChildAt(0)).getChildAt(3));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Host.idle();
		click(screen(SubmitActivity.class).findViewById(R.id.userWithLayout));
		ExpandableListView list = (ExpandableListView) screen(SelectFriendActivity.class).findViewById(R.id.list);
		// Returns once the first group has rows.
		assertTrue(Host.await(() -> list.getExpandableListAdapter().getChildrenCount(0) > 0, 10000));
		return list;
	}

	/**
	 * The bind page the app asked for: BindActivity runs, the page the server serves it is read
	 * (with the WebView's cookie), its alert text goes to the WebView's chrome client as the page's
	 * script would send it, and the activity's result goes back to the screen that asked.
	 */
	private void bindThroughPage(Activity caller) throws Exception {
		// The bind page was started for a result by a screen inside main, so it is recorded on
		// main's shadow.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(BindActivity.class.getName(), started.intent.getComponent().getClassName());
		// BindActivity is built on its own from that intent, outside main.
		BindActivity bind = Robolectric.buildActivity(BindActivity.class, started.intent).setup().get();
		WebView web = (WebView) bind.findViewById(R.id.webView);
		String url = shadowOf(web).getLastLoadedUrl();
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// The page request carries the WebView's cookie, as the WebView's own load would.
		c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
		String page;
		try (InputStream in = c.getInputStream()) {
			page = new String(in.readAllBytes(), "UTF-8");
		}
		// The leading .* is greedy, so the regex keeps the argument of the last alert(...) on the
		// page; wrapping it in brackets lets JSONArray turn the quoted script string into plain
		// text.
		String alert = new JSONArray("[" + page.replaceAll("(?s).*alert\\((.*?)\\);.*", "$1") + "]").getString(0);
		// The JsResult callback does nothing, as no one waits for the alert to be answered. The
		// result code and intent are read only after this call, so they hold whatever the alert's
		// handling set.
		shadowOf(web).getWebChromeClient().onJsAlert(web, url, alert, new JsResult(r -> { }));
		// As ActivityThread delivers it: to the ActivityGroup, for the child that asked (its embedded id).
		ReflectionHelpers.callInstanceMethod(main, "dispatchActivityResult",
				ClassParameter.from(String.class, ReflectionHelpers.getField(caller, "mEmbeddedID")),
				ClassParameter.from(int.class, started.requestCode), ClassParameter.from(int.class, shadowOf(bind).getResultCode()),
				ClassParameter.from(Intent.class, shadowOf(bind).getResultIntent()),
				ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "ACTIVITY_RESULT"));
		// Lets the screen handle the bind result before the test goes on.
		Host.idle();
	}

	/** The device's contacts provider, as the phone's own would answer the app's queries. */
	public static class DeviceContacts extends ContentProvider {
		/**
		 * An in-memory database: create(null) makes one with no file behind it.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// Two tables: contacts holds one row per person with the columns the app reads; data
			// holds phones and emails, told apart by kind.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, starred INTEGER DEFAULT 0,"
					+ " times_contacted INTEGER DEFAULT 0, contact_presence INTEGER DEFAULT 0, photo_id INTEGER DEFAULT 0,"
					+ " lookup TEXT, has_phone_number INTEGER)");
			db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, kind TEXT, data1 TEXT)");
			return true;
		}

		/**
		 * Adds one person: lookup repeats the name, has_phone_number is 1 only with a phone, and a
		 * null phone or mail gets no data row.
		 */
		public void add(String name, String phone, String mail) {
			ContentValues c = new ContentValues();
			c.put("display_name", name);
			c.put("lookup", name);
			c.put("has_phone_number", phone == null ? 0 : 1);
			// The new row id links the person's data rows.
			long id = db.insert("contacts", null, c);
			for (String[] d : new String[][] { { "phones", phone }, { "emails", mail } }) {
				if (d[1] != null) {
					ContentValues v = new ContentValues();
					v.put("contact_id", id);
					v.put("kind", d[0]);
					v.put("data1", d[1]);
					db.insert("data", null, v);
				}
			}
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// A path starting with contacts reads the contacts table; any other path names the
			// data kind in its second segment, such as phones or emails.
			List<String> path = uri.getPathSegments();
			if (path.get(0).equals("contacts")) {
				return db.query("contacts", projection, selection, args, null, null, sort);
			}
			// The caller's selection is kept in brackets and joined with the kind filter.
			return db.query("data", projection, "kind = '" + path.get(1) + "' AND (" + selection + ")", args, null, null, sort);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Only add() fills the tables; writes through the provider throw.
			throw new UnsupportedOperationException();
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Each call builds a new provider and registers it under the contacts authority, so the app's
	 * contacts queries reach it; the tests fill the returned one.
	 */
	private static DeviceContacts contacts() {
		return Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY).get();
	}

	/** Touches the letter index at its index-th letter. */
	private static void pressLetter(View index, int letter) {
		TextView letters = (TextView) ((ViewGroup) index).getChildAt(0);
		// Letters sit one per line, so each takes height divided by line count; the touch goes to
		// the middle of the chosen line. With 300 px and 3 lines, letter 1 is at y 150.
		int unit = letters.getHeight() / letters.getLineCount();
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, unit * letter + unit / 2, 0);
		// A down and an up at the same point make a tap.
		letters.dispatchTouchEvent(down);
		MotionEvent up = MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, unit * letter + unit / 2, 0);
		letters.dispatchTouchEvent(up);
	}

	/** Moves the device hard along X twice, 600 ms apart, as a shaking hand does. */
	private static void shake(SensorManager sensors) throws Exception {
		Sensor s = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// X at -10 with gravity on Z, then +10: a swing along X, as the listener sees a shake.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[] { -10, 0, 9.8f }).build());
		// 600 ms of looper time between the two readings, with the same in real time below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		try {
			Thread.sleep(600); // the app reads the wall clock
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[] { 10, 0, 9.8f }).build());
		Host.idle();
	}

	/** Lets the clock move on a little, for animations; always true. */
	private static boolean later() {
		// Always returns true so it can be joined with && into a wait's condition, moving the
		// clock 100 ms per poll.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return true;
	}

	private void back() {
		// Back goes to main, which hands it to the screen it shows; only the key-up is sent.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Host.idle();
	}

	/** A place of its own for each test, far from the others' users. */
	private static double[] place() {
		// Latitude steps 0.5 degrees per call from -30 down to -79.5 and wraps every 100 calls;
		// longitude takes a clock share, from -40 to about -50. seq 3 gives latitude -31.5.
		return new double[] { -30 - (seq++ % 100) * 0.5, -40 - (System.nanoTime() % 1000) / 100.0 };
	}

	/** The position the device last had, as the preferences keep it between runs. */
	private static void stayAt(double[] place) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putFloat("la", (float) place[0]).putFloat("lo", (float) place[1]).commit();
	}

	private static String unique(String prefix) {
		// Prefix kw, seq 4 and a clock part of 12345 give kw4x12345.
		return prefix + (seq++) + "x" + (System.nanoTime() % 100000);
	}

	/** Another account at the server; returns its token. */
	private static String account(String nick) throws Exception {
		// A fresh e-mail per account; the nickname is URL-encoded since it can hold any character.
		String email = unique("u") + "@example.com";
		// Called with an empty token, as no one is signed in for account creation.
		return new JSONObject(Host.call("/account/create", "account=" + email + "&password=secret1&nickname="
				+ java.net.URLEncoder.encode(nick, "UTF-8"), "")).getString("token");
	}

	private static long id(String token) throws Exception {
		// The user id comes from the verify reply for this token.
		return new JSONObject(Host.call("/account/verify", null, token)).getLong("id");
	}

	/** The home timeline the server holds for the user. */
	private static String home(String token) {
		// Wraps the checked exception in an AssertionError, so home() can run inside a wait's
		// lambda.
		try {
			return Host.call("/izy/timeline/home", "", token);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void follow(String token, long uid) throws Exception {
		// The token's user follows the user with id uid.
		Host.call("/friendships/create", "user_id=" + uid + "&type=1", token);
	}

	/** Signs the acting user in (last, so the preferences hold this session). */
	private static String signIn(String nick) throws Exception {
		// A unique e-mail and a fixed password every time; the nickname is the one other users
		// see.
		return Host.signIn(unique("me") + "@example.com", "secret1", nick);
	}

	/**
	 * Launches the app on Wi-Fi and waits for the home timeline.
	 */
	private void launch() throws Exception {
		// Wi-Fi is set before the launch; main is then kept for the other helpers.
		Host.onWifi();
		main = Host.launch().get();
		screen(HomeTimelineActivity.class);
	}

	private String login(String nick) throws Exception {
		String token = signIn(nick);
		launch();
		return token;
	}

	private static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog must still be showing before its positive button is clicked.
		assertTrue(dialog.isShowing());
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	private static void tapRow(ListView list, String nick) {
		View row = rowWith(list, nick);
		// Passes the row's position and id, as a tap would deliver them to the item-click
		// listener.
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		Host.idle();
	}

	private Activity openAddFriend() {
		// The top bar's button opens quick navigation, whose item22 leads to AddFriendActivity.
		click(Host.topBarButton(screen(HomeTimelineActivity.class), true));
		click(screen(QuickNavActivity.class).findViewById(R.id.item22));
		return screen(AddFriendActivity.class);
	}

	/** The screen MainActivity shows: the activity whose window the flipper displays. */
	private Activity current() {
		// The flipper's current view is a hosted screen's window; the first child of its content
		// carries that screen's context.
		View shown = ((ViewFlipper) main.findViewById(R.id.content_view)).getCurrentView();
		ViewGroup content = shown == null ? null : (ViewGroup) shown.findViewById(android.R.id.content);
		// null when nothing is shown or the content is empty.
		Context c = content == null || content.getChildCount() == 0 ? null : content.getChildAt(0).getContext();
		// Unwraps context wrappers, such as a themed context, down to the Activity itself.
		while (c instanceof ContextWrapper && !(c instanceof Activity)) {
			c = ((ContextWrapper) c).getBaseContext();
		}
		return (Activity) c;
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T screen(Class<T> type) {
		// Waits up to 10 s for the shown screen to be of the type; the message names the screen
		// that never came.
		assertTrue("screen " + type.getSimpleName(), Host.await(() -> type.isInstance(current()), 10000));
		return (T) current();
	}

	private static void click(View v) {
		// performClick is false when the view has no click listener, so a dead view fails here.
		assertTrue(v.performClick());
		Host.idle();
	}

	private static void typeAndEnter(View searchBar, String text) {
		// The search bar's first child is its EditText.
		EditText edit = (EditText) ((ViewGroup) searchBar).getChildAt(0);
		edit.setText(text);
		// Both enter events, as one key press sends.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		Host.idle();
	}

	/** Empties the search box, as deleting its text does. */
	private static void clear(View searchBar) {
		((EditText) ((ViewGroup) searchBar).getChildAt(0)).setText("");
		// Runs the work the text watchers posted.
		Host.idle();
	}

	/** Scrolls to the end as a finger would and lets the list stop there; returns its "more" footer. */
	private static View scrollToEnd(ListView list) {
		// Selecting the last position brings the footer into view.
		list.setSelection(list.getAdapter().getCount() - 1);
		Host.idle();
		// The idle scroll state is sent by hand, as the list would send it when a scroll stops;
		// the list's end-of-list check runs on it.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The first footer is the "more" button.
		return shadowOf(list).getFooterViews().get(0);
	}

	/** Scrolls to the end, then taps the "more" footer that shows. */
	private static void loadMore(ListView list) {
		View footer = scrollToEnd(list);
		// A hidden footer would mean paging had already ended.
		assertEquals("footer shown", View.VISIBLE, footer.getVisibility());
		click(footer);
	}

	/** The row showing the nickname, laid out by the list as a user would scroll to it. */
	private static View rowWith(ListView list, String nick) {
		// Fails with the nickname when no row shows it.
		View row = findRow(list, nick);
		if (row == null) {
			throw new AssertionError("no row " + nick);
		}
		return row;
	}

	private static View findRow(ListView list, String nick) {
		// Only laid-out rows are children, so each position is selected in turn and the rows then
		// on screen are searched; the line break after the nickname keeps kw+10 from matching a
		// row for kw+100.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			list.setSelection(i);
			Host.idle();
			for (int c = 0; c < list.getChildCount(); c++) {
				View child = list.getChildAt(c);
				if (Host.texts(child).contains(nick + "\n")) {
					return child;
				}
			}
		}
		// null after every position, so waits can poll for a row that comes later.
		return null;
	}

	private static String toast() {
		// Empty text when no toast has shown, so contains checks fail instead of throwing.
		return ShadowToast.getLatestToast() == null ? "" : Host.texts(ShadowToast.getLatestToast().getView());
	}

	private String str(int id, Object... args) {
		// Formats the resource string with args, as sms_content is formatted with a name.
		return main.getString(id, args);
	}

	private static String nicknames(String usersReply) throws Exception {
		// One nickname per line, so contains can look for a nickname in the server's users reply.
		JSONArray users = new JSONObject(usersReply).getJSONArray("users");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < users.length(); i++) {
			sb.append(users.getJSONObject(i).getString("nickname")).append('\n');
		}
		return sb.toString();
	}
}
