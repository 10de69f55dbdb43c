/*
 * Sends log text to logcat at info level under the tag "LogUtil" and drops null messages; LOGFILE
 * is built from SystemUtil when the class first loads.
 */
package com.android.solrano.util;

import android.util.Log;

import java.io.File;

public class LogUtil {

	public static final String TAG = "LogUtil";

	public static final boolean flag = false;

	public static final String LOGFILE = SystemUtil.getSolranoBaseSDCardPath() + File.separator + "solrano" + File.separator;

	public static final String FILENAME = "lexunlog.txt";

	public synchronized static void writeLog(String str) {
			if (str != null) {
				Log.i(TAG, str);
			}
	}

}
