/*
 * Keeps the SolranoFileDownLoad objects that do the actual transfers and lets callers find, start
 * and stop them by URL. addNewMutiDownLoadTask builds each task with the shared
 * mSolranoDownLoadCallBack. That callback copies size, speed and state reports onto the
 * DownLoadTask entries held by DownLoadManager. When a report carries state 4, the callback drops
 * the matching entry from both lists. The only shared state is mDownLoadList, reached through the
 * single object returned by getInstance.
 */
package com.android.solrano.mutidownLoad;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.android.solrano.download.DownLoadManager;
import com.android.solrano.download.DownLoadTask;
import com.android.solrano.util.LogUtil;
import com.solrano.lexunfiledownload.SolranoFileDownLoad;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;

/**
 * Singleton that tracks SolranoFileDownLoad tasks by URL. The list is a plain ArrayList and only
 * removMutiTask is synchronized, so adds, lookups and iteration from other threads are not
 * coordinated.
 */
public class MutiDownLoadManager {

	public String TAG = "MutiDownLoadManager";
	private static  MutiDownLoadManager mMutiDownLoadManager = null;
	/**
	 * Holds tasks in insertion order and allows duplicates, so the URL lookups below return the
	 * first match.
	 */
	private ArrayList<SolranoFileDownLoad> mDownLoadList = null; 

	private MutiDownLoadManager(){
		if(mDownLoadList == null)
		{
			mDownLoadList = new ArrayList<SolranoFileDownLoad>();
			mDownLoadList.clear();
		}
	}
	
	
	/**
	 * Creates the instance lazily on the first call; every later call returns that same object.
	 */
	public static MutiDownLoadManager getInstance(){

		if(mMutiDownLoadManager == null)
		{
			mMutiDownLoadManager = new MutiDownLoadManager();
		}
		return mMutiDownLoadManager;
	}
	


	/**
	 * Null tasks are ignored, and no URL check is made, so adding a second task for a URL already
	 * present leaves the earlier task as the one lookups find.
	 */
	public void  addMutiTask(SolranoFileDownLoad task)
	{

		if(task != null && mDownLoadList != null)
		{
			mDownLoadList.add(task);
		}
	}
	
	/**
	 * 判定当前任务是否存在 通过url进行判定
	 * @param downLoadUrl
	 */
	public boolean isExistTaskByUri(String downLoadUrl)
	{
		
		boolean isReturn = false;
		
		// A null URL returns false without scanning; otherwise the scan stops at the first task
		// whose downLoadFileUrl equals the argument.
		if(downLoadUrl != null)
		{
			for(SolranoFileDownLoad df:mDownLoadList)
			{
				if(df.downLoadFileUrl.equals(downLoadUrl))
				{
					isReturn = true;
					break;
				}
			}
		}
		
		return  isReturn;
		
	}


	
	/**
	 * 根据url 获取下载任务
	 * @param downLoadUrl　也就是任务唯一标识
	 */
	public SolranoFileDownLoad getDownLoadTaskByUrl(String downLoadUrl)
	{
		// Returns null for a null URL or when nothing matches; startTask, stopTask and the state 4
		// branch all check for that.
		SolranoFileDownLoad mSolranoFileDownLoad = null;
		
		if(downLoadUrl != null)
		{
			for(SolranoFileDownLoad df:mDownLoadList)
			{
				if(df.downLoadFileUrl.equals(downLoadUrl))
				{
					mSolranoFileDownLoad = df;
					break;
				}
			}
		}
		
		return  mSolranoFileDownLoad;
	}
	

	
	/**
	 * 开始下载某一个任务
	 * @param downLoadUrl
	 */
	public void startTask(String downLoadUrl)
	{
		SolranoFileDownLoad ldown = getDownLoadTaskByUrl(downLoadUrl);
		if(ldown != null)
		{
			// Skips the call when fileState is 1, the only value stopTask acts on, so for any
			// given fileState exactly one of the two methods does something.
			if(ldown.fileState != 1)
			{
				ldown.StartDownLoad();
			}
			
		}
	}
	
