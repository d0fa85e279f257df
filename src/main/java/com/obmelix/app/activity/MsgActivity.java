/*
 * Shows the user's messages page by page and, when a row is tapped, opens a screen that fits that
 * message type. MsgListTask fetches one page of 20 items from "/msg/line_list" off the UI thread
 * and appends it to MsgAdapter. MsgAdapter draws each row, getting head images through the shared
 * AsyncImageLoader. A footer row asks for the next page. isLoading, which the task sets and clears
 * on the UI thread, blocks overlapping requests, and currentPage counts the pages asked for so
 * far.
 */
package com.obmelix.app.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.app.activity.base.BaseActivity;
import com.obmelix.app.activity.friend.MyFriendActivity;
import com.obmelix.app.activity.timeline.CommentActivity;
import com.obmelix.app.activity.timeline.UserTimelineActivity;
import com.obmelix.app.activity.web.UrlActivity;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.entity.Form;
import com.obmelix.entity.HttpResult;
import com.obmelix.entity.Msg;
import com.obmelix.entity.MsgListResult;
import com.obmelix.entity.User;
import com.obmelix.parser.AsyncImageLoader;
import com.obmelix.parser.MsgParser;
import com.obmelix.util.EntityUtil;
import com.obmelix.util.TimeUtil;
import com.obmelix.widget.HeadView;
import com.obmelix.widget.TopBar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息列表
 */
public final class MsgActivity extends BaseActivity {

	/**
	 * Shared by all rows; onDestroy calls finish() on it when the activity ends.
	 */
	private AsyncImageLoader imageLoader = new AsyncImageLoader();

	private ListView listView;

	/**
	 * 1-based page number sent to the server; it is raised before each footer request, so it holds
	 * the last page asked for, whether or not that request succeeded.
	 */
	private int currentPage = 1;

	private FootViewController footViewControl;
	private boolean isLoading;

