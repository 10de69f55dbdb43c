package com.solrano.lexunfiledownload;

import java.io.Serializable;

/**
 * One row of t_file. CDownloadDB.getDownLoadFileList takes the rows in one state (1 to 5, where 4
 * is finished) or, for any other number, every row.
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
