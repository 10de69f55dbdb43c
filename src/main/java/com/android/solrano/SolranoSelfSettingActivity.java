/*
 * Shows a settings list whose titles come from a string-array resource, and acts on a tap by
 * opening one of four screens or by starting an update check. The update check runs in an
 * AsyncTask that shows a wait dialog, gets an UpdateInfo from XMLParserUtil and compares its
 * version with the installed versionName. It then either shows a status line for two seconds or
 * opens a dialog that queues the APK download through DownloadManager. The quit button asks for
 * confirmation, then stops the download service and ends the process. The three dialog fields are
 * shared across these paths, and each is dismissed and set to null before it is replaced, so no
 * more than one of each kind is kept.
 */
package com.android.solrano;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.solrano.entity.UpdateInfo;
import com.android.solrano.service.SolranoDownLoadServer;
import com.android.solrano.util.XMLParserUtil;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.umeng.fb.util.FeedBackListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

/**
 * Handles taps on the list itself, so onItemClick decides what each row position does.
 */
public class SolranoSelfSettingActivity extends SolranoBaseActivity implements OnItemClickListener {

	private Button mQuitBtn = null;
	private ListView mList = null;
	private Context mContext = null;
	private MoreAdpter mMoreAdpter = null;
	private LayoutInflater mLayoutInflater;
	private TextView mUpdateView = null;
	/**
	 * Row titles loaded once in onCreate; the adapter's row count and text both come from this
	 * array.
	 */
	private String[] more_str = null;
	/**
	 * Quit confirmation dialog, rebuilt on every tap of the quit button.
	 */
	private Dialog dialog = null;
	/**
	 * Non-cancelable "checking" dialog shown while an update check runs; every result path
	 * dismisses it.
	 */
	private AlertDialog Updatedialog = null;
	/**
	 * Dialog offering the newer version, built only when the server version differs from the
	 * installed one.
	 */
	private AlertDialog newVersionDialog = null;
	/**
	 * The running update check, kept so that a second check cancels the first.
	 */
	private MainTask mMainTask = null;
	private FeedBackListener listener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init_ui looks up its views by id.
		setContentView(R.layout.one_key_tool_more_main);
		mContext = this;
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Must be loaded before init_ui creates the adapter, since the adapter reads this array
		// when it counts rows.
		more_str = mContext.getResources().getStringArray(R.array.one_key_tool_more_strarray);
		init_ui();
		UMFeedbackService.enableNewReplyNotification(this, NotificationType.AlertDialog);
		UMFeedbackService.setGoBackButtonVisible(); // 设置可以在对话界面点击返回键返回
		UMFeedbackService.setFeedBackListener(listener);
	}

	@Override
	public Handler getHandler() {
		return null;
	}

	public void init_ui() {
		mQuitBtn = (Button) findViewById(R.id.one_key_btn_quit_sys);
		// The quit button is optional in the layout; the list and update text are looked up
		// without a null check.
		if (mQuitBtn != null) {
			mQuitBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Drops any confirmation dialog still open, so repeated taps leave only one.
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
					View temView = mLayoutInflater.inflate(R.layout.one_key_tool_dialog, null);
					TextView view = (TextView) temView.findViewById(R.id.dialog_title);
					view.setText(mContext.getString(R.string.one_key_tool_sure_quit));
					dialog = new Dialog(SolranoSelfSettingActivity.this, R.style.dialog);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					dialog.addContentView(temView, params);
					View yes = temView.findViewById(R.id.dialog_yes);
					yes.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
							}
							// Reads the static download-manager screen reference into a local
							// variable; nothing else is done with it here.
							SolranoDownLoadManageActivity mSolranoDownLoadManageActivity = SolranoDownLoadManageActivity.mSolranoDownLoadManageActivity;
							Intent i = new Intent(mContext, SolranoDownLoadServer.class);
							// Stops the download service before System.exit so it is not left
							// running after the activity finishes.
							mContext.stopService(i);
							finish();
							System.exit(0);
						}

					});
					View canncel = temView.findViewById(R.id.dialog_canncel);
					canncel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
							}
						}
					});
					dialog.setCancelable(true);
					dialog.show();
					// The width is applied after show(), and the height is kept from the window's
					// own attributes.
					int width = dialog.getWindow().getAttributes().width;
					int height = dialog.getWindow().getAttributes().height;
					dialog.getWindow().setLayout(getWindowWidth(), height);
				}
			});
		}
		mUpdateView = (TextView) findViewById(R.id.update_text);
		mList = (ListView) findViewById(R.id.one_key_tool_more_list);
		mList.setOnItemClickListener(this);
		mMoreAdpter = new MoreAdpter();
		mList.setAdapter(mMoreAdpter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Positions 0 to 3 open the about, new-user, usual-problem and advice screens, and 4 runs
		// checkforUpdate; any other position is ignored.
		switch (position) {
		case 0:
			Intent intent = new Intent(this, SolranoAboutActivity.class);
			startActivity(intent);
			break;
		case 1:
			Intent intent1 = new Intent(this, SolranoNewUserActivity.class);
			startActivity(intent1);
			break;
		case 2:
			Intent intent2 = new Intent(this, LxunUsualProblemActivity.class);
			startActivity(intent2);
			break;
		case 3:
			startActivity(new Intent(this, SolranoUserAdvicesActivity.class));
			break;
		case 4:
			checkforUpdate();
			break;
		default:
			break;
		}
	}

	/**
	 * Update check through the Umeng agent; auto popup is off so the listener below decides what
	 * to show.
	 */
	public void cheeckYouMengUpdate() {

		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(getParent());
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateResponse) {
				if (Updatedialog != null) {
					Updatedialog.dismiss();
					Updatedialog = null;
				}
				// Status 0 shows the agent's own update dialog, 1 shows the latest-version text,
				// and 3 shows the error text, each for 2000 ms; other statuses only close the wait
				// dialog.
				switch (updateStatus) {
				case 0: // has update
					UmengUpdateAgent.showUpdateDialog(mContext, updateResponse);
					break;
				case 1: // has no update
					mUpdateView.setText(mContext.getString(R.string.one_key_tool_latest_version));
					mUpdateView.setTextColor(mContext.getResources().getColor(R.color.btn_yellow_color));
					mUpdateView.setVisibility(View.VISIBLE);
					mUpdateView.postDelayed(new Runnable() {

						@Override
						public void run() {
							mUpdateView.setVisibility(View.GONE);
						}
					}, 2000);
					break;
				case 3:
					mUpdateView.setText(mContext.getString(R.string.one_key_tool_checkfor_update_error));
					mUpdateView.setTextColor(mContext.getResources().getColor(R.color.btn_red_color));
					mUpdateView.setVisibility(View.VISIBLE);
					mUpdateView.postDelayed(new Runnable() {

						@Override
						public void run() {
							mUpdateView.setVisibility(View.GONE);
						}
					}, 2000);
					break;
				default:
					break;
				}
			}

		});
	}

	/**
	 * Cancels a check still in flight before starting a new one, so tapping the row twice runs one
	 * task at a time.
	 */
	public void checkforUpdate() {
		if (mMainTask != null) {
			mMainTask.cancel(true);
			mMainTask = null;
		}
		mMainTask = new MainTask();
		// The URL string is passed as the task's only parameter; doInBackground hands it to
		// XMLParserUtil.
		mMainTask.execute("http://update-host.example/client/interface.ashx?act=version");
	}

	/**
	 * Replaces any earlier wait dialog, then shows one that cannot be cancelled, so the user waits
	 * for the result or cancellation path to close it.
	 */
	public void showCheckUpdateDialg() {
		if (Updatedialog != null) {
			Updatedialog.dismiss();
			Updatedialog = null;
		}
		TextView temView = (TextView) mLayoutInflater.inflate(R.layout.pop_item_view, null);
		temView.setText(mContext.getString(R.string.one_key_tool_checkfor_update));
		temView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.white_drawable));
		temView.setGravity(Gravity.CENTER);
		Updatedialog = new Builder(mContext).create();
		Updatedialog.setView(temView, 0, 0, 0, 0);//把布局文件加载到对话框中
		Updatedialog.setCancelable(false);
		Updatedialog.show();//显示自定义的对话框
	}

	/**
	 * Runs off the UI thread between the two UI callbacks: onPreExecute opens the wait dialog, and
	 * onPostExecute or onCancelled closes it.
	 */
	private class MainTask extends AsyncTask<String, Integer, UpdateInfo> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showCheckUpdateDialg();
		}

		@Override
		protected UpdateInfo doInBackground(String... params) {
			// Without a URL parameter it returns null, which onPostExecute reports as a check
			// error.
			if (params != null && params.length > 0)
				return XMLParserUtil.getUpdateInfoFromString(params[0]);
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (Updatedialog != null) {
				Updatedialog.dismiss();
				Updatedialog = null;
			}
		}

		@Override
		protected void onPostExecute(UpdateInfo result) {
			super.onPostExecute(result);
			if (Updatedialog != null) {
				Updatedialog.dismiss();
				Updatedialog = null;
			}
			// A null result shows the red error text, then hides it after 2000 ms.
			if (result == null) {
				mUpdateView.setText(mContext.getString(R.string.one_key_tool_checkfor_update_error));
				mUpdateView.setTextColor(mContext.getResources().getColor(R.color.btn_red_color));
				mUpdateView.setVisibility(View.VISIBLE);
				mUpdateView.postDelayed(new Runnable() {

					@Override
					public void run() {
						mUpdateView.setVisibility(View.GONE);
					}
				}, 2000);
			} else {
				String version = getVersionName();
				// If the installed version name cannot be read, nothing is shown after the wait
				// dialog closes.
				if (version != null) {
					// This is an exact string match, so any difference counts as a new version:
					// installed "1.2" against server "1.2" shows the latest-version text, while
					// "1.3" or even "1.1" opens the download dialog.
					if (version.equals(result.getAppVersion())) {
						mUpdateView.setText(mContext.getString(R.string.one_key_tool_latest_version));
						mUpdateView.setTextColor(mContext.getResources().getColor(R.color.btn_yellow_color));
						mUpdateView.setVisibility(View.VISIBLE);
						mUpdateView.postDelayed(new Runnable() {

							@Override
							public void run() {
								mUpdateView.setVisibility(View.GONE);
							}
						}, 2000);
					} else {
						if (newVersionDialog != null) {
							newVersionDialog.dismiss();
							newVersionDialog = null;
						}
						View temView = mLayoutInflater.inflate(R.layout.one_key_tool_dialog, null);
						TextView view = (TextView) temView.findViewById(R.id.dialog_title);
						// The server's version string fills the format placeholder in the title,
						// for example "1.3".
						view.setText(String.format(mContext.getString(R.string.one_key_tool_new_version), result.getAppVersion()));
						view.setTextColor(mContext.getResources().getColor(R.color.text_nomal));
						newVersionDialog = new Builder(mContext).setView(temView).create();
						ImageView img = (ImageView) temView.findViewById(R.id.dialog_pic);
						img.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.logo90));
						TextView downLoad = (TextView) temView.findViewById(R.id.dialog_yes);
						downLoad.setText(R.string.one_key_tool_update);
						downLoad.setTextColor(mContext.getResources().getColor(R.color.btn_click_color));
						downLoad.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (newVersionDialog != null) {
									newVersionDialog.dismiss();
									newVersionDialog = null;
								}
								// The dialog is closed before the download is queued, so a failed
								// enqueue only leaves the toast.
								gotoDownLoad();
							}
						});
						TextView canncel = (TextView) temView.findViewById(R.id.dialog_canncel);
						canncel.setText(R.string.one_key_tool_update_canncel);
						canncel.setTextColor(mContext.getResources().getColor(R.color.text_enable));
						canncel.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (newVersionDialog != null) {
									newVersionDialog.dismiss();
									newVersionDialog = null;
								}
							}
						});
						newVersionDialog.setCancelable(true);
						newVersionDialog.setInverseBackgroundForced(true);
						newVersionDialog.show();
					}
				}
			}
		}

	}

	/**
	 * Returns the versionName from this package's PackageInfo, or null when the lookup throws
	 * NameNotFoundException.
	 */
	private String getVersionName() {
		PackageManager packageManager = getPackageManager();
		String versionName = null;
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			versionName = packInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * A null uri is ignored; any other string is opened with ACTION_VIEW.
	 */
	public void gotowebsit(String uri) {
		if (uri != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			startActivity(intent);
		}
	}

	/**
	 * Closes any of the three dialogs still showing when the screen returns to the front; the
	 * fields keep their references, and later code dismisses them again before replacing them.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (Updatedialog != null && Updatedialog.isShowing()) {
			Updatedialog.dismiss();
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (newVersionDialog != null && newVersionDialog.isShowing()) {
			newVersionDialog.dismiss();
		}
	}

	private class MoreAdpter extends BaseAdapter {

		@Override
		public int getCount() {
			// An unloaded array gives zero rows instead of a NullPointerException.
			return more_str != null ? more_str.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return more_str != null ? more_str[position] : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHold hold;
			// Recycles row views: a fresh row is inflated with its holder stored as the tag, and a
			// reused row gets its holder back from that tag.
			if (convertView == null) {
				hold = new ViewHold();
				convertView = mLayoutInflater.inflate(R.layout.one_key_tool_more_list_item, null);
				hold.moreTitle = (TextView) convertView.findViewById(R.id.more_title);
				convertView.setTag(hold);
			} else {
				hold = (ViewHold) convertView.getTag();
			}
			bindView(hold, position);
			return convertView;
		}

		public void bindView(ViewHold hold, int position) {

			if (hold != null) {
				String title = (String) getItem(position);
				// Row 3, the advice entry in onItemClick, uses the click color, and every other
				// row uses the normal text color.
				if (position == 3) {
					hold.moreTitle.setTextColor(mContext.getResources().getColor(R.color.btn_click_color));
				} else {
					hold.moreTitle.setTextColor(mContext.getResources().getColor(R.color.text_enable));
				}
				hold.moreTitle.setText(title);
			}
		}

		class ViewHold {
			private TextView moreTitle = null;
		}

	}

	/***
	 * 返回拦截
	 */
	@Override
	public void onBackPressed() {
		// Back goes to the home screen instead of finishing, so this activity stays in the task.
		try {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
		} catch (Exception e) {
			// If the HOME intent fails, it tries an explicit launcher component, and a failure
			// there is dropped silently.
			try {
				Intent mHomeIntent = new Intent(Intent.ACTION_MAIN, null);
				mHomeIntent.putExtra("GOHOME", "GOHOME");
				mHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mHomeIntent.setClassName("com.android.launcher", "com.android.launcher.HomeScreen");
				startActivity(mHomeIntent);
			} catch (Exception e1) {
			}
		}

	}

	public void gotoDownLoad() {
		DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		// Downloads through the system DownloadManager over Wi-Fi or mobile data, and the download
		// shows in the notification bar and the Downloads app.
		DownloadManager.Request down = new DownloadManager.Request(Uri.parse("http://downloads.example/update/OneKeyTool.apk"));
		down.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		down.setShowRunningNotification(true);
		down.setVisibleInDownloadsUi(true);
		try {
			// Saves to the root of the app's external files directory (type null) as
			// SolranoOneKeyTool.apk; an exception from this or from enqueue shows the
			// download-error toast.
			down.setDestinationInExternalFilesDir(mContext, null, "SolranoOneKeyTool.apk");
			manager.enqueue(down);
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(mContext, R.string.one_key_tool_down_load_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Dialog width from a fixed margin per screen width: 320 gives 240, 540 gives 420, 640 gives
	 * 500, 800 gives 640, 1080 gives 880, and any other width loses 100, so 720 gives 620.
	 */
	public int getWindowWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int value = 0;
		switch (dm.widthPixels) {
		case 320:
			value = dm.widthPixels - 80;
			break;
		case 540:
			value = dm.widthPixels - 120;
			break;
		case 640:
			value = dm.widthPixels - 140;
			break;
		case 800:
			value = dm.widthPixels - 160;
			break;
		case 1080:
			value = dm.widthPixels - 200;
			break;
		default:
			value = dm.widthPixels - 100;
			break;
		}
		return value;
	}
}
