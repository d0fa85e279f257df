/*
 * Turns a Msg notification into one line of display text. parserMsgContent parses the message's
 * JSON data, chooses a private formatter by exact match on the message name, and each formatter
 * reads its own keys to fill a fixed template. A JSONException from parsing or from a formatter is
 * logged and leads to the unknown-content text, the same text an unrecognised name gets. A null
 * message gives an empty string.
 */
package com.obmelix.parser;

import com.obmelix.entity.Comment;
import com.obmelix.entity.Msg;
import com.obmelix.util.EntityUtil;
import com.obmelix.util.JsonUtil;
import com.obmelix.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MsgParser {

	private static final String TAG = "MsgParser";

	public final static String NAME_ADMIN_MSG = "admin_client_msg";

	public final static String NAME_TIMELINE_COMMENT = "timeline_comment";

	public final static String NAME_TIMELINE_READ = "timeline_read";

	public final static String NAME_TIMELINE_REPLY = "timeline_reply";

	public final static String NAME_TIMELINE_USERAT = "timeline_userat";

	public final static String NAME_FANS = "fans";

	private final static String STR_NEW_FANS = "你有新粉丝";

	/**
	 * READ_1 takes one nickname or a joined list of names. READ_2 also takes the reader count,
	 * already turned into a string, as its second %s.
	 */
	private final static String STR_TIMELINE_READ_1 = "%s 浏览了你的旅途";

	private final static String STR_TIMELINE_READ_2 = "%s 等 %s 人浏览了你的旅途";

	private final static String STR_TIMELINE_REPLY = "%s 回复了你的评论";

	private final static String STR_TIMELINE_USER_AT = "%s 与你一起出游";

	public static String parserMsgContent(Msg msg) {
		if (msg == null)
			return "";

		String type = msg.getName();

		try {
			// The data is parsed up front for every name, including fans, whose handler reads
			// msg.getFans() instead. A parse failure therefore sends any name to the unknown text.
			JSONObject data = new JSONObject(msg.getData());
			if (NAME_FANS.equals(type))
				return parserFans(msg.getFans());
			else if (NAME_TIMELINE_READ.equals(type))
				return parserTimelineRead(data);
			else if (NAME_TIMELINE_COMMENT.equals(type))
				return parserTimelineComment(data);
			else if (NAME_TIMELINE_REPLY.equals(type))
				return parserTimelineReply(data);
			else if (NAME_TIMELINE_USERAT.equals(type))
				return parserTimelineUserat(data);
			else if (NAME_ADMIN_MSG.equals(type))
				return parserAdminMsg(data);
		} catch (JSONException e) {
			Log.e(TAG, e.getLocalizedMessage());
		}

		return "未知消息内容";
	}

	/**
	 * Lists at most four nicknames joined by "、", then appends the total when there are four or
	 * more. For example, six fans give "A、B、C、D等6人" after the heading, and three give "A、B、C". A
	 * null array gives the heading alone, without the colon.
	 */
	private static String parserFans(JSONArray data) throws JSONException {
		if (data != null) {
			int size = data.length();
			String content = STR_NEW_FANS + "：";
			for (int i = 0; i < size; i++) {
				if (i > 3)
					break;
				String nickName = data.getJSONObject(i).getString("nickname");
				content += (i > 0 ? ("、" + nickName) : nickName);
			}
			if (size >= 4)
				content += "等" + size + "人";
			return content;
		} else
			return STR_NEW_FANS;
	}

	/**
	 * count is 0 when absent. Up to 1, the single "user" object is named; otherwise the "users"
	 * nicknames are joined with "、". Up to five readers only the names are shown; above five the
	 * count is added, so count 8 gives "names 等 8 人浏览了你的旅途".
	 */
	private static String parserTimelineRead(JSONObject data)
			throws JSONException {
		int count = 0;
		if (data.has("count"))
			count = data.getInt("count");
		String content = "";
		if (count <= 1) {
			JSONObject userData = data.getJSONObject("user");
			content = String.format(STR_TIMELINE_READ_1,
					userData.getString("nickname"));
		} else {
			String username = JsonUtil.getValueArray(data, "users", "nickname",
					"、");
			if (count <= 5)
				content = String.format(STR_TIMELINE_READ_1, username);
			else
				content = String.format(STR_TIMELINE_READ_2, username,
						String.valueOf(count));
		}
		return content;
	}

	private static String parserTimelineComment(JSONObject data)
			throws JSONException {
		// The "comment" object is mapped to a Comment. A comment without a user gives an empty
		// string rather than an exception.
		Comment comment = (Comment) EntityUtil.jSONTOEntity(data.getJSONObject("comment"),
				Comment.class);
		return comment.getUser() != null ? comment.getUser().getNickName()
				+ ": " + comment.getContent() : "";
	}

	private static String parserTimelineReply(JSONObject data)
			throws JSONException {
		Comment comment = (Comment) EntityUtil.jSONTOEntity(data.getJSONObject("comment"),
				Comment.class);
		// Only the replier's nickname is shown; the comment text is not used here.
		return comment.getUser() != null ? String.format(STR_TIMELINE_REPLY,
				comment.getUser().getNickName()) : "";
	}

	private static String parserTimelineUserat(JSONObject data)
			throws JSONException {
		JSONObject userData = data.getJSONObject("user");
		return String.format(STR_TIMELINE_USER_AT,
				userData.getString("nickname"));
	}

	private static String parserAdminMsg(JSONObject data) throws JSONException {
		// Admin messages carry their own text, which is returned unchanged. A missing "content"
		// key throws and ends in the unknown text.
		return data.getString("content");
	}

}
