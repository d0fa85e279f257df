/*
 * Shows a paged list of users found by a keyword search and lets the user open a user's timeline
 * or follow a user. onCreate wires the list, the search bar and the scroll loader, then starts the
 * first SearchFriendTask with the keyword passed in the intent. Each task fetches one page in the
 * background and appends it to friendList, which FriendAdapter renders. searchValue, page and
 * friendList are shared between the listeners, the tasks and the adapter. A task whose keyword no
 * longer matches searchValue has its result dropped.
 */
package com.obmelix.app.activity.friend;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.obmelix.entity.Form;
import com.obmelix.entity.HttpResult;
import com.obmelix.entity.User;
import com.obmelix.util.Configer;
import com.obmelix.util.DataReporter;
import com.obmelix.util.HandlerManager;
import com.obmelix.util.Log;
import com.obmelix.widget.AutoLoadListView;
import com.obmelix.widget.HeadView;
import com.obmelix.widget.SearchBar;
import com.obmelix.widget.TopBar;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 类说明: 查找好友activity
 * 
 */
public final class FriendSearchResultActivity extends BaseFriendActivity {

	/**
	 * Calls onLoad when the user scrolls to the bottom; setEnd(true) stops further loads until
	 * setEnd(false) is called.
	 */
	private AutoLoadListView listView;
	private FriendAdapter adapter;
	private String searchValue;
	private TopBar topBar;
	/**
	 * Appended to only in onPostExecute on the UI thread and cleared when a new keyword is
	 * searched.
	 */
	private ArrayList<User> friendList = new ArrayList<User>();
	private boolean hasData = true;
	/**
	 * One-based number of the last page requested for the current keyword.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_friend);
		topBar = (TopBar) findViewById(R.id.top_bar);
		topBar.setTitle(R.string.search_friend);
		listView = (AutoLoadListView) findViewById(R.id.list);
		adapter = new FriendAdapter();
		listView.setAdapter(adapter);

		// 单击跳转到UserTimeline界面
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				final User user = (User) adapter.getItem(pos);
				Bundle bundle = new Bundle();
				// Both keys carry the same user id.
				bundle.putLong("uid", user.getId());
				bundle.putLong("_id", user.getId());

				// The timeline is opened by messaging MainActivity's registered handler, with the
				// target class name in msg.obj, not by starting an activity here.
				Handler handler = HandlerManager
						.getHandler(MainActivity.class.getName());
				Message msg = new Message();
				msg.obj = UserTimelineActivity.class.getName();
				// 通知主界面压入新的activity
				msg.what = MainActivity.SWITCH_ACTIVITY_REPEATE;
				msg.setData(bundle);
				handler.sendMessage(msg);
			}

		});
		listView.setOnLoadListener(new AutoLoadListView.OnLoadListener() {
			@Override
			public void onLoad(int lastItem) {
				SearchFriendTask task = new SearchFriendTask();
				// page is incremented before the string is built, so after page 1 the first scroll
				// load sends "2". page stays advanced even if that request fails.
				task.execute(searchValue, "" + ++page);
			}
		});

		// 当用户点击软键盘上面的搜索按钮时触发该事件
		SearchBar searchView = (SearchBar) findViewById(R.id.search);
		searchView.setOnSearchListener(new SearchBar.OnSearchListener() {
			@Override
			public void onSearch(String search) {
				// An empty search is ignored and the current results remain.
				if (!search.equals("")) {
					searchValue = search;
					// A new keyword drops the old results and restarts at page 1, so pages from
					// two keywords never mix in one list, and paging opens again.
					friendList.clear();
					adapter.notifyDataSetChanged();
					page = 1;
					// Re-enables scroll loading that the previous keyword may have ended.
					listView.setEnd(false);
					SearchFriendTask task = new SearchFriendTask();
					task.execute(search, page + "");
				}
			}
		});
		// This may be null; the search bar is then left unfilled, but the first task still runs
		// with that value.
		searchValue = getIntent().getStringExtra("search_value");
		if (searchValue != null) {
			searchView.setEditText(searchValue);
		}
		SearchFriendTask task = new SearchFriendTask();
		task.execute(searchValue, page + "");
	}

	@Override
	protected void onGestureToLeftBtn() {
		backToPreviousActivity();
	}

	// ---------------内部类---------------------

	class SearchFriendTask extends AsyncTask<String, Void, HttpResult> {

		/** The keyword this task searches for; its result is dropped once another keyword is searched. */
		private String keyword;

		@Override
		protected void onPreExecute() {
			showProgress(R.string.loading);
			super.onPreExecute();
		}

