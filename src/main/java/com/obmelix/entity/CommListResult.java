/*
 * Parses a comment list response, taking total_number as the count and each list element as a
 * Comment. It then orders the comments with the largest id first, using its own compare.
 */
package com.obmelix.entity;

import com.obmelix.util.EntityUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommListResult implements Comparator<Comment> {
	private int totalNumber;
	private ArrayList<Comment> list;
	
	public CommListResult(JSONObject jObj) {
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

	public ArrayList<Comment> getList() {
		return list;
	}

	public void setList(JSONObject jObj) {
		list = new ArrayList<Comment>();
		try {
			final JSONArray ja = jObj.getJSONArray("list");
			final int count = ja.length();
			for(int i = 0; i < count; ++i) {
				list.add((Comment) EntityUtil.jSONTOEntity(ja.getJSONObject(i), Comment.class));
			}
		} catch (JSONException e) {}
		// Sorting runs even after a parse failure, so getList returns an ordered, non-null list
		// whenever setList has run.
		Collections.sort(list, this);
	}

	/**
	 * Sorts in descending order: ids 3, 7 and 5 end up as 7, 5, 3.
	 */
	@Override
	public int compare(Comment object1, Comment object2) {
		final long id1 = object1.getId(), id2 = object2.getId();
		return id1 > id2 ? -1 : (id1 < id2 ? 1 : 0);
	}

}
