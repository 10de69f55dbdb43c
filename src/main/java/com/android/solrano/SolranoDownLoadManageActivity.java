/*
 * Activity with two tabs, one for finished downloads and one for running downloads, each shown by
 * its own adapter over a list taken from DownLoadManager. onResume reloads both lists and redraws,
 * and a Timer fires every 2 s and hands work to MainHandler on the main thread. That work moves
 * finished tasks into the finished list, restarts slow tasks that are nearly done, and refreshes
 * the counters. Row taps open a per-row manage panel, tracked by each task's isClick flag and by
 * isShowPop, with actions to delete a task, view its detail page or start and pause it. Deleting
 * goes through a confirmation dialog, clears the download library's records and then removes the
 * database row and the file on a background thread.
 */
package com.android.solrano;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.solrano.download.DownLoadDBHelper;
import com.android.solrano.download.DownLoadManager;
import com.android.solrano.download.DownLoadTask;
import com.android.solrano.mutidownLoad.MutiDownLoadManager;
import com.android.solrano.service.SolranoDownLoadService;
import com.android.solrano.util.FileUtil;
import com.android.solrano.util.ImageDownloader;
import com.android.solrano.util.LogUtil;
import com.android.solrano.util.SystemUtil;
import com.solrano.lexunfiledownload.CDownLoadFile;
import com.solrano.lexunfiledownload.CDownLoadManager;
import com.solrano.lexunfiledownload.SolranoFileDownLoad;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 下载管理界面
 */
