/*
 * Shows a screen where the user picks any of four kinds of data (contacts, SMS, call log, user
 * apps), shows how many of each exist, and backs up the chosen ones in the background while
 * drawing per-kind progress bars. onCreate hands a storage-state receiver the MainHandler, builds
 * the views, sets the storage banner and start button from the current external storage state, and
 * starts a counting thread whose finish message makes the screen redraw. Every change reaches the
 * screen as a Message to MainHandler: what 1 to 3 for storage changes, MSG_UPDATE_BACK_COUNT once
 * the counts are ready, and codes 6 to 9 for backup progress. The start button launches
 * MainAsyncTask, which waits for the counting thread and then calls the backup helpers in turn,
 * passing each helper the handler and its own progress code.
 */
package com.android.lexun;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.Contacts;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.lexun.broadcast.SdcardStateReceiver;
import com.android.solrano.R;
import com.android.solrano.SolranoBaseActivity;
import com.android.solrano.util.AppUtil;
import com.android.solrano.util.CallLogUtil;
import com.android.solrano.util.ContactInfo;
import com.android.solrano.util.ContactInfo.ContactHandler;
import com.android.solrano.util.SmsUtil;
import com.android.solrano.util.SystemUtil;

import java.util.List;

@SuppressWarnings("deprecation")
public class SolranoBackupActivity extends SolranoBaseActivity implements
		OnClickListener {
	/**
	 * Projection for readContactsNum; only the row count of the result is used, so the columns do
	 * not affect the number.
	 */
	public static String[] selectCol = { Contacts.DISPLAY_NAME,
			Contacts.HAS_PHONE_NUMBER, Contacts._ID };
	// 系统短信uri
	public static final String SMS_URI_ALL = "content://sms/";
	/**
	 * readSmsNum sums the row counts of these three boxes separately.
	 */
	public static final String SMS_URI_INBOX = "content://sms/inbox";
	public static final String SMS_URI_SEND = "content://sms/sent";
	public static final String SMS_URI_DRAFT = "content://sms/draft";
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private View mBackView = null;
	private TextView mHeadView = null;
	private Button mBackupBtn = null;
	private View mChooseAll = null;
	private View mChooseAllView = null;
	private View mViewContacts = null;
	private View mViewMms = null;
	private View mViewCallLog = null;
	private View mViewApp = null;
	private ProgressBar mProgressBarContacts = null;
	private TextView mRootDetailContactsCount = null;
	private ProgressBar mProgressBarMms = null;
	private TextView mRootDetailMmsCount = null;
	private ProgressBar mProgressBarCalllog = null;
	private TextView mRootDetailCalllogCount = null;
	private ProgressBar mProgressBarApps = null;
	private TextView mRootDetailAppsCount = null;
	private ImageView mBackView1 = null;
	private ImageView mBackView2 = null;
	private ImageView mBackView3 = null;
	private ImageView mBackView4 = null;
	private TextView mContactsLabel = null;
	private TextView mMmsLabel = null;
	private TextView mCalllogLabel = null;
	private TextView mAppsLabel = null;
	// if all is choose
	private int mIschooseAll = 1;
	/**
	 * Each selection flag holds 0 or 1 and is flipped with XOR in onClick; all start at 1, so
	 * every kind is selected when the screen opens.
	 */
	private int mIsChooseContacts = 1;
	private int mIsChooseMms = 1;
	private int mIsChooseCalllog = 1;
	private int mIsChooseApp = 1;
	/**
	 * Written by the counting thread; a kind stays 0 if its count never ran, and a 0 count both
	 * skips that kind's backup and blocks its progress updates.
	 */
	private int mContactNum = 0;
	private int mMmsNum = 0;
	private int mCalllogNum = 0;
	private int mAppsNum = 0;
	/**
	 * Singleton that reads and writes contacts; MainAsyncTask checks it for null before the
	 * contacts step.
	 */
	ContactHandler handler = ContactHandler.getInstance();
	private SdcardStateReceiver receiver;
	private MainHandler mMainHandler;
	private MainAsyncTask mMainAsyncTask = null;
	/**
	 * Started in updateBackUpViewCount from onCreate and joined by MainAsyncTask, so a backup
	 * never tests counts that are still being computed.
	 */
	private Thread mCountThread = null;
	/**
	 * Counts above this are shown as a tip string instead of the number, e.g. 150 contacts shows
	 * the tip while 99 shows "99".
	 */
	public final int MAX_BACK_COUNT_NUM = 99;
	// 更新备份数量的事件
	public final int MSG_UPDATE_BACK_COUNT = 4;
	// 备份进度事件
	public final int MSG_ROOT_UPDATE_CONTACTS_EVENT = 6;
	/**
	 * Each code is passed to a backup helper, which sends it back to mMainHandler; update_progress
	 * reads the done count from arg1. They differ from the storage codes 1 to 3 and from
	 * MSG_UPDATE_BACK_COUNT.
	 */
	public final int MSG_ROOT_UPDATE_MMS_EVENT = 7;
	public final int MSG_ROOT_UPDATE_CALLLOG_EVENT = 8;
	public final int MSG_ROOT_UPDATE_APPS_EVENT = 9;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.one_key_tool_backup_main);
		mContext = this;
		mLayoutInflater = (LayoutInflater) (mContext
				.getSystemService(LAYOUT_INFLATER_SERVICE));
		// Created before the receiver and the counting thread because both post to it.
		mMainHandler = new MainHandler();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_SHARED);
		// Media broadcasts carry a file: data URI, and a filter with actions but no data scheme
		// would not match them.
		filter.addDataScheme("file");
		receiver = new SdcardStateReceiver(mMainHandler);
		registerReceiver(receiver, filter);
		// init_ui must run first: updateHead writes mHeadView and mBackupBtn, and the count
		// message ends in update_backup_UI, which reads the views found here.
		init_ui();
		updateHead();
		updateBackUpViewCount();

	}

	/**
	 * function:init_ui find the views and set click listeners. return type
	 * : void
	 */
	public void init_ui() {
		mHeadView = (TextView) findViewById(R.id.sdcard_text);
		mBackView = findViewById(R.id.one_key_tool_back);
		if (null != mBackView)
			mBackView.setOnClickListener(this);

		mBackupBtn = (Button) findViewById(R.id.start_backup);
		if (null != mBackupBtn) {
			mBackupBtn.setOnClickListener(this);
			// Kept off until updateHead sees usable storage.
			mBackupBtn.setEnabled(false);
		}
		mChooseAll = findViewById(R.id.one_key_tool_back_all_id);
		if (null != mChooseAll)
			mChooseAll.setOnClickListener(this);

		// 联系人备份
		mViewContacts = findViewById(R.id.one_key_back_contacts_id);
		if (null != mViewContacts)
			mViewContacts.setOnClickListener(this);

		// 短信点击备份
		mViewMms = findViewById(R.id.one_key_back_mms_id);
		if (null != mViewMms)
			mViewMms.setOnClickListener(this);

		// 通话记录点击
		mViewCallLog = findViewById(R.id.one_key_back_calllog_id);
		if (null != mViewCallLog)
			mViewCallLog.setOnClickListener(this);

		// app点击备份
		mViewApp = findViewById(R.id.one_key_back_app_id);
		if (null != mViewApp)
			mViewApp.setOnClickListener(this);

		mChooseAllView = findViewById(R.id.one_key_back_all_view);
		mProgressBarContacts = (ProgressBar) findViewById(R.id.androidlexunviewVerticalSeekBar1);
		mRootDetailContactsCount = (TextView) findViewById(R.id.one_key_tool_contact_count);
		mProgressBarMms = (ProgressBar) findViewById(R.id.androidlexunviewVerticalSeekBar2);
		mRootDetailMmsCount = (TextView) findViewById(R.id.one_key_tool_mms_count);
		mProgressBarCalllog = (ProgressBar) findViewById(R.id.androidlexunviewVerticalSeekBar3);
		mRootDetailCalllogCount = (TextView) findViewById(R.id.one_key_tool_calllog_count);
		mProgressBarApps = (ProgressBar) findViewById(R.id.androidlexunviewVerticalSeekBar4);
		mRootDetailAppsCount = (TextView) findViewById(R.id.one_key_tool_app_count);
		mContactsLabel = (TextView) findViewById(R.id.root_detail_contacts_label);
		mMmsLabel = (TextView) findViewById(R.id.root_detail_mms_label);
		mCalllogLabel = (TextView) findViewById(R.id.root_detail_calllog_label);
		mAppsLabel = (TextView) findViewById(R.id.root_detail_apps_label);
		mBackView1 = (ImageView) findViewById(R.id.back_up_View_1);
		mBackView2 = (ImageView) findViewById(R.id.back_up_View_2);
		mBackView3 = (ImageView) findViewById(R.id.back_up_View_3);
		mBackView4 = (ImageView) findViewById(R.id.back_up_View_4);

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

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
	}

	/**
	 * Any state other than unmounted, removed or shared hides the banner and enables the button,
	 * so states such as mounted read-only are treated like mounted.
	 */
	public void updateHead() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mHeadView.setVisibility(View.GONE);
			mBackupBtn.setEnabled(true);
		} else if (Environment.MEDIA_UNMOUNTED.equals(state)) {
			mHeadView.setVisibility(View.VISIBLE);
			mHeadView.setText(mContext
					.getString(R.string.one_key_tool_sdcardmounting_text));
			mBackupBtn.setEnabled(false);
		} else if (Environment.MEDIA_REMOVED.equals(state)
				|| Environment.MEDIA_SHARED.equals(state)) {
			mHeadView.setVisibility(View.VISIBLE);
			mHeadView.setText(mContext
					.getString(R.string.one_key_tool_nosdcard_text));
			mBackupBtn.setEnabled(false);
		} else {
			mHeadView.setVisibility(View.GONE);
			mBackupBtn.setEnabled(true);
		}
	}

	/*
	 * @function:updateHead
	 * 
	 * @param msg
	 */
	public void updateHead(Message msg) {
		// Only what values 1 to 3 change anything; others leave the banner and button as they are.
		if (msg != null) {
			switch (msg.what) {
			case 1: // sdcard mounted
				mHeadView.setVisibility(View.GONE);
				mBackupBtn.setEnabled(true);
				break;
			case 2: // sdcard removed
				mHeadView.setVisibility(View.VISIBLE);
				mHeadView.setText(mContext
						.getString(R.string.one_key_tool_nosdcard_text));
				mBackupBtn.setEnabled(false);
				break;
			case 3: // sdcard unmounted
				mHeadView.setVisibility(View.VISIBLE);
				mHeadView.setText(mContext
						.getString(R.string.one_key_tool_sdcardmounting_text));
				mBackupBtn.setEnabled(false);
				break;
			default:
				break;
			}
		}
	}

	/*
	 * @function:process backgroud get contacts number,mms number,call log
	 * number,all user app number . return type: void
	 */
	void updateBackUpViewCount() {
		// Counting runs off the main thread because it queries several content providers. The four
		// fields are written here and read on the main thread once MSG_UPDATE_BACK_COUNT arrives,
		// and by a backup task once it has joined this thread.
		mCountThread = new Thread(new Runnable() {
			// If a count throws, the counts after it keep their old value of 0, but the message is
			// still sent so the screen redraws with what was read.
			public void run() {
				try {
					mContactNum = readContactsNum();
					mMmsNum = readSmsNum();
					mCalllogNum = readCallLogNum();
					mAppsNum = SystemUtil.getUserAppNum(SolranoBackupActivity.this);
				} catch (Exception e) {
				}
				// 通知主线程更新界面
				if (mMainHandler != null) {
					Message msg = mMainHandler.obtainMessage(MSG_UPDATE_BACK_COUNT);
					mMainHandler.sendMessage(msg);
				}
			}
		});
		mCountThread.start();
	}

	/*
	 * @function:readcontent number
	 */
	public int readContactsNum() {
		// A null cursor from the provider yields 0 rather than an exception.
		int contactsCount = 0;
		Cursor cursor = getContentResolver().query(Contacts.CONTENT_URI,
				selectCol, null, null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		if (cursor != null) {
			contactsCount = cursor.getCount();
			cursor.close();
		}
		return contactsCount;
	}

	/**
	 * function: readCallLogNum get calllog number . return type: int
	 * 
	 * @return
	 */
	public int readCallLogNum() {
		int callCount = 0;
		Cursor cursor = getContentResolver().query(Calls.CONTENT_URI,
				CallLogUtil.CALLLOGPROJECT, null, null, null);
		if (cursor != null) {
			callCount = cursor.getCount();
			cursor.close();
		}
		return callCount;
	}

	/**
	 * function: readSmsNum get mms number . return type: int
	 * 
	 * @return
	 */
	public int readSmsNum() {
		String[] ss = new String[] { "_id", // 0
				"address", // 1
				"person", // 2
				"body", // 3
				"date", // 4
				"type", };// 5
		// Example: 40 inbox, 10 sent and 0 draft rows give 50. An exception keeps the boxes
		// counted before it and leaves the rest at 0.
		int inboxCount = 0;
		int sendBoxCount = 0;
		int daaftCount = 0;
		try {
			Cursor cursor = getContentResolver().query(Uri.parse(SMS_URI_INBOX),
					null, null, null, null);
			if (cursor != null) {
				inboxCount = cursor.getCount();
				cursor.close();
			}
			cursor = getContentResolver().query(Uri.parse(SMS_URI_SEND), null, null,
					null, null);
			if (cursor != null) {
				sendBoxCount = cursor.getCount();
				cursor.close();
			}
			cursor = getContentResolver().query(Uri.parse(SMS_URI_DRAFT), null, null,
					null, null);
			if (cursor != null) {
				daaftCount = cursor.getCount();
				cursor.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return inboxCount + sendBoxCount + daaftCount;
	}

	/**
	 * function: update_backup_UI upating main UI from back view. return type:
	 * void
	 */
	public void update_backup_UI() {
		// Redraws everything from the flags and counts; it runs after each selection change and
		// when the counts arrive.
		if (mIschooseAll == 1) {
			mChooseAllView.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.y26));
		} else {
			mChooseAllView.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.y26_01));
		}

		// Selected kinds get the highlight label color, a visible bar and the colored icon;
		// deselected kinds get the disabled color, a hidden bar and the other icon.
		if (mIsChooseContacts == 1) {
			if (mContactNum > MAX_BACK_COUNT_NUM) {
				mRootDetailContactsCount.setText(getString(R.string.one_key_tool_back_count_tips));
			} else {
				mRootDetailContactsCount.setText("" + mContactNum);
			}
			if (mContactsLabel != null)
				mContactsLabel.setTextColor(getResources()
						.getColor(R.color.btn_click_color));
			if (mProgressBarContacts != null)
				mProgressBarContacts.setVisibility(View.VISIBLE);
			if (mBackView1 != null)
				mBackView1.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.one_key_contacts));
		} else {
			if (mContactsLabel != null)
				mContactsLabel.setTextColor(getResources().getColor(
						R.color.text_enable));
			if (mProgressBarContacts != null)
				mProgressBarContacts.setVisibility(View.INVISIBLE);
			if (mBackView1 != null)
				mBackView1.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.y71));
		}
		if (mIsChooseMms == 1) {
			if (mMmsNum > MAX_BACK_COUNT_NUM) {
				mRootDetailMmsCount.setText(getString(R.string.one_key_tool_back_count_tips));
			} else {
				mRootDetailMmsCount.setText("" + mMmsNum);
			}
			if (mMmsLabel != null)
				mMmsLabel.setTextColor(getResources().getColor(
						R.color.btn_click_color));
			if (mProgressBarMms != null)
				mProgressBarMms.setVisibility(View.VISIBLE);
			if (mBackView2 != null)
				mBackView2.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.one_key_mms));
		} else {
			if (mMmsLabel != null)
				mMmsLabel.setTextColor(getResources().getColor(
						R.color.text_enable));
			if (mProgressBarMms != null)
				mProgressBarMms.setVisibility(View.INVISIBLE);
			if (mBackView2 != null)
				mBackView2.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.y73));
		}
		if (mIsChooseCalllog == 1) {
			if (mCalllogNum > MAX_BACK_COUNT_NUM) {
				mRootDetailCalllogCount.setText(getString(R.string.one_key_tool_back_count_tips));
			} else {
				mRootDetailCalllogCount.setText("" + mCalllogNum);
			}
			if (mCalllogLabel != null)
				mCalllogLabel.setTextColor(getResources().getColor(
						R.color.btn_click_color));
			if (mProgressBarCalllog != null)
				mProgressBarCalllog.setVisibility(View.VISIBLE);
			if (mBackView3 != null)
				mBackView3.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.one_key_calllog));
		} else {
			if (mCalllogLabel != null)
				mCalllogLabel.setTextColor(getResources().getColor(
						R.color.text_enable));
			if (mProgressBarCalllog != null)
				mProgressBarCalllog.setVisibility(View.INVISIBLE);
			if (mBackView3 != null)
				mBackView3.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.y75));
		}
		if (mIsChooseApp == 1) {
			if (mAppsNum > MAX_BACK_COUNT_NUM) {
				mRootDetailAppsCount.setText(getString(R.string.one_key_tool_back_count_tips));
			} else {
				mRootDetailAppsCount.setText("" + mAppsNum);
			}
			if (mAppsLabel != null)
				mAppsLabel.setTextColor(getResources().getColor(
						R.color.btn_click_color));
			if (mProgressBarApps != null)
				mProgressBarApps.setVisibility(View.VISIBLE);
			if (mBackView4 != null)
				mBackView4.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.one_key_app));
		} else {
			if (mAppsLabel != null)
				mAppsLabel.setTextColor(getResources().getColor(
						R.color.text_enable));
			if (mProgressBarApps != null)
				mProgressBarApps.setVisibility(View.INVISIBLE);
			if (mBackView4 != null)
				mBackView4.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.y77));
		}
		// With nothing selected there is nothing to back up, so the start button is disabled; it
		// also stays off while the head shows that storage is unavailable, and while a backup that
		// was started before the counts arrived still runs.
		if (mIsChooseApp == 0 && mIsChooseCalllog == 0 && mIsChooseMms == 0
				&& mIsChooseContacts == 0) {
			mBackupBtn.setEnabled(false);
		} else {
			mBackupBtn.setEnabled(mHeadView.getVisibility() != View.VISIBLE
					&& (mMainAsyncTask == null || mMainAsyncTask.getStatus() == AsyncTask.Status.FINISHED));
		}
		// All bars are zeroed on every redraw, so toggling a kind clears progress drawn by an
		// earlier backup.
		mProgressBarContacts.setProgress(0);
		mProgressBarMms.setProgress(0);
		mProgressBarApps.setProgress(0);
		mProgressBarCalllog.setProgress(0);

	}

	/**
	 * function: backData back user data. return type: void
	 */
	public void backData() {
		// cancel(true) interrupts the old task's thread; if it is still waiting in join it returns
		// at once and onCancelled runs instead of onPostExecute.
		if (mMainAsyncTask != null && mMainAsyncTask.isCancelled() == false) {
			mMainAsyncTask.cancel(true);
		}
		// Disabled right away so a second tap cannot start another task before onPreExecute runs.
		mBackupBtn.setEnabled(false);
		mMainAsyncTask = new MainAsyncTask();
		// doInBackground never reads this argument.
		mMainAsyncTask.execute(new String[] { "back data" });
	}

	/*
	 * @function:update number
	 */
	public void update_progress(Message msg) {
		// Scales the done count in arg1 to the bar's maximum, e.g. 37 of 50 contacts on a bar with
		// max 100 gives 74. The total > 0 checks keep the divisions from dividing by zero.
		if (msg != null) {
			int num = msg.arg1;
			if (msg.what == MSG_ROOT_UPDATE_CONTACTS_EVENT
					&& mProgressBarContacts != null && mContactNum > 0) {
				int i = (num * mProgressBarContacts.getMax()) / mContactNum;
				mProgressBarContacts.setProgress(i);
			}
			if (msg.what == MSG_ROOT_UPDATE_MMS_EVENT && mProgressBarMms != null
					&& mMmsNum > 0) {
				// For SMS an arg1 of 0 sets the bar to 100 instead of leaving it empty.
				if (num == 0 && mMmsNum > 0) {
					mProgressBarMms.setProgress(100);
				} else {
					int i = (num * mProgressBarMms.getMax()) / mMmsNum;
					mProgressBarMms.setProgress(i);
				}
			}
			if (msg.what == MSG_ROOT_UPDATE_CALLLOG_EVENT
					&& mProgressBarCalllog != null && mCalllogNum > 0) {
				int i = (num * mProgressBarCalllog.getMax()) / mCalllogNum;
				mProgressBarCalllog.setProgress(i);
			}
			if (msg.what == MSG_ROOT_UPDATE_APPS_EVENT && mProgressBarApps != null
					&& mAppsNum > 0) {
				int i = (num * mProgressBarApps.getMax()) / mAppsNum;
				mProgressBarApps.setProgress(i);
			}
		}
	}

	/**
	 * function: getCheck 1 when every item is chosen, otherwise 0. return
	 * type: int
	 * 
	 * @return
	 */
	public int getCheck() {
		if ((mIsChooseContacts == 1 && mIsChooseMms == 1
				&& mIsChooseCalllog == 1 && mIsChooseApp == 1)) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Clicks from views that init_ui did not find never arrive, since only found views get this
	 * listener.
	 */
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			switch (id) {
			case R.id.one_key_tool_back:
				finish();
				break;
			case R.id.one_key_tool_back_all_id:
				// Choose-all flips between 1 and 0 and copies its new value to all four kind
				// flags.
				mIschooseAll ^= 1;
				if (mIschooseAll == 1) {
					mIsChooseContacts = 1;
					mIsChooseMms = 1;
					mIsChooseCalllog = 1;
					mIsChooseApp = 1;
				} else {
					mIsChooseContacts = 0;
					mIsChooseMms = 0;
					mIsChooseCalllog = 0;
					mIsChooseApp = 0;
				}
				update_backup_UI();
				break;
			case R.id.one_key_back_contacts_id:
				mIsChooseContacts ^= 1;
				// AND clears choose-all whenever an item is turned off but cannot set it, so
				// getCheck restores it. Example: all on, tap contacts gives contacts 0 and all 0;
				// tap again gives contacts 1, all 0 & 1 = 0, then getCheck returns 1 and all
				// becomes 1.
				mIschooseAll &= mIsChooseContacts;
				if (getCheck() == 1) {
					mIschooseAll = 1;
				}
				update_backup_UI();
				break;
			case R.id.one_key_back_mms_id:
				mIsChooseMms ^= 1;
				mIschooseAll &= mIsChooseMms;
				if (getCheck() == 1) {
					mIschooseAll = 1;
				}
				update_backup_UI();
				break;
			case R.id.one_key_back_calllog_id:
				mIsChooseCalllog ^= 1;
				mIschooseAll &= mIsChooseCalllog;
				if (getCheck() == 1) {
					mIschooseAll = 1;
				}
				update_backup_UI();
				break;
			case R.id.one_key_back_app_id:
				mIsChooseApp ^= 1;
				mIschooseAll &= mIsChooseApp;
				if (getCheck() == 1) {
					mIschooseAll = 1;
				}
				update_backup_UI();
				break;
			case R.id.start_backup:
				backData();
				break;
			}
		}
	}

	/**
	 * function: ShowToast show a custom toast.
	 * 
	 * @param messgae
	 *            toast text
	 * @param flag
	 *            1 for success, otherwise failure
	 */
	private void ShowToast(String messgae, int flag) {
		// flag 1 draws the success icon with black text; any other value draws the failure icon
		// with red text.
		View toastRoot = mLayoutInflater.inflate(R.layout.toast, null);
		ImageView toastIcon = (ImageView) toastRoot.findViewById(R.id.toast_icon);
		TextView title = (TextView) toastRoot.findViewById(R.id.toast_title);
		if (flag == 1) {
			toastIcon.setBackgroundDrawable(mContext.getResources().getDrawable(
					R.drawable.y56));
			title.setText(messgae);
			title.setTextColor(mContext.getResources().getColor(R.color.black));
		} else {
			toastIcon.setBackgroundDrawable(mContext.getResources().getDrawable(
					R.drawable.y57));
			title.setText(messgae);
			title.setTextColor(mContext.getResources().getColor(R.color.btn_red_click));
		}
		Toast toastStart = new Toast(this);
		// Centered on screen, shifted 30 pixels up.
		toastStart.setGravity(Gravity.CENTER, 0, -30);
		toastStart.setDuration(Toast.LENGTH_SHORT);
		toastStart.setView(toastRoot);
		toastStart.show();
	}

	/**
	 * Runs one backup: onPreExecute disables the controls and zeroes the bars, doInBackground runs
	 * the chosen steps, then onPostExecute re-enables them and shows the success toast. A
	 * cancelled task gets onCancelled instead, with the failure toast.
	 */
	class MainAsyncTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			// One timestamp is shared by the contacts, SMS and call log steps; the apps step is
			// not given it.
			long time = System.currentTimeMillis();
			// A tap right after opening waits here for the counts the steps below test.
			try {
				mCountThread.join();
			} catch (InterruptedException e) {
				// Reached when backData cancels this task while it waits; onCancelled then runs
				// rather than onPostExecute.
				return null;
			}
			//备份联系人
			if (handler != null && mIsChooseContacts == 1 && mContactNum > 0) {
				// The whole contact list is read before any contact is written.
				List<ContactInfo> _infoList = handler.getContactInfo(SolranoBackupActivity.this);
				handler.backupContacts(SolranoBackupActivity.this, _infoList,
						mMainHandler, MSG_ROOT_UPDATE_CONTACTS_EVENT, time);
			}

			if (mIsChooseMms == 1 && mMmsNum > 0) {
				SmsUtil.backUpSmsLog(SolranoBackupActivity.this, mMainHandler,
						MSG_ROOT_UPDATE_MMS_EVENT, time);
			}

			if (mIsChooseCalllog == 1 && mCalllogNum > 0) {
				CallLogUtil.backUpCallLog(SolranoBackupActivity.this, mMainHandler,
						MSG_ROOT_UPDATE_CALLLOG_EVENT, time);
			}

			if (mIsChooseApp == 1 && mAppsNum > 0) {
				AppUtil.backup_app(SolranoBackupActivity.this, mMainHandler,
						MSG_ROOT_UPDATE_APPS_EVENT);
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Unlike onPostExecute, nothing here re-enables the controls; only a later task's
			// onPostExecute does.
			mBackupBtn.setEnabled(false);
			mChooseAll.setEnabled(false);
			mViewContacts.setEnabled(false);
			mViewMms.setEnabled(false);
			mViewCallLog.setEnabled(false);
			mViewApp.setEnabled(false);
			ShowToast(mContext
					.getString(R.string.one_key_tool_backupfailure_text), 0);

		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mBackupBtn.setEnabled(true);
			mChooseAll.setEnabled(true);
			mViewContacts.setEnabled(true);
			mViewMms.setEnabled(true);
			mViewCallLog.setEnabled(true);
			mViewApp.setEnabled(true);
			ShowToast(mContext
					.getString(R.string.one_key_tool_backupsuccess_text), 1);

		};

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mBackupBtn.setEnabled(false);
			mChooseAll.setEnabled(false);
			mViewContacts.setEnabled(false);
			mViewMms.setEnabled(false);
			mViewCallLog.setEnabled(false);
			mViewApp.setEnabled(false);
			mProgressBarContacts.setProgress(0);
			mProgressBarMms.setProgress(0);
			mProgressBarApps.setProgress(0);
			mProgressBarCalllog.setProgress(0);
		}
	}

	/**
	 * @Description: 主UI线程处理
	 */
	private class MainHandler extends Handler {
		/**
		 * The handler was created on the main thread in onCreate, so every case below runs there
		 * and can touch views.
		 */
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				switch (msg.what) {
				// sdcard state changes
				case 1:
				case 2:
				case 3:
					updateHead(msg);
					break;
				// Sent once by the counting thread when it ends, whether or not every count
				// succeeded.
				case MSG_UPDATE_BACK_COUNT:
					update_backup_UI();
					break;
				case MSG_ROOT_UPDATE_CONTACTS_EVENT:
				case MSG_ROOT_UPDATE_MMS_EVENT:
				case MSG_ROOT_UPDATE_CALLLOG_EVENT:
				case MSG_ROOT_UPDATE_APPS_EVENT:
					// Sent by the backup helpers while MainAsyncTask runs, with the done count in
					// arg1.
					update_progress(msg);
					break;
				}
			}
		}
	}

	/**
	 * Returns the same MainHandler used above, so messages sent through it go to handleMessage.
	 */
	@Override
	public Handler getHandler() {
		return mMainHandler;
	}
}
