/*
 * Home timeline screen: it builds the header and top bar, routes each tap on a timeline item by
 * the item's type, and loads the list through TimelineTask. onCreate hides the content, registers
 * listUpdateHandler under this class name so other screens can post WHAT_* codes to it, and starts
 * PrepareTask. PrepareTask confirms the cache, shows the content and does a cache-only reload.
 * TimelineTask reads the first page from the cache or the API when given -1, or reads the page
 * after a known id when given an id of 0 or more. It then replaces or appends the adapter data.
 * The timelineTask field, isContentVisible and the ivReload animation are shared by the tasks, the
 * handler and the gesture methods.
 */
package com.obmelix.app.activity.timeline;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.app.activity.MainActivity;
import com.obmelix.app.activity.destination.DestDiscoveryActivity;
import com.obmelix.app.activity.friend.MyFriendActivity;
import com.obmelix.app.activity.setting.QuickNavActivity;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.dataaccess.Memory;
import com.obmelix.entity.HttpResult;
import com.obmelix.entity.Spot;
import com.obmelix.entity.TimeLine;
import com.obmelix.entity.TimelineListResult;
import com.obmelix.entity.Tourist;
import com.obmelix.parser.TouristsParser;
import com.obmelix.util.HandlerManager;
import com.obmelix.util.Log;
import com.obmelix.util.TimeUtil;

import java.util.ArrayList;

public final class HomeTimelineActivity extends TimelineActivity {

	private static final String TAG = "HomeTimelineActivity";
	/**
	 * Message codes for listUpdateHandler; SendQueueActivity, for one, posts
	 * WHAT_UPDATE_TIMELINE_ITEM here after deleting a queued item.
	 */
	public static final int WHAT_UPDATE_TIMELINE_ITEM = 0;
	public static final int WHAT_ADD_TIMELINE_ITEM = 1;
	public static final int WHAT_UPDATE_BG = 2;
	public static final int WHAT_UPDATE_FROM_SETTING = 3;
	public static final int WHAT_REMOVE_ITEM = 4;

	private ImageView ivBg;
	private View ivReload;
	private TextView tvTime;
	private TextView tvTips;

