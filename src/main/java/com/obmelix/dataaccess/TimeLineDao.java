/*
 * Caches timeline entries per user in the timeline table as JSON strings and rebuilds them as
 * TimeLine objects with EntityUtil. importTimeline replaces the whole table with the list sorted
 * by ascending id through the class's own compare. selectAll reads everything back by descending
 * _id, and select pages the rows in memory.
 */
package com.obmelix.dataaccess;

import android.content.ContentValues;
import android.database.Cursor;

import com.obmelix.entity.TimeLine;
import com.obmelix.util.EntityUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

// 数据库中以json字符串存放微游记，查询后再通过EntityUtil转化为TimeLine
public final class TimeLineDao implements Comparator<TimeLine> {
	
	private final static String TABLE_COLUMNS[] = new String[] {
		"_id",		// 主键
		"data"	// 微游记
	};
	static final String TABLE = "timeline";
	private final static String DATA = "data";
	
	private final DataBaseHelper dbHelper;
	
	public TimeLineDao(long uid) {
		super();
		this.dbHelper = new DataBaseHelper(String.valueOf(uid));
	}
	
	public void insert(Object timeline) {
		final ContentValues values = new ContentValues();
		values.put(DATA, timeline.toString());
		dbHelper.open();
		dbHelper.insert(TABLE, values);
		dbHelper.close();
	}

	public void delete(int id) {
		dbHelper.open();
		dbHelper.delete(TABLE, "_id=" + id, null);
		dbHelper.close();
	}

	// 清空表后，将微游记按id升序插入到数据库
	public void importTimeline(ArrayList<TimeLine> timelines) {
		// The table is emptied even when timelines is null. The caller's list is sorted in place
		// before each entity's JSON is inserted.
		dbHelper.open();
		dbHelper.delete(TABLE, null, null);
		if (timelines != null) {
			Collections.sort(timelines, this);// 升序
			for (TimeLine tl : timelines) {
				final ContentValues values = new ContentValues();
				values.put(DATA, tl.toString());
				dbHelper.insert(TABLE, values);
			}
		}
		dbHelper.close();
	}
	
	// 查询所有的微游记
	public ArrayList<TimeLine> selectAll() {
		// Malformed JSON rows are skipped silently here, and each entity gets its row _id as its
		// local id.
		final ArrayList<TimeLine> timelineArray = new ArrayList<TimeLine>();
		dbHelper.open();
		final Cursor cursor = dbHelper.select(TABLE, TABLE_COLUMNS, null, null, null, null, "_id DESC");
		if (cursor != null && cursor.getCount() > 0) {
			do {
				final String jsonStr = cursor.getString(cursor.getColumnIndex(DATA));
				JSONObject jObj = null;
				try {
					jObj = new JSONObject(jsonStr);
				} catch (JSONException e) {}
				if(jObj != null) {
					TimeLine timeline = (TimeLine) EntityUtil.jSONTOEntity(jObj, TimeLine.class);
					timeline.setLocalId(cursor.getInt(cursor.getColumnIndex("_id")));
					timelineArray.add(timeline);
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		dbHelper.close();
		return timelineArray;
	}
	
	// 分页查询
	// offset从0开始，取count条
	public ArrayList<TimeLine> select(int offset, int count) {
		// No order clause is given, so pages follow the database's default order, e.g. offset 0
		// and count 20 keeps the first 20 rows. A JSON error ends the scan with the rows gathered
		// so far, and local ids are not set.
		final ArrayList<TimeLine> timelineArray = new ArrayList<TimeLine>();
		dbHelper.open();
		final Cursor cursor = dbHelper.select(TABLE, TABLE_COLUMNS, null, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			int offsetCount = 0;
			do {
				try {
					if(offsetCount >= offset && offsetCount - offset < count) {
						final String jsonStr = cursor.getString(cursor.getColumnIndex(DATA));
						final JSONObject jObj = new JSONObject(jsonStr);
						TimeLine timeline = (TimeLine) EntityUtil.jSONTOEntity(jObj, TimeLine.class);
						timelineArray.add(timeline);
					}
					++offsetCount;
				} catch (JSONException e) {
					break;
				}
				
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		dbHelper.close();
		return timelineArray;
	}

	/**
	 * Sorts ascending by getId: ids 5 and 9 give -1, so 5 comes first.
	 */
	@Override
	public int compare(TimeLine object1, TimeLine object2) {
		long id1 = object1.getId(), id2 = object2.getId();
		return id1 > id2 ? 1 : (id1 < id2 ? -1 : 0);
	}
	
}
