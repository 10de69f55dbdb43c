/*
 * Wraps one SQLite file holding a downloadinfo table and a param table. Each public method opens
 * its own read-write connection through openDatabase, runs one statement and closes that
 * connection in finally, so no caller holds a connection open.
 */
package com.android.solrano.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 下载信息数据库: downloadinfo 保存每个 rom 的下载进度, param 保存 rootParam(刷机次数) 和 openParam(上次打开时间)
 * 每次操作都打开一个新的连接, 用完即关, 调用者关闭自己的连接不会影响下载线程
 */
public class DownLoadDBHelper extends SQLiteOpenHelper {

	public static final String DBNAME = "solranodownload.db";
	public static final int VERSION = 1;

	private static DownLoadDBHelper mInstance = null;
	private Context mContext;

	public DownLoadDBHelper(Context context) {
		// The application context is kept so the singleton does not hold on to an activity.
		super(context.getApplicationContext(), DBNAME, null, VERSION);
		mContext = context.getApplicationContext();
	}

	public static synchronized DownLoadDBHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DownLoadDBHelper(context);
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// romId is unique, so inserting a second row for the same ROM fails and insert returns -1.
		db.execSQL("create table if not exists downloadinfo(romId integer unique, romName text, romVersion text,"
				+ " romDate text, romUrl text, romImg text, romLength integer, romState integer,"
				+ " romDownLoadSize integer, romLocalpath text, romUpLoad integer default 0)");
		db.execSQL("create table if not exists param(paramName text, value)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private SQLiteDatabase openDatabase() {
		synchronized (DownLoadDBHelper.class) {
			// getReadableDatabase creates the file and runs onCreate on first use; the class lock
			// keeps two threads from doing that at once before the direct open below.
			getReadableDatabase();
		}
		return SQLiteDatabase.openDatabase(mContext.getDatabasePath(DBNAME).getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
	}

	/** 查询返回的行数 */
	public long getQueryCount(String sql, String[] args) {
		SQLiteDatabase db = openDatabase();
		try {
			Cursor c = db.rawQuery(sql, args);
			long count = c.getCount();
			// The cursor is closed before returning, leaving only the connection for the finally
			// block.
			c.close();
			return count;
		} finally {
			db.close();
		}
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		SQLiteDatabase db = openDatabase();
		try {
			return db.insert(table, nullColumnHack, values);
		} finally {
			db.close();
		}
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		SQLiteDatabase db = openDatabase();
		try {
			return db.update(table, values, whereClause, whereArgs);
		} finally {
			db.close();
		}
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		SQLiteDatabase db = openDatabase();
		try {
			return db.delete(table, whereClause, whereArgs);
		} finally {
			db.close();
		}
	}
}