public class SolranoDownLoadManageActivity extends SolranoBaseActivity implements OnClickListener,
		OnItemClickListener {

	/**
	 * 主界面
	 */
	private View												mDownLoadFinishMain			= null;
	/**
	 * 文本
	 */
	private TextView											mDownLoadFinishText			= null;
	/**
	 * 线段
	 */
	private View												mDownLoadFinishView			= null;

	/**
	 * 主界面
	 */
	private View												mDownLoadingMain			= null;
	/**
	 * 文本
	 */
	private TextView											mDownLoadingText			= null;
	/**
	 * 线段
	 */
	private View												mDownLoadingView			= null;

	/**
	 * 下载内容的数量
	 */
	private TextView											mDownLoadCountView			= null;

	/**
	 * 下载内容列表
	 */
	private ListView											mDownLoadList				= null;

	/**
	 * 内容为空
	 */
	private View												mDownLoadEmptyView			= null;

	/**
	 * 没有具体的下载内容
	 */
	private TextView											mNoRomTipsView				= null;

	/**
	 * 当前显示的页签：1 已完成，2 下载中
	 */
	private int													showRom						= 1;

	/**
	 * 适配器
	 */
	private BaseAdapter											mMainAdpter					= null;

	private Context												mContext					= null;

	/**
	 * Adapter for the finished tab (showRom 1); it and mRomDownLoadingAdpter are built once in
	 * init_UI and swapped into mMainAdpter when the tab changes.
	 */
	private RomFinishAdpter										mRomFinishAdpter			= null;

	private RomDownLoadingAdpter								mRomDownLoadingAdpter		= null;

	/**
	 * Tasks still downloading, read by RomDownLoadingAdpter; the timer removes finished entries
	 * from it and appends them to listFinishTask.
	 */
	private LinkedList<DownLoadTask>							listTaskInfo;

	/**
	 * Tasks already finished, read by RomFinishAdpter; an entry is added only if it is not already
	 * present, so a task moved by the timer appears here once.
	 */
	private LinkedList<DownLoadTask>							listFinishTask;

	/**
	 * Created in onCreate on the main thread, so its messages and posted runnables run on the UI
	 * thread where the lists and adapters are touched.
	 */
	private MainHandler											mDownLoadHandler			= null;

	private LayoutInflater										mLayoutInflater				= null;

	private ImageDownloader										mImageDownloader;

	/**
	 * True while a row's manage panel has been opened by a tap; onBackPressed uses it to close the
	 * panel instead of leaving the screen.
	 */
	private boolean												isShowPop					= false;

	private AlertDialog											dialog						= null;

	/**
	 * Single confirmation dialog shared by both adapters' delete buttons; any earlier one is
	 * dismissed before a new one is built, and onResume dismisses a leftover one.
	 */
	private Dialog												mDialog						= null;

	private SolranoDownLoadService								mSolranoDownLoadService		= null;
	
	/**
	 * Static handle to the live instance, set at the end of onCreate and cleared in onDestroy, so
	 * it is null whenever no instance has been created or the last one has been destroyed.
	 */
	public static SolranoDownLoadManageActivity mSolranoDownLoadManageActivity = null;

	/**
	 * 更新列表
	 */
	public void refreshList() {
		// The getInstance call comes before each static getter, apparently so the manager exists
		// before its lists are read. The adapters read the fields directly, so replacing the
		// fields and notifying is enough to redraw.
		DownLoadManager.getInstance(this);
		listTaskInfo = DownLoadManager.getmDownLoadList();
		DownLoadManager.getInstance(this);
		listFinishTask = DownLoadManager.getmFinishList();
		if (mMainAdpter != null) {
			mMainAdpter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.one_key_tool_download_manage_main);
		init_UI();
		// The handler is created after init_UI but before the timer is scheduled, because the
		// first timer run posts itself through mDownLoadHandler.
		mDownLoadHandler = new MainHandler();
		mContext = this;
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageDownloader = new ImageDownloader(mContext);
		if (mUpdateTimer != null) {
			// First run after 1 s, then every 2 s at a fixed rate until onDestroy cancels the
			// timer.
			mUpdateTimer.scheduleAtFixedRate(mTimeTask, 1000, 2000);
		}
		mSolranoDownLoadManageActivity=this;
	}

	/**
	 * Speed threshold of 20 * 1024 = 20480, in the same units as task.mSpeed, which the row shows
	 * with a "/S" suffix after formatting as a file size.
	 */
	private long	SPEED	= 20 * 1024;

	/**
	 * 下载速度过慢且进度超过90%时，重新开始该任务
	 */
	public void processDownloadTask(DownLoadTask task) {
		// The restart applies only to a running task with a known size that has not been restarted
		// before; getIsReset() == 1 marks an earlier restart, so each task is restarted at most
		// once.
		if (task != null && task.getIsReset() != 1 && task.isDownLoading() && task.getRomSize() > 0) {
			// Integer percent, wrapped by % 100. For example, 950 of 1000 bytes gives 95, while a
			// complete 1000 of 1000 gives 0, so a finished task never counts as above 90.
			int process = (int) ((task.getDownSize() * 100 / task.getRomSize()) % 100);
			// A task qualifies only when it is at 91–99 % and its speed is 20480 or below.
			if (task.mSpeed <= SPEED && process > 90) {
				MutiDownLoadManager DM = MutiDownLoadManager.getInstance();
				SolranoFileDownLoad mutiTask = DM.getDownLoadTaskByUrl(task.getRomUrl());
				// The restart needs the library's running download for this URL. The old download
				// is stopped and unregistered, then a fresh one is added for the same URL, writing
				// <SD base>/solrano/download/<romId>.zip on DownLoadManager's executor.
				if (mutiTask != null) {
					mutiTask.stopdownload();
					DM.removMutiTask(mutiTask);
					DM.addNewMutiDownLoadTask(SystemUtil.getSolranoBaseSDCardPath() + "/solrano/download", task.getRomId() + ".zip",
							task.getRomUrl(), mContext, DownLoadManager.getInstance(mContext).getExecutor(), getApplication());
					task.setDownLoading();
					// Set only after a successful restart, so a task without a matching download
					// is checked again on the next tick.
					task.setIsReset(1);
				}

			}
		}
	}

	public String		TAG				= "SolranoDownLoadManageActivity";
	/**
	 * Field initialisers run before onCreate, so mUpdateTimer and mTimeTask are already non-null
	 * when onCreate schedules them.
	 */
	private Timer		mUpdateTimer	= new Timer();
	private MainTimerTask	mTimeTask		= new MainTimerTask();

	/**
	 * Fired by the Timer every 2 s, it hands itself to the main thread, which owns the lists and the
	 * adapter. There it moves finished tasks from the downloading list to the finished list and
	 * restarts slow tasks near completion. It then sends message 0 so the list and counters are
	 * redrawn.
	 */
	public class MainTimerTask extends TimerTask {

		@Override
		public void run() {
			// The first call arrives on the Timer thread and only re-posts this same task. The
			// posted call runs on the main looper, passes this check and does the real work, so
			// list changes never happen off the UI thread.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				mDownLoadHandler.post(this);
				return;
			}
			try {
				if (listTaskInfo != null && listTaskInfo.size() > 0) {
					// The iterator's remove is used so the list can shrink while it is being
					// walked; removing through the list itself would make the next hasNext/next
					// throw.
					Iterator<DownLoadTask> it = listTaskInfo.iterator();
					while (it != null && it.hasNext()) {
						DownLoadTask item = it.next();
						processDownloadTask(item);
						if (item != null && item.isFinish()) {
							if (listFinishTask != null && !listFinishTask.contains(item)) {
								listFinishTask.add(item);
							}
							it.remove();
							mMainAdpter.notifyDataSetChanged();
							Log.i("Timer", "remove finish task id = " + item.getRomName());
						}
					}
				}
				// Sent on every tick, including ticks where nothing moved, so speeds and
				// percentages are redrawn every 2 s through MainHandler.
				mDownLoadHandler.sendEmptyMessage(0);
			} catch (Exception e) {
				// Any exception is logged and that tick ends there; the Timer keeps firing because
				// the exception is thrown on the main-thread pass, not inside the Timer thread.
				Log.e("Timer", "timer excute failed", e);
			}

			Log.i("Timer", "timer excute ...... ");
		}
	}

	/**
	 * Looks up the tab headers, counter, list and empty view, wires both tab headers to onClick,
	 * and starts on the finished tab's adapter, matching the initial showRom of 1.
	 */
	public void init_UI() {
		mDownLoadFinishMain = findViewById(R.id.down_load_click_1);
		if (mDownLoadFinishMain != null) {
			mDownLoadFinishMain.setOnClickListener(this);
		}
		mDownLoadFinishText = (TextView) findViewById(R.id.down_load_text_1);
		mDownLoadFinishView = findViewById(R.id.down_load_view_1);

		mDownLoadingMain = findViewById(R.id.down_load_click_2);
		if (mDownLoadingMain != null) {
			mDownLoadingMain.setOnClickListener(this);
		}
		mDownLoadingText = (TextView) findViewById(R.id.down_load_text_2);
		mDownLoadingView = findViewById(R.id.down_load_view_2);

		mDownLoadCountView = (TextView) findViewById(R.id.down_load_rom_count);
		mDownLoadList = (ListView) findViewById(R.id.one_key_tool_rom_list);
		mDownLoadEmptyView = findViewById(R.id.one_key_down_errview);
		mNoRomTipsView = (TextView) findViewById(R.id.one_key_tool_download_rom_tips_view);
		mRomFinishAdpter = new RomFinishAdpter(this);
		mRomDownLoadingAdpter = new RomDownLoadingAdpter(this);
		mMainAdpter = mRomFinishAdpter;
		mDownLoadList.setAdapter(mMainAdpter);
		mDownLoadList.setOnItemClickListener(this);
	}

	/**
	 * Highlights the active tab header and underline and greys the other. It then shows either the
	 * list or the empty view depending on the current adapter's count, with a tip text that
	 * depends on the tab.
	 */
	public void updateView() {
		if (showRom == 1) {
			mDownLoadFinishText.setTextColor(getResources().getColor(R.color.btn_click_color));
			mDownLoadFinishView.setBackgroundColor(getResources().getColor(R.color.btn_click_color));

			mDownLoadingText.setTextColor(getResources().getColor(R.color.black));
			mDownLoadingView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		} else {
			mDownLoadingText.setTextColor(getResources().getColor(R.color.btn_click_color));
			mDownLoadingView.setBackgroundColor(getResources().getColor(R.color.btn_click_color));

			mDownLoadFinishText.setTextColor(getResources().getColor(R.color.black));
			mDownLoadFinishView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		}

		// With no adapter the screen is treated as empty with a count of 0.
		if (mMainAdpter == null) {
			if (mDownLoadCountView != null) {
				mDownLoadCountView.setText(String.format(getString(R.string.one_key_tool_down_loadcount_text), 0));
			}
			if (mDownLoadList != null) {
				mDownLoadList.setVisibility(View.GONE);
			}
			if (mDownLoadEmptyView != null) {
				mDownLoadEmptyView.setVisibility(View.VISIBLE);
			}
			if (showRom == 1 && mNoRomTipsView != null) {
				mNoRomTipsView.setText(R.string.one_key_tool_down_load_noromfinish_text);
			} else if (showRom == 2 && mNoRomTipsView != null) {
				mNoRomTipsView.setText(R.string.one_key_tool_down_load_noromdownloading_text);
			}
		} else {
			// The count shown is the current tab's list size, as returned by the adapter's
			// getCount.
			int count = mMainAdpter.getCount();
			if (mDownLoadCountView != null) {
				mDownLoadCountView.setText(String.format(getString(R.string.one_key_tool_down_loadcount_text), count));
			}
			if (count == 0) {
				if (mDownLoadList != null) {
					mDownLoadList.setVisibility(View.GONE);
				}
				if (mDownLoadEmptyView != null) {
					mDownLoadEmptyView.setVisibility(View.VISIBLE);
				}
				if (showRom == 1 && mNoRomTipsView != null) {
					mNoRomTipsView.setText(R.string.one_key_tool_down_load_noromfinish_text);
				} else if (showRom == 2 && mNoRomTipsView != null) {
					mNoRomTipsView.setText(R.string.one_key_tool_down_load_noromdownloading_text);
				}
			} else {
				if (mDownLoadList != null) {
					mDownLoadList.setVisibility(View.VISIBLE);
				}
				if (mDownLoadEmptyView != null) {
					mDownLoadEmptyView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * The stop, the database delete and the file delete run on a new thread. The local file is
	 * removed only when the delete on the "downloadinfo" table, keyed by romId, reports a non-zero
	 * result, and any exception ends the work silently.
	 */
	public void deleteTask(final DownLoadTask task) {
		if (task != null) {
			new Thread(new Runnable() {
				public void run() {
					try {
						task.setStop();
						DownLoadDBHelper dbHelp = DownLoadDBHelper.getInstance(mContext);
						if (dbHelp != null) {
							long result = dbHelp.delete("downloadinfo", "romId=?", new String[] { String.valueOf(task.getRomId()) });
							if (result != 0) {
								FileUtil.deleteFile(task.getLocalPath());
							}
						}
					} catch (Exception e) {
					}
				};
			}).start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The download handler registered on DownLoadManager is cleared here, and also in
		// onResume, onStop, dispatchTouchEvent and the start/pause button; this screen only
		// registers null.
		DownLoadManager.setmDownLoadHanler(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lists are reloaded before updateView so the counter and empty state reflect the
		// manager's current lists each time the screen returns.
		refreshList();
		updateView();
		DownLoadManager.setmDownLoadHanler(null);
		// A confirmation dialog left open when the screen was hidden is discarded, so its buttons
		// cannot act on a stale position.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		DownLoadManager.setmDownLoadHanler(null);
	}

	/**
	 * Tab switch, handled only when the tapped tab is not already shown. The adapter is swapped,
	 * then showRom is set before clear() because clear() picks the list to reset from showRom, so
	 * the newly shown list starts with every panel closed.
	 */
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			switch (id) {
			case R.id.down_load_click_1:
				if (showRom != 1) {
					mMainAdpter = mRomFinishAdpter;
					mDownLoadList.setAdapter(mMainAdpter);
					showRom = 1;
					clear();
					isShowPop = false;
					updateView();
				}
				break;
			case R.id.down_load_click_2:
				if (showRom != 2) {
					mMainAdpter = mRomDownLoadingAdpter;
					mDownLoadList.setAdapter(mMainAdpter);
					showRom = 2;
					clear();
					isShowPop = false;
					updateView();
				}
				break;
			}
		}
	}

	/**
	 * Adapter for the downloading tab, backed by listTaskInfo. Each row shows name, size, speed or
	 * status text, percent and a start/pause button, plus a manage panel with delete and detail
	 * actions.
	 */
	class RomDownLoadingAdpter extends BaseAdapter {

		private Context	mContext	= null;

		public RomDownLoadingAdpter(Context context) {
			mContext = context;

		}

		public int getCount() {
			return listTaskInfo != null ? listTaskInfo.size() : 0;
		}

		public Object getItem(int position) {
			return listTaskInfo != null && position < listTaskInfo.size() ? listTaskInfo.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Click listeners are attached on every call rather than only when the row is inflated,
		 * because recycled row views are reused for other positions and the listeners capture this
		 * call's position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			viewHolder hold = null;
			if (convertView == null) {
				hold = new viewHolder();
				convertView = mLayoutInflater.inflate(R.layout.one_key_tool_downloading_item, null);
				hold.mDownloadViewPic = (ImageView) convertView.findViewById(R.id.one_key_tool_download_rom_pic);
				hold.mDownLoadRomName = (TextView) convertView.findViewById(R.id.one_key_tool_rom_name);
				hold.mDownLoadSize = (TextView) convertView.findViewById(R.id.one_key_tool_rom_size);
				hold.mDownLoadMessage = (TextView) convertView.findViewById(R.id.one_key_tool_rom_download_message);
				hold.mDownLoadProcess = (ProgressBar) convertView.findViewById(R.id.one_key_tool_download_process);
				hold.mDownLoadState = (ImageView) convertView.findViewById(R.id.one_key_tool_rom_down_load_pic);
				hold.mDownLoadStateText = (TextView) convertView.findViewById(R.id.one_key_tool_rom_down_load_btn);
				hold.mProcessTextView = (TextView) convertView.findViewById(R.id.process_text);
				hold.mManageView = convertView.findViewById(R.id.manage_main_view);
				hold.mDownLoadView = convertView.findViewById(R.id.one_key_tool_download_manage_btn);
				convertView.setTag(hold);
			} else {
				hold = (viewHolder) convertView.getTag();
			}
			final viewHolder newHold = hold;
			hold.mManageView.findViewById(R.id.rom_del).setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if (mDialog != null) {
						mDialog.dismiss();
						mDialog = null;
					}
					// The position is checked against the current list size because the timer may
					// have shortened the list since this row was bound.
					if (position < listTaskInfo.size()) {
						final DownLoadTask item = listTaskInfo.get(position);
						item.setIsClick(0);
						isShowPop = false;
						newHold.mManageView.setVisibility(View.GONE);

						View temView = mLayoutInflater.inflate(R.layout.one_key_tool_dialog, null);
						TextView view = ((TextView) temView.findViewById(R.id.dialog_title));
						view.setText(mContext.getString(R.string.one_key_tool_delete_rom_message));
						// The dialog uses the project's dialog style with the inflated layout as
						// its content; its width is then forced to getWindowWidth() after show(),
						// while the height keeps the window's own value.
						mDialog = new Dialog(SolranoDownLoadManageActivity.this, R.style.dialog);
						LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						mDialog.addContentView(temView, params);
						temView.findViewById(R.id.dialog_yes).setOnClickListener(new OnClickListener() {

							public void onClick(View v) {
								if (mDialog != null) {
									mDialog.dismiss();
									mDialog = null;
								}
								if (mMainAdpter != null) {
									// The task chosen when the dialog opened is deleted, even if the
									// timer has moved other tasks out of the list since.
									clear();
									isShowPop = false;

									CDownLoadManager cd = new CDownLoadManager();
									cd.deleteDownLoadingFile(getApplication(), item.getRomUrl(), mContext);

									deleteTask(item);
									listTaskInfo.remove(item);
									mMainAdpter.notifyDataSetChanged();
									updateView();
								}
							}
						});
						temView.findViewById(R.id.dialog_canncel).setOnClickListener(new OnClickListener() {

							public void onClick(View v) {
								if (mDialog != null) {
									mDialog.dismiss();
									mDialog = null;
								}
							}
						});

						mDialog.setCancelable(true);
						mDialog.show();
						int width = mDialog.getWindow().getAttributes().width;
						int height = mDialog.getWindow().getAttributes().height;
						mDialog.getWindow().setLayout(getWindowWidth(), height);
					}
				}
			});
			// Detail action: closes the panel, clears the task's isClick flag and opens
			// RomDetailActivity for the task's romId.
			hold.mManageView.findViewById(R.id.rom_look).setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if (position < listTaskInfo.size()) {
						DownLoadTask item = listTaskInfo.get(position);
						if (item != null) {
							item.setIsClick(0);
							isShowPop = false;
							newHold.mManageView.setVisibility(View.GONE);
							Intent i = new Intent(SolranoDownLoadManageActivity.this, RomDetailActivity.class);
							i.putExtra("romId", item.getRomId());
							mContext.startActivity(i);
						}
					}
				}
			});
			// Start/pause toggle. The row's button image and text are switched to the opposite
			// state at once, before the download library is told, and the next bind redraws from
			// the task's state.
			newHold.mDownLoadView.findViewById(R.id.one_key_tool_download_manage_btn).setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					if (position < listTaskInfo.size()) {
						DownLoadManager.setmDownLoadHanler(null);
						DownLoadTask item = listTaskInfo.get(position);
						if (item.isDownLoading()) {
							newHold.mDownLoadState.setImageResource(R.drawable.one_key_tool_download_bg);
							newHold.mDownLoadStateText.setText(mContext.getString(R.string.one_key_tool_rom_down_load_text));
							newHold.mDownLoadStateText.setTextColor(mContext.getResources().getColor(R.color.btn_click_color));
						} else {
							newHold.mDownLoadState.setImageResource(R.drawable.one_key_tool_down_load_pause_bg);
							newHold.mDownLoadStateText.setText(mContext.getString(R.string.one_key_tool_down_load_paus_text));
							newHold.mDownLoadStateText.setTextColor(mContext.getResources().getColor(R.color.btn_red_click));
						}
						newHold.mDownLoadMessage.setVisibility(View.GONE);
						MutiDownLoadManager DM = MutiDownLoadManager.getInstance();
						SolranoFileDownLoad mutiTask = DM.getDownLoadTaskByUrl(item.getRomUrl());
						// Pausing requires both a running task and a matching library download; in
						// every other case, including a running task whose download is missing, a
						// new download is registered for the same URL and target file.
						if (item.isDownLoading() && mutiTask != null) {
							 
							LogUtil.writeLog(item.getRomUrl() + " stopping downloading !");
							mutiTask.stopdownload();
							item.setPuse();
						} else {
							 
							LogUtil.writeLog(item.getRomUrl() + " start downloading !");
							DM.removMutiTask(mutiTask);
							DM.addNewMutiDownLoadTask(SystemUtil.getSolranoBaseSDCardPath() + "/solrano/download", item.getRomId() + ".zip",
									item.getRomUrl(), mContext, DownLoadManager.getInstance(mContext).getExecutor(), getApplication());
							item.setDownLoading();
						}
					}
				}
			});
			// Content is bound after the listeners so the row reflects the task at this position,
			// including the panel's visibility and its delete button state.
			bindView(convertView, hold, position);
			return convertView;
		}

		/**
		 * Fills one row from listTaskInfo. Nothing is set if the position is past the end, and a
		 * failure while starting the image load leaves item null, so the row keeps its previous
		 * contents.
		 */
		public void bindView(View parent, viewHolder hold, int positon) {
			if (hold != null && positon < listTaskInfo.size() && parent != null) {
				DownLoadTask item = null;
				try {
					item = listTaskInfo.get(positon);
					mImageDownloader.download(item.getRomPicUrl(), hold.mDownloadViewPic);
				} catch (Exception e) {
				}
				if (item != null) {
					hold.mDownLoadRomName.setText(item.getRomName());
					hold.mDownLoadSize.setText(SystemUtil.formatFileSize(item.getRomSize()));
					// Status text by state, checked in this order: running shows the speed, failed
					// shows the task's own error text or a default, paused hides the text, and
					// waiting shows a waiting message.
					if (item.isDownLoading()) {
						hold.mDownLoadMessage.setVisibility(View.VISIBLE);
						hold.mDownLoadMessage.setText(SystemUtil.formatFileSize(item.mSpeed) + "/S");
						hold.mDownLoadMessage.setTextColor(mContext.getResources().getColor(R.color.text_enable));
					} else if (item.isDownLoadFail()) {
						hold.mDownLoadMessage.setVisibility(View.VISIBLE);
						if (item.getmErrMessageId() != null) {
							hold.mDownLoadMessage.setText(item.getmErrMessageId());
						} else {
							hold.mDownLoadMessage.setText(mContext.getString(R.string.one_key_tool_down_load_error));
						}
						hold.mDownLoadMessage.setTextColor(mContext.getResources().getColor(R.color.btn_red_color));
					} else if (item.isPuse()) {
						hold.mDownLoadMessage.setVisibility(View.GONE);
					} else if (item.isWaitForDownLoading()) {
						hold.mDownLoadMessage.setVisibility(View.VISIBLE);
						hold.mDownLoadMessage.setText(mContext.getString(R.string.one_key_tool_down_load_waitforDownload_text));
						hold.mDownLoadMessage.setTextColor(mContext.getResources().getColor(R.color.text_enable));
					}

					// A task counts as complete when the downloaded size equals a non-zero total,
					// or exceeds a non-zero total. Then the row shows 100 % and a file-processing
					// message that replaces any status text set above.
					if ((item.getRomSize() == item.getDownSize() && item.getDownSize() != 0)
							|| (item.getDownSize() > item.getRomSize() && item.getRomSize() != 0)) {
						hold.mDownLoadProcess.setProgress(100);
						hold.mProcessTextView.setText(String.format(mContext.getString(R.string.one_key_tool_process), 100));
						hold.mDownLoadMessage.setVisibility(View.VISIBLE);
						hold.mDownLoadMessage.setText(mContext.getString(R.string.one_key_tool_process_download_file));
						hold.mDownLoadMessage.setTextColor(mContext.getResources().getColor(R.color.text_enable));
					} else {
						long size = item.getRomSize();
						if (size != 0) {
							// Same wrapped percent as processDownloadTask. For example, 3 MB of 4
							// MB gives 75, and a total of 0 takes the branch below and shows 0 %.
							int process = (int) ((item.getDownSize() * 100 / size) % 100);
							hold.mDownLoadProcess.setProgress(process);
							hold.mProcessTextView.setText(String.format(mContext.getString(R.string.one_key_tool_process), process));
						} else {
							hold.mDownLoadProcess.setProgress(0);
							hold.mProcessTextView.setText(String.format(mContext.getString(R.string.one_key_tool_process), 0));
						}
					}

					if (item.isDownLoading()) {
						hold.mDownLoadState.setImageResource(R.drawable.one_key_tool_down_load_pause_bg);
						hold.mDownLoadStateText.setText(mContext.getString(R.string.one_key_tool_down_load_paus_text));
						hold.mDownLoadStateText.setTextColor(mContext.getResources().getColor(R.color.btn_red_click));
					} else {
						hold.mDownLoadState.setImageResource(R.drawable.one_key_tool_download_bg);
						hold.mDownLoadStateText.setText(mContext.getString(R.string.one_key_tool_rom_down_load_text));
						hold.mDownLoadStateText.setTextColor(mContext.getResources().getColor(R.color.btn_click_color));
					}

					// The manage panel is open only for the task whose isClick is 1. Its delete
					// button is disabled while the task is running, so a running download must be
					// paused before it can be deleted.
					if (item.getIsClick() == 1) {
						hold.mManageView.setVisibility(View.VISIBLE);
						if (item.isDownLoading()) {
							hold.mManageView.findViewById(R.id.rom_del).setEnabled(false);
						} else {
							hold.mManageView.findViewById(R.id.rom_del).setEnabled(true);
						}
					} else {
						hold.mManageView.setVisibility(View.GONE);
					}
				}
			}
		}

		class viewHolder {
			private ImageView	mDownloadViewPic;
			private TextView	mDownLoadRomName;
			private TextView	mDownLoadSize;
			private TextView	mDownLoadMessage;
			private ProgressBar	mDownLoadProcess;
			private ImageView	mDownLoadState;
			private TextView	mDownLoadStateText;
			private TextView	mProcessTextView;
			private View		mManageView;
			private View		mDownLoadView;
		}
	}

	/**
	 * Adapter for the finished tab, backed by listFinishTask. Tapping the row's manage button
	 * opens SolranoRootDetailActivity with the local file path and every backup flag set to 1.
	 */
	class RomFinishAdpter extends BaseAdapter {
		private Context	mContext	= null;

		public RomFinishAdpter(Context context) {
			mContext = context;

		}

		public int getCount() {
			return listFinishTask != null ? listFinishTask.size() : 0;
		}

		public Object getItem(int position) {
			return listFinishTask != null && position < listFinishTask.size() ? listFinishTask.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			FinishviewHolder hold = null;
			if (convertView == null) {
				hold = new FinishviewHolder();
				convertView = mLayoutInflater.inflate(R.layout.one_key_tool_download_finish_item, null);
				hold.mDownloadViewPic = (ImageView) convertView.findViewById(R.id.one_key_tool_download_rom_pic);
				hold.mDownLoadRomName = (TextView) convertView.findViewById(R.id.one_key_tool_rom_name);
				hold.mDownLoadSize = (TextView) convertView.findViewById(R.id.one_key_tool_rom_size);
				hold.mRomDate = (TextView) convertView.findViewById(R.id.one_key_tool_rom_date);
				hold.mRomVersion = (TextView) convertView.findViewById(R.id.one_key_tool_rom_os);
				hold.mRootView = convertView.findViewById(R.id.one_key_tool_download_manage_btn);
				hold.mManageView = convertView.findViewById(R.id.manage_main_view);
				convertView.setTag(hold);
			} else {
				hold = (FinishviewHolder) convertView.getTag();
			}
			bindView(convertView, hold, position);
			return convertView;
		}

		/**
		 * Fills one finished row and re-attaches its panel and manage-button listeners. hold and
		 * position are final because the anonymous listeners below capture them.
		 */
		public void bindView(View parent, final FinishviewHolder hold, final int position) {
			if (listFinishTask != null && hold != null && position < listFinishTask.size()) {
				final DownLoadTask task = listFinishTask.get(position);
				if (task != null) {
					hold.mDownLoadRomName.setText(task.getRomName());
					try {
						mImageDownloader.download(task.getRomPicUrl(), hold.mDownloadViewPic);
					} catch (Exception e) {
						e.printStackTrace();
					}
					hold.mDownLoadSize.setText(SystemUtil.formatFileSize(task.getRomSize()));
					hold.mRomDate.setText(task.getRomdate());
					hold.mRomVersion.setText(task.getRomVersion());
					if (task.getIsClick() == 1) {
						hold.mManageView.setVisibility(View.VISIBLE);
					} else {
						hold.mManageView.setVisibility(View.GONE);
					}
					// Delete action: closes any earlier dialog, clears the row's panel flag and
					// asks for confirmation in the shared mDialog.
					hold.mManageView.findViewById(R.id.rom_del).setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							if (mDialog != null) {
								mDialog.dismiss();
								mDialog = null;
							}
							if (position < listFinishTask.size()) {
								final DownLoadTask item = listFinishTask.get(position);
								item.setIsClick(0);
								isShowPop = false;
								hold.mManageView.setVisibility(View.GONE);
								View temView = mLayoutInflater.inflate(R.layout.one_key_tool_dialog, null);
								TextView view = ((TextView) temView.findViewById(R.id.dialog_title));
								view.setText(mContext.getString(R.string.one_key_tool_delete_rom_message));
								mDialog = new Dialog(SolranoDownLoadManageActivity.this, R.style.dialog);
								LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
								mDialog.addContentView(temView, params);
								temView.findViewById(R.id.dialog_yes).setOnClickListener(new OnClickListener() {

									public void onClick(View v) {
										if (mDialog != null) {
											mDialog.dismiss();
											mDialog = null;
										}
										if (mMainAdpter != null) {
											// At confirm time the task is read again through the
											// current adapter at the captured position, not taken
											// from the item captured when the dialog opened.
											DownLoadTask item = (DownLoadTask) mMainAdpter.getItem(position);

											CDownLoadManager cd = new CDownLoadManager();
											// Every downloaded-file record in the library whose
											// URL matches this task's URL is deleted, with true as
											// the last argument, before the app's own database row
											// and file are removed by deleteTask.
											List<CDownLoadFile> list = cd.getAllDownLoadedFile(getApplication(), mContext);
											if (list != null && list.size() > 0) {
												for (CDownLoadFile cditem : list) {
													if (cditem.fileUrl.equals(item.getRomUrl())) {
														cd.deleteDownFile(getApplication(), cditem.fileid, mContext, true);
													}
												}
											}

											// deleteTask runs in the background, but the task is
											// taken out of listFinishTask straight away so the
											// list and counter update immediately.
											deleteTask(item);
											clear();
											isShowPop = false;
											listFinishTask.remove(item);
											mMainAdpter.notifyDataSetChanged();
											updateView();
										}
									}
								});
								temView.findViewById(R.id.dialog_canncel).setOnClickListener(new OnClickListener() {

									public void onClick(View v) {
										if (mDialog != null) {
											mDialog.dismiss();
											mDialog = null;
										}
									}
								});

								mDialog.setCancelable(true);
								mDialog.show();
								int width = mDialog.getWindow().getAttributes().width;
								int height = mDialog.getWindow().getAttributes().height;
								mDialog.getWindow().setLayout(getWindowWidth(), height);
							}
						}
					});
					hold.mManageView.findViewById(R.id.rom_look).setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							if (position < listFinishTask.size()) {
								DownLoadTask item = listFinishTask.get(position);
								if (item != null) {
									item.setIsClick(0);
									isShowPop = false;
									hold.mManageView.setVisibility(View.GONE);
									Intent i = new Intent(SolranoDownLoadManageActivity.this, RomDetailActivity.class);
									i.putExtra("romId", item.getRomId());
									mContext.startActivity(i);
								}
							}
						}
					});
					hold.mRootView.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							Intent intent = new Intent(SolranoDownLoadManageActivity.this, SolranoRootDetailActivity.class);
							intent.putExtra("filepath", task.getLocalPath());
							intent.putExtra("fileName", "");
							intent.putExtra("backall", 1);
							intent.putExtra("backcontacts", 1);
							intent.putExtra("backmms", 1);
							intent.putExtra("backcalllog", 1);
							intent.putExtra("backapp", 1);
							startActivity(intent);
						}
					});
				}
			}
		}

		class FinishviewHolder {
			private ImageView	mDownloadViewPic;
			private TextView	mDownLoadRomName;
			private TextView	mDownLoadSize;
			private TextView	mRomDate;
			private TextView	mRomVersion;
			private View		mRootView;
			private View		mManageView;
		}
	}

	/** 处理click事件的变量及函数begin **/
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping a row toggles its manage panel. The adapter is notified up front, the tapped
		// task is read through the current tab's adapter, and positions past the end return null
		// and are ignored.
		if (mMainAdpter != null) {
			mMainAdpter.notifyDataSetChanged();
			DownLoadTask item = (DownLoadTask) mMainAdpter.getItem(position);
			if (item == null) {
				return;
			}
			if (item.getIsClick() == 1) {
				item.setIsClick(0);
				mMainAdpter.notifyDataSetChanged();
			} else {
				// Opening a panel first closes all others in the current tab, so at most one panel
				// is open per tab; only opening sets isShowPop.
				clear();
				item.setIsClick(1);
				mMainAdpter.notifyDataSetChanged();
				isShowPop = true;
			}
		}
	}

	/**
	 * Resets isClick to 0 for every task in the list of the tab given by showRom, closing all
	 * manage panels there; the other tab's list is left as it is.
	 */
	public void clear() {
		if (showRom == 1) {
			if (listFinishTask != null) {
				for (DownLoadTask taks : listFinishTask) {
					taks.setIsClick(0);
				}
			}
		} else {
			if (listTaskInfo != null) {
				for (DownLoadTask taks : listTaskInfo) {
					taks.setIsClick(0);
				}
			}
		}
	}

	/**
	 * With a panel open, Back only closes it. Otherwise the screen is not finished: the home
	 * screen is started in a new task so the activity stays alive.
	 */
	public void onBackPressed() {
		if (isShowPop) {
			clear();
			if (mMainAdpter != null) {
				mMainAdpter.notifyDataSetChanged();
			}
			isShowPop = false;
		} else {
			try {
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addCategory(Intent.CATEGORY_HOME);
				startActivity(i);
			} catch (Exception e) {
				try {
					// Fallback if the generic home intent cannot be started: an explicit launcher
					// component is started instead, and a second failure is ignored.
					Intent mHomeIntent = new Intent(Intent.ACTION_MAIN, null);
					mHomeIntent.putExtra("GOHOME", "GOHOME");
					mHomeIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
					mHomeIntent.setClassName("com.android.launcher", "com.android.launcher.HomeScreen");
					startActivity(mHomeIntent);
				} catch (Exception ee) {
				}
			}
		}
	}

	/**
	 * Gives outside callers the main-thread handler; a message with what 0 refreshes the current
	 * list.
	 */
	public Handler getHandler() {
		return mDownLoadHandler;
	}

	/**
	 * Runs on the main thread. what 0 notifies the current adapter, and every message, whatever
	 * its what, ends with updateView so the counter and empty view follow the list.
	 */
	class MainHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			msg.getData();
			switch (msg.what) {
			case 0:
				if (mMainAdpter != null) {
					mMainAdpter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
			updateView();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// All four branches do the same thing: every touch event clears DownLoadManager's handler
		// before normal dispatch continues.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			DownLoadManager.setmDownLoadHanler(null);
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			DownLoadManager.setmDownLoadHanler(null);
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			DownLoadManager.setmDownLoadHanler(null);
		} else {
			DownLoadManager.setmDownLoadHanler(null);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops further ticks once the activity is destroyed.
		if (mUpdateTimer != null) {
			mUpdateTimer.cancel();
		}
		mSolranoDownLoadManageActivity=null;
	}
	/**
	 * Dialog width is the screen width in pixels minus a margin chosen for a few exact widths. For
	 * example, 1080 gives 880 and 540 gives 420, while any unlisted width such as 720 uses the
	 * default margin of 100, giving 620.
	 */
	public int getWindowWidth() {

		int width = 0;
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		switch (dm.widthPixels) {
		case 320:
			width = dm.widthPixels - 80;
			break;
		case 640:
			width = dm.widthPixels - 140;
			break;
		case 800:
			width = dm.widthPixels - 160;
			break;
		case 1080:
			width = dm.widthPixels - 200;
			break;
		case 540:
			width = dm.widthPixels - 120;
			break;
		default:
			width = dm.widthPixels - 100;
			break;
		}
		return width;
	}
}
