/*
 * Measures two cache locations in the background, shows their sizes and enables the clear button
 * only when their sum is non-zero. Pressing clear runs ClearTask, which disables the button, shows
 * a modal dialog, deletes the caches off the main thread, then reruns LoadTask so the screen shows
 * what remains. getHandler returns null, so the base class ignores connectivity changes here.
 */
package com.android.solrano;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.solrano.util.AppUtil;
import com.android.solrano.util.SystemUtil;

import java.io.File;

/**
 * Clear-system screen: shows the garbage found (the app cache and the image cache) and clears it
 * through AppUtil.clearCache.
 */
public class SolranoClearActivity extends SolranoBaseActivity implements View.OnClickListener {

	private View mBackView = null;
	private TextView mGarbageView = null;
	private TextView mTipsView = null;
	private Button mClearBtn = null;
	private Context mContext = null;
	private LayoutInflater mLayoutInflater = null;
	private AlertDialog mShowdialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.one_key_tool_clear_main);
		mContext = this;
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init_ui();
		loadData();
	}

	public void init_ui() {
		mBackView = findViewById(R.id.one_key_tool_back);
		if (mBackView != null) {
			mBackView.setOnClickListener(this);
		}
		mGarbageView = (TextView) findViewById(R.id.one_key_tool_text_desc);
		mTipsView = (TextView) findViewById(R.id.one_key_tool_tips_message);
		mClearBtn = (Button) findViewById(R.id.one_key_btn_quit_sys);
		if (mClearBtn != null) {
			mClearBtn.setOnClickListener(this);
			// Stays disabled until LoadTask reports something to clear, so an early tap cannot
			// start a clear.
			mClearBtn.setEnabled(false);
		}
	}

	@Override
	public Handler getHandler() {
		// A null handler makes the base connectivity receiver return before sending anything.
		return null;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.one_key_tool_back:
				finish();
				break;
			case R.id.one_key_btn_quit_sys:
				new ClearTask().execute("clear system");
				break;
			default:
				break;
			}
		}
	}

	public void loadData() {
		new LoadTask().execute("load garbage");
	}

	/**
	 * Sums sizes recursively: a file gives its length, a directory the sum of its children, and a
	 * null, missing or unlistable path gives 0. Example: a folder with files of 10 and 20 bytes
	 * and a subfolder holding 5 bytes returns 35.
	 */
	public static long getFileSize(File file) {
		long size = 0;
		if (file != null && file.exists()) {
			if (file.isFile()) {
				size = file.length();
			} else {
				File[] files = file.listFiles();
				if (files != null) {
					for (File item : files) {
						size += getFileSize(item);
					}
				}
			}
		}
		return size;
	}

	public void hideDialog() {
		if (mShowdialog != null) {
			mShowdialog.dismiss();
			mShowdialog = null;
		}
	}

	public void showDialg(int titel_res) {
		// Dismissing first keeps a single dialog on screen, since mShowdialog tracks only one
		// instance.
		hideDialog();
		View v = mLayoutInflater.inflate(R.layout.one_key_tool_uninstall_dialog_pop, null);
		TextView temView = (TextView) v.findViewById(R.id.pop_text);
		temView.setText(titel_res);
		temView.setTextColor(mContext.getResources().getColor(R.color.white));
		temView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.black_drawable));
		mShowdialog = new AlertDialog.Builder(mContext).create();
		mShowdialog.setCancelable(false);
		mShowdialog.setCanceledOnTouchOutside(false);
		mShowdialog.show();
		Window window = mShowdialog.getWindow();
		window.setGravity(Gravity.CENTER);
		// The custom layout is set on the window after show(), once the dialog window exists,
		// replacing the default alert content.
		window.setContentView(v);
	}

	/** 计算应用缓存与图片缓存的大小: {应用缓存, 图片缓存} */
	class LoadTask extends AsyncTask<String, Integer, long[]> {
		@Override
		protected long[] doInBackground(String... params) {
			// Index 0 is the app cache directory and index 1 the image cache directory; the order
			// must match the format arguments in onPostExecute.
			return new long[] { getFileSize(mContext.getCacheDir()), getFileSize(new File(AppUtil.getImageCachePath())) };
		}

		@Override
		protected void onPostExecute(long[] result) {
			super.onPostExecute(result);
			// Both sizes zero, as after a complete clear, hides the size text, shows the
			// no-garbage tip and keeps the button off.
			if (result[0] + result[1] == 0) {
				mGarbageView.setVisibility(View.GONE);
				mTipsView.setText(R.string.one_key_tool_no_gabage_tips);
				mTipsView.setVisibility(View.VISIBLE);
				mClearBtn.setEnabled(false);
			} else {
				mGarbageView.setText(String.format(getString(R.string.one_key_tool_clear_tips),
						SystemUtil.formatFileSize(result[0]), SystemUtil.formatFileSize(result[1])));
				mGarbageView.setVisibility(View.VISIBLE);
				mTipsView.setVisibility(View.GONE);
				mClearBtn.setEnabled(true);
			}
		}
	}

	class ClearTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabling before the work starts keeps repeated taps from starting another ClearTask
			// while this one runs.
			mClearBtn.setEnabled(false);
			showDialg(R.string.one_key_tool_clearing_cache_data);
		}

		@Override
		protected String doInBackground(String... params) {
			AppUtil.clearCache(mContext);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			hideDialog();
			Toast.makeText(mContext, mContext.getString(R.string.one_key_tool_clear_sucess), Toast.LENGTH_SHORT).show();
			// Re-measuring refreshes the text and button state; anything that could not be deleted
			// still shows up.
			loadData();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog still on screen, for example when the activity closes while a clear
		// is running.
		hideDialog();
	}
}
