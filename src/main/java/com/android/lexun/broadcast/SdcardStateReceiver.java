/*
 * Receives broadcasts for whatever filter it is registered with and forwards only the four media
 * actions it recognizes to the Handler given at construction; it keeps no other state.
 */
package com.android.lexun.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * 存储卡状态: 挂载 -> 1, 移除或共享 -> 2, 卸载 -> 3, 发给构造时传入的 Handler
 */
public class SdcardStateReceiver extends BroadcastReceiver {
	private Handler mHandler;

	public SdcardStateReceiver(Handler handler) {
		mHandler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		int what = 0;
		if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
			what = 1;
		} else if (Intent.ACTION_MEDIA_REMOVED.equals(action)
				|| Intent.ACTION_MEDIA_SHARED.equals(action)) {
			what = 2;
		} else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
			what = 3;
		}
		// Any other action leaves what at 0, and a null Handler is tolerated, so neither case
		// sends a message.
		if (what != 0 && mHandler != null) {
			mHandler.sendEmptyMessage(what);
		}
	}
}
