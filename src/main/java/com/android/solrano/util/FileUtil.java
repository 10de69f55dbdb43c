/*
 * Handles file work for backups: recursive deletion, counting and collecting APK files, and
 * summing backup files by date. getRstoreData reads each backup file in a directory through
 * ContactInfo.ContactHandler, SmsUtil or CallLogUtil. It stores the item count in a
 * RestoreDataEntity keyed by the date part of the file name, so contacts, messages and call logs
 * from the same date share one entity.
 */
package com.android.solrano.util;

import com.android.solrano.entity.RestoreDataEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileUtil {

	/**
	 * Deletes a directory by first removing its children, then the directory itself; a child that
	 * cannot be deleted leaves it in place.
	 */
	public static void deleteFile(String filePath) {
		if (filePath != null) {
			File file = new File(filePath);
			if (file.exists()) {
				if (file.isFile()) {
					file.delete();
				} else {
					File[] files = file.listFiles();
					if (files == null || files.length == 0) {
						file.delete();
					} else {
						for (int i = 0; i < files.length; i++) {
							deleteFile(files[i].getAbsolutePath());
						}
						file.delete();
					}
				}
			}
		}
	}

	/**
	 * Returns null for a null path, a path that is not a directory, or an empty directory. An
	 * entity enters the map only once a file of its date parses to a non-empty list, and another
	 * file of the same type and date overwrites that count.
	 */
	public static HashMap<String, RestoreDataEntity> getRstoreData(String path) {
		HashMap<String, RestoreDataEntity> hashMap = null;
		if (path == null) {
			return hashMap;
		}
		File file = new File(path);
		if (file != null && file.exists() && !file.isFile()) {
			File[] files = file.listFiles();
			if (files != null && files.length != 0) {
				hashMap = new HashMap<String, RestoreDataEntity>();
				ContactInfo.ContactHandler handle = ContactInfo.ContactHandler.getInstance();
				// the date key carries over to files whose names have no "_<date>." part
				String dateKey = null;
				for (File item : files) {
					if (item.isFile()) {
						String name = item.getName();
						int index = name.lastIndexOf("_");
						int index2 = name.lastIndexOf(".");
						int length = name.length();
						if (index < index2 && index2 < length) {
							// For "calllog_backup_1700.csv" the last "_" is at index 14 and the
							// last "." at 19, so the key is substring(15, 19), which is "1700".
							dateKey = name.substring(index + 1, index2);
						}
						RestoreDataEntity entity;
						
						if (!hashMap.containsKey(dateKey) ) {
							entity = new RestoreDataEntity();
							// A key that is still null gives the date text "null".
							entity.setDate("" + dateKey);
						}else{
							entity = hashMap.get(dateKey);
						}
						
						if (name.startsWith("contact_backup_")) {
							try {
								// A contact file that throws while being restored is skipped, and
								// its entity is not stored.
								List<ContactInfo> contactlist = handle.restoreContacts(item.getAbsolutePath());
								if (contactlist != null && contactlist.size() != 0) {
									entity.setContactsCount(contactlist.size());
									if (!hashMap.containsKey(dateKey)) {
										hashMap.put(dateKey, entity);
									}
								}
							} catch (Exception e) {
							}
						} else if (name.startsWith("sms_backup_")) {
							ArrayList<SmsItem> mmsList = SmsUtil.getSmsInfoFromFile(item.getAbsolutePath());
							if (mmsList != null && mmsList.size() != 0) {
								entity.setMmsCount(mmsList.size());
								if (!hashMap.containsKey(dateKey)) {
									hashMap.put(dateKey, entity);
								}
							}
						} else if (name.startsWith(CallLogUtil.CALLLOGFILEPREFIX)) {
							ArrayList<HashMap<String, String>> callloglist = CallLogUtil.getCallLogInfoFromFile(item.getAbsolutePath());
							if (callloglist != null && callloglist.size() != 0) {
								entity.setCalllogCount(callloglist.size());
								if (!hashMap.containsKey(dateKey)) {
									hashMap.put(dateKey, entity);
								}
							}
						}
					}
				}
			}
		}
		return hashMap;
	}
	
	/**
	 * Counts only the names that end in ".apk" directly inside the directory, with no recursion; a
	 * missing path gives null from listFiles and so a count of 0.
	 */
	public static int getBackUpAppNum(String apkdir){
		int count = 0;
		if(apkdir != null){
			File file = new File(apkdir);
			if(file != null && !file.isFile()){
				File[] files = file.listFiles();
				if(files != null){
					for(File f:files){
						String name = f.getName();
						if(name != null && name.endsWith(".apk")){
							count++;
						}
					}
				}
			}
		}
		return count;
	}
	
	/**
	 * Walks the tree recursively. A missing path or a file that does not end in ".apk" gives null,
	 * and a directory with no APKs gives an empty list. Results from subdirectories are merged
	 * into one flat list of absolute paths.
	 */
	public static ArrayList<String> getApkFileList(String filePath){
		ArrayList<String> fileList  = null;
		
		if(filePath != null){
			File file = new File(filePath);
			
			if(file != null && file.exists()){
				if(file.isFile()){
					String name = file.getName();
					if(name.endsWith(".apk")){
						fileList = new ArrayList<String>();
						fileList.add(file.getAbsolutePath());
					}
				}else{
					fileList = new ArrayList<String>();
					File []files = file.listFiles();
					if(files != null){
						for(File f:files){
							ArrayList<String> list = getApkFileList(f.getAbsolutePath());
							if(list != null){
								for(String str:list){
									fileList.add(str);
								}
							}
						}
					}
				}
				
			}
			
		}
		
		return fileList;
	}
}
