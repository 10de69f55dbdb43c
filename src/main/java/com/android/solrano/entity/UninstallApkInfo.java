/*
 * Filled by AppUtil.getBackUpSystemAppList for each backed-up APK: path is absolute, apkName is
 * the app label or the file name without .apk, icon falls back to the default activity icon, and
 * size is the file length in bytes.
 */
package com.android.solrano.entity;

import android.graphics.drawable.Drawable;

/**
 * 已备份的系统应用安装包
 */
public class UninstallApkInfo {

	private String path;
	private String apkName;
	private Drawable icon;
	private long size;
	private boolean check;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getApkName() {
		return apkName;
	}

	public void setApkName(String apkName) {
		this.apkName = apkName;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}
}