		@Override
		protected HttpResult doInBackground(String... params) {
			// Recorded so onPostExecute can tell whether the user has since searched something
			// else.
			keyword = params[0];
			HashMap<String, String> httpBundle = new HashMap<String, String>();
			httpBundle.put("keyword", params[0]);
			httpBundle.put("page", params[1]);
			httpBundle.put("count", Configer.friendPageCount + "");
			httpBundle.put("_format",
					"/users/*/_custom=id,nickname,gender,face_m,face_s,vyou,fans,friendship");
			httpBundle.put("_iter", "1");
			Form form = new Form("/search/search_user", Form.REQUEST_MODE_GET,
					httpBundle);
			HttpResult result = null;
			// Any exception leaves result null, and onPostExecute treats that as the end of the
			// data.
			try {
				result = DataCenter.httpRequest(form);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(HttpResult result) {
			hideProgress();
			// If the user searches "ann" and then "bob" before the "ann" page returns, searchValue
			// is "bob" and that page is discarded. TextUtils.equals counts two nulls as equal. The
			// progress indicator is hidden before this check either way.
			if (!TextUtils.equals(keyword, searchValue)) {
				return;
			}
			if (result != null) {
				if (result.isSuccess()) {
					@SuppressWarnings("unchecked")
					ArrayList<User> users = (ArrayList<User>) result.getResult();
					// Each task brings the next page, so results are added to the list, not
					// swapped in.
					friendList.addAll(users);
					adapter.notifyDataSetChanged();
					// Paging ends when the server reports no more results or when a page comes
					// back empty.
					if (!result.isHasMore()) {
						listView.setEnd(true);
					}
					if (users.size() == 0) {
						listView.setEnd(true);
					}
				} else {
					// A failed request also ends paging, so scrolling sends no further requests
					// for this keyword.
					hasData = false;
					listView.setEnd(true);
				}
			} else {
				hasData = false;
				listView.setEnd(true);
			}
			super.onPostExecute(result);
		}
	}

	/**************** 数据适配器 ***************/

	class FriendAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return friendList == null ? 0 : friendList.size();
		}

		@Override
		public User getItem(int pos) {
			return friendList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {

			final User friend = getItem(pos);
			// A new row is inflated on every call.
			View v = View.inflate(mContext, R.layout.weibo_friend_item, null);

			TextView name = (TextView) v.findViewById(R.id.name); // 用户昵称
			name.setText(friend.getNickName());

			// 显示用户头像
			HeadView head = (HeadView) v.findViewById(R.id.head);
			head.setDefaultImg(R.drawable.head_60_bg,
					R.drawable.head_60_mask_white, R.drawable.head_60_shadow);

			ImageView headImg = head.getHead();
			// The face_m value is set as the view's tag before the view is passed to loadBitmap.
			headImg.setTag(friend.getFaceM());
			imageLoader.loadBitmap(headImg);

			// 关注按钮
			final ImageView caredBtn = (ImageView) v.findViewById(R.id.opt_btn);
			// Friendship values other than 0 and 2 show the followed state with no click handler.
			// Only 0 and 2 get a working follow button.
			if (friend.getFriendShip() != 0 && friend.getFriendShip() != 2) {
				caredBtn.setBackgroundResource(R.drawable.btn_followed);
			} else {
				// 关注按钮事件
				caredBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sends the follow request in the background. On success the button turns
						// to the followed state and is disabled, so it cannot be pressed again.
						new AsyncTask<Void, Void, HttpResult>() {
							@Override
							protected HttpResult doInBackground(Void... params) {
								HttpResult result = null;
								HashMap<String, String> bundle = new HashMap<String, String>();
								bundle.put("user_id", String.valueOf(friend.getId()));
								bundle.put("type", String.valueOf(1));
								bundle.put("_report_proxy", DataReporter.getFriendAddReport(6, friend.getId()));
								Form form = new Form("/friendships/create", bundle);
								try {
									result = DataCenter.httpRequest(form);

								} catch (Exception e) {
									e.printStackTrace();
								}

								return result;
							}

							@Override
							protected void onPostExecute(HttpResult result) {
								if (result != null && result.isSuccess()) {
									// 按钮变为已关注状态
									caredBtn.setBackgroundResource(R.drawable.btn_followed);
									caredBtn.setEnabled(false);

									// 更新我的亲友收藏列表
									Handler mfh = HandlerManager
											.getHandler(MyFriendActivity.class
													.getName());
									if (mfh != null) {
										mfh.sendEmptyMessage(MyFriendActivity.REQUEST_CARED_DATA);
									}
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
			return v;
		}
	}
}
