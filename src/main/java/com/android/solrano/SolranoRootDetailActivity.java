/*
 * Runs a three-stage flash on a worker thread: checks root, mounted external storage and the ROM
 * archive, backs up the selected data, then copies the ROM to a fixed path, writes a recovery
 * command and reboots into recovery. The worker reports progress only through send, and
 * MainHandler applies each message to the views on the main thread. mLock guards mCancel and
 * mFlashing so a cancel and the start of flashing cannot both win: once mFlashing is set, cancel
 * taps are ignored until an error clears it.
 */
package com.android.solrano;

import Solrano.Shuaji.API.Constant;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.solrano.util.AppUtil;
import com.android.solrano.util.CallLogUtil;
import com.android.solrano.util.ContactInfo;
import com.android.solrano.util.ContactInfo.ContactHandler;
import com.android.solrano.util.DownLoadUtil;
import com.android.solrano.util.SmsUtil;
import com.android.solrano.util.SystemUtil;
import com.android.solrano.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

/*
	一键刷机: 1 准备(root, SD卡, ROM包) 2 备份所选数据 3 刷入ROM并重启到recovery
*/
public class SolranoRootDetailActivity extends SolranoBaseActivity implements View.OnClickListener {

	/**
	 * These codes differ from the base class network codes 99 to 101, which MainHandler drops
	 * through its default case.
	 */
	private static final int MSG_STEP = 1;
	private static final int MSG_TIPS = 2;
	private static final int MSG_ERROR = 3;
	private static final int MSG_FLASHING = 4;
	private static final int MSG_FINISH = 5;

	/** 开始刷机前留给用户取消的时间 */
	private static final int WAIT_BEFORE_FLASH = 2000;
	/** 显示完成信息后再重启 */
	private static final int WAIT_BEFORE_REBOOT = 1000;

	private String mFilePath;
	private String mFileName;
	private int mBackContacts;
	private int mBackMms;
	private int mBackCalllog;
	private int mBackApp;

	private TextView mHeadView;
	private ProgressBar mProcessBar;
	private TextView mProcessText;
	private TextView mLabelView;
	private View mMidView;
	private Button mCanncelBtn;
	private TextView[][] mStepTexts;
	private View[] mLines;

