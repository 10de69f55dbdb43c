/*
 * Stores download tasks and their byte-range parts in two SQLite tables, t_file and t_filepart,
 * which every method reaches through the shared SQLAdapter. DownLoadFile_save inserts a task row,
 * and getFileidByDownLoadFileUrl finds its id again by URL. Parts are then inserted per task, and
 * updatePartInfoSize adds progress to both the part and its task, while ResetFileSize takes back
 * one part's progress. finishDownLoadPart marks parts done; once checkAllPartIsOK finds none left
 * at isOK=0, finishDownLoad sets the task state to 4 and deletes its part rows. Reads copy each
 * row onto CDownLoadFile or CDownLoadPart fields.
 */
package com.solrano.lexunfiledownload;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares no fields; each method fetches the writable database itself, so any instance behaves
 * the same.
 */
public class CDownloadDB
{
	// 判断下载任务是否存在
	public boolean isExists(Application app, String FileUrl)
	{
		SQLiteDatabase db = SQLAdapter.getInstance(app).getWriteDatabase();
		Cursor cursor = db.rawQuery("select fileid from t_file where fileurl=?",
				new String[] { FileUrl });
		// True when at least one row has this URL.
		boolean exists = cursor.moveToFirst();
		cursor.close();
		return exists;
	}

	/**
	 * Same existence check keyed on the primary key; the int is passed as its decimal string
	 * because rawQuery binds only string arguments.
	 */
	public boolean isExists(Application app, int fileid)
	{
		SQLiteDatabase db = SQLAdapter.getInstance(app).getWriteDatabase();
		Cursor cursor = db.rawQuery("select fileid from t_file where fileid=?",
				new String[] { Integer.toString(fileid) });
		boolean exists = cursor.moveToFirst();
		cursor.close();
		return exists;
	}

	// 删除下载文件
	public boolean deleteFile(Application app, int fileid)
	{
		SQLiteDatabase db = SQLAdapter.getInstance(app).getWriteDatabase();
		// The task's parts are deleted along with the task row, and true is returned whatever the
		// number of rows removed, including none.
		db.execSQL("delete from t_file where fileid=?", new Object[] { fileid });
		db.execSQL("delete from t_filepart where fileid=?", new Object[] { fileid });
		return true;
	}

	// 根据下载地址获取ID
	public int getFileidByDownLoadFileUrl(Application app, String FileUrl)
	{
		// 0 is returned when no row has this URL; if several rows share it, only the first row's
		// id is used.
		int fileid = 0;
		SQLiteDatabase db = SQLAdapter.getInstance(app).getWriteDatabase();
		Cursor cursor = db.rawQuery("select fileid from t_file where fileurl=?",
				new String[] { FileUrl });
		if (cursor.moveToFirst())
		{
			// The id is read as text and parsed back into an int.
			fileid = Integer.valueOf(cursor.getString(0));
		}
		cursor.close();
		return fileid;
	}

