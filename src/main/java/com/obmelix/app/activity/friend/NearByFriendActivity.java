/*
 * Shows a list of users either near the stored coordinates or recorded at one spot, chosen by
 * whether the launching intent carries a Spot under EXTRA_SPOT. onCreate builds a GET Form for the
 * matching endpoint and runs GetFriendTask, whose result replaces friendList, the list
 * NearByAdapter reads. The filter dialog reruns the same request with a chosen gender value. Row
 * taps and follow taps first require a logged-in user in Memory.mSelf. A row tap asks
 * MainActivity's handler to switch to that user's timeline, and a follow tap posts a friendship
 * request in its own task, with isCareding letting only one run at a time.
 */
package com.obmelix.app.activity.friend;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.app.activity.MainActivity;
import com.obmelix.app.activity.base.BaseFriendActivity;
import com.obmelix.app.activity.timeline.UserTimelineActivity;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.Form;
import com.obmelix.entity.Friend;
import com.obmelix.entity.HttpResult;
import com.obmelix.entity.Spot;
import com.obmelix.util.Configer;
import com.obmelix.util.DataReporter;
import com.obmelix.util.DistanceCalculator;
import com.obmelix.util.HandlerManager;
import com.obmelix.util.Log;
import com.obmelix.util.TimeUtil;
import com.obmelix.widget.AutoLoadListView;
import com.obmelix.widget.HeadView;
import com.obmelix.widget.TopBar;

import java.util.ArrayList;
import java.util.HashMap;

/***
 * 展示附近的伊友
 * @see #onCreate(Bundle)
 * 
 */
public final class NearByFriendActivity extends BaseFriendActivity{
	/**
	 * 传入数据地点
	 * 
	 * @see com.obmelix.entity.Spot
	 * @see java.io.Serializable
	 */
	public static final String EXTRA_SPOT = "spot";
	/**
	 * Set while a follow request is in flight; it is shared by every row, so a follow tap on any
	 * row is ignored until the running one returns.
	 */
	private boolean isCareding = false;
	/**
	 * Cleared when a load comes back with no result at all.
	 */
	private boolean hasData = true;
	private TopBar topBar;
	private AutoLoadListView listView;
	/**
	 * Null until the first successful load, and again after a load that returned no result; the
	 * adapter treats null as an empty list.
	 */
	private ArrayList<Friend> friendList;
	private NearByAdapter adapter;
	/**
	 * Spot taken from the intent; when non-null, the per-spot endpoint is used both in onCreate
	 * and in the filter dialog.
	 */
	private Spot spot;

