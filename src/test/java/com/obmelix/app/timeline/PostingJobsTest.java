/*
 * Drives the app under Robolectric through posting, the send queue, the background service and
 * check-in, and checks each outcome both on screen and against the server through Host.call and
 * the statically imported helpers of TimelineJobsTest. The gesture helpers at the top are chained
 * by the UI tests: a bloom item opens a compose screen, compose fills and sends it, and network
 * changes the active connection. The later tests skip the UI and call PublishListDao, TimeLineDao
 * and DataCenter directly, building queue rows with queue and entry and reading them back with
 * contents. Tests share static state such as Memory.mSelf, Configer.isAllowSyncWithoutWifi and the
 * MessageQueue handler, and several set it back at their end.
 */
package com.obmelix.app.timeline;

import static com.obmelix.app.timeline.TimelineJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.obmelix.R;
import com.obmelix.app.activity.LoginActivity;
import com.obmelix.app.activity.MainActivity;
import com.obmelix.app.activity.PhotoActivity;
import com.obmelix.app.activity.WelcomeActivity;
import com.obmelix.app.activity.destination.SelectDestActivity;
import com.obmelix.app.activity.friend.SelectFriendActivity;
import com.obmelix.app.activity.setting.QuickNavActivity;
import com.obmelix.app.activity.setting.SyncSettingActivity;
import com.obmelix.app.activity.signin.SignInActivity;
import com.obmelix.app.activity.timeline.CommentActivity;
import com.obmelix.app.activity.timeline.HomeTimelineActivity;
import com.obmelix.app.activity.timeline.SendQueueActivity;
import com.obmelix.app.activity.timeline.SubmitActivity;
import com.obmelix.app.activity.timeline.TravelResultActivity;
import com.obmelix.app.service.MessageQueue;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.dataaccess.Memory;
import com.obmelix.dataaccess.PublishListDao;
import com.obmelix.dataaccess.TimeLineDao;
import com.obmelix.entity.CommListResult;
import com.obmelix.entity.Form;
import com.obmelix.entity.HttpResult;
import com.obmelix.entity.TimeLine;
import com.obmelix.entity.TimelineListResult;
import com.obmelix.entity.User;
import com.obmelix.host.Host;
import com.obmelix.util.Configer;
import com.obmelix.util.HandlerManager;

