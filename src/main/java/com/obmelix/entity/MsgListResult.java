/*
 * Parses a message list response into the has_next flag and a list of Msg entities. Its own
 * compare can order those messages newest first.
 */
package com.obmelix.entity;

import com.obmelix.util.EntityUtil;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MsgListResult implements Comparator<Msg> {
	private boolean hasNext = false;// 默认已经浏览到最早一条
	private final ArrayList<Msg> list = new ArrayList<Msg>();
	
	public MsgListResult(JSONObject jObj) {
		super();
		setHasNext(jObj);
		setList(jObj);
	}
	
	public boolean hasNext() {
		return this.hasNext;
	}

	public void setHasNext(JSONObject jObj) {
		try {
			this.hasNext = jObj.getBoolean("has_next");
		} catch (JSONException e) {}
	}

	public ArrayList<Msg> getList() {
		return list;
	}

	/**
	 * Because the list is cleared first, a second call replaces it instead of appending. If
	 * neither key is present the list stays empty, and a bad element stops parsing but keeps the
	 * earlier messages.
	 */
	public void setList(JSONObject jObj) {
		/**
		 * 记录可能以key为msg或feed返回，
		 * 先按msg取，没有msg时再按feed取
		 */
		list.clear();

		try {
			if (jObj.has("msg")) {
				final JSONArray ja = jObj.getJSONArray("msg");
				final int count = ja.length();
				Msg msg = null;
				for (int i = 0; i < count; ++i) {
					msg = (Msg) EntityUtil.jSONTOEntity(ja.getJSONObject(i), Msg.class);
					list.add(msg);
				}
			} else if (jObj.has("feed")) {
				final JSONArray ja = jObj.getJSONArray("feed");
				final int count = ja.length();
				Msg msg = null;
				for (int i = 0; i < count; ++i) {
					msg = (Msg) EntityUtil.jSONTOEntity(ja.getJSONObject(i), Msg.class);
					list.add(msg);
				}
			}
		} catch (JSONException e) {}
	}

	/**
	 * Sorts by create time in descending order: 200 against 100 gives -1, so the newer message
	 * comes first. setList does not apply this order itself.
	 */
	@Override
	public int compare(Msg object1, Msg object2) {
		long time1 = object1.getCreateTime(), time2 = object2.getCreateTime();
		return time1 > time2 ? -1 : (time1 < time2 ? 1 : 0);
	}

}
