/*
 * Downloads one HTTP file as several parallel byte ranges over raw sockets and keeps resumable
 * progress in a local database. The constructor looks up or creates the record for the URL. A
 * background thread then probes the size with a Range request, splits the file into ThreadCount
 * ranges with one temp file each, and queues one worker per unfinished range on the shared pool.
 * Workers write into their temp files under a shared lock, add to DownLoadSize and report
 * progress; the worker that sees the total reached joins the temp files into the target and marks
 * the record done. Callers get state codes through the callback (1 progress, 2 stopped, 4
 * finished, 5 error), and downLoadState is the run flag that stopping, missing network and any
 * worker failure clear.
 */
package com.solrano.lexunfiledownload;

import android.app.Application;
import android.content.Context;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.solrano.mutidownLoad.SolranoDownLoadCallBack;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 
 * <p>Title: 下载引擎</p>
 *
 */
public class SolranoFileDownLoad {
	/**
	 * Default only: the constructor sets it to 9, and dePartFile splits the file into exactly this
	 * many ranges.
	 */
	public int ThreadCount = 1;//要启用的线程数
	public String DownLoadPath = "SolranoDownLoad";//下载保存路径
	public int DownLoadMode = 0; //下载模式，1为多线程模式
	public String downLoadFileUrl;
	public int MinSize = 1024*200; // 200k
	/**
	 * When true, stack traces and progress lines are logged; most logging is gated by it.
	 */
	public boolean isTest = false;
	public boolean isReset = false;
	
	/**
	 * Used only to build and save a fresh record when the URL has none or its record is in error
	 * state 5; dfile is then reread from the database.
	 */
	public CDownLoadFile downloadfile ;
	/**
	 * Working copy of the record, reread from the database in initDownLoadData, callback(4) and
	 * finishDownLoad, so database changes show here only after such a reread.
	 */
	public CDownLoadFile dfile ;//下载文件基本信息

	/**
	 * Ranges of the file, each with start and end offsets, bytes done and its own temp file;
	 * loaded from the database before StartDownLoad and again before merging.
	 */
	public List<CDownLoadPart> listpart;
	public Context context;
	
	/**
	 * Set by the constructor when a usable record already exists, so initDownLoadData skips the
	 * size probe and the split and resumes from the stored parts.
	 */
	public boolean isDownlaodFileExist;//下载中的文件自动在列表中读取

	/**
	 * Run flag that workers read before connecting and after each chunk; stopdownload,
	 * checkNetwork without a network and any failing worker clear it, and the other workers then
	 * stop at their next chunk.
	 */
	public boolean downLoadState; //1:true:正在下载, 0:false:已经停止,但还没真正全部停止
	
	public ExecutorService pool;
	
	public Application app;
	
	/**
	 * Workers queued or running; each one removes itself when its run ends.
	 */
	public List<downLoadOnePartThread> listThread;
	
	public long TotalSize;//文件总大小
	/**
	 * Sum of bytes written by all workers, added inside lock; workers and callback(4) clamp it to
	 * TotalSize.
	 */
	public volatile long DownLoadSize;//全部已完成下载大小
	public int fileState; // 0 无此文件 1等待中,2暂停，3：下载中，4：已完成,5:出错
	/**
	 * Static, so each new instance replaces the one object that all instances see.
	 */
	public static CDownLoadResult tresult; 
	
	public long downSpeed; //下载速度，每秒字节
	
	/**
	 * Speed sample: DownLoadSize and time at the last speed update, used by caluDownloadSpeed.
	 */
	public long uDownLoadSize;//上个已完成下载长度 
	
	/**
	 * Serializes seek and write, progress updates, the completion check and the merge among
	 * workers.
	 */
	private final Lock lock;//线程锁
	
	public long uTime;//上个结点时间 
	public long nTime;//现在时间
	
	private final CDownloadDB db;
	/**
	 * 30 KB, used both as the socket read buffer and as the chunk size of each write.
	 */
	private final int BUFFER_SIZE = 1024*30; 
	
	public SolranoDownLoadCallBack mSolranoDownLoadCallBack = null;
	
	/**
	 * Text passed to onDownLoadFailure with state 5; set when there is no network and on temp file
	 * errors.
	 */
	public String returnMsg;
	
	public boolean mHaveNet;
	public String mAPNType;
	public String mNetType;
	public boolean isWifi;

	public interface OnReceiverMessage {
		public void onReceiverMessage(Message message);		
	}
	
