/*
 * Holds the fields of one installed app; AppUtil.backup_app reads getmSourcePath as the APK to
 * copy and getmPackageName to name the copy <package>.apk. Every field starts null, 0 or false
 * until set.
 */
package com.android.solrano.entity;

import android.graphics.drawable.Drawable;

/**
 * 已安装应用的信息
 */
public class SolranoApplicationInfo {

	private String mAppName;
	private String mPackageName;
	private String mVersionName;
	private Drawable mIcon;
	private String mSourcePath;
	/**
	 * Kept as text rather than a byte count.
	 */
	private String mSize;
	private int type;
	private boolean check;

	public String getmAppName() {
		return mAppName;
	}

	public void setmAppName(String mAppName) {
		this.mAppName = mAppName;
	}

	public String getmPackageName() {
		return mPackageName;
	}

	public void setmPackageName(String mPackageName) {
		this.mPackageName = mPackageName;
	}

	public void setmVersionName(String mVersionName) {
		this.mVersionName = mVersionName;
	}

	public Drawable getmIcon() {
		return mIcon;
	}

	public void setmIcon(Drawable mIcon) {
		this.mIcon = mIcon;
	}

	public String getmSourcePath() {
		return mSourcePath;
	}

	public void setmSourcePath(String mSourcePath) {
		this.mSourcePath = mSourcePath;
	}

	public String getmSize() {
		return mSize;
	}

	public void setmSize(String mSize) {
		this.mSize = mSize;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}
}
