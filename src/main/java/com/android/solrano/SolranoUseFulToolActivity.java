/*
 * Shows a tools screen whose tappable views open the app-management, backup, restore and clear
 * activities, and whose root view starts a cache clean-up. The clean-up has two stages. clearCache
 * builds a confirmation dialog, and its confirm button starts ClearCacheTask. That task shows a
 * non-cancelable progress dialog through showDialg before the background work and removes it
 * through hideDialog afterwards. mShowdialog is the single slot that showDialg, hideDialog and
 * onResume share, and showDialg dismisses any tracked dialog before making a new one. Back sends
 * the user to the home screen instead of closing the activity.
 */
package com.android.solrano;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.lexun.SolranoBackupActivity;
import com.android.lexun.SolranoRestoreActivity;
import com.android.solrano.download.DownLoadDBHelper;
import com.android.solrano.download.DownLoadManager;
import com.android.solrano.download.DownLoadTask;
import com.android.solrano.util.AppUtil;
import com.android.solrano.util.FileUtil;
import com.solrano.lexunfiledownload.CDownLoadManager;

import java.util.Iterator;
import java.util.LinkedList;

public class SolranoUseFulToolActivity extends SolranoBaseActivity implements
		OnClickListener {
	private View mViewManageApp;
	private View mViewBackUp;
	private View mViewRestore;
	private View mViewClear;
	private View mRootView;
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	/**
	 * Progress dialog currently tracked by showDialg, or null when none is. Both showDialg and
	 * hideDialog test it before dismissing.
	 */
	private AlertDialog mShowdialog = null;

	/**
	 * Looks up each tool entry and the root view and registers this activity as their click
	 * listener. A view missing from the layout is skipped instead of failing, so that tool simply
	 * never fires.
	 */
	public void init_ui() {
		mViewManageApp = findViewById(R.id.one_key_app_manage_id);
		if (mViewManageApp != null) {
			mViewManageApp.setOnClickListener(this);
		}
		mViewBackUp = findViewById(R.id.one_key_backup_id);
		if (mViewBackUp != null) {
			mViewBackUp.setOnClickListener(this);
		}
		mViewRestore = findViewById(R.id.one_key_restore_id);
		if (mViewRestore != null) {
			mViewRestore.setOnClickListener(this);
		}
		mViewClear = findViewById(R.id.one_key_clear_id);
		if (mViewClear != null) {
			mViewClear.setOnClickListener(this);
		}

		mRootView = findViewById(R.id.one_key_tool_root_id);
		if (mRootView != null) {
			mRootView.setOnClickListener(this);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.one_key_useful_tool);
		mContext = this;
		// showDialg inflates through this inflater, so it is set here, before any click listener
		// is registered by init_ui.
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init_ui();
	}

	@Override
	public void onClick(View view) {
		// Dispatches on the view id. Four ids each open their activity, the root id asks for
		// confirmation before clearing caches, and any other id is ignored because the switch has
		// no default.
		if (view != null) {
			int id = view.getId();
			switch (id) {
			case R.id.one_key_app_manage_id:
				Intent intent = new Intent(this, ManageAppActivity.class);
				startActivity(intent);
				break;
			case R.id.one_key_backup_id:
				intent = new Intent(this, SolranoBackupActivity.class);
				startActivity(intent);
				break;
			case R.id.one_key_restore_id:
				intent = new Intent(this, SolranoRestoreActivity.class);
				startActivity(intent);
				break;
			case R.id.one_key_clear_id:
				intent = new Intent(this, SolranoClearActivity.class);
				startActivity(intent);
				break;

			case R.id.one_key_tool_root_id:
				clearCache();
				break;
			}

		}

	}

	@Override
	public Handler getHandler() {

		return null;
	}

	@Override
	public void onBackPressed() {
		// Moves the user to the home screen and leaves this activity in its task instead of
		// finishing it. If starting the home intent throws, an explicit launch of a named launcher
		// class is tried next; a failure there is swallowed, so back then does nothing.
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		} catch (Exception e) {
			try {
				Intent mHomeIntent = new Intent(Intent.ACTION_MAIN, null);
				mHomeIntent.putExtra("GOHOME", "GOHOME");
				mHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mHomeIntent.setClassName("com.android.launcher",
						"com.android.launcher.HomeScreen");
				startActivity(mHomeIntent);
			} catch (Exception e1) {
			}

		}
	}

	
	public void hideDialog() {
		if (mShowdialog != null) {
			mShowdialog.dismiss();
			mShowdialog = null;
		}
	}

	/**
	 * Replaces any tracked dialog with a new one showing titel_res in white over the given
	 * background. setContentView runs after show() so that it replaces the layout the AlertDialog
	 * installs when first shown. Taps outside never close it, while canncelable decides whether
	 * the back key can.
	 */
	public void showDialg(int titel_res, boolean canncelable,
			Drawable background) {
		if (mShowdialog != null) {
			mShowdialog.dismiss();
			mShowdialog = null;
		}
		View v = mLayoutInflater.inflate(R.layout.one_key_tool_uninstall_dialog_pop, null);
		TextView temView=(TextView)v.findViewById(R.id.pop_text);
		temView.setText(titel_res);	
		temView.setTextColor(mContext.getResources()
				.getColor(R.color.white));
		temView.setBackgroundDrawable(background);
		mShowdialog = new AlertDialog.Builder(mContext).create();
		mShowdialog.setCancelable(canncelable);
		mShowdialog.setCanceledOnTouchOutside(false);
		mShowdialog.show();
		
		Window window = mShowdialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setContentView(v);
	}
	
	
	
	/**
	 * Builds and shows the confirmation dialog. Only its confirm button starts ClearCacheTask;
	 * cancel or back leaves everything untouched. The image and second message are hidden, so the
	 * dialog shows only the HTML message, with its parenthetical part in red, and the two buttons.
	 */
	public void clearCache() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View temView = inflater.inflate(
				R.layout.one_key_tool_uninstall_dialog, null);
		ImageView pic = (ImageView) temView.findViewById(R.id.dialog_pic);
		TextView titleView = (TextView) temView.findViewById(R.id.dialog_title);
		if (pic != null) {
			pic.setVisibility(View.GONE);
		}

		TextView message_1 = (TextView) temView
				.findViewById(R.id.dialog_message_1);
		if (message_1 != null) {
			message_1
					.setText(Html
							.fromHtml("<p>确定要清理所有缓存文件吗？"
									+ "<font color='#fc4c4c'>(图片和已下载的Rom资源)</font></p>"));
		}
		TextView message_2 = (TextView) temView
				.findViewById(R.id.dialog_message_2);
		if (message_2 != null) {
			message_2.setVisibility(View.GONE);
		}

		final Dialog dialog = new Dialog(this, R.style.dialog);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		dialog.addContentView(temView, params);
		TextView posTiveView = (TextView) temView.findViewById(R.id.dialog_yes);
		if (posTiveView != null) {
			posTiveView.setText(R.string.one_key_tool_yes_lable);
			posTiveView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					// Dismisses the confirmation first, then starts the task. The string argument
					// is never read by doInBackground.
					new ClearCacheTask().execute("clear cache");

				}
			});
		}

		TextView negTiveView = (TextView) temView
				.findViewById(R.id.dialog_canncel);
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
		int width = dialog.getWindow().getAttributes().width;
		int height = dialog.getWindow().getAttributes().height;
		// Sets the window to 400 pixels wide while keeping the height the dialog already has.
		dialog.getWindow().setLayout(400,height);
	}

	/**
	 * Runs the clean-up off the main thread and reports through a toast. doInBackground returns
	 * null on success or a failure text, and onPostExecute shows that text in place of the success
	 * string.
	 */
	public class ClearCacheTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... arg0) {
			try {
				// Any exception stops the remaining steps, and onPostExecute then shows a failure
				// toast instead of the success one.
				AppUtil.clearCache(mContext);
				LinkedList<DownLoadTask> list = DownLoadManager
						.getmFinishList();
				if (list != null && list.size() != 0) {
					// 先删除所有下载的文件,并删除数据库的记录
					CDownLoadManager downLoadManager = new CDownLoadManager();
					// Deletes all downloaded files through CDownLoadManager before the loop below
					// also deletes each finished task's own file and database row.
					downLoadManager.deleteAllDownLoadedFile(getApplication(),
							true, mContext);
					Iterator<DownLoadTask> iterator = list.iterator();
					DownLoadDBHelper helper = new DownLoadDBHelper(mContext);
					while (iterator != null && iterator.hasNext()) {
						// For each task: stop it, delete its local file, then delete its
						// downloadinfo row matched by romId. A null entry is only removed, so the
						// list is empty once the loop ends.
						DownLoadTask item = iterator.next();
						if (item != null) {
							item.setStop();
							FileUtil.deleteFile(item.getLocalPath());
							if (helper != null) {
								helper.delete(
										"downloadinfo",
										"romId=?",
										new String[] { String.valueOf(item
												.getRomId()) });
							}
						}
						iterator.remove();
					}
					// Closed only inside this branch, the only place the helper is opened.
					if (helper != null) {
						helper.close();
					}
				}
			} catch (Exception e) {
				return "清理失败";
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			// When the task is cancelled, onPostExecute does not run, so the progress dialog is
			// hidden here instead.
			super.onCancelled();
			hideDialog();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			hideDialog();
			Toast.makeText(
					mContext,
					result != null ? result : mContext.getString(R.string.one_key_tool_clear_sucess),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the non-cancelable clearing dialog on a black background before doInBackground
			// starts.
			showDialg(R.string.one_key_tool_clearing_cache_data, false,
					mContext.getResources().getDrawable(
							R.drawable.black_drawable));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Dismisses any dialog still tracked in mShowdialog when the screen comes back. It is a
		// no-op when none is tracked.
		hideDialog();
	}
}
