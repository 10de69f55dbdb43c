/*
 * Holds one ROM archive entry: name, path, size and creation date as strings plus an int mChoose;
 * nothing here validates or converts them.
 */
package com.android.solrano.entity;

/**
 * 存储卡上可刷的 rom 包
 */
public class SolranoRomEntity {

	private int mChoose;
	private String mFileName;
	/**
	 * A string, so comparing sizes needs parsing first.
	 */
	private String mFileSize;
	private String mFilePath;
	private String mFileCreateDate;

	public int getmChoose() {
		return mChoose;
	}

	public void setmChoose(int mChoose) {
		this.mChoose = mChoose;
	}

	public String getmFileName() {
		return mFileName;
	}

	public void setmFileName(String mFileName) {
		this.mFileName = mFileName;
	}

	public String getmFileSize() {
		return mFileSize;
	}

	public void setmFileSize(String mFileSize) {
		this.mFileSize = mFileSize;
	}

	public String getmFilePath() {
		return mFilePath;
	}

	public void setmFilePath(String mFilePath) {
		this.mFilePath = mFilePath;
	}

	public String getmFileCreateDate() {
		return mFileCreateDate;
	}

	public void setmFileCreateDate(String mFileCreateDate) {
		this.mFileCreateDate = mFileCreateDate;
	}
}
