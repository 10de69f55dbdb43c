package com.android.solrano.util;

/**
 * 存储设备的挂载信息
 */
public class Dev_MountInfo {

	/** 一个存储设备的信息 */
	public static class DevInfo {
	}
}
