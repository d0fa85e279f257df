/*
 * Turns one timeline list response into typed fields: the JSON constructor runs one setter per
 * key, and each setter swallows JSONException, so a missing or malformed key leaves that field at
 * its default. toString rebuilds a JSON object from the fields. The class also serves as a
 * Comparator that orders TimeLine items by id.
 */
package com.obmelix.entity;

import com.obmelix.util.EntityUtil;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TimelineListResult implements Comparator<TimeLine> {
	private int totalNumber;
	private int userOperated;
	private Spot spot;
	private User user;
	private final ArrayList<TimeLine> list = new ArrayList<TimeLine>();

	public TimelineListResult() {
		super();
	}

	public TimelineListResult(JSONObject jObj) {
		super();
		this.setTotalNumber(jObj);
		this.setUserOperated(jObj);
		this.setSpot(jObj);
		this.setUser(jObj);
		this.setList(jObj);
	}

	@Override
	public String toString() {

		JSONObject jObj = new JSONObject();
		try {
			jObj.put("total_number", totalNumber);
		} catch (JSONException e) {
		}

		try {
			jObj.put("user_operated", userOperated);
		} catch (JSONException e) {
		}

		if (spot != null) {
			try {
				// Nested spot, user and list entries are stored as their toString text, so in the
				// output they appear as JSON strings, not nested objects.
				jObj.put("spots", spot.toString());
			} catch (JSONException e) {
			}

		}

		if (user != null) {
			try {
				jObj.put("user", user.toString());
			} catch (JSONException e) {
			}
		}

		if (list != null && list.size() > 0) {
			JSONArray ja = new JSONArray();

			for (TimeLine entity : list) {
				ja.put(entity.toString());
			}

			try {
				jObj.put("list", ja);
			} catch (JSONException e) {
			}
		}

		return jObj.toString();
	}

	public int getTotalNumber() {
		return totalNumber;
	}

	public void setTotalNumber(JSONObject jObj) {
		try {
			this.totalNumber = jObj.getInt("total_number");
		} catch (JSONException e) {
		}
	}
	
	public int getUserOperated() {
		return userOperated;
	}

	public void setUserOperated(JSONObject jObj) {
		try {
			this.userOperated = jObj.getInt("user_operated");
		} catch (JSONException e) {
		}
	}

	public Spot getSpot() {
		return spot;
	}

	public void setSpot(JSONObject jObj) {
		try {
			this.spot = (Spot) EntityUtil.jSONTOEntity(jObj.getJSONObject("spots"), Spot.class);
		} catch (JSONException e) {
		}
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setUser(JSONObject jObj) {
		try {
			JSONObject userJson = jObj.getJSONObject("user");
			this.user = (User) EntityUtil.jSONTOEntity(userJson, User.class);
			// user is assigned before the background lookup, so a response without
			// izy_background.original_pic.url still yields a user, just without the background
			// set.
			String izyBackground = userJson.getJSONObject("izy_background").getJSONObject("original_pic")
					.getString("url");
			user.setIzyBackground(izyBackground);
		} catch (JSONException e) {
		}
	}

	public ArrayList<TimeLine> getList() {
		return list;
	}

	public void setList(JSONObject jObj) {
		try {
			// Appends to the final list without clearing it, so calling this twice duplicates
			// entries; a bad element stops the loop, keeping the entries already added.
			JSONArray ja = jObj.getJSONArray("list");
			int count = ja.length();
			for (int i = 0; i < count; i++) {
				list.add((TimeLine) (EntityUtil.jSONTOEntity(ja.getJSONObject(i), TimeLine.class)));
			}
		} catch (JSONException e) {
		}
	}

	public void addList(ArrayList<TimeLine> list) {
		this.list.addAll(list);
	}

	@Override
	public int compare(TimeLine object1, TimeLine object2) {
		long id1 = object1.getId();
		long id2 = object2.getId();

		// Sorts by descending id: for ids 9 and 5, compare(5, 9) returns 1, which places 9 first;
		// an unset id counts as 0 through getId.
		return (id1 > id2) ? -1 : ((id1 < id2) ? 1 : 0);
	}
}
