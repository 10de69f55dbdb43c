/*
 * Wraps CDownloadDB queries, plus java.io.File deletes and renames, for the downloader's records.
 * Each method makes a fresh CDownloadDB and passes the Application to it; the Context arguments
 * are accepted but never read. Deletions touch disk first, then the database. A file's path is
 * SavePath, a separator and fileName, while part temp files join partTempSavePath and
 * partTempfilename directly.
 */
package com.solrano.lexunfiledownload;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CDownLoadManager {

	/***********************查询下载完成***************************/
	public List<CDownLoadFile> getAllDownLoadedFile(Application app,Context acontext){
		CDownloadDB db = new CDownloadDB();
		return db.getDownLoadFileList(app, 4);//下载完毕
	}
	/***********************查询下载中***************************/
	public List<CDownLoadFile> getAllDownLoadingFile(Application app,Context acontext){
		CDownloadDB db = new CDownloadDB();
		return db.getDownLoadFileList(app, 6);//下载中
	}
	
	/*******************删除已经下载完成的文件******************************/
	public void deleteAllDownLoadedFile(Application app,boolean isDeleteFile,Context acontext){
		List<CDownLoadFile> reList= new ArrayList<CDownLoadFile>();
		CDownloadDB db = new CDownloadDB();
		reList = db.getDownLoadFileList(app, 4);//下载完毕
		// When isDeleteFile is set, the file on disk is removed before its record.
		for (int i = 0; i< reList.size(); i++) {
			CDownLoadFile file = reList.get(i);
			if(isDeleteFile){//是否需要删除文件
				DeleteFile(file.SavePath+File.separator+file.fileName);
			}
			//删除数据库记录
			db.deleteFile(app, file.fileid);
		}
	}
	
	/*******************删除文件******************************/
	public void DeleteFile(String FilePathAndName){
		File f = new File(FilePathAndName);
		// File.delete returns false rather than throwing when the file is missing, and that result
		// is dropped, so deleting an absent file is silent.
		f.delete();
	}
	
	/*******************根绝文件id查询详细信息******************************/
	public CDownLoadFile detailDownLoadFile(Application app,int fileid,Context acontext){
		CDownloadDB db = new CDownloadDB();
		return db.getDownLoadFileinfo(app, fileid);
	}
	
	/*******************UPDATE文件TOTALSIZE******************************/
	public void updatedownfiletotalsize(Application app,int fileid,long totalsize)
	{
		CDownloadDB db = new CDownloadDB();
		db.updatedownfiletotalsize(app, fileid, totalsize);
	}
	
	
	/*******************删除已经下载完成的文件,下载文件中的文件******************************/
	public void deleteDownFile(Application app,int fileid,Context acontext,boolean isDeleteFile){
		CDownLoadFile file = new CDownLoadFile();
		CDownloadDB db = new CDownloadDB();
		// The fileid stored in the looked-up row, not the argument, is the one whose record gets
		// deleted.
		file = db.getDownLoadFileinfo(app, fileid);
		if(isDeleteFile){//是否需要删除文件
			DeleteFile(file.SavePath+File.separator+file.fileName);
		}
		//删除数据库记录
		db.deleteFile(app, file.fileid);
	}
	
	/*******************文件重命名******************************/
	public boolean RenameFile(Application app,Context acontext,int fileid,String newfileName){
		CDownloadDB db = new CDownloadDB();
		CDownLoadFile oldfile = new CDownLoadFile();
		oldfile = db.getDownLoadFileinfo(app, fileid);
		// An unchanged name counts as success with no disk or database change.
		if(newfileName.equals(oldfile.fileName)){//名字一样
			return true;
		}
		else{
			// The record takes the new name only once the disk file has it, so a failed disk rename
			// returns false and leaves the old name stored.
			CDownLoadFile newfile = new CDownLoadFile();
			newfile = db.getDownLoadFileinfo(app, fileid);
			File oldf = new File(oldfile.SavePath+File.separator+oldfile.fileName);
			if(oldf != null){
				File newf = new File(newfile.SavePath+File.separator+newfileName);
				// An existing file at the target name makes the rename fail instead of overwriting
				// it.
				if(!newf.exists()){
					if(oldf.renameTo(newf)){
						db.renameFile(app, fileid, newfileName);
						return true;
					}
					else
					{
						return false;
					}
				}
				else{
					return false;
				}
			}else{
				return false;
			}
		}
		
	}
	
	
	/*******************返回空的下载文件信息******************************/
	public CDownLoadFile getDownLoadFile(Context context,String fileUrl)
	{
		// Returns an empty record; fileUrl and context are not used, so the caller must fill every
		// field.
		return new CDownLoadFile();
	}
	
	/*******************删除正在下载的文件,下载文件中的文件******************************/
	//过程：1、删除part缓存文件 2、删除第一个part的保存路径 3、删除part记录 4、删除文件记录
	public void deleteDownLoadingFile(Application app,String fileurl,Context acontext){
		List<CDownLoadFile> reList= new ArrayList<CDownLoadFile>();
		CDownloadDB db = new CDownloadDB();
		//按url查询fileid
		int fileid = db.getFileidByDownLoadFileUrl(app, fileurl);		
		//根据fileid查询文件信息
		CDownLoadFile newfile = new CDownLoadFile();
		newfile = db.getDownLoadFileinfo(app, fileid);
		List<CDownLoadPart> listpart = new ArrayList<CDownLoadPart>();
		listpart = db.getDownLoadFilePartList(app,fileid);
		CDownLoadPart part = new CDownLoadPart();
		//删除partfile缓存文件
		for (int i = 0; i< listpart.size(); i++) {
			part = listpart.get(i);
			// Path and name are joined with no separator, so partTempSavePath has to end with one
			// for this to reach the temp file.
			DeleteFile(part.partTempSavePath+part.partTempfilename);
		}
		//删除第一个part的保存路径
		if(listpart!=null && listpart.size()>0){
			part = listpart.get(0);
			if(part!=null){
				// File.delete removes a directory only once it is empty, which is why the loop
				// above deletes the temp files first.
				DeleteFile(part.partTempSavePath);
			}
		}
		//删除part记录
		db.deletepart(app, fileid);
		//删除文件记录
		db.deleteFile(app, fileid);
	}

	
}
