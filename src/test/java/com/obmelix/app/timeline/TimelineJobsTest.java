/*
 * Drives the app's timeline screens from start to finish under Robolectric. Each test first
 * registers users and makes posts through plain HTTP calls to the stub server, then starts
 * MainActivity signed in on Wi-Fi. It then taps rows, headers, footers, dialogs and popups, and
 * waits with Host.await until the list or the server shows the expected result. The static token
 * and app fields hold the current run's session and controller; start and signedIn set them, so
 * helpers that read token must run after signedIn. The list helpers skip header and footer views,
 * so tests index data rows from zero. The last two tests reach into private loader and DAO code
 * directly to make threads race.
 */
package com.obmelix.app.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.obmelix.R;
import com.obmelix.app.IZYApplication;
import com.obmelix.app.activity.MainActivity;
import com.obmelix.app.activity.PicActivity;
import com.obmelix.app.activity.friend.NearByFriendActivity;
import com.obmelix.app.activity.friend.ThemFriendActivity;
import com.obmelix.app.activity.timeline.CommentActivity;
import com.obmelix.app.activity.timeline.CommentReplyActivity;
import com.obmelix.app.activity.timeline.DestTimeLineActivity;
import com.obmelix.app.activity.timeline.HomeTimelineActivity;
import com.obmelix.app.activity.timeline.UserTimelineActivity;
import com.obmelix.dataaccess.Memory;
import com.obmelix.dataaccess.PublishListDao;
import com.obmelix.dataaccess.TimeLineDao;
import com.obmelix.host.Host;

/** Timelines, comments, attitudes, deleting and pictures, as a signed-in user runs them. */
@RunWith(RobolectricTestRunner.class)
public class TimelineJobsTest {

	/**
	 * Session token of the user signed in by the latest signedIn call; friendship sends it with
	 * its request.
	 */
	static String token;
	/**
	 * Controller of the MainActivity launched by the latest start; each start replaces it.
	 */
	static ActivityController<MainActivity> app;

	/**
	 * A signed-in start on Wi-Fi, in a fresh process: the app's statics left by earlier tests in
	 * this JVM are cleared first.
	 */
	static MainActivity start(String name) throws Exception {
		// The session must be in the preferences and the network must be Wi-Fi before launch,
		// because MainActivity reads both when it is created.
		signedIn(name);
		Host.onWifi();
		app = Host.launch();
		return app.get();
	}

	/** The session of a signed-in user as the app holds it, without starting the app. */
	static void signedIn(String name) throws Exception {
		// Destroys services left by an earlier launch in this JVM, then clears the Memory statics
		// so the new session starts from null values.
		Host.endServices();
		Memory.spot = null;
		Memory.tourists = null;
		Memory.lastMsg = null;
		// Host.signIn falls back to login when create gives no token, so a name that the test
		// already registered works here too; the application then reloads its preferences to pick
		// up the new token.
		token = Host.signIn(name + "@tl.example", "secret1", name);
		((IZYApplication) RuntimeEnvironment.getApplication()).loadSharedPreferences();
	}

	/** Another user, registered at the server: {token, id}. */
	static String[] other(String name) throws Exception {
		// Unlike Host.signIn there is no login fallback, so getString throws if the answer lacks a
		// token; the id comes back as a string, ready for uid= parameters.
		JSONObject r = new JSONObject(Host.call("/account/create", "account=" + name + "@tl.example&password=secret1&nickname="
				+ name, ""));
		return new String[] { r.getString("token"), String.valueOf(r.getJSONObject("user").getLong("id")) };
	}

	/** A post made at the server; returns its id. */
	static long post(String token, String params) throws Exception {
		// Params go as the raw form body through Host.call, without encoding; only the new post's
		// id is read from the JSON answer.
		return new JSONObject(Host.call("/izy/timeline/create", params, token)).getLong("id");
	}

	/** What the server answers now ("" when the request fails). */
	static String server(String action, String params, String token) {
		// Used inside await conditions, which are polled many times; turning a failed request into
		// an empty string lets the polling go on instead of throwing out of the condition.
		try {
			return Host.call(action, params, token);
		} catch (Exception e) {
			return "";
		}
	}

