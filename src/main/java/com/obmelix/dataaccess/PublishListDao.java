/*
 * Keeps a per-user queue of items waiting to be published in the publish_list table. Each row
 * holds the entity JSON, a type code, the request form JSON and the server result. insert adds a
 * row with an empty result, and getTopOne hands back a row whose result is still null or empty.
 * update stores the server reply so that row is not picked again, and resetSendingStatus clears it
 * to requeue the row. The select methods rebuild TimeLine or Comment entities from the data
 * column, and each method opens the helper before its query and closes it afterwards.
 */
package com.obmelix.dataaccess;

import android.content.ContentValues;
import android.database.Cursor;

import com.obmelix.entity.Comment;
import com.obmelix.entity.TimeLine;
import com.obmelix.util.EntityUtil;
import com.obmelix.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

//	不同的type对应不同的查询方法，以不同的结果格式返回。
//	result为空的记录表示还未发送，发送后用update记录结果，不再重复发送。
public final class PublishListDao {
	private final static String TAG = "PublishListDao";
	
	private final static String TABLE_COLUMNS[] = new String[] {
		"_id",		// 发布列表里的表id，也是发布列表在数据库的唯一id
		"data", "type", "form", "result" // 发布的数据，发布类型（微游记or评论or举报），表单，服务器返回的结果
	};
	static final String COLUMNS_CREATION = ", data TEXT, type INTEGER, form TEXT, result TEXT";
	private final static String ORDER_DESC = "_id DESC";
	private static final String SELECTION_TIMELINE = "type=0";
	private static final String SELECTION_COMMANT = "type=1";
	/**
	 * Null and empty both count as unsent, since insert and resetSendingStatus store an empty
	 * string. Callers that combine this with AND wrap it in parentheses because AND binds tighter
	 * than OR: without them, type=0 AND result IS NULL OR result='' would also match empty-result
	 * rows of every type.
	 */
	private final static String SELECTION_RESULT_EMPTY = "result IS NULL OR result=''";
	static final String TABLE = "publish_list";
	private final static String DATA = "data";
	private final static String TYPE = "type";
	private final static String FORM = "form";
	private final static String RESULT = "result";
	
	private final DataBaseHelper dbHelper;

	// 数据类型
	public static final int TYPE_TIMELINE = 0;
	public static final int TYPE_COMMANT = 1;
	public static final int TYPE_REPORT = 2;
	
	public PublishListDao(long uid) {
		super();
		this.dbHelper = new DataBaseHelper(String.valueOf(uid));
	}
	
	/**
	 * form must be an Object[] with the request form at index 0 and the entity at index 1, and
	 * both are stored through toString. The empty result makes the new row pending at once.
	 */
	public void insert(Object form, int type) {
		final Object[] formAndData = (Object[]) form;
		final ContentValues values = new ContentValues();
		values.put(DATA, formAndData[1].toString());
		values.put(TYPE, type);
		values.put(FORM, formAndData[0].toString());
		values.put(RESULT, "");
		dbHelper.open();
		dbHelper.insert(TABLE, values);
		dbHelper.close();
	}
	
	// 查询一个还没有发送到服务器的表单(即result为空)。
	public Object[] getTopOne() {
		// The three slots are the local _id, the form JSON and the type code, all read as strings.
		// If nothing matches, the array comes back with null slots; only a null cursor returns
		// null itself.
		Object[] ret = new Object[3];
		dbHelper.open();
		Cursor cursor = dbHelper.select(TABLE, TABLE_COLUMNS, SELECTION_RESULT_EMPTY, null, null, null, null);// 只选择result为空的记录
		if(cursor != null) {
			if(cursor.getCount() > 0) {
				ret[0] = cursor.getString(cursor.getColumnIndex("_id"));// 本地id
				ret[1] = cursor.getString(cursor.getColumnIndex(FORM));// 表单Json
				ret[2] = cursor.getString(cursor.getColumnIndex(TYPE));// 类型
			}
			cursor.close();
		} else {
			ret = null;
		}
		dbHelper.close();
		return ret;
	}
	
	// 记录发送结果，result不为空的记录不会再被发送
	public void update(int localId, String result) {
		ContentValues values = new ContentValues();
		values.put(RESULT, result);
		dbHelper.open();
		dbHelper.update(TABLE, values, "_id=" + localId, null);
		dbHelper.close();
	}
	
	public void delete(int localId) {
		dbHelper.open();
		dbHelper.delete(TABLE, "_id=" + localId, null);
		dbHelper.close();
	}
	