	/**
	 * 停止某一个任务
	 * @param downLoadUrl
	 */
	public void stopTask(String downLoadUrl)
	{
		SolranoFileDownLoad ldown = getDownLoadTaskByUrl(downLoadUrl);
		if(ldown != null)
		{
			
			if(ldown.fileState == 1)
			{
				ldown.stopdownload();
			}
		}
	}

	
	/**
	 * 设置所有的任务通信
	 * @param lDownLoadCallBack
	 */
	public void setDownLoadCallBack(SolranoDownLoadCallBack lDownLoadCallBack){
		// Only tasks already in the list get this callback; tasks added afterwards do not, and an
		// empty list makes this a no-op.
		if(mDownLoadList != null && mDownLoadList.size() > 0)
		{
			for(SolranoFileDownLoad df:mDownLoadList)
			{
				df.addDownLoadCallBack(lDownLoadCallBack);
			}
		}
		
	}
	

	 /**
      * 增加一个新的下载任务
      * @param aDownLoadTestPath
      * @param aSaveFileName
      * @param afileUrl
      * @param aContext
      * @param appPool
      * @param aApp
      */
     public void addNewMutiDownLoadTask(String aDownLoadTestPath,String aSaveFileName ,String afileUrl, Context aContext ,ExecutorService appPool,Application aApp)
     {
    	 // Each new task reports to mSolranoDownLoadCallBack, which mirrors progress into
    	 // DownLoadManager's DownLoadTask list by matching URLs.
    	 SolranoFileDownLoad ldown = new SolranoFileDownLoad(aDownLoadTestPath,aSaveFileName, afileUrl,aContext, appPool, aApp,mSolranoDownLoadCallBack);
    	 addMutiTask(ldown);
     }
     //  stop whole downLoad
	public void stop() 
	{
		// Unlike stopTask, calls stopdownload on every task whatever its fileState.
		if(mDownLoadList != null && mDownLoadList.size() > 0)
		{
			for(SolranoFileDownLoad df:mDownLoadList)
			{
				df.stopdownload();
			}
		}
		 
	}
	
	
	public SolranoDownLoadCallBack mSolranoDownLoadCallBack = new SolranoDownLoadCallBack(){

		/*
		 * 当前下载失败后回调的函数
		 * 1,设置当前这个下载任务的数据 
		 * 2,调用上层函数进行逻辑的调用这里暂时什么都不作 
		 */
		@Override
		public void onDownLoadFailure(String downLoadUrl, int state,	String errMsg) {
			// Only state 5 marks a failure, and the loop does not break, so every DownLoadTask
			// carrying this URL is updated.
			LinkedList<DownLoadTask> listTaskInfo = DownLoadManager.getmDownLoadList();
			if(downLoadUrl != null)
			{
			  // 判断当前这个状态 是否属于下载失败
			  for(DownLoadTask item:listTaskInfo)
			  {
				  if(downLoadUrl.equals(item.getRomUrl())&& (state== 5))
				  {
				      item.setDownLoadFail(); 
				      item.setmErrMessageId(errMsg);
				  }
				  
			  }
				
			}
		
		}


		@Override
		public void onDownLoadFinish(String downLoadUrl, int state,	long downSize) {
			
		}


		@Override
		public void onDownLoadPause(String downLoadUrl, int state) {
			
		}


		@Override
		public void onDownLoadStart(String downLoadUrl) {
           // 将目前的管理下载列表中的任务进行一个初始化
			Log.i(TAG, "downLoadUrl start download");
			LinkedList<DownLoadTask> listTaskInfo = DownLoadManager.getmDownLoadList();
			if(downLoadUrl != null)
			{
		     for(DownLoadTask item:listTaskInfo)
		     {
		    	 if(downLoadUrl.equals(item.getRomUrl()))
		    	 {
		    		 // Each matching entry is reset by init_record before doUpLoad runs.
		    		 item.init_record();
		    		 item.doUpLoad();
		    	 }
		    	 
		     }	
			}
		
		}


		@Override
		public void onDownLoadStop(String downLoadUrl, int state) {
			
		}


		@Override
		public void onDwonLoad(String downLoadUrl, int state, long downSize,
				long lTotalSize, long lspeed, long fileId) {
			LogUtil.writeLog("downLoadUrl = "+downLoadUrl +" state = "+state +" downSize="+downSize +" lTotalSize = "+lTotalSize +" lspeed ="+lspeed +" fileId= "+fileId);
			LinkedList<DownLoadTask> listTaskInfo = DownLoadManager.getmDownLoadList();
			if(downLoadUrl != null)
			{
		     for(DownLoadTask item:listTaskInfo)
		     {
		    	 if(downLoadUrl.equals(item.getRomUrl()))
		    	 {
		    		 // Size, total and speed are copied on every report before the state checks,
		    		 // and each state is tested by a separate if, so only the branch equal to
		    		 // state takes effect.
		    		 item.setDownSize(downSize);
		    		 item.setRomSize(lTotalSize);
		    		 item.mSpeed = lspeed;
		    		 // 1 下载中
		    		 if(state == 1)
		    		 {
		    			 item.setDownLoading(); 
		    		 }
		    			
		    		 
		    		 // 2 暂停
		    		 if(state == 2)
		    		 {
		    			 item.setPuse();
		    		 }
		    		 

		    		 // 3 等待下载
		    		 if(state == 3)
		    		 {
		    			item.SetWaitForDownLoad(); 
		    		 }
		    		 
		    		 // 4 下载完成
		    		 if(state == 4)
		    		 {
		    			SolranoFileDownLoad df = getDownLoadTaskByUrl(downLoadUrl)	;
		    			 
		    			// The local path joins SavePath and fileName with a slash, so SavePath dl
		    			// and fileName a.zip give dl/a.zip. With no matching transfer object or
		    			// file record, the path is left unchanged.
		    			if(df != null && df.downloadfile != null)
	        			{
		    				LogUtil.writeLog("df.downloadfile.SavePath+df.downloadfile.fileName = "+df.downloadfile.SavePath+df.downloadfile.fileName);
		    				LogUtil.writeLog("df.downloadfile.SavePath+ /+df.downloadfile.fileName = "+df.downloadfile.SavePath+ "/"+df.downloadfile.fileName);
		    				// 当前要在这里设置这个路径信息
		    				item.setLocalPath(df.downloadfile.SavePath+"/"+df.downloadfile.fileName);	
	        			}
		    			
		    			
		    			if(mDownLoadList != null && df != null)
		    			{
		    				// Removes the SolranoFileDownLoad entry, so later lookups by this URL
		    				// return null.
		    				mDownLoadList.remove(df);
		    			}
		    			
		    			// The DownLoadTask is marked finished and handed to DownLoadManager.remove
		    			// only after its transfer object has been taken out of mDownLoadList
		    			// above.
		    			item.setFinish();
		    			DownLoadManager.remove(item);
		    		 }
		    		 // 5 下载失败
		    		 if(state == 5)
		    		 {
		    			item.setDownLoadFail(); 
		    		 }
		    	 }
		    	 
		     }	
			}
		
		
		}
		
	};


	/**
	 * 从当前下载任务的列表中移除一个任务
	 * @param task
	 */
	public synchronized void removMutiTask(SolranoFileDownLoad task) {
		
     // Does nothing for a null task or an empty list, and contains is checked first, so removing a
     // task that is not listed is a no-op.
     if(task != null && mDownLoadList != null && mDownLoadList.size() > 0)
     {
    	 if(mDownLoadList.contains(task))
    	 {
    		 mDownLoadList.remove(task);
    	 }
     }
		
	}
	
}
