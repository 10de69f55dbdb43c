/*
 * Lists installed apps in two tabs, user and system, and uninstalls the ones the user checks.
 * onCreate registers AppChangeReceiver for package broadcasts and starts MainAsyncTask, which
 * scans apps off the main thread and swaps the results into sysAppList and userAppList; each
 * broadcast posts MSG_APP_CHANGE to AppHanler, which rescans. Both adapters read those shared
 * lists and mLoadAppFlag, so only the adapter matching the current tab reports rows, and every
 * check change runs updateView, which recounts the checked items for the uninstall button.
 * Uninstalling runs through UninstallMainAsyncTask, whose Integer argument selects a backup;
 * system apps need root and a confirmation dialog.
 */
package com.android.solrano;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.solrano.entity.SolranoApplicationInfo;
import com.android.solrano.util.AppUtil;
import com.android.solrano.util.SystemUtil;

import java.util.ArrayList;

public class ManageAppActivity extends SolranoBaseActivity implements
		View.OnClickListener , AdapterView.OnItemClickListener {
	/**
	 * Message code posted by AppChangeReceiver; AppHanler answers it by calling loadData.
	 */
	public static final int MSG_APP_CHANGE = 0x1;
	/**
	 * SYSTEM_APP and USER_APP serve three roles: the value of mLoadAppFlag for the current tab,
	 * the type MainAsyncTask sets on system items (SYSTEM_APP marks an item whose source path
	 * matches AppUtil.AppDeleteAble), and the argument of UninstallMainAsyncTask, where SYSTEM_APP
	 * requests a backup and USER_APP does not.
	 */
	public static final int SYSTEM_APP = 1;
	public static final int USER_APP = 0;
	private View mBackView = null;
	private View mSystemApp = null;
	private View mUserApp = null;
	private View loadView = null;
	private TextView mSysText = null;
	private View mSysView = null;
	private TextView mUserText = null;
	private View mUserView = null;
	private View mMainLine = null;
	private View mHeadView = null;
	private Button mUninstall = null;
	private View mBackupView = null;
	private ListView mListView = null;
	private AppAdpter mAppAdpter;
	/**
	 * Adapter currently attached to mListView; onClick swaps it between mAppAdpter and
	 * mSystemAppAdpter when the tab changes, and onItemClick and both tasks notify whichever one
	 * it is.
	 */
	private BaseAdapter mMainAdpter = null;
	private SystemAppAdpter mSystemAppAdpter = null;
	/**
	 * Shared by both adapters and by getUnInstallAppList; MainAsyncTask replaces these references
	 * on the main thread in onPostExecute, and only with non-empty results.
	 */
	private ArrayList<SolranoApplicationInfo> sysAppList;
	private ArrayList<SolranoApplicationInfo> userAppList;
	private AppChangeReceiver mAppChangeReceiver;
	private AppHanler mHandler = null;
	private LayoutInflater mLayoutInflater;
	/**
	 * Current tab, USER_APP or SYSTEM_APP; the adapters, updateButton, getUnInstallAppList and
	 * UninstallMainAsyncTask all branch on it.
	 */
	private int mLoadAppFlag = 0;
	private Context mContext = null;
	/**
	 * Progress popup from showDialg, kept so hideDialog and the next showDialg can dismiss it.
	 */
	private AlertDialog mShowdialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.one_key_tool_manage_app);
		mContext = this;
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Starts on the user tab; inti_UI attaches mAppAdpter to match.
		mLoadAppFlag = USER_APP;
		inti_UI();
		mHandler = new AppHanler();
		sysAppList = new ArrayList<SolranoApplicationInfo>();
		userAppList = new ArrayList<SolranoApplicationInfo>();
		// Listens for package install, add, change and removal. The "package" data scheme is
		// needed because these broadcasts carry package: URIs, and a filter with actions but no
		// scheme would not match them. onDestroy unregisters it.
		mAppChangeReceiver = new AppChangeReceiver();
		IntentFilter decIntentFilter = new IntentFilter();
		decIntentFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
		decIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		decIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		decIntentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		decIntentFilter.addDataScheme("package");
		registerReceiver(mAppChangeReceiver, decIntentFilter);

		// First scan; the list holds no rows until MainAsyncTask.onPostExecute installs the
		// results and hides loadView.
		loadData();
	}

	/**
	 * Looks up the views, sends the back, tab, backup and uninstall clicks to onClick, and creates
	 * both adapters once, with the user adapter attached first to match mLoadAppFlag.
	 */
	public void inti_UI() {
		mBackView = findViewById(R.id.one_key_tool_back);
		if (mBackView != null) {
			mBackView.setOnClickListener(this);
		}
		mSystemApp = findViewById(R.id.down_load_click_1);
		if (mSystemApp != null) {
			mSystemApp.setOnClickListener(this);
		}
		mUserApp = findViewById(R.id.down_load_click_2);
		if (mUserApp != null) {
			mUserApp.setOnClickListener(this);
		}
		mUninstall = (Button) findViewById(R.id.one_key_btn_start_unInstall);
		if (mUninstall != null) {
			mUninstall.setOnClickListener(this);
		}
		mBackupView = findViewById(R.id.one_key_tool_backup);
		if (mBackupView != null) {
			mBackupView.setOnClickListener(this);
		}
		mSysText = (TextView) findViewById(R.id.down_load_text_1);
		mSysView = findViewById(R.id.down_load_view_1);
		mUserText = (TextView) findViewById(R.id.down_load_text_2);
		mUserView = findViewById(R.id.down_load_view_2);
		loadView = findViewById(R.id.one_key_zip_message);
		mListView = (ListView) findViewById(R.id.one_key_tool_app_list);
		mAppAdpter = new AppAdpter(this);
		mSystemAppAdpter = new SystemAppAdpter(this);
		mMainAdpter = mAppAdpter;
		mListView.setAdapter(mMainAdpter);
		mListView.setOnItemClickListener(this);
		mHeadView = findViewById(R.id.app_head_view);
		mMainLine = findViewById(R.id.main_line);

	}

	/**
	 * Counts the checked items in the current tab's list and writes the count into the
	 * one_key_tool_uninstall_tips format. For example, three checked user apps give the format
	 * with 3 and an enabled button, while zero disables the button so no uninstall can start from
	 * an empty selection.
	 */
	public void updateButton() {
		int count = 0;
		if (mLoadAppFlag == SYSTEM_APP) {
			if (sysAppList != null && sysAppList.size() > 0) {
				for (SolranoApplicationInfo item : sysAppList) {
					if (item.isCheck()) {
						count++;
					}
				}
			}
		} else {
			if (userAppList != null && userAppList.size() > 0) {
				for (SolranoApplicationInfo item : userAppList) {
					if (item.isCheck()) {
						count++;
					}
				}
			}
		}
		if (mUninstall != null) {
			mUninstall.setText(String.format(
					getString(R.string.one_key_tool_uninstall_tips), count));
			if (count == 0) {
				mUninstall.setEnabled(false);
			} else {
				mUninstall.setEnabled(true);
			}
		}
	}

	/**
	 * Highlights the current tab's label and underline in btn_click_color and resets the other tab
	 * to black and transparent. It also reveals the header, divider and uninstall button, then
	 * recounts the button. Scans, tab switches, check changes and uninstalls all end here, and
	 * updateButton is reached only through this method.
	 */
	public void updateView() {
		if (mLoadAppFlag == SYSTEM_APP) {
			mSysText.setTextColor(getResources().getColor(
					R.color.btn_click_color));
			mSysView.setBackgroundColor(getResources().getColor(
					R.color.btn_click_color));
			mUserText
					.setTextColor(getResources().getColor(R.color.black));
			mUserView.setBackgroundColor(getResources().getColor(
					android.R.color.transparent));
		} else {

			mUserText.setTextColor(getResources().getColor(
					R.color.btn_click_color));
			mUserView.setBackgroundColor(getResources().getColor(
					R.color.btn_click_color));
			mSysText.setTextColor(getResources().getColor(R.color.black));
			mSysView.setBackgroundColor(getResources().getColor(
					android.R.color.transparent));

		}
		mMainLine.setVisibility(View.VISIBLE);
		mHeadView.setVisibility(View.VISIBLE);
		mUninstall.setVisibility(View.VISIBLE);
		updateButton();
	}

	/**
	 * Dismisses and forgets the progress popup; does nothing when none is showing.
	 */
	public void hideDialog() {
		if (mShowdialog != null) {
			mShowdialog.dismiss();
			mShowdialog = null;
		}
	}

	/**
	 * Replaces any current popup with a new AlertDialog holding the
	 * one_key_tool_uninstall_dialog_pop view, with white text on the given background. canncelable
	 * governs the back key only; a touch outside never closes it.
	 */
	@SuppressWarnings("deprecation")
	public void showDialg(int titel_res, boolean canncelable, Drawable background) {
		if (mShowdialog != null) {
			mShowdialog.dismiss();
			mShowdialog = null;
		}
		View v = mLayoutInflater.inflate(R.layout.one_key_tool_uninstall_dialog_pop, null);
		TextView temView = (TextView) v.findViewById(R.id.pop_text);
		temView.setText(titel_res);
		temView.setTextColor(mContext.getResources().getColor(R.color.white));
		temView.setBackgroundDrawable(background);
		mShowdialog = new AlertDialog.Builder(mContext).create();
		mShowdialog.setCancelable(canncelable);
		mShowdialog.setCanceledOnTouchOutside(false);
		mShowdialog.show();
		// The custom view goes on the window after show(), because AlertDialog builds its own
		// content during show and would otherwise cover this view.
		Window window = mShowdialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setContentView(v);
	}

	/**
	 * Gathers the checked items of the current tab's list into a new list. It returns null when
	 * that list is null or empty, and an empty list when the list has entries but none is checked.
	 * UninstallMainAsyncTask calls it again from its background thread and reads the selection as
	 * it stands then.
	 */
	public ArrayList<SolranoApplicationInfo> getUnInstallAppList() {
		ArrayList<SolranoApplicationInfo> list = null;
		if (mLoadAppFlag == USER_APP) {
			if (userAppList != null && userAppList.size() != 0) {
				list = new ArrayList<SolranoApplicationInfo>();
				list.clear();
				for (SolranoApplicationInfo item : userAppList) {
					if (item.isCheck()) {
						list.add(item);
					}
				}
			}
		} else {
			if (sysAppList != null && sysAppList.size() != 0) {
				list = new ArrayList<SolranoApplicationInfo>();
				list.clear();
				for (SolranoApplicationInfo item : sysAppList) {
					if (item.isCheck()) {
						list.add(item);
					}
				}
			}
		}
		return list;
	}

	/**
	 * With root, hands the checked user apps to UninstallMainAsyncTask with USER_APP, meaning no
	 * backup. Without root, it calls SystemUtil.uninstallpkg once for each checked package on the
	 * main thread.
	 */
	public void unInstallUserApp() {
		ArrayList<SolranoApplicationInfo> list = getUnInstallAppList();
		if (list != null && list.size() > 0) {
			if (SolranoRootActivity.isRootable) {
				new UninstallMainAsyncTask().execute(USER_APP);
			} else {
				for (SolranoApplicationInfo appItem : list) {
					SystemUtil.uninstallpkg(appItem.getmPackageName(), this);
				}
			}
		}
	}

	/**
	 * System apps are removed only with root; otherwise a toast is shown. With root it asks for
	 * confirmation in a custom dialog that shows the app's icon and name for a single checked app
	 * and hides the icon for several. Confirming dismisses the dialog and calls uninstall, which
	 * decides whether to back up.
	 */
	public void unInstallSystemApp() {
		if (SolranoRootActivity.isRootable) {
			ArrayList<SolranoApplicationInfo> list = getUnInstallAppList();
			if (list != null) {
				SolranoApplicationInfo item = list.get(0);
				View temView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.one_key_tool_uninstall_dialog, null);
				ImageView pic = (ImageView) temView.findViewById(R.id.dialog_pic);
				TextView view = (TextView) temView.findViewById(R.id.dialog_title);
				if (list.size() == 1) {
					if (pic != null) {
						pic.setVisibility(View.VISIBLE);
						pic.setBackgroundDrawable(item.getmIcon());
					}
					if (view != null) {
						view.setText(item.getmAppName());
					}
				} else {
					pic.setVisibility(View.GONE);
				}
				final Dialog dialog = new Dialog(this, R.style.dialog);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				dialog.addContentView(temView, params);
				TextView posTiveView = (TextView) temView.findViewById(R.id.dialog_yes);
				if (posTiveView != null) {
					posTiveView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
							uninstall();
						}
					});
				}
				TextView negTiveView = (TextView) temView.findViewById(R.id.dialog_canncel);
				if (negTiveView != null) {
					negTiveView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
						}
					});
				}
				dialog.setCancelable(true);
				dialog.show();
				android.view.ViewGroup.LayoutParams layoutParams = dialog.getWindow().getAttributes();
				int width = layoutParams.width;
				int height = layoutParams.height;
				// The width is fixed at 400 pixels, and the height keeps the value read from the
				// window's current attributes.
				dialog.getWindow().setLayout(400, height);
			}
		} else {
			Toast.makeText(mContext,mContext.getString(R.string.one_key_tool_unRoot_install_message),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Back finishes the activity, and the two tab views switch tabs. Backup opens
	 * SolranoBackupAppManageActivity with a custom transition, and the uninstall button takes the
	 * system or the user path by the current tab.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.one_key_tool_back:
				finish();
				break;
			case R.id.down_load_click_1:

				// The flag is set before updateView and the adapter swap because both adapters and
				// updateButton read mLoadAppFlag to decide what to show; a click on the tab
				// already open does nothing.
				if (mLoadAppFlag != SYSTEM_APP) {
					mLoadAppFlag = SYSTEM_APP;
					updateView();
					if (mSystemAppAdpter != null) {
						mMainAdpter = mSystemAppAdpter;
						mMainAdpter.notifyDataSetChanged();
						mListView.setAdapter(mMainAdpter);
					}
				}
				break;
			case R.id.down_load_click_2:
				if (mLoadAppFlag != USER_APP) {
					mLoadAppFlag = USER_APP;
					updateView();
					if (mAppAdpter != null) {
						mMainAdpter = mAppAdpter;
						mMainAdpter.notifyDataSetChanged();
						mListView.setAdapter(mMainAdpter);
					}
				}
				break;
			case R.id.one_key_tool_backup:
				Intent intent = new Intent(this,
						SolranoBackupAppManageActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
				break;
			case R.id.one_key_btn_start_unInstall:
				if (mLoadAppFlag == SYSTEM_APP) {
					unInstallSystemApp();
				} else {
					unInstallUserApp();
				}

				break;
			default:
				break;
			}
		}
	}

	/**
	 * Each call starts a fresh MainAsyncTask, whose string argument doInBackground never reads.
	 * Several package broadcasts in a row start several scans, and each onPostExecute replaces the
	 * lists in turn.
	 */
	public void loadData() {
		new MainAsyncTask().execute("get application data");
	}

	/**
	 * Backs up only when external storage is mounted, by running UninstallMainAsyncTask with
	 * SYSTEM_APP, which sets backupFlag. Without storage it first shows a warning dialog whose
	 * message is an HTML paragraph ending in red text. Confirming runs the task with USER_APP, so
	 * nothing is backed up, and the task still removes system apps because it picks the uninstall
	 * call by mLoadAppFlag.
	 */
	public void uninstall() {
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			new UninstallMainAsyncTask().execute(SYSTEM_APP);
		} else {
			View temView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.one_key_tool_uninstall_dialog, null);
			ImageView pic = (ImageView) temView.findViewById(R.id.dialog_pic);
			TextView view = (TextView) temView.findViewById(R.id.dialog_title);
			if (pic != null) {
				pic.setVisibility(View.GONE);
			}
			TextView message_1 = (TextView) temView.findViewById(R.id.dialog_message_1);
			if (message_1 != null) {
				message_1.setText(Html.fromHtml("<p>未检测到SD卡的存在。若您继续卸载，将面临无法还原的风险。" + "<font color='#fc4c4c'>确定要继续卸载吗？</font></p>"));
			}
			TextView message_2 = (TextView) temView.findViewById(R.id.dialog_message_2);
			if (message_2 != null) {
				message_2.setVisibility(View.GONE);
			}
			final Dialog dialog = new Dialog(this, R.style.dialog);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			dialog.addContentView(temView, params);
			TextView posTiveView = (TextView) temView.findViewById(R.id.dialog_yes);
			if (posTiveView != null) {
				posTiveView.setText(R.string.one_key_tool_yes_lable);
				posTiveView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						new UninstallMainAsyncTask().execute(USER_APP);
					}
				});
			}
			TextView negTiveView = (TextView) temView.findViewById(R.id.dialog_canncel);
			if (negTiveView != null) {
				negTiveView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				});
			}
			dialog.setCancelable(true);
			dialog.show();
			android.view.ViewGroup.LayoutParams layoutParams = dialog.getWindow().getAttributes();
			int width = layoutParams.width;
			int height = layoutParams.height;
			dialog.getWindow().setLayout(400, height);
		}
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
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(mAppChangeReceiver);
	}

	/**
	 * Scans the apps off the main thread into new lists, which onPostExecute puts in place of
	 * sysAppList and userAppList; it then hides the loading view, shows the list and refreshes the
	 * tab that is current.
	 */
	class MainAsyncTask extends AsyncTask<String, Integer, String> {
		/**
		 * Filled on the background thread and left null when a scan returns nothing; onPostExecute
		 * reads them only after doInBackground has finished.
		 */
		private ArrayList<SolranoApplicationInfo> sysList = null;
		private ArrayList<SolranoApplicationInfo> userList = null;

		/**
		 * Any exception ends the scan, and onPostExecute still installs whatever was added to
		 * sysList or userList by then. The return value is always null.
		 */
		@Override
		protected String doInBackground(String... params) {

			try {
				ArrayList<SolranoApplicationInfo> list = SystemUtil
						.getSystemAppInfo(ManageAppActivity.this);
				// Each list is replaced only when the new scan returns entries. An empty or null
				// scan keeps the previous entries on screen.
				if (list != null && list.size() > 0) {
					sysList = new ArrayList<SolranoApplicationInfo>();
					for (SolranoApplicationInfo item : list) {
						// Framework entries are never listed. Items whose source path matches
						// AppUtil.AppUnDeleteAble are dropped, items matching
						// AppUtil.AppDeleteAble get type SYSTEM_APP and show
						// one_key_tool_removeable, and the rest get type 0 and show
						// one_key_tool_sugess_keep. Each kept item starts unchecked, so a rescan
						// clears the system selection.
						if (item != null
								&& item.getmSourcePath().contains(
										"/system/framework")) {
							continue;
						}
						if (AppUtil.isExistKey(item.getmSourcePath(),
								AppUtil.AppUnDeleteAble)) {
							continue;
						} else if (AppUtil.isExistKey(item.getmSourcePath(),
								AppUtil.AppDeleteAble)) {
							item.setType(SYSTEM_APP);
						} else {
							item.setType(0);
						}
						item.setCheck(false);
						sysList.add(item);
					}
				}

				// User items are copied as returned, and their check state is not reset here.
				list = SystemUtil.getUserAppInfo(ManageAppActivity.this);
				if (list != null && list.size() > 0) {
					userList = new ArrayList<SolranoApplicationInfo>();
					for (SolranoApplicationInfo item : list) {
						userList.add(item);
					}
				}
			} catch (Exception e) {
				return null;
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
			if (sysList != null) {
				sysAppList = sysList;
			}
			if (userList != null) {
				userAppList = userList;
			}
			updateView();
			if (loadView != null) {
				loadView.setVisibility(View.GONE);
			}
			if (mListView != null && mListView.getVisibility() == View.GONE) {
				mListView.setVisibility(View.VISIBLE);
			}
			if (mMainAdpter != null) {
				mMainAdpter.notifyDataSetChanged();
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Rows for the user tab. It reports rows only while mLoadAppFlag is USER_APP, so it shows
	 * nothing on the other tab, and getItem returns null past the end or on the wrong tab.
	 */
	public class AppAdpter extends BaseAdapter {
		private Context context;
		private LayoutInflater mLayoutInflater;

		public AppAdpter(Context context) {
			this.context = context;
			mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			if (mLoadAppFlag == USER_APP && userAppList != null) {
				return userAppList.size();
			} else {
				return 0;
			}

		}

		@Override
		public Object getItem(int position) {
			if (mLoadAppFlag == USER_APP && userAppList != null
					&& position < userAppList.size()) {
				return userAppList.get(position);
			} else {
				return null;
			}
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The holder is rebuilt on every call by finding the views in the recycled or new row;
			// it is never stored on the row.
			ViewHolder holder = new ViewHolder();
			final SolranoApplicationInfo appItem = (SolranoApplicationInfo) getItem(position);
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.one_key_tool_system_app_item, null);
				holder.mAppIcon = (ImageView) convertView
						.findViewById(R.id.one_key_tool_app_icon);
				holder.mAppName = (TextView) convertView
						.findViewById(R.id.one_key_tool_app_name);
				holder.mSize = (TextView) convertView
						.findViewById(R.id.one_key_tool_size_name);
				holder.mSystemAppType = (TextView) convertView
						.findViewById(R.id.one_key_tool_type);
				holder.mSystemCheck = (CheckBox) convertView
						.findViewById(R.id.app_check);
			} else {
				holder.mAppIcon = (ImageView) convertView
						.findViewById(R.id.one_key_tool_app_icon);
				holder.mAppName = (TextView) convertView
						.findViewById(R.id.one_key_tool_app_name);
				holder.mSize = (TextView) convertView
						.findViewById(R.id.one_key_tool_size_name);
				holder.mSystemAppType = (TextView) convertView
						.findViewById(R.id.one_key_tool_type);
				holder.mSystemCheck = (CheckBox) convertView
						.findViewById(R.id.app_check);
			}
			// The order matters: the listener is set before setChecked. If it were set after,
			// setChecked on a recycled row would fire the previous row's listener and write the
			// check into another app's item. With this order, a change lands on this row's item
			// and runs updateView to recount the button.
			holder.mSystemCheck
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							appItem.setCheck(isChecked);
							updateView();
						}
					});

			if (appItem != null && holder != null) {
				holder.mAppIcon.setBackgroundDrawable(appItem.getmIcon());
				holder.mAppName.setText(appItem.getmAppName());
				holder.mSize.setText(appItem.getmSize());
				holder.mSystemCheck.setChecked(appItem.isCheck());
				holder.mSystemAppType.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder {
			private ImageView mAppIcon;
			private TextView mAppName;
			private TextView mSize;
			private TextView mSystemAppType;
			private CheckBox mSystemCheck;
		}
	}

	/**
	 * Same scheme for the system tab, with a type label: items of type SYSTEM_APP show
	 * one_key_tool_removeable in remove_able_color, and all others show one_key_tool_sugess_keep
	 * in sugess_keep_color.
	 */
	public class SystemAppAdpter extends BaseAdapter {

		private Context context;
		private LayoutInflater mLayoutInflater;

		public SystemAppAdpter(Context context) {
			this.context = context;
			mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			if (mLoadAppFlag == SYSTEM_APP && sysAppList != null) {
				return sysAppList.size();
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			if (mLoadAppFlag == SYSTEM_APP && sysAppList != null
					&& position < sysAppList.size()) {
				return sysAppList.get(position);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			final SolranoApplicationInfo appItem = (SolranoApplicationInfo) getItem(position);

			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.one_key_tool_system_app_item, null);
				holder.mAppIcon = (ImageView) convertView
						.findViewById(R.id.one_key_tool_app_icon);
				holder.mAppName = (TextView) convertView
						.findViewById(R.id.one_key_tool_app_name);
				holder.mSize = (TextView) convertView
						.findViewById(R.id.one_key_tool_size_name);
				holder.mSystemAppType = (TextView) convertView
						.findViewById(R.id.one_key_tool_type);
				holder.mSystemCheck = (CheckBox) convertView
						.findViewById(R.id.app_check);
			} else {
				holder.mAppIcon = (ImageView) convertView
						.findViewById(R.id.one_key_tool_app_icon);
				holder.mAppName = (TextView) convertView
						.findViewById(R.id.one_key_tool_app_name);
				holder.mSize = (TextView) convertView
						.findViewById(R.id.one_key_tool_size_name);
				holder.mSystemAppType = (TextView) convertView
						.findViewById(R.id.one_key_tool_type);
				holder.mSystemCheck = (CheckBox) convertView
						.findViewById(R.id.app_check);
			}
			// As in AppAdpter, the listener precedes setChecked, so a recycled row updates only
			// its own item.
			holder.mSystemCheck
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							appItem.setCheck(isChecked);
							updateView();
						}
					});

			if (appItem != null && holder != null) {
				holder.mAppIcon.setBackgroundDrawable(appItem.getmIcon());
				holder.mAppName.setText(appItem.getmAppName());
				holder.mSize.setText(appItem.getmSize());
				holder.mSystemCheck.setChecked(appItem.isCheck());
				if (appItem.getType() == SYSTEM_APP) {
					holder.mSystemAppType
							.setText(R.string.one_key_tool_removeable);
					holder.mSystemAppType.setTextColor(mContext.getResources()
							.getColor(R.color.remove_able_color));
				} else {
					holder.mSystemAppType
							.setText(R.string.one_key_tool_sugess_keep);
					holder.mSystemAppType.setTextColor(mContext.getResources()
							.getColor(R.color.sugess_keep_color));
				}
			}
			return convertView;

		}

		class ViewHolder {
			private ImageView mAppIcon;
			private TextView mAppName;
			private TextView mSize;
			private TextView mSystemAppType;
			private CheckBox mSystemCheck;
		}

	}

	/**
	 * Runs for each matching package broadcast and defers the rescan through mHandler instead of
	 * calling loadData directly.
	 */
	public class AppChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = mHandler.obtainMessage(MSG_APP_CHANGE);
			mHandler.sendMessage(msg);
		}

	}

	/**
	 * Returns the handler that rescans on MSG_APP_CHANGE.
	 */
	@Override
	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * Created in onCreate on the main thread, so handleMessage and loadData run there; other
	 * message codes are ignored.
	 */
	class AppHanler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				switch (msg.what) {
				case MSG_APP_CHANGE:
					loadData();
					break;
				}
			}
		} 
	}

	/**
	 * params[0] is a backup switch: SYSTEM_APP sets backupFlag, and any other value clears it. The
	 * uninstall call is chosen by mLoadAppFlag, not by the argument. That is why uninstall can
	 * pass USER_APP for system apps to skip the backup and still reach AppUtil.unInstallSystemApp.
	 */
	class UninstallMainAsyncTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected String doInBackground(Integer... params) {
			boolean backupFlag = true;
			ArrayList<SolranoApplicationInfo> list = getUnInstallAppList();
			if (params[0] == SYSTEM_APP) {
				backupFlag = true;
			} else {
				backupFlag = false;
			}
			if (list != null && list.size() > 0) {
				for (SolranoApplicationInfo item : list) {
					if (mLoadAppFlag == USER_APP) {
						AppUtil.unInstallUserApp(item.getmPackageName(),
								item.getmSourcePath(), backupFlag, mContext);
					} else {
						AppUtil.unInstallSystemApp(item.getmPackageName(),
								item.getmSourcePath(), backupFlag, mContext);
					}
				}
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			hideDialog();
		}

		/**
		 * Redraws the rows and recounts the button. The lists keep the removed apps until a
		 * package broadcast triggers loadData. The same success toast is shown after every run.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mMainAdpter.notifyDataSetChanged();
			updateView();
			hideDialog();
			Toast.makeText(mContext, mContext.getString(R.string.one_key_tool_uninstall_sucess),Toast.LENGTH_SHORT).show();
		}

		/**
		 * Disables the button so a second run cannot start from it, and shows the non-cancelable
		 * progress popup that onPostExecute and onCancelled close.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mUninstall != null) {
				mUninstall.setEnabled(false);
			}
			showDialg(
					R.string.one_key_tool_uninstall_app_process,
					false,mContext.getResources().getDrawable(R.drawable.black_drawable));
		}
	}

	/**
	 * Toggles the tapped item's check and redraws. The redraw calls setChecked on the row's box,
	 * whose listener then runs updateView; this is how a row tap reaches the button count.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mMainAdpter != null) {
			SolranoApplicationInfo appItem = (SolranoApplicationInfo) mMainAdpter
					.getItem(position);
			if (appItem != null) {
				if (appItem.isCheck()) {
					appItem.setCheck(false);
				} else {
					appItem.setCheck(true);
				}
				mMainAdpter.notifyDataSetChanged();
			}
		}
	}
}
