/*
 * Robolectric tests for finding, searching and choosing destinations, the location updates behind
 * them, and the sorting and distance-text rules they depend on. Each test launches MainActivity
 * through Host and reaches its embedded child screens by class name through child(). Rows are
 * tapped with tapRow, which sees only laid-out rows, and lists are scrolled with drag().
 * simulateLocation feeds a fix to the shadow LocationManager, which moves Memory.la and Memory.lo
 * and so every distance shown. Expected distances are worked from Memory's position, so the tests
 * reset it where it matters.
 */
package com.obmelix.app.destination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.obmelix.R;
import com.obmelix.app.activity.MainActivity;
import com.obmelix.app.activity.WelcomeActivity;
import com.obmelix.app.activity.destination.DestDiscoveryActivity2;
import com.obmelix.app.activity.destination.SelectDestActivity;
import com.obmelix.app.activity.destination.SpotComparator;
import com.obmelix.app.activity.signin.SignInActivity;
import com.obmelix.app.activity.timeline.DestTimeLineActivity;
import com.obmelix.app.activity.timeline.HomeTimelineActivity;
import com.obmelix.app.activity.timeline.SubmitActivity;
import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.Spot;
import com.obmelix.host.Host;
import com.obmelix.util.DistanceCalculator;
import com.obmelix.util.EntityUtil;
import com.obmelix.widget.BloomButton;
import com.obmelix.widget.SearchBar;
import com.obmelix.widget.TabWidget;

/**
 * Discover destinations near me and search them, pick a destination on the list and the
 * map, location updates; the rules they rest on (spot order, distance text). The server
 * seeds spots: 飞来峡 within 5 km of the default position 23.80/113.17, 白云山 and 越秀公园
 * near 23.15/113.29, 越秀公园 and 沙面 near 23.13/113.26.
 */
@RunWith(RobolectricTestRunner.class)
public class DestinationJobsTest {

	@Test
	public void discoverNearbyGroupsSortedAndSearchByName() {
		// The last position the app kept: central Guangzhou, with two seeded spots within 5 km.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putFloat("la", 23.15f).putFloat("lo", 113.29f).commit();
		Host.onWifi();
		MainActivity main = Host.launch().get();
		child(main, WelcomeActivity.class).findViewById(R.id.btnSpot).performClick();
		Host.run(1000);
		Activity discovery = child(main, DestDiscoveryActivity2.class);
		ExpandableListView groups = (ExpandableListView) discovery.findViewById(R.id.dest_list);
		assertTrue(Host.await(() -> Host.texts(groups).startsWith("推荐目的地\n"), 10000));
		assertTrue(Host.texts(discovery.getWindow().getDecorView()).startsWith("附近的目的地\n"));
		// Nearby: the destination (is_dest) first, though the park is nearer.
		groups.setSelectedGroup(1);
		Host.idle();
		// (?s) lets . span line breaks; the visitor counts vary, so only digits are matched there.
		assertTrue(Host.texts(groups).matches("(?s).*附近的目的地\n白云山\n\\d+人在这里\n3.8km\n越秀公园\n\\d+人在这里\n2.7km\n.*"));
		tapRow(groups, "白云山");
		Activity timeline = child(main, DestTimeLineActivity.class);
		assertTrue(Host.texts(timeline.getWindow().getDecorView()).startsWith("白云山\n"));
		// Both key halves go to main, which hands BACK to the current child and returns to
		// discovery.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Host.run(1000);
		// Search by name while a refresh still loads: a flat list; a tap opens that destination's timeline.
		SearchBar search = (SearchBar) discovery.findViewById(R.id.search);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // requests run at once, results wait for the main thread
		Host.topBarButton(discovery, true).performClick();
		((EditText) search.getChildAt(0)).setText("西湖");
		search.getChildAt(1).performClick();
		// The executor is reset once the search has started, so later tasks run on the default
		// executor again.
		ShadowPausedAsyncTask.reset();
		ListView found = (ListView) discovery.findViewById(R.id.search_list);
		assertTrue(Host.await(() -> Host.texts(found).startsWith("西湖\n"), 10000));
		// A search hides the grouped list and shows the flat result list in its place.
		assertEquals(View.GONE, groups.getVisibility());
		tapRow(found, "西湖");
		assertTrue(Host.texts(child(main, DestTimeLineActivity.class).getWindow().getDecorView()).startsWith("西湖\n"));
	}