	static Activity child(MainActivity main, Class<?> type) {
		// MainActivity's LocalActivityManager keeps child screens under their class name as id, so
		// this gives null for a child not yet started.
		return main.getLocalActivityManager().getActivity(type.getName());
	}

	static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	/** The text of each data row, as the list draws it (header and footer left out). */
	static List<String> rows(ListView list) {
		ListAdapter ad = list.getAdapter();
		List<String> out = new ArrayList<String>();
		// Adapter positions include header and footer views, so the loop skips both ends; with one
		// header, one footer and 22 adapter items, positions 1 to 20 give 20 rows.
		for (int i = list.getHeaderViewsCount(); i < ad.getCount() - list.getFooterViewsCount(); i++) {
			// A null convertView makes the adapter build a fresh row, so the text is read even for
			// rows the list has not laid out.
			out.add(Host.texts(ad.getView(i, null, list)));
		}
		return out;
	}

	/** The view of data row i as the list shows it (scrolled into sight). */
	static View row(ListView list, int i) {
		// Data row i sits at adapter position i plus the header count; setSelection scrolls to it
		// and idle lets the layout run.
		int pos = i + list.getHeaderViewsCount();
		list.setSelection(pos);
		Host.idle();
		// Children are indexed from the first visible position, so the subtraction turns the
		// adapter position into a child index.
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	static View footer(ListView list) {
		ListAdapter ad = list.getAdapter();
		// Takes the adapter's last item as the footer, which holds only while the list ends with
		// exactly that footer view.
		return ad.getView(ad.getCount() - 1, null, list).findViewById(R.id.loading_tip);
	}

	static View header(ListView list, int i) {
		// Position i counts from the first header view, not from the first data row.
		return list.getAdapter().getView(i, null, list);
	}

	static void tap(View v) {
		// Idling after the click lets the handler's posted work and any service it starts run
		// before the next step.
		v.performClick();
		Host.idle();
	}

	/** Picks item k of the dialog on top. */
	static void choose(int k) {
		// Item k counts from zero in the item list of the latest AlertDialog.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(k);
		Host.idle();
	}

	static void confirm() {
		// Acts on the latest AlertDialog, so the step before must have shown the dialog to
		// confirm.
		tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
	}

	/** The text of the app's own toast, "" before any. */
	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// The latest toast must carry a custom view with R.id.txt; a toast without one throws
		// here.
		return t == null ? "" : ((TextView) t.getView().findViewById(R.id.txt)).getText().toString();
	}

