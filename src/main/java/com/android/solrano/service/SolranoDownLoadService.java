/*
 * A bound Android service that runs a download loop on a background daemon thread. On creation it
 * reloads saved downloads from the downloadinfo table into DownLoadManager's shared lists and
 * queues a package download. It also holds a partial wake lock and a Wi-Fi lock, then starts the
 * loop thread. Each pass of the loop requeues a stopped package task and waits on mWaitLock when
 * there is no work or no network. Otherwise it sleeps 5 seconds and restarts failed tasks while
 * fewer than 5 download threads run. Connectivity broadcasts and the new-task broadcast wake the
 * loop through notifyMainThreadWork. onDestroy releases the locks and receivers, closes the
 * manager and database, then stops the loop and joins it.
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
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.android.solrano.download.DownLoadDBHelper;
import com.android.solrano.download.DownLoadManager;
import com.android.solrano.download.DownLoadPackageThread;
import com.android.solrano.download.DownLoadTask;
import com.android.solrano.util.LogUtil;
import com.android.solrano.util.SystemUtil;

import java.io.File;
import java.util.LinkedList;

public class SolranoDownLoadService extends Service {

	/**
	 * 日志TAG
	 */
	public final String TAG = "SolranoDownLoadService";
	
	/**
	 * 消息发送handler
	 */
	private Handler mHandler = null;
	/**
	 * context
	 */
	private Context mContext;
	/**
	 * 下载管理器
	 */
	private DownLoadManager mDownLoadManager = null;
	/**
	 * 数据库帮助类对象
	 */
	private DownLoadDBHelper dbHelper = null;
	 
	/**
	 * 防止CPU休眠的wakelock
	 */
	private PowerManager.WakeLock wakeLock = null;
	
	/**
	 * 防止wifi休眠的锁
	 */
	private WifiManager.WifiLock mWifiLock = null;
	
	/**
	 * 新增下载任务的广播接受器
	 */
	private NewTaskAddBroadCast mNewTaskAdd = new NewTaskAddBroadCast();

	/**
	 * 下载主apk的任务
	 */
	private DownLoadPackageThread mDownLoadApkTask = null;
	
	/**
	 * WiFiManager 用于锁住wifi
	 */
	private WifiManager mWifiManager;
	
	/**
	 * 网络状态改变接收器
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
	   		{
				ConnectivityManager cm =
                        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				   if(cm == null)
			            return; 
				   
				   // With no active network the receiver returns, so the loop is only woken while
				   // some network is active.
				   NetworkInfo nInfo = cm.getActiveNetworkInfo();
				   if(nInfo==null)
					   return;    
				   NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				   // Both branches make the same call. The branch only decides whether the
				   // ConnectivityManager reports a mobile or a Wi-Fi NetworkInfo at all.
				   if(mobileInfo != null)
				   {
					   notifyMainThreadWork();
				   }
				   else
				   {
					   NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					   if(wifiInfo != null)
					   {
						   notifyMainThreadWork(); 
					   }
				   }    
	   		}
		}};
		
	/**
	 * 服务对象
	 */
	private SolranoDownLoadService mSolranoDownLoadService = null;
	
	/**
	 * 服务绑定器
	 */
	private SolranoDownLoadServiceBinder mSolranoDownLoadServiceBinder = new SolranoDownLoadServiceBinder();
	/**
	 * 服务是否关闭
	 */
	private boolean isStop = false;
	
	/**
	 * 线程的wait 对象
	 */
	private Object mWaitLock = new Object();
	/**
	 * 主线程检查是否有任务之前置为true,直到被notify或醒来,提供于在新增任务的时候notify
	 * 控制是否需要notify主线程
	 */
	private boolean isMainThreadStop = false;
	
	/**
	 * Blocks the caller on mWaitLock until notifyMainThreadWork runs or the thread is interrupted;
	 * a notify that came after the loop set the flag, before the wait, clears the flag so the
	 * wait is skipped.
	 */
	public void setMainThreadSleep()
	{
		synchronized (mWaitLock) {
			try {
				if(isMainThreadStop)
					mWaitLock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
				// keeps the interrupt so the loop's sleep ends too and the loop exits
				Thread.currentThread().interrupt();
			}
		}
	}
	
	/**
	 * Notifies only when the loop thread has marked itself checking or waiting, so broadcasts that
	 * arrive while it is busy do nothing.
	 */
	public void notifyMainThreadWork()
	{
		synchronized (mWaitLock) {
			if(isMainThreadStop) {
				isMainThreadStop = false;
				mWaitLock.notifyAll();
			}
		}
	}
	
	/**
	 * 主线程 用于管理下载任务,使得下载任务在网络环境一直存在的时候永远不会停止
	 */
	private Thread MainThread = new Thread(new Runnable(){

	public void run() {
		while(isStop == false)
		{
			Log.i(TAG,"Main thread running !");
			try {
				LinkedList<DownLoadTask> downlist = DownLoadManager.getmDownLoadList();

				// A package task that began but stopped before finishing is handed back to the
				// manager on every pass until it reports finished.
				if(mDownLoadApkTask != null && mDownLoadApkTask.isFinish() == false && mDownLoadApkTask.isStop() == true)
				{
					Log.i(TAG,"down load apk  running !");
					LogUtil.writeLog(" mDownLoadApkTask is rerunning !");
					mDownLoadManager.addTask(mDownLoadApkTask);
				}
				
				/**
				 * 用于当没有下载任务的时候 停止主线程,进入等待状态
				 */
				synchronized (mWaitLock) {
					// The flag is raised before the checks below. A notify arriving between here
					// and setMainThreadSleep clears it, so the wait is skipped instead of missing
					// that wake-up.
					isMainThreadStop = true;
				}
				// The loop waits when the list is empty or missing, when there is no network, or
				// when both the failed and running thread counts are zero.
				if(downlist==null || downlist.size() == 0 
						|| SystemUtil.isNetworkAvilable(mContext)== false
						|| (mDownLoadManager.getDownLoadFailThreadNum() == 0 && mDownLoadManager.getDownLoadThreadNum() == 0))
				{
					Log.i(TAG,"Main thread stopping !");
					setMainThreadSleep();
				}
				
				isMainThreadStop = false;
				// Paces the passes. The interrupt from onDestroy makes this throw; the catch below
				// swallows it, and the loop then ends because isStop is already true.
				Thread.sleep(5000);
				// Only tasks flagged as failed are restarted. The running thread count is read
				// again for each task before comparing it with the limit of 5.
				for(int i= 0 ; i < downlist.size() ; i++)
				{
					DownLoadTask mTask = downlist.get(i);
					if(mTask.isDownLoadFail())
					{
						if(mDownLoadManager.getDownLoadThreadNum() < 5)
						{	
							//更新成下载中状态 
							mTask.setDownLoading();
							mDownLoadManager.excuteTask(mTask);
							Log.i(TAG,"MainTask add new task....");
							mTask.notifyDataChange(true);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		}});
	

	public Handler getmHandler() {
		return mHandler;
	}

	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	public Context getmContext() {
		return mContext;
	}

	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}

	public DownLoadManager getmDownLoadManager() {
		return mDownLoadManager;
	}

	public void setmDownLoadManager(DownLoadManager mDownLoadManager) {
		this.mDownLoadManager = mDownLoadManager;
	}

	public DownLoadDBHelper getDbHelper() {
		return dbHelper;
	}

	public void setDbHelper(DownLoadDBHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mSolranoDownLoadServiceBinder;
	}
	
	/**
	 * 初始化下载管理器 把数据库中的下载任务添加加下载管理器队列中
	 */
	public void init_downLoad_manager()
	{
		if(dbHelper == null)
			return;
		SQLiteDatabase sdb = dbHelper.getReadableDatabase();
		if(sdb==null)
			return;

		//查找所有的项目
		Cursor c=sdb.rawQuery("select romId, romName,romVersion," +
				"romDate,romUrl,romImg,romLength,romState,romDownLoadSize"
				+",romLocalpath,romUpLoad"
				+" from downloadinfo ",null);
		if(c!=null)
		{
			LinkedList<DownLoadTask> list = DownLoadManager.getmDownLoadList();
			LinkedList<DownLoadTask> finishlist = DownLoadManager.getmFinishList();
			// Both shared lists are emptied first, so reloading replaces the tasks in memory
			// rather than adding them twice.
			list.clear();
			finishlist.clear();
			c.move(-1);
			while(c.moveToNext() && c!=null)
			{
				int romId=c.getInt(c.getColumnIndex("romId"));
				String romName=c.getString(c.getColumnIndex("romName"));
				String romVersion=c.getString(c.getColumnIndex("romVersion"));
				String romDate=c.getString(c.getColumnIndex("romDate"));
				String romUrl = c.getString(c.getColumnIndex("romUrl"));
				String romImg = c.getString(c.getColumnIndex("romImg"));
				int romLength = c.getInt(c.getColumnIndex("romLength"));
				int romState = c.getInt(c.getColumnIndex("romState"));
				//状态2和4恢复为状态1
				if(romState == DownLoadTask.DOWNLOADING || romState == DownLoadTask.DOWNLOADPAUSE)
					romState = DownLoadTask.DOWNLOADWAIT;
				int romDownLoadSize = c.getInt(c.getColumnIndex("romDownLoadSize"));
				String romLocalpath = c.getString(c.getColumnIndex("romLocalpath"));
				int romUpLoad=c.getInt(c.getColumnIndex("romUpLoad"));
				DownLoadTask task = new DownLoadTask(dbHelper, romState, romId,
						romUrl,romName,romLength,romDate,
						romImg, romVersion, romDownLoadSize);
				task.setLocalPath(romLocalpath);
				task.setRomUpLoad(romUpLoad);
				
				File newFile = romLocalpath == null ? null : new File(romLocalpath);
				// A row whose local path is null or whose file no longer exists is dropped from
				// both lists. Only rows with a file on disk are restored.
				if(newFile==null || !newFile.exists())
					;
				else
				{
					//状态6的任务放入已完成列表
					if(romState == DownLoadTask.DOWNLOADFINISH)
						finishlist.add(task);
					else
						list.add(task);
				}	
			}
			c.close();
		}
		// The database is closed after the cursor, which must be read in full before this point.
		sdb.close();
	}
	
	/**
	 * 服务创建时的 回调方法
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		mContext = this.getApplicationContext(); 
		
		mDownLoadManager = DownLoadManager.getInstance(mContext);
		
		dbHelper = DownLoadDBHelper.getInstance(mContext);
		
		//初始化下载管理器
		init_downLoad_manager();
		
		// The package task is created after the reload, so the list clear in init_downLoad_manager
		// cannot remove it.
		mDownLoadApkTask = new DownLoadPackageThread(dbHelper,mContext);
		mDownLoadManager.addTask(mDownLoadApkTask);
		acquireWakeLock();
		AcquireWifiLock();
		
		//主线程开始执行
		MainThread.setDaemon(true);
		MainThread.start();
		//注册wifi网络改变监听
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, mFilter);
		//注册 新增下载任务监听
		registerReceiver(mNewTaskAdd, new IntentFilter(NewTaskAddBroadCast.Action));
	}
	
	/**
	 * 服务停止的时候 立刻回收主线程
	 * 关闭所有下载任务,和释放所有数据库资源
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.i(TAG,"main service stop !");
		
		releaseWakeLock();
		releaseWifiLock();
		unregisterReceiver(mReceiver);
		unregisterReceiver(mNewTaskAdd);
		
		if(mDownLoadManager != null)
		{
			mDownLoadManager.closeAllTask();
			mDownLoadManager.destory();
		}
		if(dbHelper != null)
			dbHelper.close();
		// The flag is set before the interrupt so the loop sees it once its wait or sleep ends.
		// The interrupt in setMainThreadSleep is re-raised, which makes the 5-second sleep throw
		// at once.
		isStop = true;
		//唤醒可能处于等待中的主线程
		MainThread.interrupt();
		
		try {
			// Blocks onDestroy until the loop thread has left run.
			MainThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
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

	/**
	 * 获取系统锁 防止CPU 休眠
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			// lock
			PowerManager pm = (PowerManager) this
					.getSystemService(Context.POWER_SERVICE);
			// With ON_AFTER_RELEASE added to the partial lock, turning reference counting off
			// means the single release in releaseWakeLock frees it.
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
					|PowerManager.ON_AFTER_RELEASE, this.getClass()
					.getCanonicalName());
			wakeLock.acquire();
			wakeLock.setReferenceCounted(false);
		}
	}

	/**
	 * 释放系统锁,在服务停止时调用
	 */
	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld() == true) {
			wakeLock.release();
			// Clearing the field lets a later acquireWakeLock build a new lock.
			wakeLock = null;
		}
	}
	
	/**
	 * 创建wifi锁 
	 * wifi锁 用于防止wifi休眠的锁
	 * @param lockName
	 */
	public void createWifiLock(String lockName)
	{
		mWifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		this.mWifiLock = mWifiManager.createWifiLock(lockName);
	}
	
	/**
	 * 锁定wifi 如果没有创建wifi锁 则采用默认的wifi锁
	 */
	public void AcquireWifiLock()
	{
		// The lock is created only once and reused, since releaseWifiLock keeps the field set.
		if(mWifiLock==null)
		{
			createWifiLock("BaseWifiLock");
		}
		mWifiLock.acquire();
		mWifiLock.setReferenceCounted(false);
	}
	
	/**
	 * 释放wifi锁 该方法应调用在服务结束的时候调用
	 */
	public void releaseWifiLock()
	{
		if(mWifiLock!=null && mWifiLock.isHeld()==true)
		{
			mWifiLock.release();
		}
	}
	
	/**
	 * 接收新增下载任务的广播
	 */
	public class NewTaskAddBroadCast extends BroadcastReceiver
	{
		/**
		 * Senders must use this exact action string for notifyMainThreadWork to run.
		 */
		public static final String Action = "solrano_new_down_load_task_add";
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null && intent.getAction().equals(Action))
			{
				notifyMainThreadWork();
			}
		}
	}
	
	public class SolranoDownLoadServiceBinder extends Binder
	{
		public SolranoDownLoadService getService()
		{
			// Clients that bind get the running service instance and call its methods directly.
			return SolranoDownLoadService.this;
		}
	}

}
