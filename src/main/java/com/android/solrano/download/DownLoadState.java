/*
 * Declares a query and a setter for each download task state, plus notifyDataChange taking a
 * boolean isSave.
 */
package com.android.solrano.download;

/**
 * 下载任务的状态
 */
public interface DownLoadState {

	boolean isDownLoadFail();

	boolean isPuse();

	boolean isStop();

	boolean isFinish();

	boolean isDownLoading();

	boolean isWaitForDownLoading();

	void setDownLoading();

	void setPuse();

	void setFinish();

	void setStop();

	void setDownLoadFail();

	void SetWaitForDownLoad();

	void notifyDataChange(boolean isSave);
}
