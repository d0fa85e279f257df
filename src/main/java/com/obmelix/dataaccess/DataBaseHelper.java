package com.obmelix.dataaccess;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Keeps one SQLite file per user id under Memory.dbDir, named from DATABASE_NAME (user id "42"
 * gives "Cache42.db"). Every method is synchronized on this helper. Queries and writes do nothing
 * until open() has set db.
 */
final class DataBaseHelper {

	private static final String DATABASE_NAME = "Cache%s.db";
	static final String ID = "_id";
	private static final String CREATION_TIME_LINE = "CREATE TABLE timeline (_id INTEGER PRIMARY KEY, data TEXT);";
	private static final String CREATION_PUBLISH_LIST = "CREATE TABLE publish_list (_id INTEGER PRIMARY KEY, data TEXT, type INTEGER, form TEXT, result TEXT);";

	/**
	 * 构造一个SQLite操作助手，如果库为空自动创建
	 */
	public DataBaseHelper(String userId) {
		super();
		String filePath = Memory.dbDir + "/";
		File _internalFile = new File(filePath);

		if (_internalFile != null && !_internalFile.exists()) {
			_internalFile.mkdirs();
		}

		dbFile = new File(filePath + "/" + String.format(DATABASE_NAME, userId));

		// The tables are created only when the file does not exist yet. An existing file is later
		// opened by open() with no schema check, so a changed table definition never reaches a
		// file that is already there. The check and the creation are one step for all helpers.
		synchronized (DataBaseHelper.class) {
			if (dbFile == null || !dbFile.exists()) {
				db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
				db.execSQL(CREATION_TIME_LINE);
				db.execSQL(CREATION_PUBLISH_LIST);
				db.close();
				db = null;
			}
		}
	}

	private final File dbFile;
	private SQLiteDatabase db;

	/**
	 * 删除数据库
	 */
	public synchronized void deleteDb() {
		if (db != null && db.isOpen()) {
			db.close();
		}
		if (dbFile != null && dbFile.exists()) {
			dbFile.delete();
		}
	}

	/**
	 * 打开数据库
	 */
	public synchronized void open() {
		db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
	}

	/**
	 * 关闭数据库
	 */
	public synchronized void close() {
		if (db != null) {
			db.close();
		}
	}

	/**
	 * 查询记录，游标已移到第一条
	 * 
	 * @return 游标，数据库未打开时为null
	 */
	public synchronized Cursor select(String table, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {

		// Only open() sets db, and close() does not clear it. This check therefore covers only
		// calls made before the first open().
		if (db == null) {
			return null;
		}
		Cursor cursor = db.query(table, columns, selection,
				selectionArgs, groupBy, having, orderBy);
		if (cursor != null) {
			// The cursor comes back already on its first row. On an empty result moveToFirst()
			// fails, so callers must check getCount() before reading.
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * 更新符合条件的记录
	 */
	public synchronized void update(String table, ContentValues values,
			String whereClause, String[] whereArgs) {
		if (db != null)
			db.update(table, values, whereClause, whereArgs);
	}

	/**
	 * 删除符合条件的记录
	 */
	public synchronized void delete(String table, String whereClause,
			String[] whereArgs) {
		if (db != null)
			db.delete(table, whereClause, whereArgs);
	}

	/**
	 * 插入一条SQLite记录
	 */
	public synchronized void insert(String table, ContentValues values) {
		if (db != null)
			db.insert(table, "", values);
	}

}
