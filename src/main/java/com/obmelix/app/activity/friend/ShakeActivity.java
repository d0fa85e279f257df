/*
 * Detects a shake with the accelerometer, then fetches users from the shake endpoint and shows
 * them in a sliding drawer list where each can be opened or followed. onResume and onPause add and
 * remove the activity as sensor listener; onSensorChanged throttles readings, measures the change
 * since the last accepted one and starts GetFriendTask when it is large enough. That task sets
 * state to SHAKEING before its request and back to NORMAL after, so shakes during a search are
 * ignored. Results replace friendList, which ShakeAdapter reads, and a non-empty result opens the
 * drawer; backPressed closes an open drawer.
 */
package com.obmelix.app.activity.friend;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.app.IZYApplication;
import com.obmelix.app.activity.MainActivity;
import com.obmelix.app.activity.base.BaseFriendActivity;
import com.obmelix.app.activity.base.OnBackPressedListener;
import com.obmelix.app.activity.timeline.UserTimelineActivity;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.Form;
import com.obmelix.entity.Friend;
import com.obmelix.entity.HttpResult;
import com.obmelix.util.Configer;
import com.obmelix.util.DataReporter;
import com.obmelix.util.DistanceCalculator;
import com.obmelix.util.HandlerManager;
import com.obmelix.util.Log;
import com.obmelix.widget.HeadView;
import com.obmelix.widget.TopBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/***
 * 手机摇一摇查找伊友，结果显示在抽屉列表中，可在列表中加伊友
 * 
 * @see #onCreate(Bundle)
 * 
 */