	/**
	 * 显示附近伊友,起初是加载附近有位置<br>
	 * 如果是从一个地点过来的则是显示该地点采集过得伊友，需要有{@link #EXTRA_SPOT}才会显示该地点采集过得伊友
	 * 
	 * @see #EXTRA_SPOT
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.near_by);
		topBar = (TopBar) findViewById(R.id.top_bar);
		topBar.setRightButtonText(R.string.filter);
		topBar.setRightButtonOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Filtering needs a logged-in user; without one the login dialog is shown instead.
				if (Memory.mSelf == null) {
					mainActivity.showLoginDialog();
				} else {
					filter();
				}
			}
		});
		listView = (AutoLoadListView) findViewById(R.id.list);
		adapter = new NearByAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				if (Memory.mSelf == null) {
					mainActivity.showLoginDialog();
				} else {
					Friend friend = adapter.getItem(position);
					// The user id goes in under both "uid" and "_id". MainActivity's handler,
					// looked up by class name in HandlerManager, gets SWITCH_ACTIVITY_REPEATE with
					// the timeline class name in obj and this bundle as data.
					Bundle bundle = new Bundle();
					bundle.putLong("uid", friend.getUid());
					bundle.putLong("_id",
							friend.getUid());
					Handler handler = HandlerManager
							.getHandler(MainActivity.class.getName());
					Message msg = new Message();
					msg.obj = UserTimelineActivity.class.getName();
					msg.what = MainActivity.SWITCH_ACTIVITY_REPEATE;
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}
		});

		// getSerializableExtra gives null when no spot was passed, which selects the nearby query
		// below.
		spot = (Spot) getIntent().getSerializableExtra(EXTRA_SPOT);

		if (spot != null) {
			// 从位置中过来
			topBar.setTitle(R.string.friend_of_near_by2);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("id", String.valueOf(spot.getId()));
			// Gender 0 matches the value the filter dialog sends for its first item, "all".
			params.put("gender", String.valueOf(0));
			Form form = new Form("/izy/spots/users_operated",
					Form.REQUEST_MODE_GET, null, null, params);
			new GetFriendTask().execute(form);

		} else {
			// 从附近有位置查询附近伊友
			topBar.setTitle(R.string.friend_of_near_by1);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("lat", String.valueOf(Memory.la));
			params.put("lng", String.valueOf(Memory.lo));
			// Radius and page size come from Configer; offset 0 asks for the first page.
			params.put("r", String.valueOf(Configer.radius));
			params.put("offset", String.valueOf(0));
			params.put("gender", String.valueOf(0));
			params.put("count", String.valueOf(Configer.friendPageCount));

			// _format limits each returned user to the listed fields.
			params.put("_format",
					"/users/*/_custom=id,nickname,gender,face_m,face_s,vyou,fans,friendship");
			Form form = new Form("/izy/user/get_nearby", Form.REQUEST_MODE_GET, null,
					null, params);
			new GetFriendTask().execute(form);
		}
	}

	/**
	 * <b>上提框选择男，女，或则全部</b>
	 */
	private void filter() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("");
		// The picked item's index becomes the gender value, in this array's order: 0 for all, 1
		// for male, 2 for female.
		builder.setItems(new String[] { getString(R.string.all),
				getString(R.string.just_male), getString(R.string.just_formale) },
				new DialogInterface.OnClickListener() {
					/**
					 * 筛选出，男，女，或者是全部；
					 */
					public void onClick(DialogInterface dialgo, int which) {
						
						// Rebuilds the same request as onCreate with only gender changed, so the
						// current spot or the stored coordinates are used again.
						if (spot != null) {
							topBar.setTitle(R.string.friend_of_near_by2);
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("id", String.valueOf(spot.getId()));
							params.put("gender", String.valueOf(which));
							Form form = new Form(
									"/izy/spots/users_operated",
									Form.REQUEST_MODE_GET, null, null, params);
							new GetFriendTask().execute(form);

						} else {
							HashMap<String, String> params = new HashMap<String, String>();
							// Memory.la and Memory.lo are read again here, so a location stored
							// since onCreate is used.
							params.put("lat", String.valueOf(Memory.la));
							params.put("lng", String.valueOf(Memory.lo));
							params.put("r", String.valueOf(Configer.radius));
							params.put("offset", String.valueOf(0));
							params.put("gender", String.valueOf(which));
							params.put("count",
									String.valueOf(Configer.friendPageCount));

							params.put("_format",
									"/users/*/_custom=id,nickname,gender,face_m,face_s,vyou,fans,friendship");
							Form form = new Form("/izy/user/get_nearby",
									Form.REQUEST_MODE_GET, null, null, params);
							new GetFriendTask().execute(form);
						}
					}
				});
		builder.create().show();
	}

	class GetFriendTask extends AsyncTask<Form, Void, HttpResult> {

		@Override
		protected void onPreExecute() {
			// The progress indicator stays up until onPostExecute hides it.
			showProgress(R.string.loading);
		}

		@Override
		protected HttpResult doInBackground(Form... params) {
			HttpResult result = null;
			try {
				// Any exception is caught and turned into a null result.
				result = DataCenter.httpRequest(params[0]);
			} catch (Exception e) {
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(HttpResult result) {
			hideProgress();
			// A null result clears the list so the adapter shows zero rows; a failed response
			// keeps the previous list and only shows the server's error text.
			if (result == null) {
				hasData = false;
				friendList = null;
				adapter.notifyDataSetChanged();
			} else if (result.isSuccess()) {
				friendList = (ArrayList<Friend>) result.getResult();
				adapter.notifyDataSetChanged();
			} else {
				showToast(result.getErrorInfo().getErrInfo(), true);
			}
		}

	}

	class NearByAdapter extends BaseAdapter {

		public int getCount() {
			// A null list counts as empty, for example before the first load finishes.
			return friendList == null ? 0 : friendList.size();
		}

		public Friend getItem(int position) {
			return friendList.get(position);
		}

		public long getItemId(int position) {
			// Ids are not used; clicks look rows up by position.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final Friend friend = getItem(position);
			// A ViewHolder is built only when a row is inflated; a recycled row reuses its tagged
			// holder and is just rebound.
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.near_by_item,
						null);
				HeadView headView = (HeadView) convertView
						.findViewById(R.id.head);
				headView.setDefaultImg(R.drawable.head_60_bg,
						R.drawable.head_60_mask_white,
						R.drawable.head_60_shadow);
				ViewHolder holder = new ViewHolder();
				holder.head = headView.getHead();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.inviteBtn = (ImageView) convertView
						.findViewById(R.id.opt_btn);
				holder.disView = (TextView) convertView
						.findViewById(R.id.distance);
				holder.timeView = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.name.setText(friend.getNickName());
			// Distance is worked out by DistanceCalculator from the user's stored coordinates.
			holder.disView.setText(DistanceCalculator.getDistance(
					friend.getLa(), friend.getLo()));
			holder.timeView.setText(TimeUtil.toFriendDateString(friend
					.getCreateTime()));
			holder.head.setTag(friend.getFace());
			imageLoader.loadBitmap(holder.head);
			// Friendship 1 or 3 shows the followed state and has no click handler. A recycled row
			// gets both state and handler for this row's user.
			if (friend.getFriendShip() == 1
					|| friend.getFriendShip() == 3) {
				holder.inviteBtn.setBackgroundResource(R.drawable.btn_followed);
				holder.inviteBtn.setOnClickListener(null);
			} else {
				holder.inviteBtn.setBackgroundResource(R.drawable.btn_follow);
				// Re-enabled because a successful follow disables the button, and this view may
				// now show another user.
				holder.inviteBtn.setEnabled(true);
				holder.inviteBtn.setOnClickListener(new View.OnClickListener() {

					public void onClick(final View v) {
						if (Memory.mSelf == null) {
							mainActivity.showLoginDialog();
						} else {
							// Taps made while another follow request is running do nothing.
							if (!isCareding) {
								new AsyncTask<Void, Void, HttpResult>() {
									@Override
									protected void onPreExecute() {
										// Runs on the UI thread when execute is called, so the
										// guard is set before the request starts.
										isCareding = true;
									};

									@Override
									protected HttpResult doInBackground(
											Void... p) {
										HttpResult result = null;
										// The target uid, type 1 and a report string from
										// DataReporter are sent to /friendships/create.
										HashMap<String, String> params = new HashMap<String, String>();
										params.put("user_id",
												String.valueOf(friend.getUid()));
										params.put("type", String.valueOf(1));
										params.put(
												"_report_proxy",
												DataReporter.getFriendAddReport(
														3,
														friend.getUid()));
										Form form = new Form(
												"/friendships/create",
												params);
										try {
											result = DataCenter
													.httpRequest(form);
										} catch (Exception e) {
										}
										return result;
									}

									@Override
									protected void onPostExecute(
											HttpResult result) {
										// Cleared on every outcome, null result included, so later
										// taps work again.
										isCareding = false;
										if (result != null
												&& result.isSuccess()) {
											// The tapped button is shown as followed and disabled
											// so the same request cannot be sent twice from it.
											v.setBackgroundResource(R.drawable.btn_followed);
											v.setEnabled(false);
											// MyFriendActivity's handler is looked up by class
											// name; when one is found it is told to reload its
											// followed data.
											Handler handler = HandlerManager
													.getHandler(MyFriendActivity.class
															.getName());
											if (handler != null) {
												handler.sendEmptyMessage(MyFriendActivity.REQUEST_CARED_DATA);
											}
											showToast(R.string.cared_success,
													true);
										} else if (result != null) {
											showToast(result.getErrorInfo()
													.getErrInfo(), true);
											Log.v("", result.getErrorInfo()
													.getErrInfo());
										}
									}
								}.execute();
							}
						}

					}
				});
			}
			return convertView;
		}

	}

	@Override
	protected void onGestureToLeftBtn() {
		// The top bar's left gesture returns to the previous activity.
		backToPreviousActivity();
	}

	/**
	 * Keeps a row's child views on the row through setTag, so getView skips repeated lookups.
	 */
	private static class ViewHolder {
		ImageView inviteBtn;
		TextView disView;
		TextView timeView;
		ImageView head;
		TextView name;
	}
}