	/**
	 * Created with no Looper argument, so it binds to the thread that builds the activity, the
	 * main thread, and its cases may touch views directly.
	 */
	private Handler listUpdateHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_UPDATE_TIMELINE_ITEM:
				Log.i(TAG, "reload timeline list from cache");
				reloadListData(false);
				break;
			case WHAT_ADD_TIMELINE_ITEM:
				Log.i(TAG, "add item at top of timeline");
				// msg.obj must be a TimeLine here and for WHAT_REMOVE_ITEM, or the cast throws.
				addItemToListTop((TimeLine) msg.obj);
				break;
			case WHAT_UPDATE_BG:
				Log.i(TAG, "update bg");
				ivBg.setTag(Memory.mSelf.getIzyBackground());
				imageLoader.loadBitmap(ivBg);
				break;
			// Does the WHAT_UPDATE_BG work and then a cache-only reload of the list.
			case WHAT_UPDATE_FROM_SETTING:
				Log.i(TAG, "update bg, reload timeline list from cache");
				ivBg.setTag(Memory.mSelf.getIzyBackground());
				imageLoader.loadBitmap(ivBg);
				reloadListData(false);
				break;
			case WHAT_REMOVE_ITEM:
				Log.i(TAG, "remove item from timeline");
				removeFeed((TimeLine) msg.obj);
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		topBar.setTitleImg(R.drawable.logo_main);
		topBar.setLeftButtonText(R.string.dest_discorver);
		topBar.setLeftButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses any item popup opened through onViewBtnClick before leaving the
				// screen.
				hidePopupEmpWindow();
				startActivity(DestDiscoveryActivity.class.getName(), MainActivity.ANIMATION_ID_IN_TO_RIGHT, MainActivity.ANIMATION_ID_OUT_FROM_RIGHT);
			}
		});
		topBar.setRightButtonBackground(R.drawable.btn_user);
		topBar.setRightButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePopupEmpWindow();
				startActivity(QuickNavActivity.class.getName());
			}
		});

		// Every callback first sends type 8 items to gotoYoujiWebActivity, whichever part of the
		// item was tapped.
		this.setTimelineAdapterCallback(new TimelineAdapter.OnTimelineItemClickListener() {
			@Override
			public void onBackgroundClick(int index) {
				TimeLine tl = getAdapterEntity(index);
				int type = tl.getType();
				// Background tap: types 12 and 13 open the author's timeline, type 9 opens the
				// friend list, and every other type opens comments.
				if (type == 8)
					gotoYoujiWebActivity(tl);
				else if (type == 12
						|| type == 13)
					gotoUserTimeline(tl.getUser());
				else if (type == 9)
					startActivity(MyFriendActivity.class.getName());
				else
					gotoCommentActivity(tl);
			}

			@Override
			public void onTitleClick(int index) {
				TimeLine tl = getAdapterEntity(index);
				int type = tl.getType();
				if (type == 8)
					gotoYoujiWebActivity(tl);
				else if (type != 9) {
					// Tourists are parsed from tl.getTourists() with "local". A spot with tourists
					// opens a choice dialog, and a spot with none opens the destination timeline;
					// a null spot does nothing.
					Spot spot = tl.getSpot();
					ArrayList<Tourist> tourists = TouristsParser.getTouristsArray(tl.getTourists(), "local");
					if (spot != null && tourists.size() > 0)
						showFeedDialog("执行操作", spot, tourists);
					else if (spot != null && tourists.size() == 0)
						gotoDestTimeline(spot);
				} else {
					// For type 9 the people come from the ext field: two or more show a dialog,
					// exactly one opens that user's timeline, and none does nothing.
					ArrayList<Tourist> tourists = TimelineParser.parserExtFollowsToTourist(tl.getExt());
					if (tourists.size() > 1)
						showFeedDialog("查看旅途", tourists);
					else if (tourists.size() == 1)
						gotoUserTimeline(tourists.get(0));
				}
			}

			@Override
			public void onHeadPicClick(int index) {
				TimeLine tl = getAdapterEntity(index);
				if (tl.getType() == 8)
					gotoYoujiWebActivity(tl);
				else
					gotoUserTimeline(tl.getUser());
			}

			@Override
			public void onViewBtnClick(int index, View viewBtn) {
				TimeLine tl = getAdapterEntity(index);
				if (tl.getType() == 8)
					gotoYoujiWebActivity(tl);
				else
					showPopupEmpWindow(index, viewBtn);
			}

			@Override
			public void onContentPicClick(int index) {
				TimeLine tl = getAdapterEntity(index);
				int type = tl.getType();
				if (type == 8)
					gotoYoujiWebActivity(tl);
				else {
					// Types 3 and 4 open the picture view, and 1 and 2 open the spot's destination
					// timeline; other types ignore the tap.
					switch (type) {
					case 4:
						gotoPicActivity(getAdapterEntity(index));
						break;
					case 3:
						gotoPicActivity(getAdapterEntity(index));
						break;
					case 1:
					case 2:
						gotoDestTimeline(getAdapterEntity(index).getSpot());
						break;
					}
				}
			}

			@Override
			public void onContentTxtClick(int index) {
				TimeLine tl = getAdapterEntity(index);
				if (tl.getType() == 8)
					gotoYoujiWebActivity(tl);
				else
					gotoDestTimeline(tl.getSpot());
			}

			@Override
			public void onCommentClick(int index) {
				TimeLine tl = getAdapterEntity(index);
				int type = tl.getType();
				if (type == 8)
					gotoYoujiWebActivity(tl);
				else if (type != 13
						&& type != 12)
					gotoCommentActivity(tl);
			}
		});

		HandlerManager.putHandler(HomeTimelineActivity.class.getName(),
				listUpdateHandler);

		// Content stays hidden until PrepareTask finishes; the gesture methods below check
		// isContentVisible, so they do nothing until then.
		setContentVisible(false);

		new PrepareTask().execute();
	}

	/**
	 * Mirrors the left top bar button, but only once content is visible.
	 */
	protected void onGestureToLeftBtn() {
		if (this.isContentVisible)
			startActivity(DestDiscoveryActivity.class.getName(), MainActivity.ANIMATION_ID_IN_TO_RIGHT, MainActivity.ANIMATION_ID_OUT_FROM_RIGHT);
	}

	protected void onGestureToRightBtn() {
		if (this.isContentVisible)
			startActivity(QuickNavActivity.class.getName());
	}

	@Override
	protected View createListHeadView() {
		// 添加ListView头
		View head = View.inflate(this, R.layout.timeline_head_home, null);
		ivBg = (ImageView) head.findViewById(R.id.ivBg);
		if (Memory.mSelf != null) {
			ivBg.setTag(Memory.mSelf.getIzyBackground());
			imageLoader.loadBitmap(ivBg);
		}
		ivReload = head.findViewById(R.id.ivReload);
		ivReload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 防止动画播放过程中重复点击
				if (v.getAnimation() == null)
					reloadListData(true);
			}
		});
		tvTime = (TextView) head.findViewById(R.id.tvTime);
		// Also refreshed by each reloadListData call.
		tvTime.setText(TimeUtil.nowTimeStr());
		tvTips = (TextView) head.findViewById(R.id.tvTips);
		tvTips.setText(Memory.homeTips);
		return head;
	}

	@Override
	protected void reloadTimelineData() {
		// Pull-to-refresh always reads from the API, and only when the user id is positive; -1
		// selects the first page.
		if (Memory.mSelf.getId() > 0) {
			timelineTask = new TimelineTask(true);
			timelineTask.execute(-1L);
		}
	}

	@Override
	protected void loadPreviousTimelineData(TimeLine lastEntity) {
		// Pages by the last item's id: an id of 500 runs getSelfTimeLine(500) and its list is
		// appended. An id of 0 or less loads nothing.
		if (lastEntity.getId() > 0) {
			timelineTask = new TimelineTask(true);
			timelineTask.execute(lastEntity.getId());
		}
	}

	private void reloadListData(boolean loadFromAPI) {
		tvTime.setText(TimeUtil.nowTimeStr());
		tvTips.setText(Memory.homeTips);
		// An AsyncTask can run only once, so each reload builds a new task and overwrites the
		// field.
		timelineTask = new TimelineTask(loadFromAPI);
		timelineTask.execute(-1L);
	}

	/**
	 * 初始化时候确认list缓存在数据表中
	 */
	private final class PrepareTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... nulls) {
			// Runs on a worker thread; onPostExecute then runs on the main thread.
			DataCenter.confirmTimelineCache();
			return null;
		}

		protected void onPostExecute(Void result) {
			if (!isContentVisible)
				setContentVisible(true);
			// Loads from cache only; the API is hit by the reload button or pull-to-refresh.
			reloadListData(false);
		}
	}

	/**
	 * 读取本地缓存或从API获取Timeline，maxId不小于0时读取更早的数据
	 */
	private final class TimelineTask extends
			AsyncTask<Long, Void, HttpResult> {

		/**
		 * volatile because doInBackground writes these on a worker thread and onPostExecute reads
		 * them on the main thread.
		 */
		private volatile long maxId = -1;
		private volatile boolean loadFromAPI = false;
		
		public TimelineTask(boolean loadFromAPI) {
			this.loadFromAPI = loadFromAPI;
		}
		
		@Override
		protected HttpResult doInBackground(Long... nl) {
			maxId = nl[0];
			// With -1 the loadFromAPI flag picks cache or API; with 0 or more the flag is ignored
			// and the id-based query is used.
			if (maxId >= 0)
				return DataCenter.getSelfTimeLine(maxId);
			else
				return DataCenter.getSelfTimeLine(loadFromAPI);
		}

		protected void onPreExecute() {
			// Loading indicators are shown only when the content is already visible.
			if (isContentVisible) {
				ivReload.startAnimation(loadingAnimation);
				setListLoadingStatus();
			}
		}

		protected void onPostExecute(HttpResult result) {
			if (!isContentVisible)
				setContentVisible(true);
			// Cleared on every outcome, which makes the reload button clickable again.
			ivReload.clearAnimation();

			// A null or failed result keeps the current list and resets the footer; a failure also
			// shows the error text, passing 3000 to showErrMsg.
			if (result == null)
				setListMoreStatus(getString(R.string.name_timeline_home));
			else if (!result.isSuccess()) {
				showErrMsg(result.getErrorInfo().getErrInfo(), 3000);
				setListMoreStatus(getString(R.string.name_timeline_home));
			} else {
				TimelineListResult tlResult = (TimelineListResult) result.getResult();
				// maxId of 0 or more means a page was requested, so it is appended. Otherwise the
				// list is replaced, and an empty first page shows the empty status.
				if (maxId >= 0) {
					addTimelineData(tlResult.getList());
					setListMoreStatus(getString(R.string.name_timeline_home));
				} else {
					setTimelineData(tlResult.getList());
					if (tlResult.getList().size() > 0)
						setListMoreStatus(getString(R.string.name_timeline_home));
					else
						setListEmptyStatus(getString(R.string.timeline_user_empty, "你"));
				}
			}
		}
	}

}
