/*
 * Keeps one process-wide SQLite helper for lexundownload.db, which holds t_file, with one row per
 * download, and t_filepart, with one row per piece of a download. getInstance creates the holder
 * lazily under a lock. getWriteDatabase opens the database, and on the first open or a version
 * change the inner helper builds both tables.
 */
package com.solrano.lexunfiledownload;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CDBOpenHelper {

	private static CDBOpenHelper INSTANCE;
	private final DBHelper mDBhelper;

	/**
	 * 返回本应用的CDBOpenHelper, 全局只有一个
	 */
	public static synchronized CDBOpenHelper getInstance(Context context) {
		// The context given on the first call is the one kept; contexts passed on later calls are
		// ignored.
		if (INSTANCE == null) {
			INSTANCE = new CDBOpenHelper(context);
		}
		return INSTANCE;
	}

	private CDBOpenHelper(Context context) {
		mDBhelper = new DBHelper(context);
	}

	public SQLiteDatabase getWriteDatabase() {
		return mDBhelper.getWritableDatabase();
	}

	class DBHelper extends SQLiteOpenHelper {
		static final String DB_NAME = "lexundownload.db";// 数据库名字
		static final int DB_VERSION = 6;// 数据库版本

		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createfileTable(db);
			createpartTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops both tables and rebuilds them empty, so stored download
			// records do not survive an upgrade.
			db.execSQL("DROP TABLE IF EXISTS t_filepart");
			db.execSQL("DROP TABLE IF EXISTS t_file");
			onCreate(db);
		}

		public void createfileTable(SQLiteDatabase db) {
			// createfile
			String sqlstr = "create table if not exists t_file (";
			sqlstr += "fileid INTEGER PRIMARY KEY,";
			sqlstr += "fileurl VARCHAR,";
			sqlstr += "totalsize INTEGER,";
			sqlstr += "downsize INTEGER,";
			sqlstr += "state INTEGER,";
			sqlstr += "filename VARCHAR,";
			sqlstr += "savepath VARCHAR";
			sqlstr += ")";
			db.execSQL(sqlstr);
		}

		public void createpartTable(SQLiteDatabase db) {
			// create part
			String sqlstr = "create table if not exists t_filepart (";
			sqlstr += "partid INTEGER PRIMARY KEY,";
			// Refers to the owning t_file row's fileid.
			sqlstr += "fileid INTEGER,";
			sqlstr += "startposition INTEGER,";
			sqlstr += "endpostion INTEGER,";
			sqlstr += "parttotal INTEGER,";
			sqlstr += "downsize INTEGER,";
			sqlstr += "ordernum INTEGER,";
			sqlstr += "isOK INTEGER,";
			sqlstr += "parttempfilename VARCHAR,";
			sqlstr += "parttempsavepath VARCHAR";
			sqlstr += ")";
			db.execSQL(sqlstr);
		}
	}
}
