/*
 * Splash screen that keeps the user here until a background start-up check finishes, then picks
 * the next screen. onCreate shows a fullscreen layout, starts MainTask and then starts the
 * download service. MainTask first runs system checks. When the network is available, it fetches a
 * JSON reply and stores its "result" integer in the param table under rootParam. Its onPostExecute
 * reads the openParam timestamp from the same table to choose between the new-user screen and the
 * main screen. The back key is ignored until that choice is made.
 */
package com.android.solrano;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.android.solrano.download.DownLoadDBHelper;
import com.android.solrano.download.DownLoadManager;
import com.android.solrano.download.DownLoadTask;
import com.android.solrano.service.SolranoDownLoadServer;
import com.android.solrano.util.DownLoadUtil;
import com.android.solrano.util.SystemUtil;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class LodingActivity extends SolranoBaseActivity {
	
	private MainHandler mMainHandler =null;
	/**
	 * True until MainTask reaches onPostExecute; while true, onBackPressed swallows the back key.
	 */
	private boolean isLodding = true;
	/**
	 * Used as paramName values in the param table, where each row holds one named value.
	 */
	public final String openParam = "openParam";
	public final String rootParam = "rootParam";
	public final String phoneId = "phoneId";
	/**
	 * Millisecond gap between the stored openParam time and now beyond which the new-user screen
	 * is shown again.
	 */
	public final long duration = 86400000L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.one_key_loding_main);
		mMainHandler = new MainHandler();
		// The task finishes this activity in onPostExecute, so the service start below runs before
		// any screen switch.
		new MainTask().execute("lodding data");
		Intent i = new Intent(getApplicationContext(),SolranoDownLoadServer.class);
		startService(i);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Rebuilds the download manager's shared pending and finished task lists from every row of the
	 * downloadinfo table. getInstance is called before the lists are fetched.
	 */
	void initData(){
		DownLoadDBHelper db =new DownLoadDBHelper(getApplicationContext()) ;
		SQLiteDatabase sdb = db.getReadableDatabase();
		DownLoadManager.getInstance(getApplicationContext());
		if(sdb!=null){
			Cursor c = sdb.rawQuery("select romId, romName,romVersion,romDate,romUrl,romImg,"
					+ "romLength,romState,romDownLoadSize,romLocalpath,romUpLoad from downloadinfo ", null);
			if(c!=null){
				LinkedList<DownLoadTask> list =DownLoadManager.getmDownLoadList();
				LinkedList<DownLoadTask> finishlist =DownLoadManager.getmFinishList();
				// Both lists are emptied first, so calling this again replaces their contents
				// rather than appending duplicates.
				list.clear();
				finishlist.clear();
				c.move(-1);
				while(c.moveToNext()&&c!=null){
					int romId =c.getInt(c.getColumnIndex("romId"));
					String romName =c.getString(c.getColumnIndex("romName"));
					String romVersion =c.getString(c.getColumnIndex("romVersion"));
					String romDate =c.getString(c.getColumnIndex("romDate"));
					String romUrl =c.getString(c.getColumnIndex("romUrl"));
					String romImg =c.getString(c.getColumnIndex("romImg"));
					int romLength =c.getInt(c.getColumnIndex("romLength"));
					int romState =c.getInt(c.getColumnIndex("romState"));
					// downloading or paused tasks are reloaded as waiting
					if(romState==DownLoadTask.DOWNLOADING||romState==DownLoadTask.DOWNLOADPAUSE){
						romState =DownLoadTask.DOWNLOADWAIT;
					}
					int romDownLoadSize =c.getInt(c.getColumnIndex("romDownLoadSize"));
					String romLocalpath =c.getString(c.getColumnIndex("romLocalpath"));
					int romUpLoad =c.getInt(c.getColumnIndex("romUpLoad"));
					// Each restored task receives its own helper instance and the stored byte
					// counts, so it can continue from romDownLoadSize.
					DownLoadTask task =new DownLoadTask(new DownLoadDBHelper(getApplicationContext()),romState,romId,romUrl,romName,romLength,romDate,romImg,
							romVersion,romDownLoadSize);
					task.setLocalPath(romLocalpath);
					task.setRomUpLoad(romUpLoad);
					// Only finished rows go to the finish list. Waiting, and formerly downloading
					// or paused, rows go to the pending list.
					if(romState==DownLoadTask.DOWNLOADFINISH){
						finishlist.add(task);
					}else{
						list.add(task);
					}
				}
				c.close();
			}
			sdb.close();
			db.close();
		}
	}

	/**
	 * Finishes this screen and opens the new-user screen with lodingFlag set to 1.
	 */
	public void gotoNewUser() {
		finish();
		Intent i =new Intent(this,SolranoNewUserActivity.class);
		i.putExtra("lodingFlag", 1);
		startActivity(i);
	}

	public void gotoMainActivity() {
		finish();
		Intent i =new Intent(this,MainActivity.class);
		startActivity(i);
	}

	@Override
	public void onBackPressed() {
		if(!isLodding){
			super.onBackPressed();
		}
	}

	@Override
	public Handler getHandler() {
		return null;
	}

	private class MainTask extends AsyncTask<String, Integer, String>{

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... params) {
			// Runs on the worker thread, so the network call below does not block the UI.
			SystemUtil.checkData();
			boolean state = SystemUtil.isNetworkAvilable(LodingActivity.this);
			if(state){
				// With no network nothing is stored, and the task returns at once.
				SystemUtil.getPhoneId(LodingActivity.this);
				final String url = "http://flash.example/client/interface.ashx?act=totalc";
				String result =DownLoadUtil.doUpLoad(url);
				if(result!=null){
					try {
						JSONObject json = new JSONObject(result);
						// A reply without a numeric "result" throws JSONException, which is caught
						// below, and nothing is stored.
						int num =json.getInt("result");
						try {
							DownLoadDBHelper helper = new DownLoadDBHelper(LodingActivity.this);
							ContentValues values =new ContentValues();
							if(helper!=null){
								final String sql = "select value from param where paramName=?";
								// Inserts the rootParam row when the query finds none, otherwise
								// overwrites its value, so the table keeps one row per name.
								if(helper.getQueryCount(sql, new String[]{rootParam})==0){
									values.clear();
									values.put("value", num);
									values.put("paramName", rootParam);
									helper.insert("param", null, values);
								}else{
									values.clear();
									values.put("value", num);
									helper.update("param", values, "paramName=?", new String[]{rootParam});
								}
								helper.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					try {
						// A null reply pauses the worker for 2000 ms before returning, which
						// delays onPostExecute by that much.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// onPostExecute does not read this value.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Back becomes usable before the screen switch below.
			isLodding =false;
			try {
				DownLoadDBHelper helper = new DownLoadDBHelper(LodingActivity.this);
				if(helper!=null){
					SQLiteDatabase db =helper.getWritableDatabase();
					final long current = System.currentTimeMillis();
					if(db!=null){
						Cursor c = db.query("param", new String[]{"value"}, "paramName=?", new String[]{openParam}, null,  null, null);
						if(c!=null&&c.getCount()>0){
							c.moveToFirst();
							long date =c.getLong(0);
							c.close();
							// Example: with date stored at 1000 and current equal to 1000 +
							// duration + 1, the stored time is refreshed and the new-user screen
							// opens. With a smaller gap, the main screen opens.
							if(current-date>duration){
								ContentValues values = new ContentValues();
								values.put("value", current);
								db.update("param", values, "paramName=?", new String[]{openParam});
								gotoNewUser();
							}else{
								gotoMainActivity();
							}
							db.close();
						}else if(c!=null&&c.getCount()==0){
							ContentValues values = new ContentValues();
							values.put("value", current);
							values.put("paramName", openParam);
							db.insert("param", null, values);
							c.close();
							db.close();
							gotoNewUser();
						}
					}
				}
			} catch (Exception e) {
				// Any database failure falls back to the new-user screen.
				gotoNewUser();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
	}

	private class MainHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
		
	}

}