public class ShakeActivity extends BaseFriendActivity implements SensorEventListener, OnBackPressedListener{
	/**
	 * Minimum milliseconds between two compared readings; closer readings are dropped without
	 * touching the stored values.
	 */
	private final static int INTERVAL = 500;
	private final static int NORMAL = 0;
	/**
	 * state holds NORMAL or SHAKEING and starts at NORMAL, the int default 0.
	 */
	private final static int SHAKEING = 1;
	private ShakeAdapter adapter;
	private Sensor sensor;
	private SensorManager sMgr;
	private ArrayList<Friend> friendList;
	private int state;
	/**
	 * Time and axis values of the last reading that passed the interval check; all start at 0.
	 */
	private long lastTime;
	private float lastX;
	private float lastY;
	private float lastZ;
	private SlidingDrawer drawer;
	private ImageView sharkImgView;
	private ImageView handlerIcon;
	/**
	 * Handle icons: toTop while the drawer is closed, toBottom while it is open.
	 */
	private Drawable toBottom;
	private Drawable toTop;
	/**
	 * Sent as the report type of follow requests, and as near_only in the shake query.
	 */
	protected int addFriendType = 2;
	protected int nearOnly = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shark_friend);
		TopBar topBar = (TopBar) findViewById(R.id.top_bar);
		topBar.setTitle(R.string.shark);
		sharkImgView = (ImageView) findViewById(R.id.shark_icon);
		drawer = (SlidingDrawer) findViewById(R.id.drawer);
		drawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

			public void onDrawerClosed() {
				handlerIcon.setBackgroundDrawable(toTop);
			}
		});
		drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

			public void onDrawerOpened() {
				handlerIcon.setBackgroundDrawable(toBottom);
			}
		});
		adapter = new ShakeAdapter();
		ListView listView = (ListView) drawer.findViewById(R.id.content);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView, View v, int position,
					long id) {
				// Same switch message as the nearby list: uid under both keys, timeline class name
				// in obj, sent to MainActivity's handler.
				Friend friend = adapter.getItem(position);
				Bundle bundle = new Bundle();
				bundle.putLong("uid", friend.getUid());
				bundle.putLong("_id", friend.getUid());
				Handler handler = HandlerManager.getHandler(MainActivity.class
						.getName());
				Message msg = new Message();
				msg.obj = UserTimelineActivity.class.getName();
				msg.what = MainActivity.SWITCH_ACTIVITY_REPEATE;
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		});
		toTop = getResources().getDrawable(R.drawable.icon_yao_normal);
		toBottom = getResources().getDrawable(R.drawable.icon_yao_over);
		handlerIcon = (ImageView) drawer.findViewById(R.id.handle).findViewById(
				R.id.handle_icon);
		handlerIcon.setBackgroundDrawable(toTop);

		sMgr = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensorList = sMgr.getSensorList(Sensor.TYPE_ACCELEROMETER);
		// With no accelerometer the activity goes back at once; sensor stays null, so onResume and
		// onPause skip the listener.
		if (sensorList != null && sensorList.size() > 0) {
			sensor = sensorList.get(0);
		} else {
			backToPreviousActivity();
		}
		IZYApplication izyApp = ((IZYApplication) getApplication());
	}

	@Override
	protected void onGestureToLeftBtn() {
		backToPreviousActivity();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Readings arrive only while the activity is resumed.
		if (sensor != null) {
			sMgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (sensor != null) {
			sMgr.unregisterListener(this, sensor);
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@SuppressWarnings("unused")
	public void onSensorChanged(SensorEvent event) {
		// A search is running; readings are ignored until GetFriendTask resets state.
		if (state == SHAKEING) {
			return;
		}
		long currentTime = System.currentTimeMillis();
		long deltaTime = currentTime - lastTime;
		// Readings within 500 ms of the last accepted one are skipped and do not move lastTime.
		if (INTERVAL > deltaTime) {
			return;
		}
		lastTime = currentTime;
		float[] values = event.values;
		// Deltas are signed, current minus previous, and the stored values are replaced before the
		// checks below, so a rejected reading still becomes the new baseline.
		float xDelta = values[0] - lastX;
		float yDelta = values[1] - lastY;
		float zDelta = values[2] - lastZ;
		lastX = values[0];
		lastY = values[1];
		lastZ = values[2];

		// X轴变化足够大且加速度超过阈值时才算摇动
		if (10 > xDelta) {
			return;
		}

		// Only a rise of at least 10 in X gets here; a drop in X returns above however large it
		// is. Speed is the change vector's length per second: deltas (12, 5, 0) over 500 ms give
		// sqrt(144+25)=13, times 1000/500, so 26, above 10. On the first reading lastTime is 0, so
		// deltaTime is the whole epoch time and speed is near zero.
		double speed = Math.sqrt(xDelta * xDelta + yDelta * yDelta + zDelta
				* zDelta)
				* 1000 / deltaTime;
		Log.v("sensor", "time:" + event.timestamp + " ," + "values:" + "x-"
				+ xDelta + " ," + "y-" + yDelta + " ," + "z-" + zDelta);
		if (10 >= speed) {
			return;
		}
		Log.v("sensor", String.valueOf(speed));
		// execute runs onPreExecute at once on this thread, so state is SHAKEING before the next
		// reading is handled.
		new GetFriendTask().execute();
	}

	class GetFriendTask extends AsyncTask<Void, Void, HttpResult> {
		/**
		 * Taken from the shake image's background on first use and reused; the cast needs that
		 * background to be an AnimationDrawable.
		 */
		AnimationDrawable animD;

		@Override
		protected void onPreExecute() {
			state = SHAKEING;
			super.onPreExecute();
			// These two icons are hidden while the animation runs and shown again in
			// onPostExecute.
			findViewById(R.id.icon_2).setVisibility(View.GONE);
			findViewById(R.id.icon_3).setVisibility(View.GONE);
			if (animD == null) {
				animD = (AnimationDrawable) sharkImgView.getBackground();
			}
			animD.start();
		}

		@Override
		protected HttpResult doInBackground(Void... params) {
			long startTime = System.currentTimeMillis();
			HttpResult result = null;
			HashMap<String, String> p = new HashMap<String, String>();
			p.put("lat", String.valueOf(Memory.la));
			p.put("lng", String.valueOf(Memory.lo));
			p.put("near_only", String.valueOf(nearOnly));
			p.put("count", String.valueOf(Configer.shakeFriendLimit));
			// The user's own gender is sent as the gender parameter.
			p.put("gender", String.valueOf(Memory.mSelf.getGender()));
			p.put("_format",
					"/users/*/_custom=id,nickname,gender,face_m,face_s,vyou,fans,friendship");

			Form form = new Form("/izy/user/get_by_shocked",
					Form.REQUEST_MODE_GET, p);
			try {
				result = DataCenter.httpRequest(form);
			} catch (Exception e) {
			}
			long endTime = System.currentTimeMillis();
			// If the request took under 2000 ms, the thread sleeps a further 2000 ms, so a 300 ms
			// request returns after about 2300 ms; the animation always runs at least 2 s.
			if (endTime - startTime < 2000) {
				SystemClock.sleep(2000);
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(HttpResult result) {
			animD.stop();
			findViewById(R.id.icon_2).setVisibility(View.VISIBLE);
			findViewById(R.id.icon_3).setVisibility(View.VISIBLE);
			// On a null or failed result the previous list and drawer stay as they were, and no
			// message is shown.
			if (result != null && result.isSuccess()) {
				friendList = (ArrayList<Friend>) result.getResult();
				adapter.notifyDataSetChanged();
				// A successful but empty list shows a toast instead of opening the drawer.
				if (friendList.size() > 0) {
					drawer.animateOpen();
				} else {
					showToast(R.string.sharked_nothing, false);
				}
			}
			super.onPostExecute(result);
			// Reset last, after every outcome, so the next shake can start a new search.
			state = NORMAL;
		}
	}

	class ShakeAdapter extends BaseAdapter {

		public int getCount() {
			return friendList == null ? 0 : friendList.size();
		}

		public Friend getItem(int position) {
			return friendList.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final Friend friend = getItem(position);
			// Rows use the nearby item layout; child views are looked up again on every bind, with
			// no holder.
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.near_by_item, null);
			}
			HeadView headView = (HeadView) convertView.findViewById(R.id.head);
			headView.setDefaultImg(R.drawable.head_60_bg,
					R.drawable.head_60_mask_white,
					R.drawable.head_60_shadow);
			ImageView head = headView.getHead();
			head.setTag(friend.getFace());
			imageLoader.loadBitmap(headView.getHead());
			TextView nameView = (TextView) convertView.findViewById(R.id.name);
			nameView.setText(friend.getNickName());

			TextView disView = (TextView) convertView.findViewById(R.id.distance);
			disView.setText(DistanceCalculator.getDistance(friend.getLa(),
					friend.getLo()));
			// Final so the follow task can redraw this row's button when its request returns.
			final View optView = convertView.findViewById(R.id.opt_btn);
			// A recycled row gets the state and handler of this row's user.
			if (friend.getFriendShip() == 1
					|| friend.getFriendShip() == 3) {
				optView.setBackgroundResource(R.drawable.btn_followed);
				optView.setOnClickListener(null);
			} else {
				optView.setBackgroundResource(R.drawable.btn_follow);
				optView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// Each tap starts its own follow request.
						new AsyncTask<Void, Void, HttpResult>() {

							@Override
							protected HttpResult doInBackground(Void... p) {
								HttpResult result = null;
								HashMap<String, String> params = new HashMap<String, String>();
								params.put("user_id", String.valueOf(friend.getUid()));
								params.put("type", String.valueOf(1));
								params.put(
										"_report_proxy",
										DataReporter.getFriendAddReport(addFriendType,
												friend.getUid()));
								Form form = new Form("/friendships/create", params);
								try {
									result = DataCenter.httpRequest(form);
								} catch (Exception e) {
								}
								return result;
							}

							@Override
							protected void onPostExecute(HttpResult result) {
								// Success swaps the background to followed and shows a toast; a
								// server error shows its text, and a null result shows nothing.
								if (result != null && result.isSuccess()) {
									optView.setBackgroundResource(R.drawable.btn_followed);
									showToast(R.string.cared_success, true);
								} else if (result != null) {
									showToast(result.getErrorInfo().getErrInfo(), true);
									Log.v("", result.getErrorInfo().getErrInfo());
								}
							}
						}.execute();

					}
				});
			}

			return convertView;
		}

	}

	/**
	 * Returns true only when it closed an open drawer; false when the drawer was already closed.
	 */
	public boolean backPressed() {
		boolean had = false;
		if (drawer.isOpened()) {
			drawer.animateClose();
			had = true;
		}
		return had;
	}
}
