/*
 * Backs up the device call log to a CSV file and reads such files back. getCallLogInfos queries
 * the call log provider into one map per call, keyed by the Calls column names. writeCallLogInfo
 * turns each map into one line of five quoted, comma-separated fields and reports progress through
 * an optional Handler, and backUpCallLog chains these two into a time-stamped file under
 * ContactInfo.BACKUPDATAPATH. getCallLogInfoFromFile parses a file back into maps through
 * getCallogItemFromLine, and AddCallHistory inserts one such map into the provider.
 */
package com.android.solrano.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog.Calls;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

public class CallLogUtil {

	/**
	 * The order here is the field order of every CSV line, and its length is the field count that
	 * getCallogItemFromLine requires when reading a line back.
	 */
	public static final String[] CALLLOGPROJECT = { Calls.NUMBER, 
													Calls.DATE,
													Calls.DURATION, 
													Calls.TYPE, 
													Calls.NEW };

	public static final String CALLLOGFILEPREFIX = "calllog_backup_";
	public static final String CALLLOGFILEFIX = ".csv";

	/**
	 * Returns null when the query gives no cursor or zero rows, otherwise a list with one map per
	 * row, every value read as a string; a row whose read throws is skipped without notice.
	 */
	public static ArrayList<HashMap<String, String>> getCallLogInfos(Context context) {
		ArrayList<HashMap<String, String>> callLogInfoList = null;
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(Calls.CONTENT_URI, CALLLOGPROJECT, null, null, null);
		if (cursor != null) {
			if (cursor == null || cursor.getCount() != 0) {
				callLogInfoList = new ArrayList<HashMap<String, String>>();
				// The cursor starts before the first row, so it must be moved there before the
				// do-while reads; the non-zero count guarantees that row exists.
				cursor.moveToFirst();
				do {
					try {
						HashMap<String, String> callLogInfoMap = new HashMap<String, String>();
						callLogInfoMap.put(Calls.NUMBER, cursor.getString(cursor.getColumnIndex(Calls.NUMBER)));
						callLogInfoMap.put(Calls.DATE, cursor.getString(cursor.getColumnIndex(Calls.DATE)));
						callLogInfoMap.put(Calls.DURATION, cursor.getString(cursor.getColumnIndex(Calls.DURATION)));
						callLogInfoMap.put(Calls.TYPE, cursor.getString(cursor.getColumnIndex(Calls.TYPE)));
						callLogInfoMap.put(Calls.NEW, cursor.getString(cursor.getColumnIndex(Calls.NEW)));
						callLogInfoList.add(callLogInfoMap);
					} catch (Exception e) {

					}
				} while (cursor.moveToNext());
				cursor.close();
			}else if(cursor != null && cursor.getCount() == 0){
				cursor.close();
			}
		}
		return callLogInfoList;
	}

