/*
 * Gives each subclass screen a connectivity receiver that lives from onCreate to onDestroy and
 * turns every connectivity change into one of three message codes for the Handler the subclass
 * returns from getHandler. A subclass that returns null gets no messages, and its own message
 * codes should stay clear of 99 to 101.
 */
package com.android.solrano;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;

/**
 * 所有界面的基类: 监听网络变化, 把结果发给子类的 Handler
 * 99 没有网络, 100 移动网络已连接, 101 wifi 已连接
 */
public abstract class SolranoBaseActivity extends Activity {

	public static final int MSG_NETWORK_NONE = 99;
	public static final int MSG_NETWORK_MOBILE = 100;
	public static final int MSG_NETWORK_WIFI = 101;

	/**
	 * Called again on each broadcast rather than cached, so the value returned at that moment is
	 * the one used.
	 */
	public abstract Handler getHandler();

	private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Handler handler = getHandler();
			if (handler == null) {
				return;
			}
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			// A null active network and a known but disconnected one both count as no network; any
			// connected type other than Wi-Fi is reported as mobile.
			if (info == null || !info.isConnected()) {
				handler.sendEmptyMessage(MSG_NETWORK_NONE);
			} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				handler.sendEmptyMessage(MSG_NETWORK_WIFI);
			} else {
				handler.sendEmptyMessage(MSG_NETWORK_MOBILE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mNetworkReceiver);
	}
}
