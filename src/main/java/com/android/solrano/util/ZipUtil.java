/*
 * Reports whether a path is a regular file that opens as a zip archive with at least one entry.
 * Any IOException gives false, and an archive that was opened is closed in the finally block.
 */
package com.android.solrano.util;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * zip 工具类
 */
public class ZipUtil {

	/**
	 * 检查文件是否是可用的 zip 包(能打开且至少有一个条目)
	 * 
	 * @param file
	 * @return boolean
	 */
	public static boolean isZipAvilable(File file) {
		if (file == null || !file.isFile()) {
			return false;
		}
		ZipFile zip = null;
		try {
			zip = new ZipFile(file);
			return zip.size() > 0;
		} catch (IOException e) {
			return false;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