/** Composing and the send queue, the background service, check-in; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PostingJobsTest {

	/** Opens the compose screen from the bloom button's item k. */
	static void bloom(Activity timeline, int k) {
		// Child 1 of the bloom view opens its menu and child 0 holds the items, so the order
		// matters; each Host.run(2000) lets the menu animation or screen switch run before the
		// next lookup.
		ViewGroup bb = (ViewGroup) timeline.findViewById(R.id.bloom);
		tap(bb.getChildAt(1));
		Host.run(2000);
		tap(((ViewGroup) bb.getChildAt(0)).getChildAt(k));
		Host.run(2000);
	}

	/** Composes an entry of bloom item k with the text, and sends it. */
	static void compose(Activity timeline, int k, String text) {
		bloom(timeline, k);
		// Takes the compose screen from MainActivity.getActivity() and not from a passed activity,
		// so it still works after a logout and new sign-in have replaced the main screen.
		Activity submit = child(MainActivity.getActivity(), SubmitActivity.class);
		((EditText) submit.findViewById(R.id.inputContent)).setText(text);
		// The top bar's true button sends; callers wait for the result themselves.
		tap(Host.topBarButton(submit, true));
	}

	/** The gallery's part: the user picks a picture file there; then the editor's OK. */
	static void pickPhotoFromGallery() throws Exception {
		MainActivity main = app.get();
		// Choice 1 of the dialog raised by the bloom item starts PhotoActivity, but Robolectric
		// only records started intents, so the test reads that intent from main and builds the
		// editor itself.
		choose(1);
		Intent toEditor = shadowOf(main).getNextStartedActivity();
		// Main is paused before the editor is set up and stopped after it, which is the order
		// Android uses when a new activity covers an old one.
		app.pause();
		ActivityController<PhotoActivity> editor = Robolectric.buildActivity(PhotoActivity.class, toEditor).setup();
		app.stop();
		// The editor asks for a picture with a pick intent for a result, and the test answers in
		// place of a gallery app.
		ShadowActivity.IntentForResult gallery = shadowOf(editor.get()).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		// An 800 by 600 JPEG is written to the app's files so the Uri handed back points at a file
		// that really decodes.
		File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "harbour.jpg");
		Bitmap shot = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.rgb(40, 120, 200));
		try (FileOutputStream f = new FileOutputStream(picture)) {
			shot.compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
		// receiveResult delivers the answer to the editor's onActivityResult, as a returning
		// gallery would.
		shadowOf(editor.get()).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		tap(editor.get().findViewById(R.id.btnOK));
		// The editor finishes itself after OK, possibly after background work, so isFinishing is
		// polled for up to 10000 ms rather than checked once.
		assertTrue(Host.await(editor.get()::isFinishing, 10000));
		// Destroying the editor and then restarting main brings the compose screen back to the
		// front, where it shows the picked photo.
		editor.pause().stop().destroy();
		app.restart().resume();
		Host.idle();
	}

	/**
	 * Makes a connected network of the given ConnectivityManager type active, then broadcasts
	 * CONNECTIVITY_ACTION so that code watching the network type rechecks it; Host.idle lets that
	 * handling finish before returning.
	 */
	static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
	}

	/** Clicks the item of an adapter view as a user's tap does. */
	static void click(AbsListView list, int position) {
		// setSelection scrolls the row onto the screen first, so getChildAt with the offset from
		// the first visible row finds its view: for position 7 with row 3 first visible, child 4
		// is used.
		list.setSelection(position);
		Host.idle();
		View v = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(v, position, list.getItemIdAtPosition(position));
		Host.idle();
	}

	/**
	 * Returns the first entry of the server's home list for the token's user, which the tests read
	 * as the post just sent.
	 */
	static JSONObject lastPost(String token) throws Exception {
		return new JSONObject(Host.call("/izy/timeline/home", "", token)).getJSONArray("list").getJSONObject(0);
	}

	@Test
	public void composePhotoWithCompanionDestinationAndPrivacy() throws Exception {
		// b[1] is used below as the other user's id, and elsewhere b[0] is passed as that user's
		// token.
		String[] b = other("j22b");
		MainActivity main = start("j22a");
		// Following the other user gives the friend picker below someone to pick.
		Host.call("/friendships/create", "user_id=" + b[1] + "&type=1", token);
		Activity home = child(main, HomeTimelineActivity.class);
		ListView list = home(main, 0);
		bloom(home, 1);
		pickPhotoFromGallery();
		Activity submit = child(main, SubmitActivity.class);
		assertEquals(View.VISIBLE, submit.findViewById(R.id.ivPhoto).getVisibility());
		// This photo type choice is what the server later reports as image_type 2.
		tap(submit.findViewById(R.id.btnPhotoType2));
		((EditText) submit.findViewById(R.id.inputContent)).setText("harbour lights");
		tap(submit.findViewById(R.id.userWithLayout));
		Activity friends = child(main, SelectFriendActivity.class);
		ExpandableListView fl = (ExpandableListView) friends.findViewById(R.id.list);
		// The friend list fills in asynchronously, so the test waits for a child in group 0 before
		// expanding it and clicking that child by its flat position.
		assertTrue(Host.await(() -> fl.getExpandableListAdapter().getChildrenCount(0) > 0, 10000));
		fl.expandGroup(0);
		click(fl, fl.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)));
		tap(Host.topBarButton(friends, true));
		tap(submit.findViewById(R.id.destLayout));
		ListView dests = (ListView) child(main, SelectDestActivity.class).findViewById(R.id.dest_list);
		assertTrue(Host.await(() -> rows(dests).toString().contains("飞来峡"), 10000));
		// Finds the index k of the destination's row; click adds the header count because ListView
		// positions include header views.
		int k = 0;
		while (!rows(dests).get(k).contains("飞来峡")) {
			k++;
		}
		click(dests, k + dests.getHeaderViewsCount());
		assertEquals("飞来峡", ((TextView) submit.findViewById(R.id.tvDest)).getText().toString());
		tap(submit.findViewById(R.id.tvPrivacy));
		// Choice 1 of the privacy dialog, which the server later reports as privacy 2.
		choose(1);
		tap(Host.topBarButton(submit, true));
		// The post is at the top of the list as soon as it is sent, before the server has it; the
		// test then waits for the server copy and checks every option chosen above.
		assertTrue(rows(list).get(0).contains("harbour lights"));
		assertTrue(Host.await(() -> server("/izy/timeline/home", "", token).contains("harbour lights"), 10000));
		JSONObject p = lastPost(token);
		assertEquals(3, p.getInt("type"));
		assertEquals(2, p.getInt("image_type"));
		assertEquals(2, p.getInt("privacy"));
		assertEquals("飞来峡", p.getJSONObject("spots").getString("name"));
		assertEquals("j22b", p.getJSONArray("users_at").getJSONObject(0).getString("nickname"));
		assertEquals(1, p.getJSONArray("images").length());
	}

	@Test
	public void serviceTipsPollMessageBarAndOwnUser() throws Exception {
		String[] b = other("j23b");
		String t = Host.signIn("j23a@tl.example", "secret1", "j23a");
		// One entry is posted before the app starts, so the tip counts exactly one record.
		long id = post(t, "type=5&content=my walk");
		MainActivity main = start("j23a");
		ListView list = home(main, 1);
		// Memory.homeTips is filled in the background, so the test waits for it before tapping
		// reload in the list header.
		assertTrue(Host.await(() -> Memory.homeTips.contains("j23a，你已记录 1 条旅途"), 10000));
		tap(header(list, 0).findViewById(R.id.ivReload));
		assertTrue(Host.texts(header(list, 0)).contains("你已记录 1 条旅途"));
		// A comment by the other user and a rename of this user happen only on the server, so the
		// app learns of both by polling; hence the wait of up to 135000 ms for the message bar,
		// after which the new nickname is expected in Memory.mSelf too.
		Host.call("/izy/timeline/comment/post", "id=" + id + "&text=lovely walk", b[0]);
		Host.call("/izy/user/update_profile", "nickname=j23renamed", t);
		View bar = main.findViewById(R.id.msgLayout);
		assertTrue(Host.await(() -> bar.getVisibility() == View.VISIBLE, 135000));
		assertEquals("j23renamed", Memory.mSelf.getNickName());
		// Tapping the bar opens CommentActivity, which should list the single new comment.
		tap(bar);
		ListView cl = list(child(main, CommentActivity.class), R.id.commentList);
		assertTrue(Host.await(() -> rows(cl).size() == 1 && rows(cl).get(0).contains("lovely walk"), 10000));
	}

	@Test
	public void sendQueueCountDeleteRetryAndWifiOnly() throws Exception {
		MainActivity main = start("j24");
		Activity home = child(main, HomeTimelineActivity.class);
		ListView list = home(main, 0);
		// Bloom item 2 raises a dialog whose negative button leads to the compose screen, which is
		// sent with no text.
		bloom(home, 2);
		tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
		tap(Host.topBarButton(child(main, SubmitActivity.class), true));
		PublishListDao queue = new PublishListDao(Memory.mSelf.getId());
		// In this file getTimelineCount(false) counts every queued row and true counts only rows
		// still waiting; one row with none waiting means the send failed.
		assertTrue(Host.await(() -> queue.getTimelineCount(false) == 1 && queue.getTimelineCount(true) == 0, 10000));
		tap(Host.topBarButton(home, true));
		// Item32 of the quick navigation opens the sync settings, whose count field shows the
		// queue size.
		tap(child(main, QuickNavActivity.class).findViewById(R.id.item32));
		Activity sync = child(main, SyncSettingActivity.class);
		TextView count = (TextView) sync.findViewById(R.id.count);
		assertTrue(Host.await(() -> count.getText().toString().equals("1"), 10000));
		tap(sync.findViewById(R.id.send_queue_area));
		ListView ql = (ListView) child(main, SendQueueActivity.class).findViewById(R.id.listView);
		assertTrue(Host.await(() -> rows(ql).size() == 1 && rows(ql).get(0).contains("发送失败"), 10000));
		// Tapping the state icon of a failed row offers a retry in a dialog whose full text is
		// checked.
		tap(row(ql, 0).findViewById(R.id.ivState));
		AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("这条记录发送失败，要重新发送吗？\n重试\n取消\n", Host.texts(retry.getWindow().getDecorView()));
		// Confirming puts the row back to waiting at once; the test then waits until no row is
		// waiting, and a click on the row plus a confirm removes it and brings the count to 0.
		confirm();
		assertTrue(rows(ql).get(0).contains("等待发送"));
		assertTrue(Host.await(() -> queue.getTimelineCount(true) == 0, 10000));
		click(ql, 0);
		confirm();
		assertEquals(0, rows(ql).size());
		assertEquals("0", count.getText().toString());
		// Turns on sending over Wi-Fi only; on a mobile network the next post stays waiting in the
		// queue and is not on the server after a second, and switching to Wi-Fi lets the queue
		// send it.
		tap(sync.findViewById(R.id.sync_when_wifi_area));
		network(ConnectivityManager.TYPE_MOBILE);
		compose(home, 3, "wait for wifi");
		Thread.sleep(1000);
		assertTrue(!server("/izy/timeline/home", "", token).contains("wait for wifi"));
		assertEquals(1, queue.getTimelineCount(true));
		network(ConnectivityManager.TYPE_WIFI);
		assertTrue(Host.await(() -> server("/izy/timeline/home", "", token).contains("wait for wifi"), 10000));
	}

	@Test
	public void checkInAndEndTheTrip() throws Exception {
		MainActivity main = start("j29");
		Activity home = child(main, HomeTimelineActivity.class);
		home(main, 0);
		// Bloom item 0 opens the check-in screen, whose top bar button shows the spot search.
		bloom(home, 0);
		Activity signIn = child(main, SignInActivity.class);
		tap(Host.topBarButton(signIn, true));
		ViewGroup search = (ViewGroup) signIn.findViewById(R.id.search);
		((EditText) search.getChildAt(0)).setText("West Lake");
		tap(search.getChildAt(1));
		ListView spots = (ListView) signIn.findViewById(R.id.list);
		// The search result fills in asynchronously and must be exactly one row before it is
		// clicked.
		assertTrue(Host.await(() -> rows(spots).size() == 1 && rows(spots).get(0).contains("西湖"), 10000));
		click(spots, 0);
		Activity submit = child(main, SubmitActivity.class);
		assertEquals("西湖", ((TextView) submit.findViewById(R.id.tvDest)).getText().toString());
		((EditText) submit.findViewById(R.id.inputContent)).setText("off we go");
		tap(Host.topBarButton(submit, true));
		assertTrue(Host.await(() -> server("/izy/timeline/home", "", token).contains("off we go"), 10000));
		// The check-in post is stored with type 1 on the server.
		assertEquals(1, lastPost(token).getInt("type"));
		bloom(home, 0);
		signIn = child(main, SignInActivity.class);
		List<View> tabs = new ArrayList<View>();
		// Tabs are found by their tag, and index 2 is the third tab in view order.
		collectTabs(signIn.findViewById(R.id.tab_widget), tabs);
		tap(tabs.get(2));
		// The result screen lives inside SignInActivity's LocalActivityManager under its class
		// name as the id.
		Activity result = ((android.app.ActivityGroup) signIn).getLocalActivityManager()
				.getActivity(TravelResultActivity.class.getName());
		TextView days = (TextView) result.findViewById(R.id.tvDays);
		assertTrue(Host.await(() -> days.getText().toString().equals("1"), 10000));
		assertEquals("1", ((TextView) result.findViewById(R.id.tvSpotCount)).getText().toString());
		assertEquals(View.GONE, result.findViewById(R.id.check_share).getVisibility());
		// Completing the trip posts an entry of type 7 and clears Memory.spot, so a second visit
		// shows 0 days and completing again only raises the toast checked at the end.
		tap(result.findViewById(R.id.btnComplete));
		assertTrue(Host.await(() -> server("/izy/timeline/home", "", token).contains("\"type\":7"), 10000));
		assertTrue(Host.await(() -> Memory.spot == null, 10000));
		bloom(home, 0);
		tabs.clear();
		collectTabs(child(main, SignInActivity.class).findViewById(R.id.tab_widget), tabs);
		tap(tabs.get(2));
		Activity again = ((android.app.ActivityGroup) child(main, SignInActivity.class)).getLocalActivityManager()
				.getActivity(TravelResultActivity.class.getName());
		assertTrue(Host.await(() -> ((TextView) again.findViewById(R.id.tvDays)).getText().toString().equals("0"), 10000));
		tap(again.findViewById(R.id.btnComplete));
		assertTrue(Host.await(() -> toast().equals("没有进行中的旅程"), 10000));
	}

	/**
	 * Walks the view tree depth first and keeps views whose tag's class name ends in
	 * TabWidget$Info, so tabs come out in child order.
	 */
	private static void collectTabs(View v, List<View> out) {
		if (v.getTag() != null && v.getTag().getClass().getName().endsWith("TabWidget$Info")) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectTabs(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/**
	 * An id of 0 or less leaves the id unset, as for a row the server has not seen; createTime is
	 * 1000 plus id, so entry(9, …) at 1009 is newer than entry(5, …) at 1005, and type is always
	 * 5.
	 */
	static TimeLine entry(long id, String content) {
		TimeLine tl = new TimeLine();
		if (id > 0) {
			tl.setId(id);
		}
		tl.setType(5);
		tl.setContent(content);
		tl.setCreateTime(1000 + id);
		return tl;
	}

	/**
	 * Inserts the same pair the service's handler receives, a Form for /izy/timeline/create and
	 * its TimeLine, as a TYPE_TIMELINE row.
	 */
	static void queue(PublishListDao dao, String content) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "5");
		params.put("content", content);
		dao.insert(new Object[] { new Form("/izy/timeline/create", params), entry(0, content) }, PublishListDao.TYPE_TIMELINE);
	}

	/**
	 * The sending status is appended after a colon only when above 0, so a waiting row reads
	 * "second:1" and a row after update reads "first:3".
	 */
	static List<String> contents(List<TimeLine> l) {
		List<String> out = new ArrayList<String>();
		for (TimeLine tl : l) {
			out.add(tl.getContent() + (tl.getSendingStatus() > 0 ? ":" + tl.getSendingStatus() : ""));
		}
		return out;
	}

	/** An entry handed to the service before the user is known is stored once the user is, at a network change. */
	@Test
	public void entryQueuedBeforeTheUserIsKnownIsStoredOnceItIs() throws Exception {
		signedIn("rulenouser");
		User me = Memory.mSelf;
		// With no user in Memory.mSelf and Wi-Fi-only sending on a mobile network, the service
		// gets the message while it has no user.
		Memory.mSelf = null;
		Configer.isAllowSyncWithoutWifi = false;
		network(ConnectivityManager.TYPE_MOBILE);
		Handler old = HandlerManager.getHandler(MessageQueue.class.getName());
		ServiceController<MessageQueue> service = Robolectric.buildService(MessageQueue.class).create();
		// create registers a new handler under MessageQueue's class name; waiting until it differs
		// from the old one keeps the message off an earlier service's handler.
		assertTrue(Host.await(() -> HandlerManager.getHandler(MessageQueue.class.getName()) != old, 10000));
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "5");
		HandlerManager.getHandler(MessageQueue.class.getName())
				.obtainMessage(PublishListDao.TYPE_TIMELINE, new Object[] { new Form("/izy/timeline/create", params), entry(0, "early") }).sendToTarget();
		// Gives the handler time to take the message while still no user is set.
		Thread.sleep(500);
		Memory.mSelf = me;
		PublishListDao queue = new PublishListDao(me.getId());
		// The network change is broadcast again on each poll, since the entry is stored only at
		// such a change once the user is back.
		assertTrue(Host.await(() -> {
			network(ConnectivityManager.TYPE_MOBILE);
			return queue.getTimelineCount(false) == 1;
		}, 10000));
		// Destroys the service and turns sending without Wi-Fi back on, since later tests share
		// these statics.
		service.destroy();
		Configer.isAllowSyncWithoutWifi = true;
	}

	/** The service's queue follows the signed-in user: after a logout, the next user's post is queued for that user. */
	@Test
	public void postAfterLogoutAndAnotherSignInIsQueuedForTheNewUser() throws Exception {
		MainActivity main = start("rulequeuea");
		PublishListDao a = new PublishListDao(Memory.mSelf.getId());
		home(main, 0);
		Configer.isAllowSyncWithoutWifi = false;
		network(ConnectivityManager.TYPE_MOBILE);
		compose(child(main, HomeTimelineActivity.class), 3, "from a");
		assertTrue(Host.await(() -> a.getTimelineCount(true) == 1, 10000));
		tap(Host.topBarButton(child(main, HomeTimelineActivity.class), true));
		// Item33 of the quick navigation logs out after the confirm.
		tap(child(main, QuickNavActivity.class).findViewById(R.id.item33));
		confirm();
		Host.call("/account/create", "account=rulequeueb@tl.example&password=secret1&nickname=rulequeueb", "");
		tap(child(main, WelcomeActivity.class).findViewById(R.id.btnAccess));
		Activity login = child(main, LoginActivity.class);
		((EditText) login.findViewById(R.id.inputEmail)).setText("rulequeueb@tl.example");
		((EditText) login.findViewById(R.id.inputPwd)).setText("secret1");
		tap(login.findViewById(R.id.btnLogin));
		assertTrue(Host.await(() -> child(main, HomeTimelineActivity.class) != null, 10000));
		home(main, 0);
		compose(child(main, HomeTimelineActivity.class), 3, "from b");
		PublishListDao b = new PublishListDao(Memory.mSelf.getId());
		assertTrue(Host.await(() -> b.getTimelineCount(true) == 1, 10000));
		// The first user's row is still queued under that user's id, not moved to the new user.
		assertEquals(1, a.getTimelineCount(false));
		Configer.isAllowSyncWithoutWifi = true;
	}

	@Test
	public void queueRowsWaitFailAndGoBackToWaitingOnRetry() throws Exception {
		signedIn("rulequeue");
		PublishListDao dao = new PublishListDao(Memory.mSelf.getId());
		queue(dao, "first");
		queue(dao, "second");
		// getTopOne()[0] holds the local id of the next row to send, here the first row inserted.
		int first = Integer.parseInt(dao.getTopOne()[0].toString());
		// update with an error text marks the row failed, so the top moves to the next id, first +
		// 1, and only one row is still waiting.
		dao.update(first, "server said no");
		// getSendQueue lists the waiting row before the failed one.
		assertEquals(List.of("second:1", "first:3"), contents(DataCenter.getSendQueue()));
		assertEquals(first + 1, Integer.parseInt(dao.getTopOne()[0].toString()));
		assertEquals(1, dao.getTimelineCount(true));
		// resetSendingStatus sets the row back to waiting, and as the lower id it is the top
		// again.
		dao.resetSendingStatus(first);
		assertEquals(List.of("second:1", "first:1"), contents(DataCenter.getSendQueue()));
		assertEquals(first, Integer.parseInt(dao.getTopOne()[0].toString()));
		DataCenter.removeItemFromQueue(first);
		assertEquals(List.of("second:1"), contents(DataCenter.getSendQueue()));
		assertEquals(1, dao.getTimelineCount(false));
	}

	@Test
	public void homeListMergesUnsentFirstThenCacheAndFillsFromServerWhenBothAreEmpty() throws Exception {
		signedIn("rulemerge");
		post(token, "type=6&content=from server");
		TimeLineDao cache = new TimeLineDao(Memory.mSelf.getId());
		PublishListDao dao = new PublishListDao(Memory.mSelf.getId());
		cache.importTimeline(new ArrayList<TimeLine>(List.of(entry(9, "newer"), entry(5, "older"))));
		queue(dao, "draft one");
		queue(dao, "draft two");
		// The top row, draft one, is marked failed and is then left out of the merged list below.
		dao.update(Integer.parseInt(dao.getTopOne()[0].toString()), "failed");
		TimelineListResult merged = (TimelineListResult) DataCenter.getSelfTimeLine(false).getResult();
		// Unsent rows come first, then cached rows newest first by createTime.
		assertEquals(List.of("draft two", "newer", "older"), contents(merged.getList()));
		// The unsent row is not synced, while the cached row carries a local id used to delete it.
		assertTrue(!merged.getList().get(0).isSync() && merged.getList().get(2).getLocalId() > 0);
		// Removal from the cache does not finish at once, so the test waits for the row count.
		DataCenter.removeTimelineItem(merged.getList().get(2));
		assertTrue(Host.await(() -> cache.selectAll().size() == 1, 10000));
		DataCenter.removeTimelineItem(cache.selectAll().get(0));
		DataCenter.removeItemFromQueue(merged.getList().get(0).getLocalId());
		assertTrue(Host.await(() -> cache.selectAll().size() == 0, 10000));
		// With the queue and cache both empty, the home list is fetched from the server and also
		// stored in the cache.
		TimelineListResult filled = (TimelineListResult) DataCenter.getSelfTimeLine(false).getResult();
		assertEquals(List.of("from server"), contents(filled.getList()));
		assertEquals(1, cache.selectAll().size());
	}

	@Test
	public void commentsComeTwentyAPageAndAFastSecondCommentIsRefused() throws Exception {
		signedIn("rulecomments");
		long id = post(token, "type=5&content=many words");
		// The property makes the stub server accept comments with no wait between them, so 45 can
		// be posted in a loop; finally clears it even if a post throws.
		System.setProperty("stubserver.commentIntervalMs", "0");
		try {
			for (int i = 1; i <= 45; i++) {
				Host.call("/izy/timeline/comment/post", "id=" + id + "&text=w" + i, token);
			}
		} finally {
			System.clearProperty("stubserver.commentIntervalMs");
		}
		// Pages hold 20 comments: for 45 that is 20, 20, 5, then 0 on page 4.
		CommListResult p1 = DataCenter.getCommentData(id, 1);
		assertEquals(45, p1.getTotalNumber());
		assertEquals(20, p1.getList().size());
		assertEquals(20, DataCenter.getCommentData(id, 2).getList().size());
		assertEquals(5, DataCenter.getCommentData(id, 3).getList().size());
		assertEquals(0, DataCenter.getCommentData(id, 4).getList().size());
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", String.valueOf(id));
		params.put("text", "again");
		// With the property cleared, a second comment right after the last is refused with the
		// error number checked.
		HttpResult twice = DataCenter.httpRequest(new Form("/izy/timeline/comment/post", params));
		assertEquals("105002", twice.getErrorInfo().getErrNo());
	}

	@Test
	public void destinationTypeFilterAndOlderPages() throws Exception {
		signedIn("rulefilter");
		long[] ids = new long[6];
		String[] types = { "3", "5", "5", "6", "8", "1" };
		for (int i = 0; i < types.length; i++) {
			// Six posts at one spot, with t0 the oldest and t5 the newest.
			ids[i] = post(token, "type=" + types[i] + "&content=t" + i + "&spots_id=88024");
		}
		String[] filters = { "", "3", "5", "6", "8" };
		// The empty filter returns all six, and each type filter returns as many posts as were
		// sent with that type.
		int[] counts = { 6, 1, 2, 1, 1 };
		for (int i = 0; i < filters.length; i++) {
			TimelineListResult r = (TimelineListResult) DataCenter.getDestinationTimeLine(88024, -1, filters[i]).getResult();
			assertEquals(filters[i], counts[i], r.getList().size());
		}
		// Paging from ids[3] returns only older posts, newest first, and leaves out the post with
		// that id.
		TimelineListResult older = (TimelineListResult) DataCenter.getDestinationTimeLine(88024, ids[3], "").getResult();
		assertEquals(List.of("t2", "t1", "t0"), contents(older.getList()));
		// Paging and the type filter combine: of the type 5 posts older than t2, only t1 remains.
		TimelineListResult olderRecords = (TimelineListResult) DataCenter.getDestinationTimeLine(88024, ids[2], "5").getResult();
		assertEquals(List.of("t1"), contents(olderRecords.getList()));
	}
}
