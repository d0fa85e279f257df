/*
 * Drives a bottom bar that shows the latest message and the unread count. A tap hides the bar,
 * asks the server on a background thread to reset message state, and routes by message name
 * through the OnMsgClickEvent callbacks that the owner registers.
 */
package com.obmelix.app.activity;

import android.view.View;
import android.widget.TextView;

import com.obmelix.R;
import com.obmelix.dataaccess.DataCenter;
import com.obmelix.entity.Form;
import com.obmelix.entity.IntervalResult;
import com.obmelix.entity.Msg;
import com.obmelix.entity.User;
import com.obmelix.parser.MsgParser;
import com.obmelix.util.EntityUtil;
import com.obmelix.util.StringUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class BottomMsgBar implements View.OnClickListener {
	private View msgLayout;
	private Msg msg;

	private TextView tvMsgContent;
	private TextView tvMsgUnread;

	private OnMsgClickEvent onMsgClickEvent;

	interface OnMsgClickEvent {
		void gotoMsgPage();

		void gotoFriendPage();

		void gotoCommentPage(long timelineItemId);

		void gotoUserTimeline(User user);

		void gotoUrlPage(String title, String url);
	}

	public BottomMsgBar(View layout) {
		msgLayout = layout;
		msgLayout.setOnClickListener(this);
		tvMsgContent = (TextView) layout.findViewById(R.id.tvMsgContent);
		tvMsgUnread = (TextView) layout.findViewById(R.id.tvMsgUnread);
	}

	public void setOnMsgClickEvent(OnMsgClickEvent onMsgClickEvent) {
		this.onMsgClickEvent = onMsgClickEvent;
	}

	/**
	 * The message is kept for onClick, and its parsed content is passed to StringUtil.subString
	 * with a length of 25.
	 */
	public void showMsg(IntervalResult data) {
		msg = data.getLastMsg();
		tvMsgContent.setText(StringUtil.subString(MsgParser
				.parserMsgContent(data.getLastMsg()), 25));
		tvMsgUnread.setText("" + data.getUnread());
		msgLayout.setVisibility(View.VISIBLE);
	}

	public void hide() {
		msgLayout.setVisibility(View.GONE);
	}

	/**
	 * The reset request is started before any routing, whether or not a message or listener is
	 * set, and its JSONException is dropped.
	 */
	public void onClick(View v) {
		(new MsgResetThread()).start();
		msgLayout.setVisibility(View.GONE);

		// With no shown message or no listener, a tap only hides the bar.
		if (msg != null && onMsgClickEvent != null) {
			final String msgName = msg.getName();
			if ("fans".equals(msgName)) {
				onMsgClickEvent.gotoFriendPage();
			} else if ("timeline_comment".equals(msgName)) {
				// If the message data lacks the expected JSON keys, the exception is swallowed and
				// no page opens, although the bar is already hidden.
				try {
					JSONObject jo = new JSONObject(msg.getData());
					jo = jo.getJSONObject("comment");
					long timelineItemId = jo.getLong("item_id");
					onMsgClickEvent.gotoCommentPage(timelineItemId);
				} catch (JSONException e) {
					;
				}
			} else if ("timeline_read".equals(msgName)) {
				User user;
				try {
					JSONObject jo = new JSONObject(msg.getData());
					jo = jo.getJSONObject("user");
					user = (User) EntityUtil.jSONTOEntity(jo, User.class);
					onMsgClickEvent.gotoUserTimeline(user);
				} catch (JSONException e) {
					;
				}
			} else if ("admin_client_msg".equals(msgName)) {
				try {
					JSONObject jo = new JSONObject(msg.getData());
					String title = jo.getString("content");
					// optString yields an empty string when the link is missing, so such a message
					// falls back to the message page instead of a URL page.
					String url = jo.optString("link");

					if (url != null && url.length() > 0) {
						onMsgClickEvent.gotoUrlPage(title, url);
					} else {
						onMsgClickEvent.gotoMsgPage();
					}
				} catch (JSONException e) {
					;
				}
			} else {
				onMsgClickEvent.gotoMsgPage();
			}
		}
	}

	private final class MsgResetThread extends Thread {
		public void run() {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("from", "2");
			Form form = new Form("/msg/reset", Form.REQUEST_MODE_GET, null, null,
					params);
			try {
				DataCenter.httpRequest(form);
			} catch (JSONException e) {
				;
			}
		}
	}
}