	/**
	 * Returns true only when a new file was created and every row was written; a null or empty
	 * list, or a null directory or name, returns false without touching the disk.
	 */
	public static boolean writeCallLogInfo(ArrayList<HashMap<String, String>> callLogInfoList, String dirPath, String fileName, Handler handle, int msg_id) {
		boolean flag = false;
		if (callLogInfoList != null && callLogInfoList.size() != 0 && dirPath != null && fileName != null) {
			File file = new File(dirPath);
			if (file != null) {
				if (!file.exists()){
					file.mkdirs();
				}
				File callLogFile = new File(dirPath + File.separator + fileName);
				if (callLogFile != null) {
					if (callLogFile.exists() && callLogFile.isFile()){
						// Removing an older file lets createNewFile succeed, so the append-mode
						// writer starts on an empty file; if the delete fails, createNewFile
						// returns false and nothing is written.
						callLogFile.delete();
					}
					FileWriter writer = null;
					try {
						boolean isNew = callLogFile.createNewFile();
						if (isNew) {
							writer = new FileWriter(callLogFile, true);
							for (int i = 0; i < callLogInfoList.size(); i++) {
								HashMap<String, String> map = callLogInfoList.get(i);
								// A missing value is written as the quoted text "null", which
								// fitlerString turns back into an empty string. Reading splits on
								// every comma, so a value that contains a comma gives more than
								// five fields and that line is dropped when read.
								writer.append("\"" + map.get(Calls.NUMBER) + "\"");
								writer.append(",");
								writer.append("\"" + map.get(Calls.DATE) + "\"");
								writer.append(",");
								writer.append("\"" + map.get(Calls.DURATION) + "\"");
								writer.append(",");
								writer.append("\"" + map.get(Calls.TYPE) + "\"");
								writer.append(",");
								writer.append("\"" + map.get(Calls.NEW) + "\"");
								writer.append("\n");
								if (handle != null) {
									// One message is sent per row, with arg1 holding the rows
									// written so far, so arg1 is 3 right after the third row.
									Message msg = handle.obtainMessage(msg_id);
									msg.arg1 = i + 1;
									handle.sendMessage(msg);
								}
							}
							writer.flush();
							writer.close();
							flag = true;
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							if (writer != null)
								writer.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
		return flag;
	}
	
	/**
	 * The time only shapes the file name: time 1700 gives "calllog_backup_1700.csv". If there is
	 * no call log the list is null, writeCallLogInfo returns false and no file is made; that
	 * result is not passed on.
	 */
	public static void backUpCallLog(Context context,Handler handle, int msg_id,long time){
		if(context != null){
			ArrayList<HashMap<String, String>> arrayList = getCallLogInfos(context);
			writeCallLogInfo(arrayList, ContactInfo.BACKUPDATAPATH, CALLLOGFILEPREFIX+time+CALLLOGFILEFIX, handle, msg_id);
		}
	}
	
	/**
	 * Removes every double quote, so the field "12345" in quotes becomes 12345; a null input or
	 * the exact quoted token "null" gives an empty string.
	 */
	private static String fitlerString(String str){
		String resultStr = "";
		if(str != null && !str.equals("\"null\"")){
			StringBuilder sb = new StringBuilder();
			for(int i = 0;i<str.length();i++){
				char c = str.charAt(i);
				if(c == '\"'){
					continue;
				}else{
					sb.append(c);
				}
			}
			resultStr = sb.toString();
		}
		return resultStr;
	}

	/**
	 * Returns null for a null line or for any line that does not split into exactly as many fields
	 * as CALLLOGPROJECT has columns.
	 */
	public static HashMap<String, String> getCallogItemFromLine(String line){
		HashMap<String, String> callLogInfoMap = null;
		if(line !=null){
			String[] destStr = line.split(",");
			if (destStr.length == CALLLOGPROJECT.length) {
				callLogInfoMap = new HashMap<String, String>();
				callLogInfoMap.put(Calls.NUMBER, fitlerString(destStr[0]));
				callLogInfoMap.put(Calls.DATE, fitlerString(destStr[1]));
				callLogInfoMap.put(Calls.DURATION, fitlerString(destStr[2]));
				callLogInfoMap.put(Calls.TYPE, fitlerString(destStr[3]));
				callLogInfoMap.put(Calls.NEW, fitlerString(destStr[4]));
			}
		}
		return callLogInfoMap;
	}
	
	
	/**
	 * Returns null when the path is null or the file is missing; otherwise each line that parses
	 * becomes one entry and lines that do not parse are skipped.
	 */
	public static ArrayList<HashMap<String, String>> getCallLogInfoFromFile(String filePath) {
		ArrayList<HashMap<String, String>> calllogList = null;
		if (filePath != null) {
			File file = new File(filePath);
			if (file != null && file.exists()) {
				calllogList = new ArrayList<HashMap<String, String>>();
				try {
					Scanner sc = new Scanner(file);
					while (sc.hasNextLine()) {
						String strLine = sc.nextLine();
						HashMap<String, String> item = getCallogItemFromLine(strLine);
						if(item != null){
							calllogList.add(item);
						}
					}
					sc.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		return calllogList;
	}

	/**
	 * The literal keys are the string values of the Calls column constants, so maps from
	 * getCallLogInfoFromFile fit directly; a key that is absent puts null for that column.
	 */
	public static void AddCallHistory(Context cx, HashMap<String, String> map) {
		if (cx != null && map != null) {
			ContentValues values = new ContentValues();
			values.clear();
			values.put(Calls.NUMBER, map.get("number"));
			values.put(Calls.DATE, map.get("date"));
			values.put(Calls.DURATION, map.get("duration"));
			values.put(Calls.TYPE, map.get("type"));
			values.put(Calls.NEW, map.get("new"));
			ContentResolver cr;
			cr = cx.getContentResolver();
			cr.insert(Calls.CONTENT_URI, values);
		}
	}
}
