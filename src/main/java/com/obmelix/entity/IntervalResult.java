/*
 * Parses a periodic status response into the current user, the unread count and the last message.
 * Each step catches its own JSON errors, so a missing part leaves null or 0. haveNoticesBefore
 * compares that last message with the shared Memory.lastMsg.
 */
package com.obmelix.entity;

import com.obmelix.dataaccess.Memory;
import com.obmelix.util.EntityUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class IntervalResult {
	private User user;
	private int unread;
	private Msg lastMsg;
	
	public IntervalResult(JSONObject jObj) {
		super();
		setUser(jObj);
		setUnread(jObj);
		setLastMsg(jObj);
	}
	
	public User getUser() {
		return this.user;
	}
	
	public void setUser(JSONObject jObj) {
		try {
			final JSONObject userJson = jObj.getJSONObject("user");
			user = (User) EntityUtil.jSONTOEntity(userJson, User.class);
			// userJson内还有一个izy_background
			final String izyBackground = userJson.getJSONObject("izy_background").getJSONObject("original_pic").getString("url");
			user.setIzyBackground(izyBackground);
		} catch (JSONException e) {}
	}
	
	public int getUnread() {
		return unread;
	}
	
	public void setUnread(JSONObject jObj) {
		try {
			unread = jObj.getJSONObject("message").getInt("unread");
		} catch (JSONException e) {}
	}
	
	public Msg getLastMsg() {
		return lastMsg;
	}
	
	public void setLastMsg(JSONObject jObj) {
		try {
			lastMsg = (Msg) EntityUtil.jSONTOEntity(jObj.getJSONObject("message").getJSONObject("last"), Msg.class);
		} catch (JSONException e) {}
	}
	
	// 最新消息与之前的最新消息同名，且创建时间之差在[0, 1)内时返回true
	public boolean haveNoticesBefore() {
		boolean result = false;// 默认false
		
		// 之前的最新消息或本次的最新消息为null也返回false
		if (Memory.lastMsg != null && lastMsg != null) {
			// Times are Long values, so the gap is a whole number and [0, 1) holds only when they
			// are equal: 100 and 100 give true, 101 and 100 give false.
			final long timeGap = lastMsg.getCreateTime() - Memory.lastMsg.getCreateTime();
			if(Memory.lastMsg.getName().equals(lastMsg.getName()) && timeGap >= 0 && timeGap < 1) {
				result = true;
			}
		}
		return result;
	}
	
}
