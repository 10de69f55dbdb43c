// Stand-in for the Umeng update SDK (outside code that can't be had here): no update server is
// rebuilt, so update() asks nobody and the listener is never called. The app's own update check
// (SolranoSelfSettingActivity.checkforUpdate) asks the catalog server instead.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
	}

	public static void update(Context context) {
	}

	public static void showUpdateDialog(Context context, UpdateResponse response) {
	}
}
