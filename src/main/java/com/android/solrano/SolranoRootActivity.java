/*
 * Drives a screen where the user picks a ROM file, chooses which data to back up, and then starts
 * a root flow in another activity. onCreate reads the root status and wires the views, and
 * onResume calls updateUI, which shows one of three panels depending on root status and on whether
 * a ROM name is displayed. The ROM choice leaves through startActivityForResult and returns in
 * onActivityResult, which stores the path and name and refreshes the panels. Contact, message,
 * call log and app counts are gathered on a worker thread and posted to RootHandler on the main
 * thread. A separate AsyncTask stores a server-supplied root count in a local param table and
 * redisplays it with 12000 added.
 */
package com.android.solrano;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.solrano.download.DownLoadDBHelper;
import com.android.solrano.util.CallLogUtil;
import com.android.solrano.util.DownLoadUtil;
import com.android.solrano.util.SystemUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SolranoRootActivity extends SolranoBaseActivity implements View.OnClickListener {

	/**
	 * SMS provider URIs; readSmsNum queries only the inbox, sent and draft ones.
	 */
	public static final String SMS_URI_ALL = "content://sms/";  
    public static final String SMS_URI_INBOX = "content://sms/inbox";  
    public static final String SMS_URI_SEND = "content://sms/sent";  
    public static final String SMS_URI_DRAFT = "content://sms/draft";  

	/**
	 * Counts above this are replaced by a tips string, so 150 contacts shows the tip text while 99
	 * shows "99".
	 */
	public final int MAX_BACK_COUNT_NUM = 99;
	/**
	 * The worker thread in updateBackUpViewCount sends this message code and RootHandler handles
	 * it.
	 */
	public final int MSG_UPDATE_BACK_COUNT = 1;

	/**
	 * Request code that onActivityResult checks to recognise the result from the ROM chooser.
	 */
	public static final int CHOOSE_ROOT_REQUEST = 1;
	/**
	 * Projection for the contacts count query; only the row count is used, not the columns.
	 */
	public static String[] selectCol = new String[] { Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER, Contacts._ID };
	private Button mButtonLookFor = null;
	private Button mButtonStartRoot = null;
	private View mNoRootView = null;
	private View mRootView = null;
	private View mRootRomView = null;
	private View mChooseAll = null;
	private View mChooseAllView = null;
	private View mViewContacts = null;
	private View mViewMms = null;
	private View mViewCallLog = null;
	private View mViewApp = null;

	private View mViewLeft = null;
	private View mViewRight = null;
	private View mDevicesView = null;
	private TextView mContactsCountView;
	private TextView mMmsCountView;
	private TextView mCalllogCountView;
	private TextView mAppCountView;

	private TextView mContactsTextTitle;
	private TextView mMmsTextTitle;
	private TextView mCalllogTextTitle;
	private TextView mAppTextTitle;

	private TextView mToolTips;

	private RootHandler mMainHandler = null;

	/**
	 * Static, so every instance shares it; onCreate sets it from SystemUtil.isRootSystem and
	 * updateUI reads it.
	 */
	public static boolean isRootable = false;

	/**
	 * Set only from the chooser result in onActivityResult and forwarded, together with
	 * mRomFilePath, to the detail activity; both stay null until a choice returns.
	 */
	private String mRomFileName;
	private TextView mRomViewText;
	private String mRomFilePath;
	/**
	 * Each selection flag holds 0 or 1 so onClick can flip it with XOR and combine it with AND;
	 * all start at 1, meaning everything is selected.
	 */
	private int mIschooseAll = 1;
	private int mIsChooseContacts = 1;
	private int mIsChooseMms = 1;
	private int mIsChooseCalllog = 1;
	private int mIsChooseApp = 1;
	private long mRootCount = 0;

	/**
	 * Holder filled on the worker thread and passed as Message.obj; a field stays 0 when its read
	 * throws or is never reached.
	 */
	private class BackCount {
		int mContactsCount;
		int mMmsCount;
		int mCalllogCount;
		int mAppCount;
	}

	/**
	 * Writes each count into its TextView and skips views missing from the layout; a null holder
	 * changes nothing.
	 */
	public void showBackCount(BackCount bk) {
		if (bk != null) {
			if (mContactsCountView != null) {
				if (bk.mContactsCount > MAX_BACK_COUNT_NUM) {
					mContactsCountView.setText(getString(R.string.one_key_tool_back_count_tips));
				} else {
					mContactsCountView.setText("" + bk.mContactsCount);
				}
			}
			if (mMmsCountView != null) {
				if (bk.mMmsCount > MAX_BACK_COUNT_NUM) {
					mMmsCountView.setText(getString(R.string.one_key_tool_back_count_tips));
				} else {
					mMmsCountView.setText("" + bk.mMmsCount);
				}
			}
			if (mCalllogCountView != null) {
				if (bk.mCalllogCount > MAX_BACK_COUNT_NUM) {
					mCalllogCountView.setText(getString(R.string.one_key_tool_back_count_tips));
				} else {
					mCalllogCountView.setText("" + bk.mCalllogCount);
				}
			}
			if (mAppCountView != null) {
				if (bk.mAppCount > MAX_BACK_COUNT_NUM) {
					mAppCountView.setText(getString(R.string.one_key_tool_back_count_tips));
				} else {
					mAppCountView.setText("" + bk.mAppCount);
				}
			}

		}
	}

	/**
	 * Runs the provider and package reads off the main thread so the UI is not blocked. An
	 * exception from one read leaves that count and all later ones at 0, and the partial result is
	 * still posted, so showBackCount always runs on the main thread where views may be touched.
	 */
	void updateBackUpViewCount() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				BackCount bk = new BackCount();
				try {
					bk.mContactsCount = readContactsNum();
					bk.mMmsCount = readSmsNum();
					bk.mCalllogCount = readCallLogNum();
					bk.mAppCount = SystemUtil.getUserAppNum(SolranoRootActivity.this);
				} catch (Exception ex) {
				}
				if (mMainHandler != null) {
					Message msg = mMainHandler.obtainMessage(MSG_UPDATE_BACK_COUNT);
					msg.obj = bk;
					mMainHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Counts rows only; the sort order has no effect on the result, and a null cursor gives 0.
	 */
	public int readContactsNum() {
		int contactsCount = 0;
		Cursor cursor = getContentResolver().query(Contacts.CONTENT_URI, selectCol, null, null,
				"display_name COLLATE LOCALIZED ASC");
		if (cursor != null) {
			contactsCount = cursor.getCount();
			cursor.close();
		}
		return contactsCount;
	}

	/**
	 * Same row-count approach for the call log; a null cursor gives 0.
	 */
	public int readCallLogNum() {
		int callCount = 0;
		Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, CallLogUtil.CALLLOGPROJECT, null, null,
				null);
		if (cursor != null) {
			callCount = cursor.getCount();
			cursor.close();
		}
		return callCount;
	}

	/**
	 * Returns inbox plus sent plus draft counts. A null cursor adds 0, and an exception keeps what
	 * was already counted, so 5 inbox messages and a failure on the sent query returns 5.
	 */
	public int readSmsNum() {
		String[] ss = { "_id", // 0
				"address", // 1
				"person", // 2
				"body", // 3
				"date", // 4
				"type" }; // 5

		int inboxCount = 0;
		int sendBoxCount = 0;
		int daaftCount = 0;
		try {
			Cursor cursor = getContentResolver().query(Uri.parse(SMS_URI_INBOX), null, null, null, null);
			if (cursor != null) {
				inboxCount = cursor.getCount();
				cursor.close();
			}
			cursor = getContentResolver().query(Uri.parse(SMS_URI_SEND), null, null, null, null);
			if (cursor != null) {
				sendBoxCount = cursor.getCount();
				cursor.close();
			}
			cursor = getContentResolver().query(Uri.parse(SMS_URI_DRAFT), null, null, null, null);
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
	 * Looks up the views and registers this activity as click listener on the selectable ones;
	 * each lookup is null-checked so a layout lacking a view does not crash.
	 */
	public void init_UI() {
		mNoRootView = findViewById(R.id.one_key_tool_no_root_view_id);
		mRootView = findViewById(R.id.one_key_tool_root_view_id);
		mRootRomView = findViewById(R.id.one_key_tool_bottom);
		mButtonLookFor = (Button) findViewById(R.id.one_key_tool_btn_choose);
		if (mButtonLookFor != null) {
			mButtonLookFor.setOnClickListener(this);
		}
		mButtonStartRoot = (Button) findViewById(R.id.one_key_btn_start_root);
		if (mButtonStartRoot != null) {
			mButtonStartRoot.setOnClickListener(this);
		}
		mRomViewText = (TextView) findViewById(R.id.one_key_tool_rom_text);

		mChooseAll = findViewById(R.id.one_key_tool_back_all_id);
		if (mChooseAll != null) {
			mChooseAll.setOnClickListener(this);
		}
		mViewContacts = findViewById(R.id.one_key_back_contacts_id);
		if (mViewContacts != null) {
			mViewContacts.setOnClickListener(this);
		}
		mViewMms = findViewById(R.id.one_key_back_mms_id);
		if (mViewMms != null) {
			mViewMms.setOnClickListener(this);
		}
		mViewCallLog = findViewById(R.id.one_key_back_calllog_id);
		if (mViewCallLog != null) {
			mViewCallLog.setOnClickListener(this);
		}
		mViewApp = findViewById(R.id.one_key_back_app_id);
		if (mViewApp != null) {
			mViewApp.setOnClickListener(this);
		}
		mChooseAllView = findViewById(R.id.one_key_back_all_view);
		mContactsCountView = (TextView) findViewById(R.id.one_key_tool_contact_count);
		mMmsCountView = (TextView) findViewById(R.id.one_key_tool_mms_count);
		mCalllogCountView = (TextView) findViewById(R.id.one_key_tool_calllog_count);
		mAppCountView = (TextView) findViewById(R.id.one_key_tool_app_count);

		mContactsTextTitle = (TextView) findViewById(R.id.one_key_back_contacts_text_id);
		mMmsTextTitle = (TextView) findViewById(R.id.one_key_back_mms_text_id);
		mCalllogTextTitle = (TextView) findViewById(R.id.one_key_back_calllog_text_id);
		mAppTextTitle = (TextView) findViewById(R.id.one_key_back_app_text_id);
		mViewLeft = findViewById(R.id.one_key_tool_letf);
		mViewRight = findViewById(R.id.one_key_tool_right);
		mToolTips = (TextView) findViewById(R.id.one_key_tool_tips);
		mDevicesView = findViewById(R.id.one_key_tool_devices_id);
		if (mDevicesView != null) {
			mDevicesView.setOnClickListener(this);
		}
		TextView text = (TextView) findViewById(R.id.one_key_tool_root_devices_text);
		if (text != null) {
			// Reads the stored root count synchronously during setup; a stored 345 shows 12345,
			// and no stored row shows 12000.
			text.setText("" + getRootCount(12000));
		}
	}

	/**
	 * Shows the chosen file name in black and reveals the side views. Only when that text is
	 * non-empty does it restyle the chooser button for re-choosing and call updateUI, which then
	 * shows the ROM panel and enables the start button.
	 */
	public void updateRomText() {
		if (mRomViewText != null) {
			mRomViewText.setText(mRomFileName);
			mRomViewText.setTextColor(getResources().getColor(R.color.black));
		}
		if (mViewLeft != null) {
			mViewLeft.setVisibility(View.VISIBLE);
		}
		if (mViewRight != null) {
			mViewRight.setVisibility(View.VISIBLE);
		}
		// isRomEmpty reads the text just set above, so an empty file name leaves the button in its
		// original look.
		if (mButtonLookFor != null && !isRomEmpty()) {
			mButtonLookFor.setText(getString(R.string.one_key_tool_rechoose_rom));
			mButtonLookFor.setBackgroundDrawable(getResources().getDrawable(R.drawable.one_key_tool_choose_rom_bg_1));
			mButtonLookFor.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
					R.drawable.one_key_tool_root_top_bg_1), null, null);
			mButtonLookFor.setTextColor(getResources().getColor(R.color.one_key_choose_rom_bg_color_1));
			updateUI();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a chooser result with RESULT_OK and non-null data is handled; cancels are ignored.
		if (data != null && requestCode == CHOOSE_ROOT_REQUEST && resultCode == Activity.RESULT_OK) {
			// An extra value of 1 makes the parent MainActivity switch tabs; getParent is non-null
			// only when this activity is hosted inside another one, and the cast assumes that host
			// is MainActivity.
			int gotoDownCenter = data.getIntExtra("gotoDowLoadCenter", 0);
			if (gotoDownCenter == 1) {
				MainActivity activity = ((MainActivity) getParent());
				if (activity != null) {
					activity.mChooseTab = 2;
					activity.updateTab();
					activity.mSolranoTabHost.setCurrentTab(0x01);
				}
			}
			String filePath = data.getStringExtra("filepath");
			String fileName = data.getStringExtra("filename");
			// Both extras are required; if either is missing the previous ROM choice stays.
			if (filePath != null && fileName != null) {
				mRomFilePath = filePath;
				mRomFileName = fileName;
				updateRomText();
			}
		}
	}

	/**
	 * Returns without painting unless all ten views exist. With "all" on it forces the four item
	 * flags to 1 so the tiles agree with it; otherwise each tile follows its own flag, using the
	 * plain drawable and btn_click_color when selected and the _01 drawable and text_enable when
	 * not.
	 */
	public void updateBackUpUI() {
		if (mChooseAll == null || mViewContacts == null || mViewMms == null || mViewCallLog == null || mViewApp == null
				|| mChooseAllView == null || mContactsTextTitle == null || mMmsTextTitle == null
				|| mCalllogTextTitle == null || mAppTextTitle == null) {
			return;
		}
		if (mIschooseAll == 1) {
			mIsChooseContacts = 1;
			mIsChooseMms = 1;
			mIsChooseCalllog = 1;
			mIsChooseApp = 1;
			mChooseAllView.setBackgroundDrawable(getResources().getDrawable(R.drawable.y26));
			mViewContacts.setBackgroundDrawable(getResources().getDrawable(R.drawable.y27));
			mViewMms.setBackgroundDrawable(getResources().getDrawable(R.drawable.y28));
			mViewCallLog.setBackgroundDrawable(getResources().getDrawable(R.drawable.y29));
			mViewApp.setBackgroundDrawable(getResources().getDrawable(R.drawable.y30));
			mContactsTextTitle.setTextColor(getResources().getColor(R.color.btn_click_color));
			mMmsTextTitle.setTextColor(getResources().getColor(R.color.btn_click_color));
			mCalllogTextTitle.setTextColor(getResources().getColor(R.color.btn_click_color));
			mAppTextTitle.setTextColor(getResources().getColor(R.color.btn_click_color));
		} else {
			mChooseAllView.setBackgroundDrawable(getResources().getDrawable(R.drawable.y26_01));
			if (mIsChooseContacts == 1) {
				mViewContacts.setBackgroundDrawable(getResources().getDrawable(R.drawable.y27));
				mContactsTextTitle.setTextColor(getResources().getColor(R.color.btn_click_color));
			} else {
				mViewContacts.setBackgroundDrawable(getResources().getDrawable(R.drawable.y27_01));
				mContactsTextTitle.setTextColor(getResources().getColor(R.color.text_enable));
			}
			if (mIsChooseMms == 1) {
				mViewMms.setBackgroundDrawable(getResources().getDrawable(R.drawable.y28));
				mMmsTextTitle.setTextColor(getResources().getColor(R.color.btn_click_color));
			} else {
				mViewMms.setBackgroundDrawable(getResources().getDrawable(R.drawable.y28_01));
				mMmsTextTitle.setTextColor(getResources().getColor(R.color.text_enable));
			}
			if (mIsChooseCalllog == 1) {
				mCalllogTextTitle.setTextColor(getResources().getColor(R.color.btn_click_color));
				mViewCallLog.setBackgroundDrawable(getResources().getDrawable(R.drawable.y29));
			} else {
				mCalllogTextTitle.setTextColor(getResources().getColor(R.color.text_enable));
				mViewCallLog.setBackgroundDrawable(getResources().getDrawable(R.drawable.y29_01));
			}
			if (mIsChooseApp == 1) {
				mAppTextTitle.setTextColor(getResources().getColor(R.color.btn_click_color));
				mViewApp.setBackgroundDrawable(getResources().getDrawable(R.drawable.y30));
			} else {
				mAppTextTitle.setTextColor(getResources().getColor(R.color.text_enable));
				mViewApp.setBackgroundDrawable(getResources().getDrawable(R.drawable.y30_01));
			}
		}
	}

	/**
	 * Returns 1 only when all four item flags are 1; onClick uses this to turn "all" back on once
	 * the last item is reselected.
	 */
	public int getCheck() {
		int chooseAll = 0;
		if (mIsChooseContacts == 1 && mIsChooseMms == 1 && mIsChooseCalllog == 1 && mIsChooseApp == 1) {
			chooseAll = 1;
		}
		return chooseAll;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			switch (id) {
			case R.id.one_key_back_contacts_id:
				// XOR flips 0 and 1, and the AND clears "all" whenever the item is deselected.
				// Example: with everything on, tapping contacts gives contacts 0 and all 0;
				// tapping again gives contacts 1, getCheck returns 1, and all becomes 1 again.
				mIsChooseContacts = mIsChooseContacts ^ 0x01;
				mIschooseAll = mIsChooseContacts & mIschooseAll;
				if (getCheck() == 1) {
					mIschooseAll = 1;
				}
				updateBackUpUI();
				break;
			case R.id.one_key_tool_back_all_id:
				// Turning "all" off clears the four items here; turning it on leaves them to
				// updateBackUpUI, which sets them to 1.
				mIschooseAll = mIschooseAll ^ 0x01;
				if (mIschooseAll == 0) {
					mIsChooseContacts = 0;
					mIsChooseMms = 0;
					mIsChooseCalllog = 0;
					mIsChooseApp = 0;
				}
				updateBackUpUI();
				break;
			case R.id.one_key_back_mms_id:
				mIsChooseMms = mIsChooseMms ^ 0x01;
				mIschooseAll = mIsChooseMms & mIschooseAll;
				if (getCheck() == 1) {
					mIschooseAll = 1;
				}
				updateBackUpUI();
				break;
			case R.id.one_key_back_calllog_id:
				mIsChooseCalllog = mIsChooseCalllog ^ 0x01;
				mIschooseAll = mIsChooseCalllog & mIschooseAll;
				if (getCheck() == 1) {
					mIschooseAll = 1;
				}
				updateBackUpUI();
				break;
			case R.id.one_key_back_app_id:
				mIsChooseApp = mIsChooseApp ^ 0x01;
				mIschooseAll = mIsChooseApp & mIschooseAll;
				if (getCheck() == 1) {
					mIschooseAll = 1;
				}
				updateBackUpUI();
				break;
			case R.id.one_key_tool_btn_choose:
				// The chooser opens only when external storage is mounted; otherwise a toast is
				// shown and nothing starts.
				if (!android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
					Toast.makeText(this, getString(R.string.one_key_tool_sdcard_unmount), android.widget.Toast.LENGTH_SHORT)
							.show();
					break;
				} else {
					Intent i = new Intent(this, SolranoChooseRomActivity.class);
					startActivityForResult(i, CHOOSE_ROOT_REQUEST);
					break;
				}
			case R.id.one_key_tool_devices_id:
				Intent deviceIntent = new Intent(this, SolranoDevicesActivity.class);
				startActivity(deviceIntent);
				break;
			case R.id.one_key_btn_start_root:
				// Forwards the ROM path and name plus the five flags as 0 or 1 extras; the
				// receiver must read the name under the key "fileName" with a capital N. updateUI
				// enables this button only while a ROM name is displayed.
				Intent newIntent = new Intent(this, SolranoRootDetailActivity.class);
				newIntent.putExtra("filepath", mRomFilePath);
				newIntent.putExtra("fileName", mRomFileName);
				newIntent.putExtra("backall", mIschooseAll);
				newIntent.putExtra("backcontacts", mIsChooseContacts);
				newIntent.putExtra("backmms", mIsChooseMms);
				newIntent.putExtra("backcalllog", mIsChooseCalllog);
				newIntent.putExtra("backapp", mIsChooseApp);

				startActivity(newIntent);
				break;
			}
		}
	}

	/**
	 * True when the text view is missing or its text is empty; it checks the displayed text rather
	 * than mRomFileName.
	 */
	public boolean isRomEmpty() {
		boolean emptyRom = true;
		if (mRomViewText != null) {
			String romStr = mRomViewText.getText().toString();
			if (romStr == null || romStr.equals("")) {
				emptyRom = true;
			} else {
				emptyRom = false;
			}
		}
		return emptyRom;
	}

	/**
	 * Chooses one of three states and does nothing unless all four views exist: not rootable shows
	 * the no-root panel with start disabled; rootable without a ROM shows the root panel with
	 * start disabled; rootable with a ROM repaints the backup tiles, starts a new counting thread
	 * and enables start. Because onResume calls this, each resume with a ROM starts another
	 * counting thread.
	 */
	public void updateUI() {
		if (mNoRootView != null && mRootRomView != null && mRootView != null && mButtonStartRoot != null) {
			if (!isRootable) {
				mNoRootView.setVisibility(View.VISIBLE);
				mRootRomView.setVisibility(View.GONE);
				mRootView.setVisibility(View.GONE);
				mButtonStartRoot.setEnabled(false);
			} else {
				if (isRomEmpty()) {
					mNoRootView.setVisibility(View.GONE);
					mRootRomView.setVisibility(View.GONE);
					mRootView.setVisibility(View.VISIBLE);
					mButtonStartRoot.setEnabled(false);
				} else {
					updateBackUpUI();
					updateBackUpViewCount();
					mNoRootView.setVisibility(View.GONE);
					mRootRomView.setVisibility(View.VISIBLE);
					mRootView.setVisibility(View.GONE);
					mButtonStartRoot.setEnabled(true);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onekey_tool_root);
		// Evaluated before init_UI and before onResume calls updateUI, which depends on it.
		isRootable = SystemUtil.isRootSystem();
		mIschooseAll = 1;
		// The no-argument Handler binds to the looper of the thread creating it, here the main
		// thread, so messages from the counting thread are handled on the main thread.
		mMainHandler = new RootHandler();
		init_UI();

	}

	/**
	 * Returns defaultValue plus the stored "rootParam" value from the param table, or plus 0 when
	 * no row exists. Before querying it waits in 10 ms steps while the database reports a lock
	 * held by any thread.
	 */
	public long getRootCount(long defaultValue) {
		DownLoadDBHelper helper = new DownLoadDBHelper(this);
		long num = 0;
		if (helper != null) {
			SQLiteDatabase db = helper.getReadableDatabase();
			while (db.isDbLockedByOtherThreads() || db.isDbLockedByCurrentThread()) {
				try {
					Thread.sleep(0x0a);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			if (db != null) {
				Cursor c = db.rawQuery("select value from param where paramName=?",
						new String[] { "rootParam" });
				// Only the first matching row is read.
				if (c != null && c.getCount() > 0) {
					c.moveToFirst();
					num = c.getLong(0);
				}
				if (c != null) {
					c.close();
				}
				db.close();
			}
			helper.close();
		}

		return defaultValue + num;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateUI();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	public Handler getHandler() {
		return mMainHandler;
	}

	public class RootHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				int what = msg.what;
				switch (what) {
				case MSG_UPDATE_BACK_COUNT:
					// obj carries the BackCount built in updateBackUpViewCount.
					BackCount bk = (BackCount) msg.obj;
					showBackCount(bk);
					break;
				// The mobile and Wi-Fi network messages arrive through getHandler from outside this
				// class and both trigger a network refresh of the root count.
				case MSG_NETWORK_MOBILE:
				case MSG_NETWORK_WIFI:
					refreshRootCount();
					break;
				default:
					break;
				}
			}

		}
	}

	@Override
	public void onBackPressed() {

		try {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
		} catch (Exception e) {
			try {
				Intent mHomeIntent = new Intent(Intent.ACTION_MAIN, null);
				mHomeIntent.putExtra("GOHOME", "GOHOME");
				mHomeIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
				mHomeIntent.setClassName("com.android.launcher", "com.android.launcher.HomeScreen");
				startActivity(mHomeIntent);
			} catch (Exception ex) {

			}

		}

	}

	/**
	 * Each call starts a new MainTask; calls are not merged, so repeated network messages run
	 * repeated fetches.
	 */
	public void refreshRootCount() {
		new MainTask().execute("refresh root Count");
	}

	/**
	 * The background step fetches JSON from the stats service, reads the integer "result" and
	 * writes it into the param table under "rootParam". It always returns null, and onPostExecute
	 * rereads the stored value and shows it with 12000 added.
	 */
	private class MainTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = DownLoadUtil.doUpLoad("http://stats.example/client/interface.ashx?act=totalc");
			try {
				if (result != null) {
					JSONObject json = new JSONObject(result);
					// getInt throws JSONException when the key is missing or not numeric, which is
					// caught below and stores nothing; a response of {"result":345} stores 345.
					int num = json.getInt("result");
					try {
						DownLoadDBHelper helper = new DownLoadDBHelper(SolranoRootActivity.this);
						ContentValues values = new ContentValues();
						if (helper != null) {
							String sql = "select value from param where paramName=?";
							long l = helper.getQueryCount(sql, new String[] { "rootParam" });
							// A zero from the count query is taken to mean no row exists yet, so a
							// row is inserted; any other value updates the existing row.
							if (l == 0) {
								values.clear();
								values.put("value", num);
								values.put("paramName", "rootParam");
								helper.insert("param", null, values);
							} else {
								values.clear();
								values.put("value", num);
								helper.update("param", values, "paramName=?", new String[] { "rootParam" });
							}
							helper.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the main thread even when the fetch failed, so the display then shows the
			// previously stored value.
			TextView text = (TextView) findViewById(R.id.one_key_tool_root_devices_text);
			if (text != null) {
				String value = SystemUtil.getSystemParam("rootParam", SolranoRootActivity.this);
				long num = 12000;
				if (value != null) {
					try {
						// A stored "345" displays 12345; a missing or unparsable value leaves
						// 12000.
						num += Long.parseLong(value.toString().trim());
					} catch (Exception e) {
					}

				}
				text.setText("" + num);
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

}
