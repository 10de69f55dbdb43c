/*
 * Keeps process-wide lists of unfinished and finished download tasks in static fields and runs
 * tasks on a cached thread pool that is built on demand and rebuilt after destory. Tasks enter the
 * unfinished list through excuteTask and move to the finished list through remove, which defers
 * the move to the main thread. The counters and closeAllTask look only at the unfinished list.
 */
package com.android.solrano.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载任务管理器: 保存正在下载和已完成的任务列表, 并提供下载线程池
 */
public class DownLoadManager {

	private static DownLoadManager mInstance = null;
	/** 未完成的任务 **/
	private static final LinkedList<DownLoadTask> mDownLoadList = new LinkedList<DownLoadTask>();
	/** 已完成的任务 **/
	private static final LinkedList<DownLoadTask> mFinishList = new LinkedList<DownLoadTask>();
	private static Handler mDownLoadHanler = null;
	private ExecutorService mExecutor = null;

	private DownLoadManager(Context context) {
	}

	public static synchronized DownLoadManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DownLoadManager(context);
		}
		return mInstance;
	}

	public static LinkedList<DownLoadTask> getmDownLoadList() {
		return mDownLoadList;
	}

	public static LinkedList<DownLoadTask> getmFinishList() {
		return mFinishList;
	}

	public static Handler getmDownLoadHanler() {
		return mDownLoadHanler;
	}

	public static void setmDownLoadHanler(Handler handler) {
		mDownLoadHanler = handler;
	}

	/**
	 * 把完成的任务移到已完成列表; 调用者可能正在遍历下载列表, 所以移动放到主线程去做
	 */
	public static void remove(final DownLoadTask task) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mDownLoadList.remove(task);
				if (!mFinishList.contains(task)) {
					mFinishList.add(task);
				}
			}
		});
	}

	public boolean isExistRom(int romId) {
		// Both lists are searched, so a ROM that already finished still counts as present.
		for (DownLoadTask task : mDownLoadList) {
			if (task.getRomId() == romId) {
				return true;
			}
		}
		for (DownLoadTask task : mFinishList) {
			if (task.getRomId() == romId) {
				return true;
			}
		}
		return false;
	}

	public void excuteTask(DownLoadTask task) {
		// The contains check keeps a resubmitted task from being listed twice, while it is still
		// handed to the executor each time.
		if (!mDownLoadList.contains(task)) {
			mDownLoadList.add(task);
		}
		addTask(task);
	}

	public void addTask(DownLoadTask task) {
		getExecutor().execute(task);
	}

	public synchronized ExecutorService getExecutor() {
		if (mExecutor == null || mExecutor.isShutdown()) {
			// A cached pool starts a new thread when none is idle, so every submitted task can run
			// at once.
			mExecutor = Executors.newCachedThreadPool();
		}
		return mExecutor;
	}

	public int getDownLoadThreadNum() {
		int num = 0;
		for (DownLoadTask task : mDownLoadList) {
			if (task.isDownLoading()) {
				num++;
			}
		}
		return num;
	}

	public int getDownLoadFailThreadNum() {
		int num = 0;
		for (DownLoadTask task : mDownLoadList) {
			if (task.isDownLoadFail()) {
				num++;
			}
		}
		return num;
	}

	/** 暂停所有正在下载的任务 **/
	public void closeAllTask() {
		for (DownLoadTask task : mDownLoadList) {
			if (task.isDownLoading()) {
				task.setPuse();
			}
		}
	}

	public synchronized void destory() {
		mDownLoadList.clear();
		mFinishList.clear();
		if (mExecutor != null) {
			// shutdownNow interrupts running tasks; the next getExecutor call builds a fresh pool.
			mExecutor.shutdownNow();
			mExecutor = null;
		}
	}
}