	private MainHandler mHandler = null;
	private final Object mLock = new Object();
	private boolean mCancel = false;
	private boolean mFlashing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.one_key_tool_root_detail);
		Intent i = getIntent();
		mFilePath = i.getStringExtra("filepath");
		mFileName = i.getStringExtra("fileName");
		int all = i.getIntExtra("backall", 0);
		// Each flag is ORed with backall and later compared with == 1; for example backall 1 with
		// backcontacts 0 gives 1, so contacts are backed up, while 0 with 0 skips them.
		mBackContacts = all | i.getIntExtra("backcontacts", 0);
		mBackMms = all | i.getIntExtra("backmms", 0);
		mBackCalllog = all | i.getIntExtra("backcalllog", 0);
		mBackApp = all | i.getIntExtra("backapp", 0);
		mHandler = new MainHandler();
		init_UI();
		new Thread(new RootRunnable()).start();
	}

	public void init_UI() {
		mHeadView = (TextView) findViewById(R.id.root_detail_head);
		// 从下载管理进入时文件名为空, 用路径里的文件名
		if ((mFileName == null || mFileName.equals("")) && mFilePath != null) {
			mFileName = new File(mFilePath).getName();
		}
		if (mFileName != null) {
			mHeadView.setText(mFileName);
		}
		mProcessBar = (ProgressBar) findViewById(R.id.root_detail_process);
		mProcessText = (TextView) findViewById(R.id.one_key_root_process);
		mLabelView = (TextView) findViewById(R.id.root_label_id);
		mMidView = findViewById(R.id.root_detail_mid_view);
		mCanncelBtn = (Button) findViewById(R.id.one_key_root_canncel);
		mCanncelBtn.setOnClickListener(this);
		mStepTexts = new TextView[][] {
				{ (TextView) findViewById(R.id.root_prepare_text_1), (TextView) findViewById(R.id.root_prepare_text_2) },
				{ (TextView) findViewById(R.id.root_data_text_1), (TextView) findViewById(R.id.root_data_text_2) },
				{ (TextView) findViewById(R.id.root_start_text_1), (TextView) findViewById(R.id.root_data_start_2) } };
		mLines = new View[] { findViewById(R.id.root_line_1), findViewById(R.id.root_line_2) };
	}

	/** 第 step 步(1-3)开始: 点亮这一步及之前的连线 */
	public void showStep(int step) {
		for (TextView text : mStepTexts[step - 1]) {
			text.setTextColor(getResources().getColor(R.color.btn_click_color));
		}
		// Only the line leading into this step is colored; earlier lines were colored by earlier
		// calls, so steps must be shown in order. Progress is (step - 1) * 33: step 1 shows 0%,
		// step 2 33%, step 3 66%, and MSG_FINISH later sets 100%.
		if (step > 1) {
			mLines[step - 2].setBackgroundColor(getResources().getColor(R.color.btn_click_color));
		}
		showProcess((step - 1) * 33);
	}

	public void showProcess(int process) {
		mProcessBar.setProgress(process);
		mProcessText.setText(process + "%");
	}

	@Override
	public void onClick(View v) {
		if (v != null && v.getId() == R.id.one_key_root_canncel) {
			// This check and write share the lock with the worker's check-then-set of mFlashing,
			// so a tap either stops the worker before flashing or is ignored.
			synchronized (mLock) {
				// 已开始刷机则不能取消
				if (mFlashing) {
					return;
				}
				mCancel = true;
			}
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		synchronized (mLock) {
			// Leaving the screen by any route also cancels, so the worker stops at its next check;
			// once mFlashing is set the worker no longer checks.
			mCancel = true;
		}
		super.onDestroy();
	}

	@Override
	public Handler getHandler() {
		return mHandler;
	}

	private void send(int what, int arg1, int arg2) {
		// The worker thread cannot touch views, so every update goes through the handler built on
		// the main thread in onCreate; arg1 and arg2 carry a step number or string resource ids.
		mHandler.sendMessage(mHandler.obtainMessage(what, arg1, arg2));
	}

	private boolean isCancel() {
		synchronized (mLock) {
			return mCancel;
		}
	}

	private class RootRunnable implements Runnable {
		@Override
		public void run() {
			// 1 准备
			send(MSG_STEP, 1, R.string.one_key_tool_root_test_tips);
			if (!SystemUtil.isRootSystem()) {
				send(MSG_ERROR, R.string.one_key_tool_root_devices_error_tips, 0);
				return;
			}
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				send(MSG_ERROR, R.string.one_key_tool_sdcard_unmount, 0);
				return;
			}
			send(MSG_TIPS, R.string.one_key_tool_root_rom_tips, 0);
			if (mFilePath == null || !ZipUtil.isZipAvilable(new File(mFilePath))) {
				send(MSG_ERROR, R.string.one_key_tool_root_rom_error_tips, 0);
				return;
			}
			// A cancel during the checks ends the worker here, before any backup is written.
			if (isCancel()) {
				return;
			}

			// 2 备份, 与备份界面相同的文件
			send(MSG_STEP, 2, R.string.one_key_tool_root_backup_tips);
			long time = System.currentTimeMillis();
			if (mBackContacts == 1) {
				ContactHandler handler = ContactHandler.getInstance();
				List<ContactInfo> list = handler.getContactInfo(SolranoRootDetailActivity.this);
				if (list.size() > 0) {
					handler.backupContacts(SolranoRootDetailActivity.this, list, null, 0, time);
				}
			}
			// Each later backup checks for cancel first, so a cancel skips the remaining ones, but
			// the worker only returns at the locked check after the wait below.
			if (mBackMms == 1 && !isCancel()) {
				SmsUtil.backUpSmsLog(SolranoRootDetailActivity.this, null, 0, time);
			}
			if (mBackCalllog == 1 && !isCancel()) {
				CallLogUtil.backUpCallLog(SolranoRootDetailActivity.this, null, 0, time);
			}
			if (mBackApp == 1 && !isCancel()) {
				AppUtil.backup_app(SolranoRootDetailActivity.this, null, 0);
			}

			// 3 刷机
			send(MSG_STEP, 3, R.string.one_key_tool_root_reboot_tips);
			try {
				// The wait gives the user a last chance to press cancel; an interrupt just
				// shortens it and the flow continues.
				Thread.sleep(WAIT_BEFORE_FLASH);
			} catch (InterruptedException e) {
			}
			// Checking mCancel and setting mFlashing in one locked block makes this the point
			// after which cancel has no effect.
			synchronized (mLock) {
				if (mCancel) {
					return;
				}
				mFlashing = true;
			}
			send(MSG_FLASHING, R.string.one_key_tool_write_tips, 0);
			String romPath = Constant.SolranoRootPath + "solrano.zip";
			File rom = new File(mFilePath);
			try {
				// Copying a file onto itself would truncate it when FileOutputStream opens the
				// target, so the copy is skipped when the ROM already sits at romPath.
				if (!rom.getAbsolutePath().equals(romPath)) {
					AppUtil.copy(rom, new File(romPath));
				}
			} catch (IOException e) {
				e.printStackTrace();
				send(MSG_ERROR, R.string.one_key_tool_root_rom_error_tips, 0);
				return;
			}
			// The shell creates /cache/recovery and writes the update_package line that Android
			// recovery reads on boot; a non-zero exit code is shown as a device error.
			int ret = SystemUtil.execRootCmdSilent("mkdir -p /cache/recovery\necho '--update_package=" + romPath
					+ "' > /cache/recovery/command");
			if (ret != 0) {
				send(MSG_ERROR, R.string.one_key_tool_root_devices_error_tips, 0);
				return;
			}
			DownLoadUtil.doUpLoad(DownLoadUtil.LEXUNROOTUPLOADCOUNTURL);
			send(MSG_FINISH, R.string.one_key_tool_root_finish_message, 0);
			try {
				Thread.sleep(WAIT_BEFORE_REBOOT);
			} catch (InterruptedException e) {
			}
			SystemUtil.execRootCmdSilent("reboot recovery");
		}
	}

	class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_STEP:
				showStep(msg.arg1);
				mLabelView.setText(msg.arg2);
				break;
			case MSG_TIPS:
				mLabelView.setText(msg.arg1);
				break;
			case MSG_ERROR:
				// 出错停止: 显示错误提示, 取消按钮变为返回
				synchronized (mLock) {
					mFlashing = false;
				}
				mLabelView.setText(msg.arg1);
				mLabelView.setTextColor(getResources().getColor(R.color.red));
				mMidView.setVisibility(View.GONE);
				mCanncelBtn.setEnabled(true);
				mCanncelBtn.setText(R.string.one_key_tool_root_back_text);
				break;
			case MSG_FLASHING:
				mLabelView.setText(msg.arg1);
				mCanncelBtn.setEnabled(false);
				break;
			case MSG_FINISH:
				showProcess(100);
				mLabelView.setText(msg.arg1);
				mMidView.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	}
}