	private OnReceiverMessage mOnReceiver;
	/**
	 * Builds or resumes the record for the URL and starts initialization on a new thread, so it
	 * returns before any network work. A non-null filename names the saved file; otherwise the
	 * last URL segment is used.
	 */
	public SolranoFileDownLoad(String aDownLoadPath,String filename, String adownLoadFileUrl, Context acontext, ExecutorService apool,
			Application aapp,SolranoDownLoadCallBack aSolranoDownLoadCallBack) {
		super();
		ThreadCount = 9;
		this.DownLoadPath = aDownLoadPath;
		this.DownLoadMode = 1;
		this.downLoadFileUrl = adownLoadFileUrl;
		this.context = acontext;
		this.downLoadState = false;
		tresult = new CDownLoadResult();
		this.pool = apool;
		this.app = aapp;
		this.listThread = Collections.synchronizedList(new ArrayList<SolranoFileDownLoad.downLoadOnePartThread>());
		this.listpart = new ArrayList<CDownLoadPart>();
		this.downSpeed = 0;
		this.uTime = System.currentTimeMillis();
		this.nTime = System.currentTimeMillis();
		this.returnMsg = "";
		this.mSolranoDownLoadCallBack = aSolranoDownLoadCallBack;
		db = new CDownloadDB();
		lock = new ReentrantLock();
		isDownlaodFileExist = false;
		// Lookup failures are swallowed; the check below reads dfile fields right after.
		try {
			dfile = db.getDownLoadFileinfo(app, this.downLoadFileUrl);
		} catch (Exception edb){	
			
		}
		// A record with no file name or in error state 5 is replaced by a new one with zero sizes
		// and paused state 2, so a failed download starts over with a fresh size probe.
		if(dfile.fileName == null || dfile.state == 5){
			downloadfile = new CDownLoadFile();
			downloadfile.fileid = 0;
			
			if(filename != null){
				downloadfile.fileName = filename;
			}else{
				//把URL中文件名截取出来
				downloadfile.fileName = getFileNameByHttpUrl(downLoadFileUrl);
			}
			downloadfile.fileUrl = downLoadFileUrl;
			downloadfile.downsize = 0L;
			downloadfile.totalsize = 0L;
			downloadfile.state = 2;
			downloadfile.SavePath = DownLoadPath;
			db.DownLoadFile_save(app, downloadfile);
	
		}else{
			isDownlaodFileExist = true;//下载中的文件自动在列表中读取
		}
		//重读本地数据
		dfile = db.getDownLoadFileinfo(app, downLoadFileUrl);
		initData();
	}


	/**
	 * Runs initDownLoadData on a new thread; onDownLoadStart fires only if that returned without
	 * throwing, and any exception is reported as state 5.
	 */
	private void initData(){
		
		Thread t = new Thread(new Runnable() {			
			@Override
			public void run() {
				try {
					initDownLoadData();
					if(mSolranoDownLoadCallBack != null){
						mSolranoDownLoadCallBack.onDownLoadStart(downLoadFileUrl);
					}
				} catch (Exception e) {
					callback(5);
					if(isTest){
						e.printStackTrace();
					}
				}
				if(isTest){
					Log.d("线程结束", "线程结束");
				}
			}
		});

		t.start();
	}
	
	/**
	 * A new record is probed and split first. A stored downsize that already reaches a positive
	 * totalsize reports 4, a stored error state reports 5, and otherwise the parts are loaded and
	 * workers started.
	 */
	public void initDownLoadData(){

		if(isDownlaodFileExist == false){
			initFileDownLoad();
			if(isTest)
				Log.i("hwd","本地文件不存在！去服务器请求");
		}else{
			if(isTest)
				Log.i("hwd","本地文件存在！");
		}
		// With totalsize 0 (a probe that failed) this branch is skipped, so the state 5 written by
		// initFileDownLoad is read and reported below.
		if(dfile.totalsize <= dfile.downsize && dfile.totalsize > 0){
			callback(4);
		}else{
			dfile = db.getDownLoadFileinfo(app,downLoadFileUrl);
			if(dfile.state == 5)
			{
				callback(5);
			}else{
				if(isTest){
					Log.d("hwd",Integer.toString(dfile.fileid));
					Log.d("hwd",dfile.fileName);
					Log.d("hwd",downLoadFileUrl);
				}	
				listpart = db.getDownLoadFilePartList(app, dfile.fileid);
				
				TotalSize = dfile.totalsize;
				DownLoadSize = dfile.downsize;
	
				StartDownLoad();
			}
		}

	}
	
	/**
	 * Clears the run flag first so workers in mid-stream stop after their current chunk, then
	 * interrupts each worker. The record is set to paused state 2 and 2 is reported.
	 */
	public void stopdownload(){
		this.downLoadState = false;
		// Iterating a synchronized list needs its monitor held, since workers remove themselves at
		// the same time.
		synchronized(listThread){
			for(int i=0;i<listThread.size();i++){
				downLoadOnePartThread t = listThread.get(i);
				if(t != null){
					try{
					t.interrupt();
					}catch(Exception ex){
						
					}
				}
			}
		}
		db.updateDownLoadfileState(app, dfile.fileid, 2);
		callback(2);
		
	}
	
	/**
	 * Probes and stores the size; a size of 0 marks the record as error 5, otherwise the record is
	 * reread so dePartFile uses its fileid.
	 */
	private void initFileDownLoad(){
			
		getDownLoadFileSize();
		db.updatedownfiletotalsize(app, dfile.fileid, TotalSize);//更新文件总大小	
		if(TotalSize == 0){
			db.updateDownLoadfileState(app, dfile.fileid, 5);//出错，initDownLoadData读到后回调5
		}else{
			dfile =  db.getDownLoadFileinfo(app, downLoadFileUrl);
			dePartFile();	
		}
	}
	
