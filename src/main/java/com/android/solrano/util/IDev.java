/*
 * Declares lookups for internal and external storage information.
 */
package com.android.solrano.util;

interface IDev {
	
	/**内置存储空间信息*/
	public Dev_MountInfo.DevInfo getInternalInfo();

	/**外置存储空间信息*/
	public Dev_MountInfo.DevInfo getExternalInfo();
	
}
