/*
 * Runs the background service that owns the download state. onCreate rebuilds DownLoadManager's
 * active and finished lists from the downloadinfo table and starts listening for connectivity
 * changes. onDestroy stops every transfer, empties the managers and closes the database helper.
 * init_downLoad_manager needs dbHelper, so onCreate must create the helper first. The wake lock
 * and Wi-Fi lock helpers use setReferenceCounted(false), so a single release frees each lock.
 */
package com.android.solrano.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.android.solrano.download.DownLoadDBHelper;
import com.android.solrano.download.DownLoadManager;
import com.android.solrano.download.DownLoadTask;
import com.android.solrano.mutidownLoad.MutiDownLoadManager;

import java.io.File;
import java.util.LinkedList;

/**
 * 多任务下载的后台公共组件,所有下载任务，通过这个service来进行管理
 */
public class SolranoDownLoadServer extends Service {

	private WifiManager mWifiManager;
	public final String TAG = "SolranoDownLoadService";
	
	private Context mContext;
	/**下载控制器**/
	private DownLoadManager mDownLoadManager = null;
	private MutiDownLoadManager mMutiDownLoadManager;
	/** 下载操作数据库句柄 **/
	private DownLoadDBHelper dbHelper = null;
	private PowerManager.WakeLock wakeLock = null;
    /**
     * Wifi Lock.
     */
    private WifiManager.WifiLock mWifiLock = null;
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Returns null, so a bound client receives no binder from this service.
		return null;
	}
	
	
	/**初始化下载列表**/
	public void init_downLoad_manager() {
		// Leaves both lists untouched when dbHelper is null.
		if(dbHelper != null){
			SQLiteDatabase sdb=dbHelper.getReadableDatabase();
			// Polls in 10 ms steps until the database is no longer locked; an interrupt is printed
			// and polling continues.
			while(sdb.isDbLockedByOtherThreads()||sdb.isDbLockedByCurrentThread()){
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			
			if(sdb != null){
				Cursor c = sdb.rawQuery("select romId, romName,romVersion,romDate,romUrl,romImg,romLength,romState,romDownLoadSize,romLocalpath,romUpLoad from downloadinfo ", null);
				if(c != null){
					
					LinkedList<DownLoadTask> list = com.android.solrano.download.DownLoadManager.getmDownLoadList();
					LinkedList<DownLoadTask> finishlist = com.android.solrano.download.DownLoadManager.getmFinishList();
					// Both lists are emptied before the refill, so a second call replaces their
					// contents instead of duplicating entries.
					list.clear();
					finishlist.clear();
					c.move(-1);
					try{
						while(c.moveToNext() && c != null){
							int romId = c.getInt(c.getColumnIndex("romId"));
							String romName = c.getString(c.getColumnIndex("romName"));
							String romVersion = c.getString(c.getColumnIndex("romVersion"));
							String romDate = c.getString(c.getColumnIndex("romDate"));
						
							String romUrl = c.getString(c.getColumnIndex("romUrl"));
							String romImg = c.getString(c.getColumnIndex("romImg"));
							int romLength = c.getInt(c.getColumnIndex("romLength"));
							int romState = c.getInt(c.getColumnIndex("romState"));
						
							// 状态 2 和 4 重新载入时都归为状态 1
							if(romState == DownLoadTask.DOWNLOADING || romState == DownLoadTask.DOWNLOADPAUSE){
								romState = DownLoadTask.DOWNLOADWAIT;
							}
							int romDownLoadSize = c.getInt(c.getColumnIndex("romDownLoadSize"));
							String romLocalpath = c.getString(c.getColumnIndex("romLocalpath"));
							int romUpLoad = c.getInt(c.getColumnIndex("romUpLoad"));
							// Each row becomes a DownLoadTask that keeps dbHelper; the local path
							// and upload flag are set after construction.
							DownLoadTask task = new DownLoadTask(dbHelper, romState, romId, romUrl, romName, romLength,romDate, romImg, romVersion, romDownLoadSize);
							task.setLocalPath(romLocalpath);
							task.setRomUpLoad(romUpLoad);
							File tempFile = romLocalpath == null ? null : new File(romLocalpath);
						   // 状态 6 为已完成
						   if(romState == DownLoadTask.DOWNLOADFINISH){
								finishlist.add(task);
							}else{
								list.add(task);
							}
						}
					}finally{
						// Closing in finally releases the cursor even if a column read throws; the
						// database itself is closed afterwards.
						c.close();
					}
				}
				sdb.close();
			}
		}
		
		
	}

	public void downLoadSoft()
	{
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.mContext = this.getApplicationContext();
		mDownLoadManager = DownLoadManager.getInstance(mContext);
		mMutiDownLoadManager = MutiDownLoadManager.getInstance();
		// dbHelper is created before the load call because init_downLoad_manager does nothing
		// without it.
		dbHelper = new DownLoadDBHelper(mContext);
		
		// 将所有的下载列表初始化
		try
		{
			// Any exception while loading is printed, and the service still starts, possibly with
			// partly filled lists.
			init_downLoad_manager();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	    // The receiver is registered here and unregistered in onDestroy, and the two calls must
	    // stay paired because unregisterReceiver throws for a receiver that was never registered.
	    IntentFilter mFilter = new IntentFilter();
	    mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	    registerReceiver(mReceiver, mFilter);
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "main service stop !");
		unregisterReceiver(mReceiver);
		if(mMutiDownLoadManager != null)
		{
			// Transfer objects are stopped before DownLoadManager closes its tasks and clears its
			// lists, and the database helper is closed last.
			mMutiDownLoadManager.stop();
		}
		
		if(mDownLoadManager != null)
		{
			// 结束下载任务进行的所有下载
			//在服务退出就停止所有下载任务
			mDownLoadManager.closeAllTask();
			//清空内部的列表
			mDownLoadManager.destory();
		}
		
		 if(dbHelper != null){
			 dbHelper.close();
         }
	}

	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	public class SolranoDownLoadServerBinder extends Binder {
		public SolranoDownLoadServer getService() {
			return SolranoDownLoadServer.this;
		}
	}
	

    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off; it is created and
            // acquired only when no lock object exists yet.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, getClass().getCanonicalName());
            wakeLock.acquire();
            wakeLock.setReferenceCounted(false);
		}
    }

	private void releaseWakeLock(){
		if(wakeLock != null && wakeLock.isHeld()){
			wakeLock.release();
			// Clearing the field lets the next acquireWakeLock create a fresh lock.
			wakeLock = null;
		}
	}
	
    public void createWifiLock(String tag) {
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mWifiLock = mWifiManager.createWifiLock(tag);
    }
    
    public void AcquireWifiLock() {
        // The Wi-Fi lock is created on first use with the tag BaseWifiLock and then kept for
        // reuse, because releaseWifiLock does not clear the field.
        if (mWifiLock == null) {
        	createWifiLock("BaseWifiLock");
        }
        mWifiLock.acquire();
        mWifiLock.setReferenceCounted(false);
    }
    
    public void releaseWifiLock() {
        if (mWifiLock != null && mWifiLock.isHeld()) {
        	mWifiLock.release();
        }
    }
    
	private BroadcastReceiver mReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
		    // Mobile availability is checked first, and Wi-Fi only when mobile is missing or
		    // unavailable; neither is checked when there is no active network.
		    if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
	            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	            if (connectivityManager != null) {
	                    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
	                    if (activeNetInfo != null) {
	                        NetworkInfo netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	                        if (netInfo != null && netInfo.isAvailable()) {
	                        	// mobile网络可用
	                        } else {
	                            netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	                            if (netInfo != null && netInfo.isAvailable()) {
		                        	// Wifi网络可用
	                            }
	                        }
	                    }
	            }
		    }
		}
	};
}
