/*
 * Holds one ROM download's metadata and state, keeps them in the "downloadinfo" table through
 * DownLoadDBHelper, and performs a resumable HTTP download into a zip under the download folder.
 * Every state setter takes stateLock and calls notifyDataChange, which writes state, size and path
 * back through save(). init_record() inserts the row that save() and doUpLoad() later update by
 * romId, so it must run before those updates can take effect. download() probes the size and
 * reports once, preallocates the file, then makes up to retryNum ranged requests from downSize.
 * Each request appends chunks until the stream ends or the shared state turns to stop or pause.
 */
package com.android.solrano.download;

import android.content.ContentValues;
import android.util.Log;

import com.android.solrano.util.DownLoadUtil;
import com.android.solrano.util.SystemUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DownLoadTask implements Runnable, DownLoadState {
	
	/**
	 * Ends with a separator so that DOWNLOADFILEPATH can append a folder name directly.
	 */
	public static final String BASEPATH = (SystemUtil.getSolranoBaseSDCardPath() + File.separator + "solrano" + File.separator);
	
	public static final String DOWNLOADFILEPATH = BASEPATH + "download"+ File.separator;
	public String TAG = "DownLoadTask";
	
	/**
	 * Volatile so that the download thread sees, on its next per-chunk check, a pause or stop set
	 * from another thread; writes go through the setters under stateLock.
	 */
	private volatile int downLoadState = DOWNLOADWAIT;
	private DownLoadDBHelper dbHelp;
	
	/**
	 * State codes held in downLoadState; the constructor accepts any int without checking it
	 * against these.
	 */
	public static final int DOWNLOADWAIT = 1;
	public static final int DOWNLOADING = 2;
	public static final int DOWNLOADFAIL = 3;
	public static final int DOWNLOADPAUSE = 4;
	public static final int DOWNLOADSTOP = 5;
	public static final int DOWNLOADFINISH = 6;
	private int romId;
	private String romUrl;
	private String romName;
	private long romSize;
	private String romVersion;
	private String romdate;
	private String romPicUrl;
	
	//已经下载的大小
	private long downSize ;
	/**
	 * Fixed at construction from romId; later calls to setRomId or setRomUrl do not recompute it.
	 */
	private String localPath;
	/**
	 * 51200 bytes, used both as the BufferedInputStream size and as the largest chunk per read.
	 */
	private final  int BUFFER_SIZE = 1024 * 50;
	private byte[] buffer = new byte[BUFFER_SIZE];
	
	/**
	 * Created in the constructor; every state setter and goOnownLoading synchronize on it.
	 */
	private Object stateLock = null;
	public long startTime = 0;
	/**
	 * Bytes received since startTime in the current attempt; reset to 0 at each attempt and on
	 * pause, so it measures only the current session.
	 */
	public long downCount = 0;
	public long mSpeed = 0;
	/**
	 * Stays 0 until doUpLoad sets it to 1 and persists it, after which download() skips both the
	 * size probe and the report.
	 */
	private int romUpLoad = 0;
	private int isClick = 0;
	private int isReset = 0;
	private String mErrMessage=null;
	/**
	 * download() makes at most this many connection attempts per call.
	 */
	public final int retryNum = 5;
	

	public int getIsReset() {
		return isReset;
	}
	
	public void setIsReset(int isReset) {
		this.isReset = isReset;
	}
	
	public String getmErrMessageId() {
		return mErrMessage;
	}


	public void setmErrMessageId(String mErrMessageId) {
		this.mErrMessage = mErrMessageId;
	}


	public int getIsClick() {
		return isClick;
	}


	public void setIsClick(int isClick) {
		this.isClick = isClick;
	}


	public DownLoadDBHelper getDbHelp() {
		return dbHelp;
	}


	public void setDbHelp(DownLoadDBHelper dbHelp) {
		this.dbHelp = dbHelp;
	}


	public int getRomUpLoad() {
		return romUpLoad;
	}


	public void setRomUpLoad(int romUpLoad) {
		this.romUpLoad = romUpLoad;
	}


	/**
	 * Returns null when romUrl is null; otherwise creates the download folder if needed and builds
	 * the name from romId alone, e.g. romId 42 gives DOWNLOADFILEPATH + "42.zip", so tasks with
	 * the same id share one file.
	 */
	private String getLocalFilePath(int romId,String romUrl){
		String localPath = null;
		
		if(romUrl == null)
			return localPath;
		
		File downLoadFolder = new File(DOWNLOADFILEPATH);
		if (downLoadFolder != null) {
			if (!downLoadFolder.exists()) {
				downLoadFolder.mkdirs();
			}
		}
		
		return DOWNLOADFILEPATH + romId + ".zip";
	}
	
	/**
	 * Keeps downSize, so the next download() resumes at that byte; does nothing while downloading.
	 */
	public void reTryDownLoad(){
		if(!isDownLoading())
		{
			downCount = 0;
			SetWaitForDownLoad();
		}
	}
	
	/**
	 * Also zeroes downSize, so the next download() requests from byte 0 and overwrites the file.
	 */
	public void reDownload()
	{
		if(!isDownLoading()){
			downCount = 0;
			setDownSize(0);
			SetWaitForDownLoad();
		}
	}
	public long getDownSize() {
		return downSize;
	}


	public void setDownSize(long downSize) {
		this.downSize = downSize;
	}

	
	/**
	 * downSize is the resume offset; downCount and startTime always start at 0 regardless of it.
	 */
	public DownLoadTask(DownLoadDBHelper dbHelp,int downLoadState,int romId,String romUrl,String romName,long romSize,
			String date,String romPicUrl,String romVersion,long downSize){
		this.dbHelp = dbHelp;
		this.downLoadState = downLoadState;
		this.romId = romId;
		this.romUrl = romUrl;
		this.romName = romName;
		this.romSize = romSize;
		this.romVersion = romVersion;
		this.romdate = date;
		this.romPicUrl = romPicUrl;
		this.downSize = downSize;
		this.localPath = getLocalFilePath(romId,romUrl);
		startTime = 0;
		downCount = 0;
		stateLock = new Object();
		isReset = 0;
	}
	
	
	public int getRomId() {
		return romId;
	}


	public void setRomId(int romId) {
		this.romId = romId;
	}


	public String getRomUrl() {
		return romUrl;
	}


	public void setRomUrl(String romUrl) {
		this.romUrl = romUrl;
	}


	public String getRomName() {
		return romName;
	}


	public void setRomName(String romName) {
		this.romName = romName;
	}


	public long getRomSize() {
		return romSize;
	}


	public void setRomSize(long romSize) {
		this.romSize = romSize;
	}


	public String getRomVersion() {
		return romVersion;
	}


	public void setRomVersion(String romVersion) {
		this.romVersion = romVersion;
	}


	public String getRomdate() {
		return romdate;
	}


	public void setRomdate(String romdate) {
		this.romdate = romdate;
	}





	public String getLocalPath() {
		return localPath;
	}


	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}


	public String getRomPicUrl() {
		return romPicUrl;
	}


	public void setRomPicUrl(String romPicUrl) {
		this.romPicUrl = romPicUrl;
	}

	public long getStartTime() {
		return startTime;
	}


	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}


	public long getDownCount() {
		return downCount;
	}


	public void setDownCount(long downCount) {
		this.downCount = downCount;
	}


	/**
	 * Inserts a row only when none exists for romId, so repeated calls do not duplicate it; with
	 * dbHelp null nothing is inserted, and any exception is swallowed.
	 */
	public void init_record(){
		String Sql = "select romId from downloadinfo where romId = ?"; 
		long count = 0;
		try{
		if(dbHelp != null)
			count =  dbHelp.getQueryCount(Sql,new String[] { String.valueOf(romId) });
		if(count == 0){	//没有下载过
			if(dbHelp != null){
				ContentValues value = new ContentValues(); 
				value.put("romId", romId); 
				value.put("romName", romName);
				value.put("romVersion", romVersion);
				value.put("romDate", romdate); 
				value.put("romUrl", romUrl); 
				value.put("romImg", romPicUrl);
				value.put("romLength", romSize); 
				value.put("romState", downLoadState);
				value.put("romDownLoadSize", downSize);  
				value.put("romLocalpath", localPath);
				dbHelp.insert("downloadinfo", null, value); 
			}
		}
	}catch(Exception ex){
		
	}
	}
	
	
	
	// Intentionally empty.
	@Override
	public void run() {
		
	}
	
	/**
	 * Returns 0 only when the server reports a positive Content-Length, which then becomes romSize
	 * and the preallocated file length. An unknown length (-1), zero, or any exception returns -1.
	 */
	private int init(){
		URL url = null;
		HttpURLConnection conn = null;
		RandomAccessFile tmpFile = null;
		int ret = -1 ;
		
		try {
			// Encodes the whole URL, then restores ":", "/", "?", "=" and "&" so its structure
			// survives, and turns "+" into "%20"; e.g. "a b.zip" becomes "a+b.zip" and then
			// "a%20b.zip".
			String temptUrl = URLEncoder.encode(romUrl.toString(),
					"UTF-8");
			String replaceUrl = temptUrl.replace("%3A", ":").replace("%2F", "/")
					.replace("%3F", "?").replace("%3D", "=").replace("%26", "&");
			url = new URL(replaceUrl.replace("+", "%20"));
			conn = (HttpURLConnection) url.openConnection();

			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("connection", "Keep-Alive"); // 维持长连接
			// Reading the length connects and sends the request; it returns -1 when the server
			// gives no length.
			long readlen = conn.getContentLength();
			if (readlen > 0) {
				romSize = readlen;
				File nfile = new File(localPath);
				if (!nfile.exists()) {
					nfile.createNewFile();
				}
				// Mode "rwd" writes file content through to storage on each write.
				tmpFile = new RandomAccessFile(nfile, "rwd");
				tmpFile.setLength(romSize);
				ret = 0;
			}
			
		} catch (Exception e) {
			
		} finally{
			try {
				if (conn != null)
					conn.disconnect();
				if (tmpFile != null)
					tmpFile.close();

			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return ret;
	}
	/**
	 * Marks the task downloading and wakes one thread waiting on stateLock, if any.
	 */
	public void goOnownLoading() {
		synchronized(stateLock){
			setDownLoading();
			stateLock.notify();
		}
		
	}
	public void download(){
		int rlen = 0;
		RandomAccessFile tmpFile;
		InputStream in = null;
		HttpURLConnection conn = null;
		
		// The first start probes the size and reports the download once
		if(romUpLoad == 0){
			// On a failed probe it returns before doUpLoad, so romUpLoad stays 0 and the next call
			// probes again.
			if(init() == -1)
			{
				setDownLoadFail();
				return;
			}
			doUpLoad();
		}
			
		// If the file is missing, earlier bytes are gone, so downSize restarts at 0 after
		// recreating it.
		File theFile = new File(localPath);
		if (!theFile.exists()) {
			try {
				theFile.createNewFile();
			} catch (IOException e1) {
				setDownLoadFail();
				return;
			}
			downSize = 0;
		}
		
		try {
			tmpFile = new RandomAccessFile(theFile, "rwd");
		} catch (FileNotFoundException e1) {
			setDownLoadFail();
			return;
		}
		// Preallocates only when the size is known; with romSize 0 the file grows as chunks are
		// written.
		if (theFile.length() != romSize &&(romSize>0))
			try {
				tmpFile.setLength(romSize);
			} catch (IOException e1) {
				setDownLoadFail();
				return;
			}
		
			
		// An exception in one attempt marks the task failed and the loop moves on to a fresh
		// connection; finish, stop, pause and a missing resource end the loop early.
		for (int i = 0;  i < retryNum; i++) {
			
			try {
				try {
					// the last attempt's finally closed the file
					if (i > 0)
						tmpFile = new RandomAccessFile(theFile, "rwd");
					// Already complete, e.g. romSize 1000 and downSize 1000, finishes without a
					// request.
					if (downSize >= romSize && romSize > 0) {
						setFinish();
						return;
					}
					String temptUrl = URLEncoder.encode(romUrl.toString(),
							"UTF-8");
					String rplUrl = temptUrl.replace("%3A", ":").replace("%2F", "/")
							.replace("%3F", "?").replace("%3D", "=").replace("%26", "&");
					URL url = new URL(rplUrl.replace("+", "%20"));
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5000);
					conn.setRequestMethod("GET");
					conn.setRequestProperty("Charset", "UTF-8");
					conn.setRequestProperty("connection", "Keep-Alive");
					
					// Asks for the rest of the file, e.g. downSize 5000 sends "bytes=5000-".
					conn.setRequestProperty("Range", "bytes=" + downSize + "-");

					// HttpURLConnection throws FileNotFoundException for a missing resource (such
					// as 404); retrying cannot help, so the loop breaks.
					try {
						in = new BufferedInputStream(conn.getInputStream(),BUFFER_SIZE);
					} catch (FileNotFoundException e1) {
						setDownLoadFail();
						break;
					}
					// With downSize 0 the file pointer already sits at byte 0.
					if(downSize > 0 && downSize < romSize){
						tmpFile.seek(downSize);
					}
					// Speed figures restart with each attempt.
					startTime = System.currentTimeMillis();
					downCount = 0;
					do {

						rlen = in.read(buffer, 0, BUFFER_SIZE);
						// End of stream counts as finished, even when downSize is below romSize.
						if (rlen == -1) {
							setFinish();
							return;
						}
						// Checked before writing, so a chunk read after a stop is discarded and
						// downSize does not include it.
						if (isStop()) {
							return;
						}
							tmpFile.write(buffer, 0, rlen);
							
							// Progress is saved after each chunk, so an interruption loses at most
							// one buffer of progress.
							downSize += rlen;
							downCount += rlen;
							notifyDataChange(true);
							Log.i(TAG,"receive count downSize = " + downSize);
							if(romSize != 0)
							Log.i(TAG,"receive  " + downSize*100/romSize + "%");
							Log.i(TAG,"receive length =  "+ rlen);
							Log.i(TAG,"downLoadState = "+ downLoadState);
							// Checked after writing, so the last chunk counts; the saved downSize
							// is where a resume starts.
							if (isPuse()) {
								notifyDataChange(true);
								downCount = 0;
								return;
							}
					} while (true);
						

				} 
				catch (NullPointerException ex){
					setDownLoadFail();
				}
				catch(FileNotFoundException ex){
					setDownLoadFail();
				}
				catch (Exception ex) {
					setDownLoadFail();
				}
				finally {
					// Closes the stream, file and connection on every exit from the attempt,
					// including the returns above.
					try {
						if (in != null)
							in.close();
						if (tmpFile != null)
							tmpFile.close();
						if (conn != null)
							conn.disconnect();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
		}

	}

	
	@Override
	public boolean isDownLoadFail(){
		if(downLoadState == DOWNLOADFAIL)
			return true;
		else
			return false;
	}
	
	@Override
	public boolean isPuse(){
		if(downLoadState == DOWNLOADPAUSE)
			return true;
		else
			return false;
	}
	
	@Override
	public boolean isStop(){
		if(downLoadState == DOWNLOADSTOP)
			return true;
		else
			return false;
	}
	
	@Override
	public boolean isFinish(){
		if(downLoadState == DOWNLOADFINISH)
			return true;
		else
			return false;
	}
	
	@Override
	public boolean isDownLoading(){
		if(downLoadState == DOWNLOADING)
			return true;
		else
			return false;
	}
	
	@Override
	public boolean isWaitForDownLoading(){
		if(downLoadState == DOWNLOADWAIT)
			return true;
		else
			return false;
	}
	
	@Override
	public void setDownLoading() {
		synchronized (stateLock){
			downLoadState =  DOWNLOADING;
			notifyDataChange(true);
		}
	}
	@Override
	public void setPuse() {
		synchronized(stateLock){
			downLoadState =  DOWNLOADPAUSE;
			notifyDataChange(true);
		}
	}
	@Override
	public void setFinish() {
		synchronized(stateLock){
			downLoadState =  DOWNLOADFINISH;
			notifyDataChange(true);
		}
	}
	@Override
	public void setStop() {
		synchronized(stateLock){
			downLoadState = DOWNLOADSTOP;
			notifyDataChange(true);
		}
	}

	@Override
	public void setDownLoadFail() {
		synchronized(stateLock){
			downLoadState =  DOWNLOADFAIL;
			notifyDataChange(true);
		}
	}
	
	@Override
	public void SetWaitForDownLoad(){
		synchronized(stateLock){
			downLoadState =  DOWNLOADWAIT;
			notifyDataChange(true);
		}
	}
	
	/**
	 * Updates the row matching romId; nothing changes when no such row exists or dbHelp is null,
	 * and exceptions are only printed.
	 */
	public void save(){
		if(dbHelp != null){
			ContentValues value = new ContentValues(); 
			value.put("romState",downLoadState);
			value.put("romDownLoadSize",downSize);
			value.put("romLength",romSize); 
			value.put("romUpLoad", romUpLoad);
			value.put("romLocalpath", localPath);
			try{
				dbHelp.update("downloadinfo",value,"romId = ?", new String[] { String.valueOf(romId) });
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	@Override
	public void notifyDataChange(boolean isSave){
		
		DownLoadManager.getmDownLoadHanler();
		save();					//保存下载状态
	}
	
	/**
	 * Runs once per task: romUpLoad is set to 1 and persisted before the report is sent, so a
	 * failed report is not retried.
	 */
	public void doUpLoad() {
		if(romUpLoad == 0){
			try{
				romUpLoad  = 1;
				ContentValues values= new ContentValues();
				values.put("romState", downLoadState);
				values.put("romDownLoadSize",downSize);
				values.put("romLength",romSize); 
				values.put("romUpLoad", romUpLoad);
				if(dbHelp != null)
				dbHelp.update("downloadinfo",values,"romId = ?", new String[] { String.valueOf(romId) });
			}catch(Exception ex){
				
			}
			
			// The report is posted on its own thread so the download does not wait for it; any
			// failure is ignored.
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<NameValuePair> listParm = new ArrayList<NameValuePair>();
					listParm.add(new BasicNameValuePair("id", ""+romId));		//这里需要传入romid romId
					listParm.add(new BasicNameValuePair("mtype", "2"));
					listParm.add(new BasicNameValuePair("typeid", "1"));
					try {
						DownLoadUtil.doHttpost("http://stats.example/client/interface.ashx?act=download",listParm);						
					} catch (Exception e) 
					{}
				}
			}).start();
		}
	}
}
