/*
 * Parses a list response into the total count from total_number and User entities from the list
 * array.
 */
package com.obmelix.entity;

import com.obmelix.util.EntityUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AttitudeListResult {
	private int totalNumber;
	private final ArrayList<User> list = new ArrayList<User>();
	
	/**
	 * Each part is parsed on its own and swallows its JSONException. A missing total leaves 0, and
	 * a failure in the middle of the array keeps the users added before it.
	 */
	public AttitudeListResult(JSONObject jObj) {
		super();
		setTotalNumber(jObj);
		setList(jObj);
	}
	
	public int getTotalNumber() {
		return this.totalNumber;
	}

	public void setTotalNumber(JSONObject jObj) {
		try {
			this.totalNumber = jObj.getInt("total_number");
		} catch (JSONException e) {}
	}

	public ArrayList<User> getList() {
		return list;
	}

	public void setList(JSONObject jObj) {
		try {
			final JSONArray ja = jObj.getJSONArray("list");
			final int count = ja.length();
			for(int i = 0; i < count; ++i) {
				list.add((User) EntityUtil.jSONTOEntity(ja.getJSONObject(i), User.class));
			}
		} catch (JSONException e) {}
	}

}
