package com.android.solrano.mutidownLoad;

/**
 * 多任务下载时候使用的回调函数
 */
public interface SolranoDownLoadCallBack {

	/**
	 * 下载过程中需要回调通知的数据
	 * @param downLoadUrl 当前所下载的任务的url
	 * @param downSize 下载大小
	 * @param state 当前下载的状态
	 * @param lspeed 下载速度
	 */
	public void onDwonLoad(String downLoadUrl,int state,long downSize,long lTotalSize,long lspeed,long fileId);
	
	/**
	 * 下载完成时候回调的数据
	 * @param downLoadUrl 当前下载的任务的url
	 * @param state 返回的状态
	 */
	public void onDownLoadFinish(String downLoadUrl ,int state,long lfileSize);
	
	/**
	 * 下载失败后 回调的数据
	 * @param downLoadUrl 当前下载的任务的url
	 * @param state 失败返回的状态
	 */
	public void onDownLoadFailure(String downLoadUrl,int state,String errMsg);
	
	/**
	 * 下载暂停
	 * @param downLoadUrl 当前下载的暂停url
	 * @param state 当前的状态
	 */
	public void onDownLoadPause(String downLoadUrl,int state);
	
	/**
	 * 下载停止
	 * @param downLoadUrl 当前下载的停止的url
	 * @param state 状态
	 */
	public void onDownLoadStop(String downLoadUrl,int state);
	
	
	/**
	 * 开始下载
	 * @param downLoadUrl
	 */
	public void onDownLoadStart(String downLoadUrl);

}
