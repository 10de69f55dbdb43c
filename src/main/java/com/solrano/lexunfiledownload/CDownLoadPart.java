/*
 * Serializable mirror of one t_filepart row: a byte range of a download, its progress, its temp
 * file location and its order within the file.
 */
package com.solrano.lexunfiledownload;

import java.io.Serializable;

public class CDownLoadPart implements Serializable{

	private static final long serialVersionUID = 316383735171153510L;
	public int fileid;
	public int partId;
	public long startPosition;
	public long endpostion;
	public long partTotal;
	public long downsize;
	public String partTempfilename;
	public String partTempSavePath;
	public int ordernum;
	public int isOK; 
	
}
