/*
 * Keeps one process-wide SQLAdapter around a SQLiteOpenHelper for lexundownload.db, and
 * CDownloadDB goes through getInstance and getWriteDatabase on every operation. The helper creates
 * t_file and t_filepart on first open. On any version change it drops both tables and recreates
 * them, which discards all stored tasks and parts.
 */
package com.solrano.lexunfiledownload;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLAdapter {

	/**
	 * Guards the lazy creation of INSTANCE, so concurrent first calls build only one adapter.
	 */
	private static Object INSTANCE_LOCK = new Object();
	/**
	 * 数据库
	 */
	private final DBHelper mDBhelper;
	/**
	 * 单例
	 */
	private static SQLAdapter INSTANCE;

	/**
	 * Only the Application from the first call is used; once INSTANCE exists, later arguments are
	 * ignored.
	 */
	public static SQLAdapter getInstance(Application app) {
		synchronized (INSTANCE_LOCK) {
			if (INSTANCE == null)
				INSTANCE = new SQLAdapter(app);
			return INSTANCE;
		}
	}

	private SQLAdapter(Application app) {
		mDBhelper = new DBHelper(app);
	}

	/**
	 * 写入
	 */
	public SQLiteDatabase getWriteDatabase() {
		return mDBhelper.getWritableDatabase();
	}

	/**
	 * 读
	 */
	public SQLiteDatabase getReadableDatabase() {
		return mDBhelper.getReadableDatabase();
	}

	class DBHelper extends SQLiteOpenHelper {
		static final String DB_NAME = "lexundownload.db";
		/**
		 * Changing this number makes onUpgrade drop and recreate both tables on existing installs,
		 * losing their rows.
		 */
		static final int DB_VERSION = 8;

		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase _db) {
			createfileTable(_db);
			createpartTable(_db);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase _db, int oldVersion,
				int newVersion) {

			_db.execSQL("DROP TABLE IF EXISTS t_filepart");
			_db.execSQL("DROP TABLE IF EXISTS t_file");
			onCreate(_db);
		}

		public void createfileTable(SQLiteDatabase db) {
			String sqlstr = "create table if not exists t_file (";
			sqlstr = sqlstr + "fileid INTEGER PRIMARY KEY,";
			sqlstr = sqlstr + "fileurl VARCHAR,";
			sqlstr = sqlstr + "totalsize INTEGER,";
			sqlstr = sqlstr + "downsize INTEGER,";
			sqlstr = sqlstr + "state INTEGER,";
			sqlstr = sqlstr + "filename VARCHAR,";
			sqlstr = sqlstr + "savepath VARCHAR";
			sqlstr = sqlstr + ")";
			db.execSQL(sqlstr);
		}
		
		/**
		 * partid as INTEGER PRIMARY KEY aliases the rowid, so inserts that omit it get a new id.
		 * The column is spelled endpostion here and in every CDownloadDB statement that uses it.
		 */
		public void createpartTable(SQLiteDatabase db) {
			String sqlstr = "create table if not exists t_filepart (";
			sqlstr = sqlstr + "partid INTEGER PRIMARY KEY,";// 自增长
			sqlstr = sqlstr + "fileid INTEGER,";
			sqlstr = sqlstr + "startposition INTEGER,";
			sqlstr = sqlstr + "endpostion INTEGER,";
			sqlstr = sqlstr + "parttotal INTEGER,";
			sqlstr = sqlstr + "downsize INTEGER,";
			sqlstr = sqlstr + "ordernum INTEGER,";
			sqlstr = sqlstr + "isOK INTEGER,";
			sqlstr = sqlstr + "parttempfilename VARCHAR,";
			sqlstr = sqlstr + "parttempsavepath VARCHAR";
			sqlstr = sqlstr + ")";
			db.execSQL(sqlstr);
		}
		
	}

}
