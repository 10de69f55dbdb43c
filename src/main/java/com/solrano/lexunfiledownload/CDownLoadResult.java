package com.solrano.lexunfiledownload;

/**
 * Mutable holder for a download's state, sizes, speed and message.
 */
public class CDownLoadResult {
	public int downstate;
	public long TotalSize;
	public long downSize;
	public long speed;
	public String returnMsg;
}
