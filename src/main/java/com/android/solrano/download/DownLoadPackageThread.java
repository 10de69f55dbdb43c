/*
 * A download task for the app's own package with the fixed id -1, saved under DOWNLOADFILEPATH;
 * run marks it downloading and then calls download() on the calling thread.
 */
package com.android.solrano.download;

import android.content.Context;

/**
 * 下载主apk的任务
 */
public class DownLoadPackageThread extends DownLoadTask {

	public static final int PACKAGE_ID = -1;
	public static final String PACKAGE_URL = "http://downloads.example/update/OneKeyTool.apk";

	public DownLoadPackageThread(DownLoadDBHelper dbHelp, Context context) {
		super(dbHelp, DOWNLOADWAIT, PACKAGE_ID, PACKAGE_URL, "OneKeyTool.apk", 0, null, null, null, 0);
		setLocalPath(DOWNLOADFILEPATH + "OneKeyTool.apk");
	}

	@Override
	public void run() {
		setDownLoading();
		download();
	}
}