	// 查询type是TYPE_TIMELINE，并且result为空的数据
	public ArrayList<TimeLine> selectAllTimelineForm() {
		// Rows come with the newest _id first. Each one becomes a TimeLine marked unsynced and
		// carrying its row id, which update, delete and resetSendingStatus take as localId.
		ArrayList<TimeLine> array = new ArrayList<TimeLine>();
		JSONObject jObj = null;
		TimeLine tl = null;
		Cursor cursor = null;
		dbHelper.open();
		cursor = dbHelper.select(TABLE, TABLE_COLUMNS, PublishListDao.SELECTION_TIMELINE + " AND (" + PublishListDao.SELECTION_RESULT_EMPTY + ")", null, null, null, ORDER_DESC);
		if (cursor != null && cursor.getCount() > 0) {
			do {
				try {
					jObj = new JSONObject(cursor.getString(cursor.getColumnIndex(DATA)));
					tl = (TimeLine) EntityUtil.jSONTOEntity(jObj, TimeLine.class);
					tl.setSync(false);// 表示还没发布到服务器
					tl.setLocalId(cursor.getInt(cursor.getColumnIndex("_id")));// 封装对应数据库记录的id
					array.add(tl);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e(TAG, e.getLocalizedMessage());
					// A row with malformed JSON ends the scan, so the rows converted before it are
					// returned and later rows are dropped.
					break;
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		dbHelper.close();
		return array;
	}
	
	// 查询		type是TYPE_TIMELINE，并且result为空的数据
	// 分页查询		offset从0开始，取count条
	public ArrayList<TimeLine> selectTimeline(int offset, int count) {
		// Paging is done in memory over the same filter and order as selectAllTimelineForm. Every
		// row is walked but only positions offset to offset+count-1 are converted: offset 10 and
		// count 5 keeps rows 10 to 14.
		ArrayList<TimeLine> array = new ArrayList<TimeLine>();
		JSONObject jObj = null;
		TimeLine tl = null;
		int offsetCount = 0;
		Cursor cursor = null;
		dbHelper.open();
		cursor = dbHelper.select(TABLE, TABLE_COLUMNS, PublishListDao.SELECTION_TIMELINE + " AND (" + PublishListDao.SELECTION_RESULT_EMPTY + ")", null, null, null, ORDER_DESC);
		if (cursor != null && cursor.getCount() > 0) {
			do {
				try {
					if(offsetCount >= offset && offsetCount - offset < count) {
						jObj = new JSONObject(cursor.getString(cursor.getColumnIndex(DATA)));
						tl = (TimeLine) EntityUtil.jSONTOEntity(jObj, TimeLine.class);
						tl.setSync(false);// 表示还没发布到服务器
						tl.setLocalId(cursor.getInt(cursor.getColumnIndex("_id")));// 封装对应数据库记录的id
						array.add(tl);
					}
					++offsetCount;
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e(TAG, e.getLocalizedMessage());
					break;
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		dbHelper.close();
		return array;
	}
	
	// 查询type是TYPE_COMMANT，并且result为空的数据
	public ArrayList<Comment> selectAllCommentForm() {
		ArrayList<Comment> array = new ArrayList<Comment>();
		JSONObject jObj = null;
		Comment comment = null;
		Cursor cursor = null;
		dbHelper.open();
		cursor = dbHelper.select(TABLE, TABLE_COLUMNS, PublishListDao.SELECTION_COMMANT + " AND (" + PublishListDao.SELECTION_RESULT_EMPTY + ")", null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			do {
				try {
					jObj = new JSONObject(cursor.getString(cursor.getColumnIndex(DATA)));
					comment = (Comment) EntityUtil.jSONTOEntity(jObj, Comment.class);
					array.add(comment);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e(TAG, e.getLocalizedMessage());
					break;
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		dbHelper.close();
		return array;
	}
	
	// 查询type==TYPE_TIMELINE的数据
	public ArrayList<Object[]> selectAllForm() {
		// This query ignores the result column, so sent and unsent timeline rows both appear. Each
		// row is a String array of _id, data, type and result.
		ArrayList<Object[]> array = new ArrayList<Object[]>();
		Object[] ret = null;
		Cursor cursor = null;
		dbHelper.open();
		cursor = dbHelper.select(TABLE, TABLE_COLUMNS, PublishListDao.SELECTION_TIMELINE, null, null, null, ORDER_DESC);
		if (cursor != null && cursor.getCount() > 0) {
			do {
				ret = new Object[] {
					cursor.getString(cursor.getColumnIndex("_id")),
					cursor.getString(cursor.getColumnIndex(DATA)),
					cursor.getString(cursor.getColumnIndex(TYPE)),
					cursor.getString(cursor.getColumnIndex(RESULT)),
				};
				array.add(ret);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		dbHelper.close();
		return array;
	}
	
	// 返回发布列表中的微游记数量
	public int getTimelineCount(boolean filterNotEmpty) {
		int count = 0;
		dbHelper.open();
		// With filterNotEmpty true, only unsent rows are counted; false counts every timeline row.
		final StringBuilder selection = new StringBuilder(PublishListDao.SELECTION_TIMELINE).append(filterNotEmpty ? " AND (" + RESULT + " IS NULL OR " + RESULT + "='')" : "");
		final Cursor cursor = dbHelper.select(TABLE, new String [] {"count(*)"}, selection.toString(), null, null, null, null);
        if(cursor != null && cursor.moveToFirst()) {
        	count = cursor.getInt(0);
        }
        if (cursor != null) {
			cursor.close();
		}
        dbHelper.close();
		return count;
	}
	
	public void resetSendingStatus(int localId) {
		// Ids of zero or less leave the table untouched. Otherwise the result is cleared so
		// getTopOne can pick the row again.
		if(localId > 0) {
			dbHelper.open();
			final ContentValues values = new ContentValues();
			values.put(RESULT, "");
			dbHelper.update(TABLE, values, "_id=" + localId, null);
			dbHelper.close();
		}
	}
	
}
