// Stand-in for the Umeng analytics SDK (outside code that can't be had here): no analytics server is
// rebuilt, so the session calls record nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
