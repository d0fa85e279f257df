/*
 * Shows the current user's (Memory.mSelf) cared list, fetched from /friendships/friends, and fans
 * list, from /friendships/followers, as two paged lists that share one screen, one search bar and
 * a pair of tab buttons. isVisiable picks the tab: true shows fans, false shows cared, and
 * switchView applies that choice to the lists and the buttons. Each list pages through its
 * AutoLoadListView load callback into GetCaredTask or GetFansTask, which fetch in the background
 * and build up caredList or fansList before handing it to the adapter. A search temporarily swaps
 * the visible adapter's data for the hits. Follow and unfollow actions in fans rows post
 * REQUEST_CARED_DATA to the activity's handler, which reloads the cared list from its first page.
 */
package com.obmelix.app.activity.friend;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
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
import com.obmelix.dataaccess.Memory;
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

public final class MyFriendActivity extends BaseFriendActivity {
	/**
	 * Boolean intent extra read in onCreate; true opens the screen on the fans tab, and a missing
	 * extra opens the cared tab.
	 */
	public static final String KEY_OF_ISVISIABLE = "isVisiable";
	/**
	 * Used both as the handler's message code and as the cursor sent for the reload, so it matches
	 * the -1 cursor that every other first-page request sends.
	 */
	public static final int REQUEST_CARED_DATA = -1;
	/**
	 * True while the fans list is shown, false while the cared list is shown; searching, tab
	 * styling and progress display all branch on it.
	 */
	private boolean isVisiable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_friend);
		// Registers the handler under this class's name so other code can reach it through
		// HandlerManager; onDestroy removes it under the same key.
		HandlerManager.putHandler(getClass().getName(), handler);

		TopBar topBar = (TopBar) findViewById(R.id.top_bar);
		topBar.setTitle(R.string.my_friend);
		topBar.setRightButtonBackground(R.drawable.btn_addfriends);
		topBar.setRightButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(AddFriendActivity.class.getName());
			}
		});

		searchView = (SearchBar) findViewById(R.id.search);
		searchView.setOnSearchListener(new SearchBar.OnSearchListener() {
			@Override
			public void onSearch(String searchValue) {
				// Blank input is ignored, and the search path follows the visible tab, so the hits
				// replace the list the user is looking at.
				if (!TextUtils.isEmpty(searchValue)) {
					String action;
					if (isVisiable) {
						action = "/friendships/search_fans";
					} else {
						action = "/friendships/search_friends";
					}

					new SearchFriendTask().execute(action, searchValue);
				}
			}
		});
		searchView.setOnEditTextChangedListener(new SearchBar.OnEditTextChangedListener() {
			@Override
			public void onEditTextChanged(String s) {
				// Clearing the text restores the full list, because a search only swaps the
				// adapter's data and never touches caredList or fansList.
				if (s.length() == 0) {
					if (isVisiable) {
						fansAdapter.setData(fansList);
					} else {
						caredAdapter.setData(caredList);
					}
				}
			}
		});
		caredListView = (AutoLoadListView) findViewById(R.id.cared_list);
		fansListView = (AutoLoadListView) findViewById(R.id.fans_list);

		caredAdapter = new CaredAdapter();
		caredListView.setAdapter(caredAdapter);
		fansAdapter = new FansAdapter();
		fansListView.setAdapter(fansAdapter);

		// A row tap does not start UserTimelineActivity directly; it posts SWITCH_ACTIVITY_REPEATE
		// to MainActivity's registered handler with the activity name and a bundle carrying the
		// user id under both "uid" and "_id".
		caredListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				User user = caredAdapter.getItem(position);
				Bundle bundle = new Bundle();
				bundle.putLong("uid", user.getId());
				bundle.putLong("_id", user.getId());

				Handler handler2 = HandlerManager.getHandler(MainActivity.class.getName());
				Message msg = new Message();
				msg.obj = UserTimelineActivity.class.getName();
				msg.what = MainActivity.SWITCH_ACTIVITY_REPEATE;
				msg.setData(bundle);
				handler2.sendMessage(msg);
			}
		});

		fansListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				User user = fansAdapter.getItem(position);
				Bundle bundle = new Bundle();
				bundle.putLong("uid", user.getId());
				bundle.putLong("_id", user.getId());

				Handler handler2 = HandlerManager.getHandler(MainActivity.class.getName());
				Message msg = new Message();
				msg.obj = UserTimelineActivity.class.getName();
				msg.what = MainActivity.SWITCH_ACTIVITY_REPEATE;
				msg.setData(bundle);
				handler2.sendMessage(msg);
			}
		});

		findViewById(R.id.btn_my_cared).setOnClickListener(clickListener);
		findViewById(R.id.btn_my_fans).setOnClickListener(clickListener);
		caredView = (TextView) findViewById(R.id.btn_my_cared);
		caredView.setOnClickListener(clickListener);
		fansView = (TextView) findViewById(R.id.btn_my_fans);
		fansView.setOnClickListener(clickListener);
		// switchView reads caredView, fansView and searchView, so it can only run after they are
		// assigned above; this call applies the default cared tab.
		switchView();
		// The endPosition each list reports is sent unchanged as the cursor for its next page.
		caredListView.setOnLoadListener(new AutoLoadListView.OnLoadListener() {
			@Override
			public void onLoad(int endPosition) {
				new GetCaredTask().execute(endPosition);
			}
		});
		fansListView.setOnLoadListener(new AutoLoadListView.OnLoadListener() {
			@Override
			public void onLoad(int endPosition) {
				new GetFansTask().execute(endPosition);
			}
		});

		// Only the starting tab is fetched here, with cursor -1, and its first-request flag is
		// cleared so that tapping that tab later does not fetch it again.
		isVisiable = getIntent().getBooleanExtra(KEY_OF_ISVISIABLE, false);
		switchView();
		if (isVisiable) {
			new GetFansTask().execute(-1);
			isFansFristRequest = false;
		} else {
			new GetCaredTask().execute(-1);
			isCaredFristRequest = false;
		}
	}
	
	/**
	 * Gestures mirror the top bar: a left gesture goes back and a right gesture opens
	 * AddFriendActivity.
	 */
	@Override
	protected void onGestureToLeftBtn() {
		backToPreviousActivity();
	}

	@Override
	protected void onGestureToRightBtn() {
		startActivity(AddFriendActivity.class.getName());
	}

	@Override
	protected void onDestroy() {
		// Removing the handler before the activity is torn down means HandlerManager no longer
		// hands it out afterwards.
		HandlerManager.removeHandler(getClass().getName());
		super.onDestroy();
	}

	private Handler	handler	= new Handler() {
								@Override
								public void handleMessage(Message msg) {
									// Setting caredList to null makes the next GetCaredTask result
									// replace the list instead of being appended to it. A reload
									// then starts again from the first page, opens paging again and
									// counts as the cared tab's first request.
									if (msg.what == REQUEST_CARED_DATA) {
										caredList = null;
										caredListView.setEnd(false);
										isCaredFristRequest = false;
										new GetCaredTask().execute(REQUEST_CARED_DATA);
									}
								}
							};
	/**
	 * A tab click sets isVisiable and restyles the screen. It fetches the tab's first page only if
	 * that tab has never been requested, so later switches reuse the list already loaded.
	 */
	View.OnClickListener	clickListener	= new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											switch (v.getId()) {
											case R.id.btn_my_cared:
												isVisiable = false;
												switchView();
												if (isCaredFristRequest) {
													new GetCaredTask().execute(-1);
													isCaredFristRequest = false;
												}
												break;
											case R.id.btn_my_fans:
												isVisiable = true;
												switchView();
												if (isFansFristRequest) {
													new GetFansTask().execute(-1);
													isFansFristRequest = false;
												}
												break;
											default:
												break;
											}
										}
									};

	/**
	 * Shows one list and hides the other, clears the search box, and gives the active tab button
	 * the solid background with white text and the inactive one the alpha background with gray
	 * text.
	 */
	private void switchView() {
		caredListView.setVisibility(isVisiable ? View.GONE : View.VISIBLE);
		fansListView.setVisibility(isVisiable ? View.VISIBLE : View.GONE);
		searchView.setEditText("");// 清除检索内容

		if (isVisiable) {
			caredView.setBackgroundResource(R.drawable.btn_friendbot_alpha);
			fansView.setBackgroundResource(R.drawable.btn_friendbot);
			caredView.setTextColor(Color.GRAY);
			fansView.setTextColor(Color.WHITE);
		} else {
			caredView.setBackgroundResource(R.drawable.btn_friendbot);
			fansView.setBackgroundResource(R.drawable.btn_friendbot_alpha);
			caredView.setTextColor(Color.WHITE);
			fansView.setTextColor(Color.GRAY);
		}
	}

	/**
	 * Each flag stays true until its tab's first page has been requested, either in onCreate or on
	 * the first tab click.
	 */
	private boolean			isFansFristRequest	= true;
	private boolean			isCaredFristRequest	= true;
	private SearchBar		searchView;
	private AutoLoadListView	caredListView;
	private AutoLoadListView	fansListView;
	private CaredAdapter	caredAdapter;
	private FansAdapter		fansAdapter;
	/**
	 * caredList and fansList keep pages appended in arrival order, and null means the next result
	 * replaces the list. searchList holds the most recent search hits.
	 */
	private ArrayList<User>	caredList;
	private ArrayList<User>	fansList;
	private ArrayList<User>	searchList;
	private TextView		caredView;
	private TextView		fansView;

	/**
	 * Takes one Integer, the cursor, and fetches one page of the cared list.
	 */
	class GetCaredTask extends AsyncTask<Integer, Void, HttpResult> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog appears only while the cared tab is visible, so a
			// handler-triggered reload made from the fans tab runs without it; hideProgress is
			// still called when the task finishes.
			if (!isVisiable) {
				showProgress(R.string.loading);
			}
		}

		@Override
		protected HttpResult doInBackground(Integer... p) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("user_id", String.valueOf(Memory.mSelf.getId()));
			// count comes from Configer.friendPageCount and cursor from the caller; the remaining
			// parameters are the same on every request.
			params.put("count", String.valueOf(Configer.friendPageCount));
			params.put("cursor", String.valueOf(p[0]));
			params.put("_format", "/users/*/_custom=id,nickname,gender,face_m,face_s,vyou,fans,friendship");
			params.put("_iter", "1");
			Form form = new Form("/friendships/friends", Form.REQUEST_MODE_GET, null, null, params);
			HttpResult result = null;
			// Any exception from the request is swallowed and leaves result null, which
			// onPostExecute treats as the end of the list.
			try {
				result = DataCenter.httpRequest(form);
			} catch (Exception e) {
			}

			return result;
		}

		@Override
		protected void onPostExecute(HttpResult result) {
			hideProgress();
			if (result == null) {
				// A failed request marks the list as ended, so AutoLoadListView stops asking for
				// more pages until something calls setEnd(false), as the handler does.
				caredListView.setEnd(true);
				return;
			}
			if (result.isSuccess()) {
				// The first result replaces the list without checking hasMore; later results are
				// appended. For example, with a page count of 20, the first load shows 20 rows, a
				// scroll to the end appends the next 20 to make 40, and a page whose hasMore is
				// false ends paging.
				if (caredList == null) {
					caredList = (ArrayList<User>) result.getResult();
				} else {
					ArrayList<User> users = (ArrayList<User>) result.getResult();
					if (users.size() > 0) {
						caredList.addAll(users);
					}
					// 判断获取页数是否是最后一页
					if (!result.isHasMore()) {
						caredListView.setEnd(true);
					}
				}
				// The adapter receives this same list object, so the rows appended above appear
				// once setData notifies the adapter.
				caredAdapter.setData(caredList);
			} else {
				showToast(result == null ? "" : result.getErrorInfo().getErrInfo(), true);
			}
		}
	}

	/**
	 * Same paging flow as GetCaredTask, but against /friendships/followers and into fansList. The
	 * progress dialog is shown whichever tab is visible.
	 */
	class GetFansTask extends AsyncTask<Integer, Void, HttpResult> {

		@Override
		protected void onPreExecute() {
			showProgress(R.string.loading);
		}

		@Override
		protected HttpResult doInBackground(Integer... p) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("user_id", String.valueOf(Memory.mSelf.getId()));
			params.put("count", String.valueOf(Configer.friendPageCount));
			params.put("cursor", String.valueOf(p[0]));
			params.put("_format", "/users/*/_custom=id,nickname,gender,face_m,face_s,vyou,fans,friendship");
			params.put("_iter", "1");
			Form form = new Form("/friendships/followers", Form.REQUEST_MODE_GET, null, null, params);
			HttpResult result = null;
			try {
				result = DataCenter.httpRequest(form);
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(HttpResult result) {
			hideProgress();
			if (result == null) {
				fansListView.setEnd(true);
				return;
			}
			// First result replaces fansList; later pages are appended, and paging ends when the
			// server reports no more.
			if (result.isSuccess()) {
				if (fansList == null) {
					fansList = (ArrayList<User>) result.getResult();
				} else {
					ArrayList<User> users = (ArrayList<User>) result.getResult();
					if (users.size() > 0) {
						fansList.addAll(users);
					}
					if (!result.isHasMore()) {
						fansListView.setEnd(true);
					}
				}
				fansAdapter.setData(fansList);
			} else {
				showToast(result == null ? "" : result.getErrorInfo().getErrInfo(), true);
			}
		}
	}

	/**
	 * p[0] is the search path and p[1] the query. No cursor is sent, so only one page of hits is
	 * fetched.
	 */
	class SearchFriendTask extends AsyncTask<String, Void, HttpResult> {
		@Override
		protected void onPreExecute() {
			showProgress(R.string.loading);
		}

		@Override
		protected HttpResult doInBackground(String... p) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("q", p[1]);
			params.put("count", String.valueOf(Configer.friendPageCount));
			params.put("_format", "/users/*/_custom=id,nickname,gender,face_m,face_s,vyou,fans,friendship");
			params.put("_iter", "1");
			Form form = new Form(p[0], Form.REQUEST_MODE_GET, params);
			HttpResult result = null;
			try {
				result = DataCenter.httpRequest(form);
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(HttpResult result) {
			hideProgress();
			// A failed or empty search leaves the current rows on screen; hits go only to the
			// visible tab's adapter.
			if (result != null && result.isSuccess()) {
				searchList = (ArrayList<User>) result.getResult();
				if (searchList.size() != 0) {
					if (isVisiable) {
						fansAdapter.setData(searchList);
					} else {
						caredAdapter.setData(searchList);
					}
				}
			}
		}
	}

	/**
	 * This adapter keeps its own list reference, which shadows the activity's caredList and may
	 * point to caredList or to searchList.
	 */
	class CaredAdapter extends BaseAdapter {
		private ArrayList<User>	caredList;

		public void setData(ArrayList<User> caredList) {
			this.caredList = caredList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Zero rows until setData has been called with a list, so the list can be drawn before
			// the first load finishes.
			return caredList == null ? 0 : caredList.size();
		}

		@Override
		public User getItem(int position) {
			return caredList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.e("myfriend", "position:" + position);
			ViewHolder vh;
			// Recycled rows keep their ViewHolder in the view tag, so the child lookups happen
			// only when a row is first inflated.
			if (null == convertView) {
				convertView = View.inflate(mContext, R.layout.cared_item, null);
				vh = new ViewHolder();
				vh.nickName = (TextView) convertView.findViewById(R.id.nick_name);
				vh.infoView = (TextView) convertView.findViewById(R.id.info);

				HeadView headView = (HeadView) convertView.findViewById(R.id.head);
				headView.setDefaultImg(R.drawable.head_60_bg, R.drawable.head_60_mask_white, R.drawable.head_60_shadow);
				vh.head = headView.getHead();
				vh.optView = (ImageView) convertView.findViewById(R.id.cancel_cared_btn);
				vh.shipView = convertView.findViewById(R.id.ship);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
				Log.e("myfriend", "null != convertView");
			}
			// A recycled row may still show the ship marker from the user it last displayed, so
			// the marker is hidden before this row's state is applied.
			vh.shipView.setVisibility(View.GONE);
			final User friend = getItem(position);
			// The face_m value is stored as the head view's tag just before the view is passed to
			// imageLoader.loadBitmap.
			vh.head.setTag(friend.getFaceM());

			vh.nickName.setText(friend.getNickName());
			imageLoader.loadBitmap(vh.head);

			StringBuilder sb = new StringBuilder();
			sb.append(getString(R.string.his_tourists));
			// "&nbsp;" keeps the spacing, because Html.fromHtml collapses plain runs of spaces.
			sb.append("&nbsp;").append(friend.getVyou());
			sb.append("  &nbsp; &nbsp;");
			sb.append(getString(R.string.fans));
			sb.append("&nbsp;").append(friend.getFans());
			// Only a friendship value of 3 shows the ship marker in this list.
			if (friend.getFriendShip() == 3) {
				vh.shipView.setVisibility(View.VISIBLE);
			}
			vh.infoView.setText(Html.fromHtml(sb.toString()));

			// The cancel button asks for confirmation first. Only a successful
			// /friendships/destroy removes the user from the list this adapter shows and refreshes
			// it; on failure the row stays as it was.
			vh.optView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("");
					builder.setMessage(getString(R.string.cancel_cared_tip, friend.getNickName()));
					builder.setPositiveButton(R.string.confrim, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new AsyncTask<Void, Void, HttpResult>() {
								@Override
								protected HttpResult doInBackground(Void... p) {
									HashMap<String, String> params = new HashMap<String, String>();
									params.put("user_id", String.valueOf(friend.getId()));
									Form form = new Form("/friendships/destroy", params);
									HttpResult result = null;
									try {
										result = DataCenter.httpRequest(form);
									} catch (Exception e) {
									}

									return result;
								}

								@Override
								protected void onPostExecute(HttpResult result) {
									if (result != null && result.isSuccess()) {
										// caredList here resolves to the adapter's own field, so a
										// removal made while search hits are shown removes the
										// user from searchList.
										caredList.remove(friend);
										caredAdapter.notifyDataSetChanged();
									}
								}
							}.execute();
						}
					});
					builder.setNegativeButton(R.string.cancel, null);
					builder.create().show();
				}
			});
			return convertView;
		}
	}

	/**
	 * Uses the same row layout as CaredAdapter, but the action button depends on the user's
	 * friendship value: follow, cancel, or hidden.
	 */
	class FansAdapter extends BaseAdapter {
		private ArrayList<User>	fansList;

		public void setData(ArrayList<User> fansList) {
			this.fansList = fansList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return fansList == null ? 0 : fansList.size();
		}

		@Override
		public User getItem(int position) {
			return fansList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (null == convertView) {
				convertView = View.inflate(mContext, R.layout.cared_item, null);
				vh = new ViewHolder();
				vh.nickName = (TextView) convertView.findViewById(R.id.nick_name);
				vh.infoView = (TextView) convertView.findViewById(R.id.info);

				HeadView headView = (HeadView) convertView.findViewById(R.id.head);
				headView.setDefaultImg(R.drawable.head_60_bg, R.drawable.head_60_mask_white, R.drawable.head_60_shadow);
				vh.head = headView.getHead();
				vh.optView = (ImageView) convertView.findViewById(R.id.cancel_cared_btn);
				vh.shipView = convertView.findViewById(R.id.ship);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			vh.shipView.setVisibility(View.GONE);
			// The final else branch hides the button, so a recycled row must make it visible again
			// before this user's state is applied.
			vh.optView.setVisibility(View.VISIBLE);
			final User friend = getItem(position);
			vh.nickName.setText(friend.getNickName());
			vh.head.setTag(friend.getFaceM());
			imageLoader.loadBitmap(vh.head);

			StringBuilder sb = new StringBuilder();
			sb.append(getString(R.string.his_tourists));
			sb.append("&nbsp;").append(friend.getVyou());
			sb.append("  &nbsp; &nbsp;");
			sb.append(getString(R.string.fans));
			sb.append("&nbsp;").append(friend.getFans());
			vh.infoView.setText(Html.fromHtml(sb.toString()));
			Log.v("friendship", String.valueOf(friend.getFriendShip()));
			// Friendship values 0 and 2 get a follow button, which calls /friendships/create.
			if (friend.getFriendShip() == 0 || friend.getFriendShip() == 2) {
				vh.optView.setBackgroundResource(R.drawable.btn_follow);
				vh.optView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {

						new AsyncTask<Void, Void, HttpResult>() {
							@Override
							protected HttpResult doInBackground(Void... p) {
								HashMap<String, String> params = new HashMap<String, String>();
								params.put("user_id", String.valueOf(friend.getId()));
								params.put("type", String.valueOf(1));
								params.put("_report_proxy", DataReporter.getFriendAddReport(6, friend.getId()));
								Form form = new Form("/friendships/create", params);
								HttpResult result = null;
								try {
									result = DataCenter.httpRequest(form);
								} catch (Exception e) {
								}
								return result;
							}

							@Override
							protected void onPostExecute(HttpResult result) {
								// On success the button changes to the followed image and the
								// cared list is reloaded through the handler. The local user is
								// also updated: for example, 10 fans becomes 11 and friendship
								// becomes 3, so the next redraw shows the ship marker and the
								// cancel button.
								if (result != null && result.isSuccess()) {
									v.setBackgroundResource(R.drawable.btn_followed);
									handler.sendEmptyMessage(REQUEST_CARED_DATA);
									showToast(R.string.cared_success, true);

									friend.setFans(friend.getFans() + 1);
									friend.setFriendShip(3);
									fansAdapter.notifyDataSetChanged();
								} else if (result != null) {
									showToast(result.getErrorInfo().getErrInfo(), true);
									Log.v("", result.getErrorInfo().getErrInfo());
								}
							}
						}.execute();
					}
				});
			} else if (friend.getFriendShip() == 3) { // 已相互关注
				vh.shipView.setVisibility(View.VISIBLE);
				vh.optView.setBackgroundResource(R.drawable.btn_followed_cancel);
				// Cancelling follow from a fans row asks for confirmation first, like the cared
				// list does.
				vh.optView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle("");
						builder.setMessage(getString(R.string.cancel_cared_tip, friend.getNickName()));
						builder.setPositiveButton(R.string.confrim, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new AsyncTask<Void, Void, HttpResult>() {
									@Override
									protected HttpResult doInBackground(Void... p) {
										HashMap<String, String> params = new HashMap<String, String>();
										params.put("user_id", String.valueOf(friend.getId()));
										Form form = new Form("/friendships/destroy", params);
										HttpResult result = null;
										try {
											result = DataCenter.httpRequest(form);
										} catch (Exception e) {
										}

										return result;
									}

									@Override
									protected void onPostExecute(HttpResult result) {
										// On success the cared list is reloaded, the fan count
										// drops by one, and friendship is set to 2, so the next
										// redraw brings back the follow button.
										if (result != null && result.isSuccess()) {
											handler.sendEmptyMessage(REQUEST_CARED_DATA);
											friend.setFans(friend.getFans() - 1);
											friend.setFriendShip(2);
											fansAdapter.notifyDataSetChanged();
										} else {
											v.setEnabled(true);
										}
									}
								}.execute();
							}
						});
						builder.setNegativeButton(R.string.cancel, null);
						builder.create().show();
					}
				});
			} else {
				// Any friendship value other than 0, 2 or 3 shows no action button.
				vh.optView.setVisibility(View.GONE);
			}
			return convertView;
		}

	}

	/**
	 * Caches a row's child views in the row's tag so both adapters can refill recycled rows
	 * without looking the views up again.
	 */
	private class ViewHolder {
		private ImageView	head;
		private TextView	nickName;
		private TextView	infoView;
		private ImageView	optView;
		private View		shipView;
	}
}