	static View popup() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Gives null when no popup was made or the latest one is dismissed, so callers read it
		// right after opening it.
		return p != null && p.isShowing() ? p.getContentView() : null;
	}

	/** Whether the view's background is the given drawable, as the app set it. */
	static boolean shows(View v, int drawable) {
		// Drawables loaded from one resource share a ConstantState, so comparing the states
		// identifies the resource even though the Drawable objects differ.
		return v.getBackground().getConstantState() == v.getResources().getDrawable(drawable).getConstantState();
	}

	/** The home list once its first load has ended with n entries. */
	static ListView home(MainActivity main, int n) {
		ListView list = list(child(main, HomeTimelineActivity.class), R.id.timelineList);
		// An empty load shows the empty-timeline text filled with the given word, and a load with
		// entries shows the more label in the footer; checking the footer as well as the count
		// means the load has ended, not only that rows have appeared.
		String done = n == 0 ? main.getString(R.string.timeline_user_empty, "你") : main.getString(R.string.more);
		// Polls for up to ten seconds; a timeout fails the test instead of returning a half-loaded
		// list.
		assertTrue(Host.await(() -> rows(list).size() == n && footerText(list).equals(done), 10000));
		return list;
	}

	static String footerText(ListView list) {
		return ((TextView) footer(list)).getText().toString();
	}

	static String friendship(String uid) throws Exception {
		// Asks for the user's timeline as the signed-in user and returns the friendship number
		// from its user object as a string.
		return String.valueOf(new JSONObject(Host.call("/izy/timeline/get_by_user", "uid=" + uid, token))
				.getJSONObject("user").getInt("friendship"));
	}

	/**
	 * Twenty-two posts exist before the start; the first page holds 20, newest first, so row 0 is
	 * note22 while note2 and note1 wait for the older page.
	 */
	@Test
	public void homeTimelineFromServerRefreshAndOlder() throws Exception {
		String t = Host.signIn("j19@tl.example", "secret1", "j19");
		for (int i = 1; i <= 22; i++) {
			post(t, "type=5&content=note" + i);
		}
		ListView list = home(start("j19"), 20);
		assertTrue(rows(list).get(0).contains("note22"));
		post(t, "type=6&content=fresh tip");
		// The reload button in the header fetches newer entries, so the post just made goes on
		// top.
		tap(header(list, 0).findViewById(R.id.ivReload));
		assertTrue(Host.await(() -> rows(list).get(0).contains("fresh tip"), 10000));
		// The footer loads the next older page: 21 rows after the refresh, plus note2 and note1,
		// make 23, with note1 last at index 22.
		tap(footer(list));
		assertTrue(Host.await(() -> rows(list).size() == 23, 10000));
		assertTrue(rows(list).get(22).contains("note1"));
	}

	@Test
	public void userTimelineFollowUnfollowAndFriends() throws Exception {
		String[] b = other("j20b");
		post(b[0], "type=5&content=b story");
		// a follows b at the server before the app starts, which puts b's story on a's home list
		// and gives b one fan.
		Host.call("/friendships/create", "user_id=" + b[1] + "&type=1", Host.signIn("j20a@tl.example", "secret1", "j20a"));
		MainActivity main = start("j20a");
		ListView list = home(main, 1);
		// Snapshot of the live threads before the user screen opens, so any timer thread it starts
		// stands out as new.
		Set<Thread> threads = Thread.getAllStackTraces().keySet();
		tap(row(list, 0).findViewById(R.id.ivHead));
		ListView ul = list(child(main, UserTimelineActivity.class), R.id.timelineList);
		assertTrue(Host.await(() -> rows(ul).size() == 1 && rows(ul).get(0).contains("b story"), 10000));
		// The user screen shows no loading points, so it starts no timer thread.
		assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-") && !threads.contains(t)));
		View head = header(ul, 0);
		// The header shows b's nickname, then the counts: b follows nobody and has a as its only
		// fan.
		assertTrue(Host.texts(head).contains("j20b\n关注 0，粉丝 1"));
		View care = head.findViewById(R.id.btnCare);
		// a already follows b, so the first tap unfollows: the button turns to the follow picture
		// and the server reports 0 fans; the second tap follows again and the count returns to 1.
		tap(care);
		assertTrue(Host.await(() -> shows(care, R.drawable.btn_follow)
				&& server("/izy/timeline/get_by_user", "uid=" + b[1], token).contains("\"fans\":0"), 10000));
		tap(care);
		assertTrue(Host.await(() -> shows(care, R.drawable.btn_followed_cancel)
				&& server("/izy/timeline/get_by_user", "uid=" + b[1], token).contains("\"fans\":1"), 10000));
		// The right top bar button opens b's friend list, hosted under the class name with b's id
		// appended.
		tap(Host.topBarButton(child(main, UserTimelineActivity.class), true));
		assertNotNull(main.getLocalActivityManager().getActivity(ThemFriendActivity.class.getName() + b[1]));
	}

	/**
	 * Three posts share one spot id: a's two appear on a's home list, and the destination timeline
	 * shows all three, including b's.
	 */
	@Test
	public void destinationTimelineFilterAndPeople() throws Exception {
		String[] b = other("j21b");
		String t = Host.signIn("j21a@tl.example", "secret1", "j21a");
		post(b[0], "type=5&content=b record&spots_id=88021");
		post(t, "type=5&content=a record&spots_id=88021");
		post(t, "type=6&content=a tip&spots_id=88021");
		MainActivity main = start("j21a");
		ListView list = home(main, 2);
		assertTrue(rows(list).get(0).contains("a tip"));
		// Row 0 is the newest post, a's tip; its head text opens the destination timeline for that
		// post's spot.
		tap(row(list, 0).findViewById(R.id.txtHead));
		Activity dest = child(main, DestTimeLineActivity.class);
		ListView dl = list(dest, R.id.timelineList);
		assertTrue(Host.await(() -> rows(dl).size() == 3, 10000));
		ViewGroup filter = (ViewGroup) header(dl, 0).findViewById(R.id.headFilter);
		// Filter child 3 leaves only the tip, and child 0 brings all three back; the indexes
		// follow the order of the children in the header's filter group.
		tap(filter.getChildAt(3));
		assertTrue(Host.await(() -> rows(dl).size() == 1 && rows(dl).get(0).contains("a tip"), 10000));
		tap(filter.getChildAt(0));
		assertTrue(Host.await(() -> rows(dl).size() == 3, 10000));
		// The people area in the destination header opens the nearby friends screen.
		tap(header(dl, 0).findViewById(R.id.peopleAtLayout));
		assertNotNull(child(main, NearByFriendActivity.class));
	}

	/**
	 * Twenty commenters plus b give 21 comments: a first page of 20, then one more from the
	 * footer.
	 */
	@Test
	public void commentsListPostReplyCopyDeleteAndCommenter() throws Exception {
		String[] b = other("j25b");
		String t = Host.signIn("j25a@tl.example", "secret1", "j25a");
		long id = post(t, "type=5&content=talk here");
		for (int i = 1; i <= 20; i++) {
			// Every one of the twenty comments comes from its own newly registered account.
			Host.call("/izy/timeline/comment/post", "id=" + id + "&text=c" + i, other("j25c" + i)[0]);
		}
		Host.call("/izy/timeline/comment/post", "id=" + id + "&text=from b", b[0]);
		MainActivity main = start("j25a");
		ListView list = home(main, 1);
		tap(row(list, 0).findViewById(R.id.bgLayout));
		Activity comments = child(main, CommentActivity.class);
		ListView cl = list(comments, R.id.commentList);
		assertTrue(Host.await(() -> rows(cl).size() == 20, 10000));
		tap(footer(cl));
		assertTrue(Host.await(() -> rows(cl).size() == 21, 10000));
		EditText words = (EditText) comments.findViewById(R.id.inputComment);
		// The button leaves a 141-character text in the box, while the shorter text below is sent
		// and appears on top.
		words.setText("x".repeat(141));
		tap(comments.findViewById(R.id.btnComment));
		assertEquals(141, words.getText().length());
		words.setText("my own word");
		tap(comments.findViewById(R.id.btnComment));
		assertTrue(Host.await(() -> rows(cl).get(0).contains("my own word"), 10000));
		tap(row(cl, 0).findViewById(R.id.itemLayout));
		// Item 3 of the comment's menu deletes it: the list returns to 21, and the server's list
		// no longer holds it.
		choose(3);
		assertTrue(Host.await(() -> rows(cl).size() == 21 && !rows(cl).get(0).contains("my own word"), 10000));
		assertTrue(!server("/izy/timeline/comment/list", "id=" + id, t).contains("my own word"));
		// The reply steps below show that quick posts are refused with a toast, so three seconds
		// pass before the first reply.
		Thread.sleep(3000);
		// Row 0 is now b's comment; its reply button opens the reply screen with b's name already
		// in the input.
		tap(row(cl, 0).findViewById(R.id.ivReply));
		Activity reply = child(main, CommentReplyActivity.class);
		EditText input = (EditText) reply.findViewById(R.id.inputReply);
		assertTrue(input.getText().toString().contains("j25b"));
		input.append("thanks");
		tap(Host.topBarButton(reply, true));
		assertTrue(Host.await(() -> rows(cl).get(0).contains("thanks"), 10000));
		tap(row(cl, 0).findViewById(R.id.ivReply));
		Activity again = child(main, CommentReplyActivity.class);
		((EditText) again.findViewById(R.id.inputReply)).append("again");
		tap(Host.topBarButton(again, true));
		// This reply comes right after the first one and is refused with a toast; after another
		// three seconds the same screen sends it.
		assertTrue(Host.await(() -> toast().equals("操作太频繁，请稍后再试"), 10000));
		Thread.sleep(3000);
		tap(Host.topBarButton(again, true));
		assertTrue(Host.await(() -> rows(cl).get(0).contains("again"), 10000));
		// Item 2 of row 2's menu puts text into the comment input; item 0 opens the commenter's
		// user timeline.
		tap(row(cl, 2).findViewById(R.id.itemLayout));
		choose(2);
		assertTrue(((EditText) comments.findViewById(R.id.inputComment)).getText().toString().length() > 0);
		tap(row(cl, 2).findViewById(R.id.itemLayout));
		choose(0);
		assertNotNull(child(main, UserTimelineActivity.class));
	}

	/** A picture post made at the server, the picture sent as a multipart file part. */
	static long postPicture(String token, String content) throws Exception {
		// A 640 by 480 bitmap filled with one colour, compressed losslessly to PNG, becomes the
		// file part.
		Bitmap bm = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.rgb(30, 140, 90));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, png);
		// Each part opens with two dashes and the boundary, and the body closes with the boundary
		// followed by two dashes; the boundary must not appear inside any part.
		String b = "----j9part";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Three parts in order: type 3, the content text, then the image's headers, with the PNG
		// bytes after that part's blank line.
		body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\n3\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"content\"\r\n\r\n" + content + "\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"p.png\"\r\nContent-Type: image/png\r\n\r\n")
				.getBytes("UTF-8"));
		body.write(png.toByteArray());
		body.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
		// Sent by hand because Host.call only posts form-encoded bodies; it makes no
		// ApiServer.start call, so the earlier Host.signIn call must already have started the
		// server.
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.tripnet.example/izy/timeline/create.smpauth").openConnection();
		c.setRequestProperty("Cookie", "VYJ__TOKEN__KEY=" + token);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		c.setDoOutput(true);
		c.getOutputStream().write(body.toByteArray());
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getLong("id");
		}
	}

	/**
	 * b's get of the post is what makes the popup on a's row show 1.
	 */
	@Test
	public void attitudesFromListAndCommentHead() throws Exception {
		String[] b = other("j26b");
		String t = Host.signIn("j26a@tl.example", "secret1", "j26a");
		long id = post(t, "type=5&content=look at this");
		Host.call("/izy/timeline/get", "ids=" + id, b[0]);
		MainActivity main = start("j26a");
		ListView list = home(main, 1);
		// Tapping the view count opens the attitude popup, whose texts include the count.
		tap(row(list, 0).findViewById(R.id.txtViewCount));
		View pop = popup();
		assertTrue(Host.texts(pop).contains("1"));
		tap(pop.findViewById(R.id.ivEmp3));
		// Waits until the server's user list for the post holds a's attitude with sub_type 3.
		assertTrue(Host.await(() -> server("/izy/timeline/users", "timeline_id=" + id, t).contains("\"sub_type\":3"), 10000));
		tap(row(list, 0).findViewById(R.id.bgLayout));
		ListView cl = list(child(main, CommentActivity.class), R.id.commentList);
		// Header 1 of the comment list is the attitude header; the wait ends once its count text
		// starts with 2.
		View emp = header(cl, 1);
		assertTrue(Host.await(() -> ((TextView) emp.findViewById(R.id.tvViewCount)).getText().toString().startsWith("2"), 10000));
		// A cell with no viewer: the head's default picture, and the attitude's its own.
		View cell = ((ViewGroup) ((ViewGroup) ((ViewAnimator) emp.findViewById(R.id.empFlipper)).getCurrentView()).getChildAt(1)).getChildAt(7);
		assertEquals(R.drawable.head_40_bg, shadowOf(((ImageView) cell.findViewById(R.id.ivHead)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.head_commentlist, shadowOf(((ImageView) cell.findViewById(R.id.ivAttitude)).getDrawable()).getCreatedFromResId());
		// The header's button opens the attitude choices, and picking ivEmp5 shows up at the
		// server as sub_type 5.
		tap(emp.findViewById(R.id.btnEmp));
		tap(emp.findViewById(R.id.ivEmp5));
		assertTrue(Host.await(() -> server("/izy/timeline/users", "timeline_id=" + id, t).contains("\"sub_type\":5"), 10000));
	}

	/**
	 * Two posts are deleted in two different ways, then a new post reloads the home list; only
	 * keep and the new post may remain.
	 */
	@Test
	public void deletedPostsStayGoneAfterTheCacheReloads() throws Exception {
		String t = Host.signIn("j27@tl.example", "secret1", "j27");
		post(t, "type=5&content=keep");
		long byList = post(t, "type=5&content=drop by list");
		post(t, "type=5&content=drop by comments");
		MainActivity main = start("j27");
		ListView list = home(main, 3);
		assertEquals(3, rows(list).size());
		tap(row(list, 1).findViewById(R.id.txtViewCount));
		// The popup's delete button removes the middle post, and the step waits for the server's
		// answer for that id rather than for the list.
		tap(popup().findViewById(R.id.btnDel));
		assertTrue(Host.await(() -> server("/izy/timeline/get", "ids=" + byList, t).contains("104001"), 10000));
		tap(row(list, 0).findViewById(R.id.bgLayout));
		ListView cl = list(child(main, CommentActivity.class), R.id.commentList);
		// Deleting from the comment screen's header asks first; confirm presses the positive
		// button.
		tap(header(cl, 1).findViewById(R.id.btnDel));
		confirm();
		assertTrue(Host.await(() -> rows(list).size() == 1, 10000));
		// A new post composed in the home screen makes the list reload; the two deleted posts must
		// not come back with it.
		PostingJobsTest.compose(child(main, HomeTimelineActivity.class), 3, "after");
		assertTrue(Host.await(() -> server("/izy/timeline/home", "", t).contains("after"), 10000));
		assertTrue(Host.await(() -> rows(list).size() == 2 && rows(list).get(1).contains("keep"), 10000));
		assertTrue(!rows(list).toString().contains("drop"));
	}

	/**
	 * The picture tap only records an intent for PicActivity, so the test builds that activity
	 * itself from the recorded intent.
	 */
	@Test
	public void pictureFullScreenZoomAndSave() throws Exception {
		String t = Host.signIn("j28@tl.example", "secret1", "j28");
		postPicture(t, "sunset");
		MainActivity main = start("j28");
		ListView list = home(main, 1);
		tap(row(list, 0).findViewById(R.id.picLayout));
		Intent shown = shadowOf(main).getNextStartedActivity();
		assertEquals(PicActivity.class.getName(), shown.getComponent().getClassName());
		PicActivity pic = Robolectric.buildActivity(PicActivity.class, shown).setup().get();
		View save = pic.findViewById(R.id.btnSave);
		assertTrue(Host.await(() -> save.getVisibility() == View.VISIBLE, 10000));
		ViewGroup zoom = (ViewGroup) pic.findViewById(R.id.zoomControls);
		// Four zoom-in taps reach the largest size: zoom in becomes disabled while zoom out stays
		// enabled.
		for (int i = 0; i < 4; i++) {
			tap(zoom.getChildAt(1));
		}
		assertTrue(!zoom.getChildAt(1).isEnabled() && zoom.getChildAt(0).isEnabled());
		// A pinch at the largest size; one finger lifts and comes down nearer: the size stays.
		View img = pic.findViewById(R.id.ivPic);
		// Puts pointer index 1 into the action's index bits, so POINTER_DOWN and POINTER_UP refer
		// to the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(img, MotionEvent.ACTION_DOWN, 100, 300);
		touch(img, MotionEvent.ACTION_POINTER_DOWN | second, 100, 300, 300, 300);
		touch(img, MotionEvent.ACTION_MOVE, 100, 300, 300, 300);
		touch(img, MotionEvent.ACTION_POINTER_UP | second, 100, 300, 300, 300);
		// The second finger comes back at 150 instead of 300, a closer pinch, yet zoom in must
		// stay disabled.
		touch(img, MotionEvent.ACTION_POINTER_DOWN | second, 100, 300, 150, 300);
		touch(img, MotionEvent.ACTION_MOVE, 100, 300, 150, 300);
		touch(img, MotionEvent.ACTION_UP, 100, 300);
		assertTrue(!zoom.getChildAt(1).isEnabled());
		tap(save);
		// Saving writes one file into this folder on external storage, which Host.launch marks as
		// mounted.
		File folder = new File(Environment.getExternalStorageDirectory(), "obmelix/pic");
		assertTrue(Host.await(() -> folder.list() != null && folder.list().length == 1, 10000));
	}

	/** A touch on the view by one finger or two, at these points (x, y, x, y). */
	static void touch(View v, int action, float... xy) {
		// Every two values of xy make one pointer with ids counting from 0; an odd count drops the
		// last value.
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < p.length; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		// Times are zero, pressure and size are 1, and the event goes straight to the view, not
		// through the window.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** The content image loader takes each request the list queues, however the two threads meet. */
	@Test
	public void contentImageLoaderTakesEveryQueuedRequest() throws Exception {
		// Reaches the private loader class and its static thread field by reflection.
		Class<?> type = Class.forName("com.obmelix.app.activity.timeline.TimelineParser$LoaderThread");
		Constructor<?> make = type.getDeclaredConstructor();
		make.setAccessible(true);
		// One loader per process, as the app keeps it: a second one would wait on the same lock.
		Field current = Class.forName("com.obmelix.app.activity.timeline.TimelineParser").getDeclaredField("thread");
		current.setAccessible(true);
		Thread loader = (Thread) current.get(null);
		// A daemon loader is started only when none runs yet, and it is stored in the static field
		// so later code finds it.
		if (loader == null) {
			loader = (Thread) make.newInstance();
			loader.setDaemon(true);
			loader.start();
			current.set(null, loader);
		}
		Method load = type.getDeclaredMethod("load", ImageView.class, String.class);
		load.setAccessible(true);
		Field tasks = type.getDeclaredField("mTaskMap");
		tasks.setAccessible(true);
		// The loader's task map acts as its queue; this thread polls it while the loader empties
		// it.
		Map<?, ?> queue = (Map<?, ?>) tasks.get(loader);
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		view.setTag("rebound");
		// For six seconds, round i queues i mod 50 requests, so round 53 queues 3 and rounds 0 and
		// 50 queue none; each round then allows two seconds for the queue to empty, and a failure
		// names the round.
		for (long i = 0, stop = System.currentTimeMillis() + 6000; System.currentTimeMillis() < stop; i++) {
			for (int k = 0; k < i % 50; k++) {
				load.invoke(loader, view, i + "/" + k);
			}
			long end = System.currentTimeMillis() + 2000;
			while (!queue.isEmpty()) {
				// A busy wait with no sleep, so the check sees the queue the moment it empties.
				assertTrue(i + " taken", System.currentTimeMillis() < end);
			}
		}
	}

	/** The home load and the send thread open a new user's database at the same moment. */
	@Test
	public void newUsersDatabaseOpenedByTwoThreadsAtOnceHasBothTables() throws Exception {
		// Two threads let both tasks run at once, and the barrier releases them together onto the
		// same new user's database.
		ExecutorService pool = Executors.newFixedThreadPool(2);
		for (int i = 0; i < 30; i++) {
			// A new uid each round, so every round opens a database for a user not seen before.
			long uid = 900000 + i;
			CyclicBarrier together = new CyclicBarrier(2);
			Future<?> home = pool.submit(() -> {
				together.await();
				return new TimeLineDao(uid).selectAll();
			});
			Future<?> queue = pool.submit(() -> {
				together.await();
				return new PublishListDao(uid).getTimelineCount(false);
			});
			// get rethrows a failure from either thread as an ExecutionException, which fails the
			// test.
			home.get();
			queue.get();
		}
		pool.shutdown();
	}
}