	// 获取下载任务信息
	public CDownLoadFile getDownLoadFileinfo(Application app, int fileid)
	{
		// When no row matches, this freshly built object is returned with none of its fields set
		// here; when several rows match, the last row's values remain.
		CDownLoadFile m = new CDownLoadFile();
		SQLiteDatabase db = SQLAdapter.getInstance(app).getWriteDatabase();
		Cursor c = null;
		try
		{
			// A null column list selects every column; getColumnIndexOrThrow throws
			// IllegalArgumentException if a named column is absent, before any row is read.
			c = db.query("t_file", null, "fileid=?",
					new String[] { Integer.toString(fileid) }, null, null, "");
			int fileidIndex = c.getColumnIndexOrThrow("fileid");
			int fileUrlIndex = c.getColumnIndexOrThrow("fileurl");
			int totalsizeIndex = c.getColumnIndexOrThrow("totalsize");
			int downsizeIndex = c.getColumnIndexOrThrow("downsize");
			int stateIndex = c.getColumnIndexOrThrow("state");
			int fileNameIndex = c.getColumnIndexOrThrow("filename");
			int SavePathIndex = c.getColumnIndexOrThrow("savepath");

			while (c.moveToNext())
			{
				m.fileid = c.getInt(fileidIndex);
				m.fileUrl = c.getString(fileUrlIndex);
				m.totalsize = c.getLong(totalsizeIndex);
				m.downsize = c.getLong(downsizeIndex);
				m.state = c.getInt(stateIndex);
				m.SavePath = c.getString(SavePathIndex);
				m.fileName = c.getString(fileNameIndex);
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
		return m;
	}

	// 获取下载任务信息
	public CDownLoadFile getDownLoadFileinfo(Application app, String FileUrl)
	{
		CDownLoadFile m = new CDownLoadFile();
		SQLiteDatabase db = SQLAdapter.getInstance(app).getWriteDatabase();
		
		// Polls in 10 ms steps until neither another thread nor this one holds the database lock,
		// then queries; an interrupt is only printed and the wait goes on.
		while (db.isDbLockedByOtherThreads() || db.isDbLockedByCurrentThread())
		{
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Cursor c = null;
		try
		{
			// Keyed on fileurl; as with the id lookup, the last matching row wins and no match
			// leaves m as constructed.
			c = db.query("t_file", null, "fileurl=?",
					new String[] { FileUrl }, null, null, "");
			int fileidIndex = c.getColumnIndexOrThrow("fileid");
			int fileUrlIndex = c.getColumnIndexOrThrow("fileurl");
			int totalsizeIndex = c.getColumnIndexOrThrow("totalsize");
			int downsizeIndex = c.getColumnIndexOrThrow("downsize");
			int stateIndex = c.getColumnIndexOrThrow("state");
			int fileNameIndex = c.getColumnIndexOrThrow("filename");
			int SavePathIndex = c.getColumnIndexOrThrow("savepath");

			while (c.moveToNext())
			{
				m.fileid = c.getInt(fileidIndex);
				m.fileUrl = c.getString(fileUrlIndex);
				m.totalsize = c.getLong(totalsizeIndex);
				m.downsize = c.getLong(downsizeIndex);
				m.state = c.getInt(stateIndex);
				m.SavePath = c.getString(SavePathIndex);
				m.fileName = c.getString(fileNameIndex);
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
		return m;
	}

	// 获取下载任务列表
	public List<CDownLoadFile> getDownLoadFileList(Application app, int typeid)
	{
		List<CDownLoadFile> list = new ArrayList<CDownLoadFile>();
		SQLiteDatabase db = SQLAdapter.getInstance(app).getWriteDatabase();
		// typeid 1 to 5 takes only the rows in that state; any other typeid takes every row with
		// fileid > 0.
		String s = "";
		String[] args = new String[] { "0" };
		Cursor c = null;
		try
		{
			// Example: typeid 3 gives selection "fileid>? and state=?" with args {"0","3"}, while
			// typeid 0 or 9 keeps "fileid>?" with {"0"}.
			if (typeid > 0 && typeid < 6)
			{
				s = " and state=?";
				args = new String[] { "0", Integer.toString(typeid) };
			}
			c = db.query("t_file", null, "fileid>?" + s, args, null, null, "");
			int fileidIndex = c.getColumnIndexOrThrow("fileid");
			int fileUrlIndex = c.getColumnIndexOrThrow("fileurl");
			int totalsizeIndex = c.getColumnIndexOrThrow("totalsize");
			int downsizeIndex = c.getColumnIndexOrThrow("downsize");
			int stateIndex = c.getColumnIndexOrThrow("state");
			int fileNameIndex = c.getColumnIndexOrThrow("filename");
			int SavePathIndex = c.getColumnIndexOrThrow("savepath");

			while (c.moveToNext())
			{
				// A new object per row, so the list holds one entry per matching task in whatever
				// order SQLite returns, since no ordering is given.
				CDownLoadFile m = new CDownLoadFile();
				m.fileid = c.getInt(fileidIndex);
				m.fileUrl = c.getString(fileUrlIndex);
				m.totalsize = c.getLong(totalsizeIndex);
				m.downsize = c.getLong(downsizeIndex);
				m.state = c.getInt(stateIndex);
				m.SavePath = c.getString(SavePathIndex);
				m.fileName = c.getString(fileNameIndex);
				
				list.add(m);
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
		return list;
	}

	// 获取下载任务部分列表
	public List<CDownLoadPart> getDownLoadFilePartList(Application app, int fileid)
	{
		List<CDownLoadPart> list = new ArrayList<CDownLoadPart>();
		Log.d("ssssss", Integer.toString(fileid));
		SQLiteDatabase db = SQLAdapter.getInstance(app).getWriteDatabase();
		Cursor c = null;
		try
		{
			// Rows are sorted by ordernum ascending, so the list follows part order rather than
			// insertion order.
			c = db.query("t_filepart", null, "fileid=?",
					new String[] { Integer.toString(fileid) }, null, null,
					" ordernum asc");
			int partIdIndex = c.getColumnIndexOrThrow("partid");
			int partTempfilenameIndex = c.getColumnIndexOrThrow("parttempfilename");
			int partTempSavePathIndex = c.getColumnIndexOrThrow("parttempsavepath");
			int fileidIndex = c.getColumnIndexOrThrow("fileid");
			int startPositionIndex = c.getColumnIndexOrThrow("startposition");
			int partTotalIndex = c.getColumnIndexOrThrow("parttotal");
			int endpostionIndex = c.getColumnIndexOrThrow("endpostion");
			int downsizeIndex = c.getColumnIndexOrThrow("downsize");
			int ordernumIndex = c.getColumnIndexOrThrow("ordernum");
			int isOKIndex = c.getColumnIndexOrThrow("isOK");

			while (c.moveToNext())
			{
				CDownLoadPart m = new CDownLoadPart();
				m.partId = c.getInt(partIdIndex);
				m.partTempfilename = c.getString(partTempfilenameIndex);
				m.partTempSavePath = c.getString(partTempSavePathIndex);
				m.fileid = c.getInt(fileidIndex);
				m.startPosition = c.getLong(startPositionIndex);
				m.endpostion = c.getLong(endpostionIndex);
				m.partTotal = c.getLong(partTotalIndex);
				m.ordernum = c.getInt(ordernumIndex);
				m.downsize = c.getLong(downsizeIndex);
				m.isOK = c.getInt(isOKIndex);
				list.add(m);
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
		return list;
	}

	// 添加下载任务部分
	public void DownLoadFilePart_save(Application app, CDownLoadPart c)
	{
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = SQLAdapter.getInstance(app).getWriteDatabase();
		cv.clear();
		// The keys differ in case from the columns (partTempfilename vs parttempfilename), but
		// SQLite ignores case in column names, so they fill the same columns. partId is not put,
		// so SQLite assigns a new partid.
		cv.put("partTempfilename", c.partTempfilename);
		cv.put("partTempSavePath", c.partTempSavePath);
		cv.put("fileid", c.fileid);
		cv.put("startPosition", c.startPosition);
		cv.put("endpostion", c.endpostion);
		cv.put("partTotal", c.partTotal);
		cv.put("downsize", c.downsize);
		cv.put("ordernum", c.ordernum);
		cv.put("isOK", c.isOK);
		db.insert("t_filepart", null, cv);
	}
	
	// 添加下载文件
	public void DownLoadFile_save(Application app, CDownLoadFile c)
	{
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = SQLAdapter.getInstance(app).getWriteDatabase();
		cv.clear();
		// fileid is left out, so SQLite assigns it; callers can get it back with
		// getFileidByDownLoadFileUrl and the same URL. The keys fileUrl, fileName and SavePath map
		// onto the lowercase columns because SQLite column names ignore case.
		cv.put("fileUrl", c.fileUrl);
		cv.put("totalsize", c.totalsize);
		cv.put("downsize", c.downsize);
		cv.put("state", c.state);
		cv.put("fileName", c.fileName);
		cv.put("SavePath", c.SavePath);
		db.insert("t_file", null, cv);
	}

	// 修改下载任务状态
	public void updateDownLoadfileState(Application app, int fileid, int state)
	{
		SQLiteDatabase db = SQLAdapter.getInstance(app).getWriteDatabase();
		// Writes any state value directly, with no check on the parts; finishDownLoad is the path
		// that sets 4 only after every part is done.
		db.execSQL("update t_file set state=? where fileid=?", new Object[] { state,
				fileid });
	}

	// 获取下载任务部分信息
	public CDownLoadPart getDownLoadFilePartinfo(Application app, int partId)
	{
		CDownLoadPart m = new CDownLoadPart();
		SQLiteDatabase db = SQLAdapter.getInstance(app).getWriteDatabase();
		Cursor c = null;
		try
		{
			// partid is the primary key, so at most one row matches and the ordering has no
			// effect; with no match, m is returned as constructed.
			c = db.query("t_filepart", null, "partId=?",
					new String[] { Integer.toString(partId) }, null, null,
					" ordernum asc");
			int partIdIndex = c.getColumnIndexOrThrow("partid");
			int partTempfilenameIndex = c.getColumnIndexOrThrow("parttempfilename");
			int partTempSavePathIndex = c.getColumnIndexOrThrow("parttempsavepath");
			int fileidIndex = c.getColumnIndexOrThrow("fileid");
			int startPositionIndex = c.getColumnIndexOrThrow("startposition");
			int partTotalIndex = c.getColumnIndexOrThrow("parttotal");
			int endpostionIndex = c.getColumnIndexOrThrow("endpostion");
			int downsizeIndex = c.getColumnIndexOrThrow("downsize");
			int ordernumIndex = c.getColumnIndexOrThrow("ordernum");
			int isOKIndex = c.getColumnIndexOrThrow("isOK");
			if (c.moveToNext())
			{
				m.partId = c.getInt(partIdIndex);
				m.partTempfilename = c.getString(partTempfilenameIndex);
				m.partTempSavePath = c.getString(partTempSavePathIndex);
				m.fileid = c.getInt(fileidIndex);
				m.startPosition = c.getLong(startPositionIndex);
				m.endpostion = c.getLong(endpostionIndex);
				m.partTotal = c.getLong(partTotalIndex);
				m.ordernum = c.getInt(ordernumIndex);
				m.downsize = c.getLong(downsizeIndex);
				m.isOK = c.getInt(isOKIndex);
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
		return m;
	}

	// 更新进度
	public boolean updatePartInfoSize(Application app, int fileid, int partId, long addsize)
	{
		SQLiteDatabase db = SQLAdapter.getInstance(app).getWriteDatabase();
		// Waits in 10 ms steps only while this thread holds the database lock, then applies the
		// increment.
		while (db.isDbLockedByCurrentThread())
		{
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The same addsize goes to the task and the part: a task downsize of 1000 and a part
		// downsize of 200 with addsize 50 become 1050 and 250. The result is true in every case.
		db.execSQL("update t_file set downsize=downsize+? where fileid=?",
				new Object[] { addsize, fileid });
		db.execSQL("update t_filepart set downsize=downsize+? where partid=?",
				new Object[] { addsize, partId });
		return true;
	}
	
	//下载失败，重置进度显示
	public void ResetFileSize(Application app, int fileid, int partId)
	{
		// Example: a part downsize of 300 and a task downsize of 1000 become 0 and 700, so only
		// this part's progress leaves the task total. Nothing is written when the part shows no
		// progress.
		CDownLoadPart part = getDownLoadFilePartinfo(app, partId);
		long adownsize = part.downsize;
		if (adownsize > 0)
		{
			SQLiteDatabase db = SQLAdapter.getInstance(app).getWriteDatabase();
			db.execSQL("update t_file set downsize=downsize-? where fileid=?",
					new Object[] { adownsize, fileid });
			db.execSQL("update t_filepart set downsize=0 where partid=?",
					new Object[] { partId });
		}
	}
	
	
	//重命名文件名
	public void renameFile(Application app, int fileid, String newfilename)
	{
		SQLiteDatabase db = SQLAdapter.getInstance(app).getWriteDatabase();
		// Changes only the stored filename column; no file on disk is renamed here.
		db.execSQL("update t_file set filename=? where fileid=?",
				new Object[] { newfilename, fileid });
	}

	// 更新下载任务部分完成
	public void finishDownLoadPart(Application app, int partId)
	{
		SQLiteDatabase db = SQLAdapter.getInstance(app).getWriteDatabase();
		// Setting isOK to 1 removes the part from the isok=0 rows that checkAllPartIsOK looks for.
		db.execSQL("update t_filepart set isOK=1 where partid=?",
				new Object[] { partId });
	}

	// 验证部分任务全部完成
	public boolean checkAllPartIsOK(Application app, int fileid)
	{
		SQLiteDatabase db = SQLAdapter.getInstance(app).getWriteDatabase();
		// True when no part of the task still has isok=0, so a task with no part rows at all also
		// counts as complete, and isOK values other than 0 count as finished.
		Cursor cursor = db.rawQuery("select fileid from t_filepart where fileid=? and isok=0",
				new String[] { Integer.toString(fileid) });
		boolean unfinished = cursor.moveToFirst();
		cursor.close();
		return !unfinished;
	}

	// 更新总任务大小
	public void updatedownfiletotalsize(Application app, int fileid, long totalsize)
	{
		SQLiteDatabase db = SQLAdapter.getInstance(app).getWriteDatabase();
		// Overwrites totalsize alone; downsize keeps its accumulated value.
		db.execSQL("update t_file set totalsize=? where fileid=?", new Object[] {
				totalsize, fileid });
	}

	// 总任务下载完成
	public void finishDownLoad(Application app, int fileid)
	{
		// Only when every part is done: state 4 marks the task complete and its part rows are
		// deleted, so getDownLoadFilePartList then returns an empty list for it. Otherwise nothing
		// changes.
		if (checkAllPartIsOK(app, fileid))
		{
			SQLiteDatabase db = SQLAdapter.getInstance(app).getWriteDatabase();
			db.execSQL("update t_file set state=4 where fileid=?", new Object[] { fileid });
			db.execSQL("delete from t_filepart where fileid=?",
					new Object[] { fileid });
		}
	}

	// 删除指定任务的部分的信息
	public void deletepart(Application app, int fileid)
	{
		// Same completeness check as finishDownLoad, but the task's state is left unchanged.
		if (checkAllPartIsOK(app, fileid))
		{
			SQLiteDatabase db = SQLAdapter.getInstance(app).getWriteDatabase();
			db.execSQL("delete from t_filepart where fileid=?", new Object[] { fileid });
		}
	}

	// 测试用，删除全部数据
	public void deletealltest(Application app)
	{
		SQLiteDatabase db = SQLAdapter.getInstance(app).getWriteDatabase();
		// fileid > -1 matches every row whose id is zero or positive, which empties both tables
		// for ids SQLite assigns.
		db.execSQL("delete from t_file where fileid>?", new Object[] { -1 });
		db.execSQL("delete from t_filepart where fileid>? ", new Object[] { -1 });
	}

}