	/**
	 * Takes the text after the last '/', decodes it, then cuts again at '/' or the platform
	 * separator, since decoding can bring slashes back. Example: ".../a/b%2Fc.zip" gives
	 * "b%2Fc.zip", decoded "b/c.zip", result "c.zip".
	 */
	private String getFileNameByHttpUrl(String url){
		String tmps = url;
		try{
			if(tmps.contains("/")){//包含目录
				tmps = tmps.substring(tmps.lastIndexOf("/") + 1);	
			}
		}catch(Exception ex){
			if(isTest){
				Log.e("hwd",ex.toString());
			}
		}
		
		String name = UrlDecode(tmps);
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar));
		if(sep >= 0){
			name = name.substring(sep + 1);
		}
		return name;
	}
	
	/**
	 * 
	 * 分割下载线程
	 */
	private void dePartFile() {
		// Each range gets TotalSize / ThreadCount bytes and the last one also takes the remainder.
		// Example: 1000 bytes and 9 threads give 111 each, ranges 0-110 up to 777-887, and the
		// last one 888-999 with 112 bytes. Below ThreadCount bytes the share is 0: the first
		// ranges get end -1 and partTotal 0 and are never started, and the last holds the whole
		// file.
		long temp = TotalSize / ThreadCount; // 计算每个线程下载的文件大小
		// One directory name shared by all parts, so finishDownLoad can remove it through any
		// part's path.
		String tmpdir = getRandNum();
		for (int i = 0; i < ThreadCount; i++) {	
			long start = i*temp;
			long end = (i+1)*temp - 1;
			CDownLoadPart p = new CDownLoadPart(); //每个线程又有一索引，一副本，一判定标志位。
			if (i == ThreadCount - 1) {
				p.startPosition = start;
				p.endpostion = TotalSize - 1;	
				p.partTotal = TotalSize - start;
			} else {
				p.startPosition = start;
				p.endpostion = end;
				p.partTotal = end - start + 1;
			}
			p.downsize = 0;
			p.fileid = dfile.fileid;
			p.isOK = 0;
			p.ordernum = i;
			p.partId = 0;
			p.partTempSavePath = DownLoadPath+"/temp/"+tmpdir +"/";//创建临时目录
			// Each part gets its own file name; a creation failure here is only logged, and the
			// worker creates a missing file again.
			p.partTempfilename = getRandNum() + ".tmp";//创建临时目录文件
			
			db.DownLoadFilePart_save(app, p);
			
			File fdir = new File(p.partTempSavePath);
			if(fdir != null && !fdir.exists())
			{
			  fdir.mkdirs();  
			}
			
			File temppartfile = new  File(p.partTempSavePath + p.partTempfilename);
			if(!temppartfile.exists()){
				try {
					temppartfile.createNewFile();
				} catch (IOException e) {
					if(isTest){
						Log.e("lexundownlaod", e.toString());
						e.printStackTrace();
					}
				}
			}		
			
		}
	}
	
	/**
	 * 
	 * 生成随机数
	 */
	public String getRandNum(){
		// Date and time to the millisecond with a 12-hour hour field, followed by a random integer
		// from 0 to 999999.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddhhmmssSSS");//设置日期格式
		Date date = new Date();
		String randstr = df.format(date);
		return randstr+ (int)(Math.random() * 1000000);	
	}
	
	/**
	 * 取得文件大小
	 */

	public void getDownLoadFileSize(){
		// Starts at 0, so an unknown host or any failure below leaves 0, which initFileDownLoad
		// treats as an error.
		TotalSize = 0;
		String host = GetHostFromFileUrl(downLoadFileUrl);
		String url = GetUrlFromFileUrl(downLoadFileUrl);
		int port = GetPortFromFileUrl(downLoadFileUrl);
		
		if(isTest){
			Log.d("hwd", "host:" + host);
			Log.d("hwd", "url:" + url);
			Log.d("hwd", "port:" + port);
		}
		String method = "GET";
		Socket socket = null;
		OutputStream os = null;
		InputStream ins = null;
		try {
			//建立socket链接，并取得outputstream和InputStream
			socket = new Socket(host,port);
			os = socket.getOutputStream();
			ins = socket.getInputStream();
			if(os != null && ins!= null){
				StringBuffer sb = new StringBuffer();
				sb.append(method + " " + url + " HTTP/1.1" + "\r\n");
				sb.append("Host:" + host + "\r\n");
				sb.append("Accept: :*/* \r\n");
				sb.append("Accept-Language: zh-cn\r\n");
				// Asking for range "0-" makes a server that honours ranges answer 206 with a
				// Content-Length equal to the full size.
				String range = "0-";
				sb.append("Range: bytes=" + range + "\r\n");
				sb.append("\r\n");
				os.write(sb.toString().getBytes());
				os.flush();
				String inStr = "";
				boolean isgood = false;
				while (true) {
					// readLine returns each header line with its CRLF, so the blank line ending
					// the headers is exactly "\r\n"; if the server closes first, readLine throws
					// EOFException and the size is reset to 0 below.
					inStr = readLine(ins, 0);//一次读一行
					if(isTest)
						Log.d("hwd","http响应头:" + inStr);

					if (inStr.toLowerCase().startsWith("content-length")) {
						// Example: "Content-Length: 52428\r\n" splits at ':' into " 52428\r\n",
						// trimmed to 52428.
						TotalSize = Long.parseLong(inStr.split(":")[1]
								.trim());
						Log.d("hwd","TotalSize:" + Long.toString(TotalSize));
					}				
					
					if(inStr.toLowerCase().startsWith("http")
							&& (inStr.toLowerCase().contains("206") || inStr.toLowerCase().contains("200"))){//必须为200 或206
						isgood = true;
					}
					
					if (inStr.equals("\r\n"))
						break;
				}
				// The parsed size is kept only when a status line contained 200 or 206. Only
				// headers are read; the body is dropped when the socket closes.
				if (!isgood) {
					TotalSize = 0;
				}
				if(isTest)
					Log.d("hwd","TotalSize2:" + Long.toString(TotalSize));
			}
		} catch (UnknownHostException e) {
			if(isTest)
				e.printStackTrace();
		} catch (IOException e) {
			TotalSize = 0;//响应头不完整，按取大小失败处理
			if(isTest)
				e.printStackTrace();
		}finally{
			try {
				//关闭socket和inputstream，outputstream等链接
				if (ins != null)
					ins.close();
				if (os != null)
					os.close();
				if (socket != null)
					socket.close();
			} catch (IOException e) {
				if(isTest)
					e.printStackTrace();
			}
		}
	}
	


	/**
	 * 读取一行
	 */
	private String readLine(InputStream is, int contentLe) throws IOException {
		// A nonzero contentLe reads exactly that many bytes with no end-of-stream check; 0 reads
		// up to and including the LF byte and throws EOFException if the stream ends first. The
		// bytes are decoded as UTF-8.
		List<Byte> lineByteList = new ArrayList<Byte>();
		byte readByte;
		int total = 0;
		if (contentLe != 0) {
			do {
				readByte = (byte) is.read();
				lineByteList.add(Byte.valueOf(readByte));
			} while (++total < contentLe);
		} else {
			do {
				int r = is.read();
				if (r < 0) {
					throw new EOFException("连接在行尾前关闭");
				}
				readByte = (byte) r;
				lineByteList.add(Byte.valueOf(readByte));
			} while (readByte != 10);
		}
		byte[] tmpByteArr = new byte[lineByteList.size()];
		for (int i = 0; i < lineByteList.size(); i++) {
			tmpByteArr[i] = lineByteList.get(i).byteValue();
		}
		lineByteList.clear();
		return new String(tmpByteArr, "utf-8");
	}

	/**
	 * Without network nothing starts, and checkNetwork has already reported 2 and cleared the run
	 * flag. Otherwise one worker per incomplete part is queued on the pool and the record is set
	 * to state 1; an empty part list is reported as finished.
	 */
	public void StartDownLoad(){	
				
		checkNetwork(context);
		if(mHaveNet){
			downLoadState = true;
			if(listpart.size() != 0){
				for(int i=0;i<listpart.size();i++){
					CDownLoadPart p = listpart.get(i);
					// Parts with partTotal 0 from a tiny file are skipped here as well.
					if(p.downsize < p.partTotal){
						downLoadOnePartThread dthread = new downLoadOnePartThread();
						dthread.setDaemon(true);
						dthread.downfile = dfile;
						dthread.part = p;
						dthread.TheadNames = "子线程:" + Integer.toString(i+1);
						listThread.add(dthread);
						if(isTest)
							Log.d("hwd","开始线程" + (i+1));
						// The worker is a Thread subclass but the pool runs it as a Runnable, so
						// its run method executes on a pool thread.
						pool.submit(dthread);
						
					}else{
						if(isTest)
							Log.d("hwd","子线程:" + (i+1) + "已经下载完毕");
					}
				}
				db.updateDownLoadfileState(app, dfile.fileid, 1);
			}else{
				//无线程数，判定为已完成
				callback(4);
			}
		}
	}
	

	/**
	 * Reports a state code to the callback with current sizes and speed. For 4 the record is
	 * reread first, and the code becomes 5 unless the merge set the record to 4, so finishDownLoad
	 * must run before callback(4).
	 */
	public  void callback(int adownState) {
		Message msg = new Message();
		if(adownState == 4)
		{
			//重读本地数据
			dfile = db.getDownLoadFileinfo(app,downLoadFileUrl);
			if(dfile.state != 4){//合并未完成，按出错回调
				adownState = 5;
			}
			TotalSize = dfile.totalsize;
			DownLoadSize = dfile.downsize;
			if(DownLoadSize > TotalSize){
				DownLoadSize = TotalSize;
			}

		}
		// Updated on every callback, but at most once per second.
		caluDownloadSpeed();
		msg.getData().putLong("fileid", dfile.fileid);
		msg.getData().putString("filurl", dfile.fileUrl);
		msg.getData().putLong("totalsize", TotalSize);
	    msg.getData().putLong("downsize", DownLoadSize);
	    msg.getData().putLong("speed", downSpeed);
	    msg.getData().putInt("downstate", adownState);
	    if(mSolranoDownLoadCallBack != null){
	    	mSolranoDownLoadCallBack.onDwonLoad(dfile.fileUrl,adownState,DownLoadSize,TotalSize,downSpeed,dfile.fileid);
	    	if(adownState == 5)
	    	{
	    		mSolranoDownLoadCallBack.onDownLoadFailure(dfile.fileUrl,adownState,returnMsg);
	    			
	    	}
		}
	}
	
	/**
	 * Merges the parts into SavePath/fileName, deletes the temp files and their directory, then
	 * marks parts and record done with state 4. Exceptions are only printed and leave the record
	 * below 4, so the callback(4) that follows reports 5.
	 */
	public void finishDownLoad()
	{
		
			Log.d("hwd","000000000000000000000000000000000000000000000");
			
			dfile = db.getDownLoadFileinfo(app,downLoadFileUrl);
			listpart = db.getDownLoadFilePartList(app, dfile.fileid);
			Log.d("hwd","开始合并文件");
			BufferedOutputStream bos = null;  
			try {  
				String destFilePathandName = dfile.SavePath+ File.separator + dfile.fileName; 
			   Log.d("hwd","destFilePathandName:" + destFilePathandName);
			   File destfile = new File(dfile.SavePath, dfile.fileName);
			   // An existing target is replaced.
			   if(destfile.exists()){
				   destfile.delete();
			   }
			   destfile.createNewFile();
			    combineFiles(listpart,destFilePathandName);

			   String partemppath = "";
			    //删除临时文件目录和文件
			   for(int i = 0;i<listpart.size();i++)
				{
			    	CDownLoadPart p = listpart.get(i);
				     
			    	String tempfilePathname = p.partTempSavePath + p.partTempfilename;
			    	File tempFile = new File(tempfilePathname);  
			    	if(tempFile.delete()){
		    			if(isTest)
		    				Log.d("hwd","tempfilePathname:" + tempfilePathname +" 删除成功");
		    		}else{
		    			if(isTest)
		    				Log.d("hwd","tempfilePathname:" + tempfilePathname +" 删除失败");
		    		}
			    	
					     partemppath = p.partTempSavePath;
				}
			   Log.d("hwd","partemppath:" + partemppath);
			   // This is the last part's directory; dePartFile gave all parts the same one.
			   if(partemppath != ""){
				   delpathandfile(partemppath);
			   }
			   // The record updates come last, so state 4 is written only when merge and cleanup
			   // threw nothing.
			   db.finishDownLoad(app, dfile.fileid);
			   db.updateDownLoadfileState(app, dfile.fileid, 4);
			   }  
	          catch(IOException e){
	        	  e.printStackTrace();
	          }
			   catch (Exception e) {  
			        e.printStackTrace();  
			    } finally {  
			        if (null != bos) {  
			            try {  
			                bos.close();  
			            } catch (IOException e) {  
			                e.printStackTrace();  
			            }  
			        }  
			        
			    } 
			   Log.d("hwd","合并文件完成");			
	}


	/**
	 * Opening the output truncates it, then each part's temp file is appended whole in the order
	 * of listpart, so that order must match the byte order of the ranges. A missing temp file is
	 * skipped with a log line, which leaves a shorter target.
	 */
	public void combineFiles(List<CDownLoadPart> files, String saveFileName) throws IOException {
		File mFile = new File(saveFileName);
		if(!mFile.exists()){
			 mFile.createNewFile();   // 建立存储目标文件所需的关联结构
		}

        FileChannel mFileChannel = new FileOutputStream(mFile).getChannel(); // 目标文件的文件通道
        try {
		for(int i=0;i<listpart.size();i++){

            CDownLoadPart p = listpart.get(i);
            String tempfilePathname = p.partTempSavePath + p.partTempfilename;
	    	File file = new File(tempfilePathname);
            if(file.exists()){
            	Log.d("hwd","文件存在，开始合并");
                FileChannel inFileChannel = new FileInputStream(file).getChannel();  // 得到源文件的文件通道
                try {
                inFileChannel.transferTo(0, inFileChannel.size(), mFileChannel);// 将源文件中的内容传入到目标文件中
                } finally {
                inFileChannel.close();
                }
            }else{
            	Log.d("hwd","文件不存在");
            }
        }
        } finally {
        mFileChannel.close();
        }
	
	}  	
	
	/**
	 * Deletes a directory's contents recursively, subdirectories included; the directory given is
	 * itself removed only when it is already empty at the call.
	 */
	public void delpathandfile(String filepath) {  
	        File f = new File(filepath);  
	        if(f.exists()&&f.isDirectory()){
	            if(f.listFiles().length==0){
	               f.delete();
	            }else{  
	                File delFile[] = f.listFiles();  
	                int i = f.listFiles().length;  
	                for (int j = 0; j < i; j++) {  
	                    if (delFile[j].isDirectory()) {  
	                   	 delpathandfile(delFile[j].getAbsolutePath());  
	                    }  
	                    
	                   delFile[j].delete(); 
	                }  
	            }  
	        }
	  }

	/**
	 * 取得远程文件主机
	 * @param fileUrl
	 * @return
	 */
	public String GetHostFromFileUrl(String fileUrl)
	{
	   try
	    {
		   fileUrl = URLEncoder.encode(fileUrl.toString(), "UTF-8");
		   fileUrl = fileUrl.replace("http%3A%2F%2F", "Http://"); //转换后会被替换成http%3A%2F%2F,只好再转换回来
		   fileUrl = fileUrl.replace("%2F", "/"); //转换后会被替换成%2F,只好再转换回来
		   fileUrl = fileUrl.replace("+", "%20"); //转换后有时会被替换成空格，也再转换回来
		   fileUrl = fileUrl.replace("%3A", ":"); //端口前的冒号也再转换回来

	        String _p = "(?i)http://";
	        String _i = "";
	        String _host = "";
	        if (fileUrl != "")
	        {
	            _i = fileUrl.replaceAll(_p, "");
	            //取得第一个“/”前面的内容
	            int _ii = _i.indexOf("/", 0);
	            if (_ii > 0)
	            {
	                _host = _i.substring(0,_ii);
	                //如果含端口号就取得前面的内容
	                if (_host.indexOf(":")>0)
	                {
	                     return _host.substring(0,_host.indexOf(":"));
	                }
	                return _host;
	            }

	        }
	    }
	    catch (Exception e)
	    {

	    }
	    return "";
	}
	
	public String GetUrlFromFileUrl(String fileUrl)
	{
	   try
	    {
		   // Same encoding, but ':' stays %3A, which only affects the path. Returns everything
		   // from the first '/' after the host, "/a%20b.zip" for the example above, or "" without
		   // such a '/'.
		   fileUrl = URLEncoder.encode(fileUrl.toString(), "UTF-8");
		   fileUrl = fileUrl.replace("http%3A%2F%2F", "Http://"); //转换后会被替换成http%3A%2F%2F,只好再转换回来
		   fileUrl = fileUrl.replace("%2F", "/"); //转换后会被替换成%2F,只好再转换回来
		   fileUrl = fileUrl.replace("+", "%20"); //转换后有时会被替换成空格，也再转换回来

	        String _p = "(?i)http://";
	        String _i = "";
	        String _filename = "";
	        if (fileUrl != "")
	        {	       
	            _i = fileUrl.replaceAll(_p, "");
	             //取得第一个“/”及后面的内容
	            int _ii = _i.indexOf("/", 0);
	            if (_ii > 0)
	            {
	                _filename = _i.substring(_ii);
	            }
	            return _filename;
	        }
	    }
	    catch (Exception e)
	    {

	    }
	    return "";
	}
	
	public int GetPortFromFileUrl(String fileUrl)
	{
	   // Parses the text after ':' in the host part, 8080 in the example above; no port, no '/'
	   // after the host, or a value that does not parse all give 80.
	   try
	    {
		   fileUrl = URLEncoder.encode(fileUrl.toString(), "UTF-8");
		   fileUrl = fileUrl.replace("http%3A%2F%2F", "Http://"); //转换后会被替换成http%3A%2F%2F,只好再转换回来
		   fileUrl = fileUrl.replace("%2F", "/"); //转换后会被替换成%2F,只好再转换回来
		   fileUrl = fileUrl.replace("+", "%20"); //转换后有时会被替换成空格，也再转换回来
		   fileUrl = fileUrl.replace("%3A", ":"); //端口前的冒号也再转换回来

	        String _p = "(?i)http://";
	        String _i = "";
	        String _host = "";
	        if (fileUrl != "")
	        {
	            _i = fileUrl.replaceAll(_p, "");
	            //取得第一个“/”前面的内容
	            int _ii = _i.indexOf("/", 0);
	            if (_ii > 0)
	            {
	                _host = _i.substring(0,_ii);
	                //如果是分隔号就取得后面的内容
	                if (_host.indexOf(":")>0)
	                {
	                     return Integer.valueOf(_host.substring(_host.indexOf(":")+1));
	                }

	            }

	        }
	    }
	    catch (Exception e)
	    {

	    }
	    return 80;
	}
	
	/**
	 * 
	 * 判断有无网络
	 */
	public void checkNetwork(Context context) {     	
  	    // Fills the network fields from the active network; isWifi changes only when a type name
  	    // is present. Without an active network it reports 2, clears the run flag and sets
  	    // returnMsg.
  	    if(context != null){  
  	        ConnectivityManager connectivityManager;  
  	        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
  	        NetworkInfo info = connectivityManager.getActiveNetworkInfo();  
  	        if (info != null && info.isAvailable()) {          	    
	            mHaveNet = true;
	            mNetType = info.getTypeName();
	            mAPNType = info.getExtraInfo();  
	            if(mNetType != null){
	            	isWifi = "wifi".equals(mNetType.toLowerCase()) ? true : false;     
	            }
  	        }else{
  	        	callback(2);
	            downLoadState = false;
  	        	returnMsg = "没有网络链接";
		}
	}
}
	
	public void caluDownloadSpeed(){
		
		nTime = System.currentTimeMillis();
		
		// Recomputed only after more than a second since the last sample, dividing elapsed
		// milliseconds by 1000 as integers first. Example: 300000 bytes over 1500 ms gives 300000
		// / 1 = 300000 bytes per second. Between samples the old value stays.
		if(uTime != 0 && (nTime-uTime)> 1000 )//至少要过1秒
			{
			downSpeed = (DownLoadSize-uDownLoadSize)/((nTime-uTime)/1000);//每秒字节
			uTime = nTime;
			uDownLoadSize = DownLoadSize;
			}	
	}
	
	/**
	 * 获取移动网络类型
	 * @param context
	 * @return
	 */
	public String  getMobileNet(Context context){
		 // Maps the prefix of the SIM subscriber ID to a carrier name; a null ID or any other
		 // prefix gives "".
		 TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		 String imsi = telManager.getSubscriberId();	
		 if(imsi!=null){     
		     if(imsi.startsWith("46000")||imsi.startsWith("46002")){   
		         //中国移动   
		         return "中国移动";   
		     } else if(imsi.startsWith("46001")){    
		         //中国联通   
		    	 return "中国联通 ";   
		     }else if(imsi.startsWith("46003")){   
		         //中国电信   
		    	 return "中国电信 ";   
		     }   
		 }   
		 return "";   
		}
	
	
	/* 
	* logically determine if the APN is cmwap 
	* To judge whether using the cmwap proxy mode
	* @return 
	*/ 
	public boolean isCmwapType() {
		// Refreshes the network fields first, so the comparison uses the current active network.
		checkNetwork(context);
		return mAPNType == null ? false : mAPNType.equals("cmwap");
	 }
	
	/**
	 * 添加下载回调
	 * @param callback
	 */
	public void addDownLoadCallBack(SolranoDownLoadCallBack callback)
	{
		// A null argument leaves the current callback in place.
		if(callback != null)
		{
			mSolranoDownLoadCallBack = callback;
		}
	}

	/**
	 * 更新下载大小
	 * @param size
	 */
	public synchronized void modifyDownLoadSize(long size){
		DownLoadSize += size;
	}
	
	/**
	 * Url编码方法，先解码再编码
	 * @param url
	 * @return
	 */
	public String UrlEncode(String url)
	{
		// Decoding first keeps an already encoded URL from being encoded twice: "a%20b" decodes to
		// "a b" and encodes to "a+b". Null or empty gives "".
		String res = "";
		if (TextUtils.isEmpty(url)) {
			return res;
		}
		res = UrlDecode(url);
		return URLEncoder.encode(res);
	}

	/**
	 * Url解码方法
	 * @param url
	 * @return
	 */
	public String UrlDecode(String url){
		String res = "";
		if (TextUtils.isEmpty(url)) {
			return res;
		}
		return URLDecoder.decode(url);
	}
		
	
	/**
	 * 
	 *单个下载进程
	 */
	public class downLoadOnePartThread extends Thread{
		/**
		 * StartDownLoad sets part and downfile before queuing; run reads both.
		 */
		public CDownLoadPart part;
		public CDownLoadFile downfile;
		String inStr = "";
		public String TheadNames = "";
		public downLoadOnePartThread() {
			super();
		}
		
		@Override
		public void run() {
	
			if(isTest){
				Log.d("hwd","开始子线程" +  TheadNames);
				Log.d("hwd","文件位置" +  TheadNames + part.startPosition + "-" +  part.endpostion + "/"+ part.downsize + "-" + part.partTotal);
			}
			long EndPosition = part.endpostion;//下载结束位置
			long Position = part.startPosition;//下载开始位置		
			long partDownSize = part.downsize;
	    	
			String localPath = part.partTempSavePath + part.partTempfilename;
			File file = new File(localPath);
			// A missing temp file is recreated and the part's stored size reset in the database;
			// if creating it fails, 5 is reported with a storage message.
			if(!file.exists()){
				try {
					file.createNewFile();
					db.ResetFileSize(app, downfile.fileid, part.partId);
				} catch (IOException e) {
					returnMsg = "sd卡不存在！";
					callback(5);
					return;
				} // 创建新文件		
			}

	        if(part.downsize > 0)//此部分已经有下载，需从开始位置增加下载
	        {
	        	// Resume point: the request starts after the bytes already held. Example: start
	        	// 111 with 40 bytes done asks from 151.
	        	Position = part.startPosition + part.downsize;
	        }
	        RandomAccessFile randomAccessFile;
			try {
				// Mode "rwd" makes each write reach the storage device before write returns.
				randomAccessFile = new RandomAccessFile(file, "rwd");
			} catch (FileNotFoundException e1) {
				returnMsg = "sd卡不存在！";
				callback(5);
				return;
			} // 将下载的文件创建出来	
			
			// A stop that came before this worker ran is reported as 2 without connecting.
			if(downLoadState == false){
				try { randomAccessFile.close(); } catch (IOException e) { }
				callback(2);
				return;
			}	

			Socket socket = null;
			try{			
				// An interrupt from stopdownload during this sleep lands in the
				// InterruptedException handler below, which only logs.
				sleep(10);//先停10毫秒再下			
				String host = GetHostFromFileUrl(downLoadFileUrl);
				String url = GetUrlFromFileUrl(downLoadFileUrl);
				int port = GetPortFromFileUrl(downLoadFileUrl);

				String method = "GET";
				socket = new Socket(host,port);
				OutputStream os = socket.getOutputStream();
				InputStream ins = new BufferedInputStream(socket.getInputStream(), BUFFER_SIZE);
				
				StringBuffer sb = new StringBuffer();
				sb.append(method + " " + url + " HTTP/1.1" + "\r\n");
				sb.append("Host:" + host + "\r\n");
				sb.append("Accept: :*/* \r\n");
				sb.append("Accept-Language: zh-cn\r\n");
				sb.append("Connection: Keep-Alive\r\n");

				// HTTP ranges are inclusive at both ends, matching endpostion; example "151-221".
				String range = new StringBuilder().append(Position).append("-").append(EndPosition).toString();	
				sb.append("Range: bytes=" + range + "\r\n");
				sb.append("\r\n");			
									
				//发送http请求
				os.write(sb.toString().getBytes());
				os.flush();
				
				int nRead = 0;
				byte[] b = new byte[BUFFER_SIZE];
				
				//只读完http响应头
				while(true){
					inStr = readLine(ins,0);
					
					if(isTest)
						Log.d("hwd",TheadNames + "http响应头:" + inStr);	
					// Any status line without " 206" is an error, so a server that answers 200
					// with the whole file never writes into a range file.
					if (inStr.toLowerCase().startsWith("http") && !inStr.contains(" 206")){//只收206分段内容，出错或不认Range的响应不写入文件
						throw new IOException(TheadNames + "http响应:" + inStr.trim());
					}
					if (inStr.equals("\r\n")){							
						break;
					}
				}
				int fileid = downfile.fileid;
				int partid = part.partId;	
				
				// A read of 0 or -1 ends the loop; a range left short is caught after it.
				while ((nRead = ins.read(b, 0, BUFFER_SIZE)) > 0) {
					if(downLoadState == false)break;
						if (lock != null) {
                            lock.lock();
						}

						try {
							// The offset is inside the temp file, not the whole file, since each
							// temp file holds one range.
							randomAccessFile.seek(partDownSize);//文件开始的赋值位置
                              randomAccessFile.write(b, 0, nRead);
  							  partDownSize = partDownSize + (long)nRead;
  							  // The stored count grows with each chunk, so a later restart resumes
  							  // from what was written.
  							  db.updatePartInfoSize(app, fileid, partid, nRead);//更新子文件大小
  							
  							  DownLoadSize = DownLoadSize+nRead;

  							  Position = Position + nRead;
  							if(isTest)
  								Log.d("hwd",TheadNames + "已经完成：" + partDownSize + "所有:" + part.partTotal + "  /all:" + DownLoadSize + " of " + TotalSize);
  							  // Reported for every chunk, on the worker's thread while lock is
  							  // held.
  							  callback(1);//更新进度
  							
							if((downLoadState == false) || partDownSize==part.partTotal)
							{
								break;
							}
						} catch (IOException | SQLException e) {//写文件或记进度失败，按下载出错处理
							throw new IOException(e);
						} catch (Exception e) {
						} finally {
							if (lock != null) {
								lock.unlock();
							}
						}
					}
				randomAccessFile.close();
				// A stream that ends before the range is full while still running counts as a
				// failure.
				if (downLoadState && partDownSize < part.partTotal){
					throw new EOFException(TheadNames + "连接在本部分下完前关闭");
				}
				if (lock != null) {
                    lock.lock();
					}
				try {
					if (downLoadState == false){
						callback(2);
						return;
					}	
					if(partDownSize==part.partTotal){
							db.finishDownLoadPart(app, part.partId);
 							Log.d("hwd",TheadNames + "已经完成本部分下载");
					}
					if(DownLoadSize > TotalSize){
						DownLoadSize = TotalSize;
					}
					// Check and merge run under lock, and callback(4) rereads dfile with state 4
					// after a good merge, so later workers skip this branch and the merge runs
					// once.
					if(DownLoadSize == TotalSize && TotalSize>0 && dfile.state != 4)//只由最后完成的线程合并一次
					{
						finishDownLoad();
						if(isTest)
							Log.d("hwd","所有内容下载完毕");
						callback(4);
					}
				} catch (Exception e) {
				} finally {
					if (lock != null) {
                     lock.unlock();
					}
				}
					ins.close();
					os.close();
					socket.close();
			}catch(UnknownHostException e){
				e.printStackTrace();
				// Clearing the flag stops the other workers after their next chunk; stored part
				// sizes let a later start resume.
				downLoadState = false;//其余子线程随之停下，可重新开始续传
				callback(5);
			} catch (IOException e) {
				e.printStackTrace();
				downLoadState = false;//其余子线程随之停下，可重新开始续传
				callback(5);
			}catch (InterruptedException  e) {
				if(isTest) {
					Log.d("error",e.toString());
					Log.d("error","线程终止！！！！");
				}
			}
			finally{
				// Runs on every exit path, so listThread holds only workers still active.
				listThread.remove(this);
				try {
					randomAccessFile.close();
					if (socket != null)
						socket.close();
				} catch (IOException e) {
				}
			}		
			if(isTest){			
				Log.d("hwd","子线程" + TheadNames);
				Log.d("hwd","子线程" + TheadNames + part.startPosition + "-" +  part.endpostion + "/"+ part.downsize + "-" + part.partTotal + "结束！");
			}
		}
	}


	
};
