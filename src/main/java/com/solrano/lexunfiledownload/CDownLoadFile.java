package com.solrano.lexunfiledownload;

import java.io.Serializable;

/**
 * One row of t_file; state 6 means downloading and 7 means finished, as queried by
 * CDownLoadManager.
 */
public class CDownLoadFile implements Serializable{
	
	private static final long serialVersionUID = 4704301609675598997L;
	public String fileUrl;
	public int fileid;
	public long totalsize;
	public long downsize;
	public int state;
	public String fileName; 
	public String SavePath; 
	
}