	private MsgAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg);

		TopBar topBar = ((TopBar) findViewById(R.id.topBar));
		topBar.setTitle(R.string.msg);

		// Tapping the top bar jumps the list back to its first row.
		topBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listView.setSelectionFromTop(0, 0);
			}
		});

		adapter = new MsgAdapter();

		// 脚注
		footViewControl = new FootViewController(this);
		footViewControl.setPadding(5, 5, 5, 5);
		footViewControl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps are ignored while a page is in flight, so one tap makes one request and no
				// page is fetched twice at once.
				if (!isLoading) {
					currentPage++;
					new MsgListTask().execute(currentPage);
				}
			}
		});

		listView = (ListView) findViewById(R.id.msgList);
		// The footer is added before setAdapter, which older list views require for header and
		// footer rows.
		listView.addFooterView(footViewControl.getFootView());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The footer is itself a row, at position getCount(); this check keeps a footer
				// tap away from getItem and leaves it to the footer's own listener.
				if (pos >= 0 && pos < adapter.getCount()) {
					Msg msg = adapter.getItem(pos);
					String msgName = msg.getName();
					// The message name picks the target screen. For the JSON cases the getData()
					// payload is parsed, and a parse error or missing key is caught, so the tap
					// does nothing. Names not listed open nothing.
					if ("fans".equals(msgName)) {
						Bundle extras = new Bundle();
						extras.putBoolean("isVisiable", true);
						startActivity(MyFriendActivity.class.getName(), extras);
					} else if ("timeline_comment".equals(msgName) || "timeline_reply".equals(msgName)) {
						try {
							JSONObject data = new JSONObject(msg.getData());
							// Comment and reply messages carry the timeline item id at
							// data.comment.item_id, which is passed on as "timeline_id".
							long tlId = data.getJSONObject("comment").getLong("item_id");
							Bundle extras = new Bundle();
							extras.putLong("timeline_id", tlId);
							startActivity(CommentActivity.class.getName(), extras);
						} catch (JSONException e) {
						}
					} else if ("timeline_read".equals(msgName)) {
						try {
							JSONObject jObjData = new JSONObject(msg.getData());
							// Read and @-mention messages both open the timeline of the user
							// object found at data.user.
							User user = (User)EntityUtil.jSONTOEntity(jObjData.getJSONObject("user"), User.class);
							Bundle extras = new Bundle();
							extras.putLong("uid", user.getId());
							startActivity(UserTimelineActivity.class.getName(), extras);
						} catch (JSONException e) {
						}

					} else if ("timeline_userat".equals(msgName)) {
						try {
							JSONObject jObjData = new JSONObject(msg.getData());
							User user = (User)EntityUtil.jSONTOEntity(jObjData.getJSONObject("user"), User.class);
							Bundle extras = new Bundle();
							extras.putLong("uid", user.getId());
							startActivity(UserTimelineActivity.class.getName(), extras);
						} catch (JSONException e) {
						}

					} else if ("admin_client_msg".equals(msgName)) {
						try {
							JSONObject data = new JSONObject(msg.getData());
							String title = data.getString("content");
							String url = data.getString("link");
							// A message with an empty link opens nothing; otherwise its "content"
							// text becomes the page title.
							if (url != null && url.length() > 0) {
								startActivity(new Intent(mContext, UrlActivity.class).putExtra("title", title).putExtra("url", url));
							}
						} catch (JSONException e) {
						}

					}
				}
			}
		});

		// 第一次显示msg内容
		new MsgListTask().execute(currentPage);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		imageLoader.finish();
	}

	private final class MsgAdapter extends BaseAdapter {

		private ArrayList<Msg> msgList = new ArrayList<Msg>();

		public void addData(ArrayList<Msg> data) {
			// Pages are appended rather than replaced, so rows stack in arrival order.
			msgList.addAll(data);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return msgList.size();
		}

		@Override
		public Msg getItem(int position) {
			return msgList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Rows are recycled: a row is inflated, and its views cached in a ViewHolder tag, only
			// when convertView is null.
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.msg_item, null);
				vh = new ViewHolder();
				HeadView headView = (HeadView) convertView.findViewById(R.id.ivHead);
				headView.setDefaultImg(R.drawable.head_60_bg, R.drawable.head_60_mask_white, R.drawable.head_60_shadow);
				vh.ivHead = headView.getHead();
				vh.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
				vh.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			Msg msg = msgList.get(position);
			if (msg != null) {
				if ("admin_client_msg".equals(msg.getName())) {
					// Admin messages show the app logo, and the tag is cleared so a recycled row
					// keeps no earlier sender's image URL.
					vh.ivHead.setTag("");
					vh.ivHead.setImageResource(R.drawable.logo);
				} else {
					// A message with no sender leaves whatever image the recycled row already had.
					if (msg.getSender() != null) {
						// The sender's small face URL is put in the view's tag before the view is
						// handed to loadBitmap.
						vh.ivHead.setTag(msg.getSender().getFaceS());
						imageLoader.loadBitmap(vh.ivHead);
					}
				}
				vh.tvContent.setText(MsgParser.parserMsgContent(msg));
				// getCreateTime is unboxed here, so it must not be null.
				vh.tvTime.setText(TimeUtil.toDateString(msg.getCreateTime().longValue()));
			}
			return convertView;
		}
	}

	private static class ViewHolder {
		ImageView ivHead;
		TextView tvContent, tvTime;
	}

	private final class MsgListTask extends AsyncTask<Integer, Void, HttpResult> {

		@Override
		protected HttpResult doInBackground(Integer... params) {
			// Query parameters: the page number from execute(), 20 items per page, and a fixed
			// "_format" string sent as is.
			HashMap<String, String> params_ = new HashMap<String, String>();
			params_.put("from", "2");
			params_.put("page", String.valueOf(params[0]));
			params_.put("count", "20");
			params_.put("_format",
					"/msg/*/sender=user_s&/msg/*/data/comment/user=user_s&/feed/*/sender=user_s&/feed/*/data/comment/user=user_s");
			Form form = new Form("/msg/line_list", Form.REQUEST_MODE_GET, null, null, params_);
			HttpResult result = null;
			try {
				// Any exception leaves result null, which onPostExecute treats the same as a
				// failed response.
				result = DataCenter.httpRequest(form);
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so isLoading is already true when the
			// next footer tap is checked.
			isLoading = true;
			footViewControl.showLoadingStatus();
		}

		@Override
		protected void onPostExecute(HttpResult result) {
			isLoading = false;
			footViewControl.showMoreStatus();
			boolean serve_has_next = false;
			if (result != null && result.isSuccess()) {
				MsgListResult mlr = (MsgListResult) result.getResult();
				adapter.addData(mlr.getList());
				// An empty page shows the "no messages" toast for 3 seconds, on later pages as
				// well as the first.
				if (mlr.getList().size() == 0) {
					showErrMsg("没有消息", 3000);
				}
				serve_has_next = mlr.hasNext();
			}
			// The footer is removed when the server reports no next page, and also when result is
			// null or not a success; once it is gone, no further page can be requested from this
			// screen.
			if (!serve_has_next) {
				listView.removeFooterView(footViewControl.getFootView());
			}
		}
	}
}