	@Test
	public void pickDestinationOnListAndMapFromCheckInAndPost() throws Exception {
		// nanoTime keeps the email unique across runs against the same server.
		String token = Host.signIn("j39-" + System.nanoTime() + "@example.com", "secret1", "picker39");
		// 25 spots within the radius of a place far from the seeded ones, each 111 m further north,
		// made by entries posted there with spots the server did not know.
		for (int i = 0; i < 25; i++) {
			Host.call("/izy/timeline/create", "type=1&content=s&lat=" + (29.65 + i * 0.001) + "&lng=91.1&spots_id="
					+ (700001 + i), token);
		}
		Host.onWifi();
		MainActivity main = Host.launch().get();
		// Check-in: the bloom menu's first item opens SignInActivity; its second tab lists spots nearby.
		BloomButton bloom = (BloomButton) child(main, HomeTimelineActivity.class).findViewById(R.id.bloom);
		// Child 1 opens the bloom menu; the check-in item is then the first child of child 0.
		bloom.getChildAt(1).performClick();
		Host.run(1500);
		((ViewGroup) bloom.getChildAt(0)).getChildAt(0).performClick();
		Host.run(1500);
		ActivityGroup signIn = (ActivityGroup) child(main, SignInActivity.class);
		TabWidget tabs = (TabWidget) signIn.findViewById(R.id.tab_widget);
		((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
		SelectDestActivity arrive = (SelectDestActivity) signIn.getLocalActivityManager().getActivity(SelectDestActivity.class.getName());
		ListView list = (ListView) arrive.findViewById(R.id.dest_list);
		// 飞来峡 is 3.6 km from the default position, the same figure distanceText works out, and 清远
		// is not near enough to be listed; it is found by search later.
		assertTrue(Host.await(() -> Host.texts(list).contains("飞来峡\n3.6km\n"), 10000));
		assertFalse(Host.texts(list).contains("清远"));
		// The map follows the location: the new fix is at its centre, with one pin.
		simulateLocation(23.7, 113.1);
		MapView map = (MapView) arrive.findViewById(R.id.map_view);
		// GeoPoint takes microdegrees: 23.7° becomes 23700000.
		Point p = map.getProjection().toPixels(new GeoPoint(23700000, 113100000), null);
		assertEquals(new Point(map.getWidth() / 2, map.getHeight() / 2), p);
		// Following the location replaces the pin, so only one overlay remains.
		assertEquals(1, map.getOverlays().size());
		simulateLocation(23.80, 113.17); // back where the run started
		// A tap makes it the destination of an arrival post.
		tapRow(list, "飞来峡");
		Activity submit = child(main, SubmitActivity.class);
		assertTrue(Host.texts(submit.getWindow().getDecorView()).startsWith("到达\n"));
		TextView dest = (TextView) submit.findViewById(R.id.tvDest);
		assertEquals("飞来峡", dest.getText().toString());
		// From the post, at the place with 25 spots: choose another destination, paging below the map.
		simulateLocation(29.65, 91.1);
		submit.findViewById(R.id.destLayout).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		Host.idle();
		SelectDestActivity single = (SelectDestActivity) child(main, SelectDestActivity.class);
		ListView singleList = (ListView) single.findViewById(R.id.dest_list);
		// 21 is the first page of 20 spots plus the "more" footer.
		assertTrue(Host.await(() -> singleList.getCount() == 21, 10000));
		assertTrue(Host.texts(single.getWindow().getDecorView()).startsWith("选择目的地\n取消\n"));
		for (int page = 2; page <= 3; page++) {
			// Scrolled to the end, "more" shows; page 2 brings the other 5, the empty page 3 keeps them.
			for (int i = 0; i < 20 && singleList.getLastVisiblePosition() < singleList.getCount() - 1; i++) {
				drag(singleList);
				Host.run(1000);
			}
			TextView more = (TextView) singleList.getChildAt(singleList.getChildCount() - 1);
			assertEquals(View.VISIBLE, more.getVisibility());
			assertEquals("更多", more.getText().toString());
			more.performClick();
			// A condition that is never true turns await into a plain wait of 1.5 s.
			Host.await(() -> false, 1500); // the next page's request and its reply
		}
		// 25 spots plus the footer; the empty third page adds nothing and the footer stays.
		assertEquals(26, singleList.getCount());
		for (int i = 0; i < 25; i++) {
			// The spots are north of the position in 0.001° steps and none is a destination, so
			// nearer sorts first: id 700001 at 29.650 comes first and 700025 at 29.674 comes last.
			assertEquals("地点" + (700001 + i), ((Spot) singleList.getItemAtPosition(i)).getName());
		}
		simulateLocation(23.80, 113.17);
		// Another destination found by name, searched while the next page still loads.
		drag(singleList);
		Host.run(1000);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // requests run at once, results wait for the main thread
		// The footer is tapped while requests run at once, so the next page is still being
		// delivered when the search starts; the search results must replace it.
		singleList.getChildAt(singleList.getChildCount() - 1).performClick();
		SearchBar search = (SearchBar) single.findViewById(R.id.search);
		((EditText) search.getChildAt(0)).setText("清远");
		search.getChildAt(1).performClick();
		ShadowPausedAsyncTask.reset();
		assertTrue(Host.await(() -> Host.texts(singleList).startsWith("清远\n"), 10000));
		tapRow(singleList, "清远");
		assertEquals("清远", dest.getText().toString());
		// Choosing a destination closes the selection child, so main no longer holds it.
		assertNull(main.getLocalActivityManager().getActivity(SelectDestActivity.class.getName()));
	}

	@Test
	public void locationReachesMemoryPreferencesAndBroadcast() {
		Host.onWifi();
		MainActivity main = Host.launch().get();
		simulateLocation(23.1291, 113.2644);
		assertEquals(23.1291, Memory.la, 1e-9);
		assertEquals(113.2644, Memory.lo, 1e-9);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Preferences keep floats, so the comparison is exact against the float literals.
		assertEquals(23.1291f, prefs.getFloat("la", 0), 0);
		assertEquals(113.2644f, prefs.getFloat("lo", 0), 0);
		// A broadcast with the action "location changed" tells other screens that the position
		// moved.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "location changed".equals(i.getAction())));
		// The spots nearby are now those of the new position.
		child(main, WelcomeActivity.class).findViewById(R.id.btnSpot).performClick();
		Host.run(1000);
		ExpandableListView groups = (ExpandableListView) child(main, DestDiscoveryActivity2.class).findViewById(R.id.dest_list);
		assertTrue(Host.await(() -> groups.getExpandableListAdapter().getGroupCount() == 2, 10000));
		groups.setSelectedGroup(1);
		Host.idle();
		// From the new position 越秀公园 is 1.1 km away and is listed before 沙面.
		assertTrue(Host.texts(groups).matches("(?s).*附近的目的地\n越秀公园\n\\d+人在这里\n1.1km\n沙面\n.*"));
	}

	@Test
	public void spotComparatorPutsDestinationsFirstThenNearerAndKeepsItsContract() throws Exception {
		Memory.la = 23.80;
		Memory.lo = 113.17;
		List<Spot> spots = new ArrayList<Spot>();
		for (int i = 0; i < 90; i++) {
			// Many ties: three distances, destinations and not, in a scattered order.
			spots.add((Spot) EntityUtil.jSONTOEntity(new JSONObject().put("id", i).put("name", "s" + i)
					.put("lat", 23.80 + (i * 7 % 3) * 0.01).put("lng", 113.17).put("is_dest", i * 5 % 2), Spot.class));
		}
		SpotComparator order = new SpotComparator();
		// With 90 entries Collections.sort merges runs, where a comparator that breaks its
		// contract can raise an exception.
		Collections.sort(spots, order);
		for (int i = 1; i < spots.size(); i++) {
			Spot a = spots.get(i - 1), b = spots.get(i);
			// Destinations come first; within the same is_dest value latitude rises, which at this
			// one longitude north of Memory's position means distance rises.
			assertTrue(a.getIsDest() > b.getIsDest() || a.getIsDest() == b.getIsDest() && a.getLa() <= b.getLa());
		}
		assertEquals(1, spots.get(0).getIsDest());
		assertEquals(0, order.compare(spots.get(0), spots.get(0)));
	}

	@Test
	public void distanceTextIsMetresUnderOneKilometreElseKilometresToOneDecimal() {
		Memory.la = 23.80;
		Memory.lo = 113.17;
		assertEquals("0m", DistanceCalculator.getDistance(23.80, 113.17));
		// 0.005° of latitude is about 555 m, shown in metres; 0.009° passes 1 km, so it is shown
		// in kilometres with one decimal, 1.0km.
		assertEquals("555m", DistanceCalculator.getDistance(23.805, 113.17));
		assertEquals("1.0km", DistanceCalculator.getDistance(23.809, 113.17));
		assertEquals("3.6km", DistanceCalculator.getDistance(23.7930, 113.2050));
		assertEquals("1817.4km", DistanceCalculator.getDistance(39.9163, 116.3972));
	}

	private static Activity child(MainActivity main, Class<?> type) {
		// Returns null when main has not started a child of that class.
		return main.getLocalActivityManager().getActivity(type.getName());
	}


	private static void tapRow(AbsListView list, String text) {
		// Only laid-out children are searched, so the position passed on adds
		// getFirstVisiblePosition(); matching text plus a line break needs the row's first line to
		// equal the text, not just begin with it.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (Host.texts(row).startsWith(text + "\n")) {
				list.performItemClick(row, list.getFirstVisiblePosition() + i, 0);
				Host.run(1000);
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + Host.texts(list));
	}

	private static void simulateLocation(double la, double lo) {
		// The fix goes through the shadow LocationManager, and Host.idle() delivers it to the
		// app's listeners before the caller checks anything.
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(la);
		l.setLongitude(lo);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		Host.idle();
	}

	private static void drag(View v) {
		long t = SystemClock.uptimeMillis();
		// An upward swipe from the centre, 100 px in ten 10 px moves over 500 ms, scrolls the list
		// towards its end.
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y - 100, 0));
	}
}
