/*
 * Toggles a download when run: a running task is paused; any other state is set to downloading,
 * announced with a "solrano_new_down_load_task_add" broadcast, and handed to DownLoadManager
 * obtained with the application context.
 */
package com.android.solrano.download;

import android.content.Context;
import android.content.Intent;

public class ManageDownLoadTask implements Runnable {

	private DownLoadTask mDownLoadTask;
	private Context mContext;
	
	public ManageDownLoadTask(DownLoadTask downLoadTask,Context context){
		mDownLoadTask = downLoadTask;
		mContext = context;
	}
	@Override
	public void run() {
		if(mDownLoadTask != null ){
			if(mDownLoadTask.isDownLoading()){
				mDownLoadTask.setPuse();
			}else if(mDownLoadTask.isPuse()){
				mDownLoadTask.setDownLoading();
				mContext.sendBroadcast(new Intent("solrano_new_down_load_task_add"));

				DownLoadManager.getInstance(mContext.getApplicationContext()).excuteTask(mDownLoadTask);
			}else{
				mDownLoadTask.setDownLoading();
				mContext.sendBroadcast(new Intent("solrano_new_down_load_task_add"));

				DownLoadManager.getInstance(mContext.getApplicationContext()).excuteTask(mDownLoadTask);
			}
		}
	}

}
