/*
 * Lists backup records found in a backup directory and restores the chosen record's contacts, SMS
 * and call log on a background thread, optionally followed by backed-up APKs. onCreate builds the
 * views, registers an SD card receiver that reports to MainHandler, and starts MainAsyncTask,
 * which loads a map of records keyed by a numeric date string and counts the backed-up APKs. The
 * keys are sorted newest first into MainAdpter. Tapping a row makes it the single chosen record,
 * and the start button runs RestoreTask, which posts percentage messages that MainHandler turns
 * into progress-bar updates on the UI thread. mapData, mAppNum and the adapter's key array are
 * shared between the loader, the restore task and the UI callbacks.
 */
package com.android.lexun;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.lexun.broadcast.SdcardStateReceiver;
import com.android.solrano.R;
import com.android.solrano.SolranoBaseActivity;
import com.android.solrano.SolranoRootActivity;
import com.android.solrano.entity.RestoreDataEntity;
import com.android.solrano.util.AppUtil;
import com.android.solrano.util.CallLogUtil;
import com.android.solrano.util.ContactInfo;
import com.android.solrano.util.FileUtil;
import com.android.solrano.util.SmsItem;
import com.android.solrano.util.SmsUtil;
import com.android.solrano.util.SystemUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Activity that acts as the click listener for its buttons and checkbox and as the item listener
 * for the record list.
 */
public class SolranoRestoreActivity extends SolranoBaseActivity  implements
View.OnClickListener, AdapterView.OnItemClickListener
{   
    private View mBackView;
    
    private Button mStartRestoreView = null;
    private TextView mStateView = null;
    private View mRestoreMainView = null;
    private View mRestoreProcessView = null;
    private View mLoadingDataView = null;
    private ListView mList = null;
    private TextView mProcessText = null;
    private ProgressBar mProgressBar = null;
    private View mAppRestoreView = null;
    private CheckBox mCheckBox = null;
    private TextView mAppCountView = null;
    private View mAppMian = null;
    private Context mContext = null;
    /**
     * Backup records keyed by a date string that must parse as a long. It stays null until a load
     * returns a non-empty map, and the adapter resolves positions through it.
     */
    private HashMap<String, RestoreDataEntity> mapData = null;
    private MainAsyncTask mMainAsyncTask = null;
    private LayoutInflater mLayoutInflater;
    private MainAdpter mMainAdpter;
    /**
     * Message code for progress updates. Codes 1 to 3 are routed to updateHead(Message), and
     * RESTART_EVENT opens the reboot dialog.
     */
    public final int UPDATE_PROCESS_EVENT = 4;
    public final int RESTART_EVENT = 5;
    /**
     * Number of APKs found in the "apk" subfolder. It is written by MainAsyncTask on its worker
     * thread and later decides whether the app row is shown and whether apps are restored.
     */
    private int mAppNum = 0;
    private MainHandler mMainHandler;
    private SdcardStateReceiver receiver;
    /**
     * Shared contact handler that both parses the .vcf backup and inserts each contact.
     */
    private ContactInfo.ContactHandler handle = ContactInfo.ContactHandler.getInstance();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.one_key_tool_restore_main);
        // The handler is created here on the UI thread, so handleMessage runs there, and it must
        // exist before the receiver that is given it below.
        mMainHandler = new MainHandler();
        mContext = this;
        // The service name string is the value of Context.LAYOUT_INFLATER_SERVICE.
        mLayoutInflater = (LayoutInflater)mContext.getSystemService("layout_inflater");
        // The adapter must exist before init_ui, which attaches it to the list.
        mMainAdpter = new MainAdpter();
        init_ui();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        // Media broadcasts carry a file: data URI, and a filter without a matching data scheme
        // would not receive them.
        filter.addDataScheme("file");
        receiver = new SdcardStateReceiver(mMainHandler);
        registerReceiver(receiver, filter);
        // The current card state is shown first, then the asynchronous record scan starts.
        updateHead();//刷新状态
        getRestoreData();//获取全部备份记录
    }
    
    /**
     * 获取备份数据.
     */
    public void getRestoreData() {
        // Cancels a load still in flight so that its onPostExecute, which is skipped for cancelled
        // tasks, cannot overwrite the newer result.
        if (mMainAsyncTask != null && !mMainAsyncTask.isCancelled()) {
            mMainAsyncTask.cancel(true);
        }
        mMainAsyncTask = new MainAsyncTask();
        // The string argument is ignored by doInBackground.
        mMainAsyncTask.execute(new String[] {"restore data"});
    }
    public void init_ui()
    {
        mBackView = findViewById(R.id.one_key_tool_back);
        if(mBackView != null)
        {
            mBackView.setOnClickListener(SolranoRestoreActivity.this);
        }
        mStartRestoreView = (Button) findViewById(R.id.start_restore);
        if (mStartRestoreView != null) {
            mStartRestoreView.setOnClickListener(SolranoRestoreActivity.this);
        }
        mStateView = (TextView) findViewById(R.id.sdcard_text);
        mRestoreMainView = findViewById(R.id.restore_mainView);
        mRestoreProcessView = findViewById(R.id.restore_process_view);
        mLoadingDataView = findViewById(R.id.one_key_tool_loaddata_view);
        mProcessText = (TextView) findViewById(R.id.restore_text);
        mProgressBar = (ProgressBar) findViewById(R.id.one_key_tool_restore_process);
        mAppCountView = (TextView) findViewById(R.id.textView_app_count);
        // Shows 0 until MainAsyncTask has counted the APKs.
        mAppCountView.setText(mAppNum+"");
        mAppMian = findViewById(R.id.app_mainView);
        mAppRestoreView = findViewById(R.id.app_view);
        if (mAppRestoreView != null) {
            mAppRestoreView.setOnClickListener(SolranoRestoreActivity.this);
        }
        mCheckBox = (CheckBox) findViewById(R.id.app_check);
        if (mCheckBox != null) {
            mCheckBox.setOnClickListener(SolranoRestoreActivity.this);
        }
        mList = (ListView) findViewById(R.id.one_key_tool_backup_list);
        mList.setOnItemClickListener(SolranoRestoreActivity.this);
        mList.setAdapter(mMainAdpter);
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
     * Sets the header from the live storage state. Unmounted, removed and shared states disable
     * the start button. The mounted state leaves the button alone, and the loader enables it when
     * something is found.
     */
    public void updateHead() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mStateView.setText(mContext
                    .getString(R.string.one_key_tool_restore_tips_text));
            mStateView.setTextColor(mContext.getResources().getColor(
                    R.color.text_enable));
        } else if (Environment.MEDIA_UNMOUNTED.equals(state)) {
            mStateView.setVisibility(View.VISIBLE);
            mStateView.setText(mContext
                    .getString(R.string.one_key_tool_sdcardmounting_text));
            mStateView.setTextColor(mContext.getResources().getColor(
                    R.color.btn_red_color));
            mStartRestoreView.setEnabled(false);
        } else if (Environment.MEDIA_REMOVED.equals(state)
                || Environment.MEDIA_SHARED.equals(state)) {
            mStateView.setVisibility(View.VISIBLE);
            mStateView.setText(mContext
                    .getString(R.string.one_key_tool_restore_error_text));
            mStateView.setTextColor(mContext.getResources().getColor(
                    R.color.btn_red_color));
            mStartRestoreView.setEnabled(false);
        }
    }
    
    public void FindBackUpData()
    {
        // 查找备份数据
        getRestoreData();
    }
    
    /**
     * Does the same mapping for codes posted to MainHandler: 1 is treated as mounted and also
     * calls SystemUtil.checkData, 2 shows the removed/shared error text, and 3 shows the mounting
     * text. Other codes are ignored.
     */
    public void updateHead(Message msg) {
        if (msg != null) {
            int what = msg.what;
            switch (what) {
                case 1:
                    mStateView
                            .setText(mContext
                                    .getString(R.string.one_key_tool_restore_tips_text));
                    mStateView.setTextColor(mContext.getResources().getColor(
                            R.color.text_enable));
                    SystemUtil.checkData();
                    break;
                case 2:
                    mStateView.setVisibility(View.VISIBLE);
                    mStateView
                            .setText(mContext
                                    .getString(R.string.one_key_tool_restore_error_text));
                    mStateView.setTextColor(mContext.getResources().getColor(
                            R.color.btn_red_color));
                    mStartRestoreView.setEnabled(false);
                    break;
                case 3:
                    mStateView.setVisibility(View.VISIBLE);
                    mStateView
                            .setText(mContext
                                    .getString(R.string.one_key_tool_sdcardmounting_text));
                    mStateView.setTextColor(mContext.getResources().getColor(
                            R.color.btn_red_color));
                    mStartRestoreView.setEnabled(false);
                    break;
                default:
                    break;
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call made in onCreate.
        unregisterReceiver(receiver);
    }
    
    /**
     * Loads the backup list off the UI thread. onPreExecute shows the loading view, and
     * onPostExecute picks one of three layouts depending on what was found.
     */
    class MainAsyncTask extends
            AsyncTask<String, Integer, HashMap<String, RestoreDataEntity>> {
        
        @Override
        protected HashMap<String, RestoreDataEntity> doInBackground(
                String... params) {
            HashMap<String, RestoreDataEntity> result = FileUtil
                    .getRstoreData(ContactInfo.BACKUPDATAPATH);
            // Counts the APK files under the "apk" subfolder of the same backup directory. The
            // field is assigned here on the worker thread.
            mAppNum = FileUtil.getBackUpAppNum(ContactInfo.BACKUPDATAPATH
                    + File.separator + "apk");
            return result;
        }
        
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
        
        @Override
        protected void onPostExecute(HashMap<String, RestoreDataEntity> result) {
            super.onPostExecute(result);
            // There are three outcomes: data records exist (the list is shown), only APKs exist
            // (the app row alone is shown), or nothing exists (a no-data message is shown).
            if (result != null && result.size() != 0) {
                mapData = result;
                // getArray returns the same array reference, so sorting it below reorders the
                // adapter's positions in place.
                mMainAdpter.setArray(mapData.keySet().toArray());
                // 进行排序
                Arrays.sort(mMainAdpter.getArray(), new Comparator() {
                    @Override
                    public int compare(Object src, Object des) {
                        // Sorts keys numerically in descending order. For "300" and "200",
                        // compareTo gives 1, and negating it gives -1, so "300" comes first. A key
                        // that is not a number makes Long.valueOf throw.
                        Long first = Long.valueOf((String) src);
                        Long second = Long.valueOf((String) des);
                        return -first.compareTo(second);
                    }
                });
                // With no APKs, the app row keeps whatever visibility it already had.
                if (mAppNum == 0) {
                    // 无app备份记录
                } else {
                    mAppMian.setVisibility(View.VISIBLE);
                    mAppCountView.setText(mAppNum + "");
                }
                mRestoreMainView.setVisibility(View.VISIBLE);
                mList.setVisibility(View.VISIBLE);
                mRestoreProcessView.setVisibility(View.GONE);
                mLoadingDataView.setVisibility(View.GONE);
                mMainAdpter.notifyDataSetChanged();
                mStartRestoreView.setEnabled(true);
            } else {
                // The start button stays enabled with the list hidden, so restore() can still run
                // when only the app checkbox is ticked.
                if (mAppNum > 0) {
                    // 找到app备份记录
                    mAppMian.setVisibility(View.VISIBLE);
                    mAppCountView.setText(mAppNum + "");
                    mLoadingDataView.setVisibility(View.GONE);
                    mRestoreProcessView.setVisibility(View.GONE);
                    mRestoreMainView.setVisibility(View.VISIBLE);
                    mList.setVisibility(View.GONE);
                    mStartRestoreView.setEnabled(true);
                } else {
                    // 无任何备份记录
                    mAppMian.setVisibility(View.GONE);
                    // The loading view is reused to show the no-data message instead of a spinner.
                    mRestoreMainView.setVisibility(View.GONE);
                    mRestoreProcessView.setVisibility(View.GONE);
                    mLoadingDataView.setVisibility(View.VISIBLE);
                    TextView view = (TextView) mLoadingDataView
                            .findViewById(R.id.one_key_tool_download_rom_tips_view);
                    if (view != null) {
                        view.setText(mContext.getString(R.string.one_key_tool_nodata_need_restore_text));
                    }
                }
            }
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides both the record view and the progress view while the scan runs.
            mRestoreMainView.setVisibility(View.GONE);
            mRestoreProcessView.setVisibility(View.GONE);
            mLoadingDataView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Builds a backup file name from a record's date and a category code: 1 gives a .vcf contacts
     * file, 2 an SMS .csv, 3 a call-log .csv. For example, date "123" with type 2 gives
     * BACKUPDATAPATH + separator + "sms_backup_123.csv". A null date or any other type returns
     * null.
     */
    public String getFilePath(String date, int type) {
        String result = null;
        if (date == null) {
            return result;
        }
        switch (type) {
            case 1:
                result = ContactInfo.BACKUPDATAPATH + File.separator
                        + "contact_backup_" + date + ".vcf";
                break;
            case 2:
                result = ContactInfo.BACKUPDATAPATH + File.separator
                        + "sms_backup_" + date + ".csv";
                break;
            case 3:
                result = ContactInfo.BACKUPDATAPATH + File.separator
                        + "calllog_backup_" + date + ".csv";
                break;
        }
        return result;
    }
    
    /**
     * Holds the category title and percentage that cross from the worker thread to MainHandler as
     * Message.obj. A new instance is made per message so a queued message never sees later values.
     */
    public class RestoreMessage {
        private String title;

        int process;
        
        public String getTitle() {
            return title;
        }
        
        public void setTitle(String title) {
            this.title = title;
        }
        
        public int getProcess() {
            return process;
        }
        
        public void setProcess(int process) {
            this.process = process;
        }
    }
    
    /**
     * Restores sequentially in one background pass: contacts, then SMS, then call log for the
     * chosen record, then APKs if the app checkbox is ticked. onPreExecute swaps in the progress
     * view, and onPostExecute swaps it back.
     */
    public class RestoreTask extends AsyncTask<String, Integer, String> {
        
        @Override
        protected String doInBackground(String... params) {
            // Reads the selection from the adapter. This is null when only the app checkbox was
            // ticked, in which case only the app section can run.
            RestoreDataEntity item = getSelectItem();
            if (item != null) {
                item.getTotal();
                List<ContactInfo> contactlist = null;
                // Each category is read from its file only when the record's stored count for it
                // is above zero.
                if (item.getContactsCount() > 0) {
                    
                    contactlist = handle.restoreContacts(getFilePath(
                            item.getDate(), 1));
                    if (contactlist != null && contactlist.size() > 0) {
                        for (int i = 0; i < contactlist.size(); i++) {
                            ContactInfo info = contactlist.get(i);
                            RestoreMessage msg = new RestoreMessage();
                            msg.setTitle(mContext
                                    .getString(R.string.one_key_tool_contacts));
                            // Integer percentage of items handled so far. With 3 contacts it posts
                            // 33, 66 and 100, and the last item always yields 100.
                            msg.setProcess((i + 1) * 100 / contactlist.size());
                            Message m = mMainHandler
                                    .obtainMessage(UPDATE_PROCESS_EVENT);
                            m.obj = msg;
                            mMainHandler.sendMessage(m);
                            // An exception from one contact is swallowed so that the remaining
                            // contacts are still added.
                            try {
                                handle.addContacts(SolranoRestoreActivity.this,
                                        info);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                // SMS entries are read from the type 2 .csv file and restored one by one with the
                // same progress arithmetic under the SMS title.
                ArrayList<SmsItem> mmsList = null;
                if (item.getMmsCount() > 0) {
                    mmsList = SmsUtil
                            .getSmsInfoFromFile(getFilePath(item.getDate(), 2));
                    if (mmsList != null && mmsList.size() > 0) {
                        for (int i = 0; i < mmsList.size(); i++) {
                            SmsItem info = mmsList.get(i);
                            RestoreMessage msg = new RestoreMessage();
                            msg.setTitle(mContext
                                    .getString(R.string.one_key_tool_sms));
                            msg.setProcess((i + 1) * 100 / mmsList.size());
                            Message m = mMainHandler
                                    .obtainMessage(UPDATE_PROCESS_EVENT);
                            m.obj = msg;
                            mMainHandler.sendMessage(m);
                            SmsUtil.restoreItem(mContext, info);
                        }
                    }
                }
                // Each call-log entry is a map of column values read from the type 3 .csv file and
                // passed to AddCallHistory.
                ArrayList<HashMap<String, String>> list = null;
                if (item.getCalllogCount() > 0) {
                    list = CallLogUtil.getCallLogInfoFromFile(getFilePath(
                            item.getDate(), 3));
                    if (list != null && list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            HashMap<String, String> map = list.get(i);
                            RestoreMessage msg = new RestoreMessage();
                            msg.setTitle(mContext
                                    .getString(R.string.one_key_tool_call_log));
                            msg.setProcess((i + 1) * 100 / list.size());
                            Message m = mMainHandler
                                    .obtainMessage(UPDATE_PROCESS_EVENT);
                            m.obj = msg;
                            mMainHandler.sendMessage(m);
                            CallLogUtil.AddCallHistory(mContext, map);
                        }
                    }
                }
            }
            // The app section runs only when APKs were counted and the checkbox is ticked. With
            // root available, each APK goes through AppUtil.restoreUserApp with progress messages.
            // Otherwise the next branch hands each APK to SystemUtil.install.
            if(SolranoRootActivity.isRootable && mAppNum > 0 && mCheckBox.isChecked())
            {
                // 批量app恢复
                ArrayList<String> list = FileUtil.getApkFileList(AppUtil.BACKPATH);
                if(list != null && list.size() > 0)
                {
                    for(int i = 0; i < list.size(); i++)
                    {
                        String path = list.get(i);
                        RestoreMessage msg = new RestoreMessage();
                        msg.setTitle(mContext
                                .getString(R.string.one_key_tool_app));
                        msg.setProcess((i + 1) * 100 / list.size());
                        Message m = mMainHandler
                                .obtainMessage(UPDATE_PROCESS_EVENT);
                        m.obj = msg;
                        mMainHandler.sendMessage(m);
                        // Skips any APK whose path contains this app's own package name.
                        if (path != null && !path.contains(mContext.getPackageName())) {
                            AppUtil.restoreUserApp(path);
                        }
                    }
                }
                
            }
            else if(mAppNum > 0 && mCheckBox.isChecked())
            {
                // 非批量app恢复
                ArrayList<String> list = FileUtil.getApkFileList(AppUtil.BACKPATH);
                // In this branch no progress messages are posted, so the bar keeps the last
                // category's value.
                for(String path:list)
                {
                    SystemUtil.install(path, mContext);
                }
            }
            // The result string is not used by onPostExecute.
            return null;
        }
        
        @Override
        protected void onPostExecute(String result) {
            // Restores the record view and start button, shows the app row only when APKs exist,
            // and shows a success toast using flag 1.
            super.onPostExecute(result);
            if (mStartRestoreView != null) {
                mStartRestoreView.setEnabled(true);
            }
            if (mRestoreMainView != null) {
                mRestoreMainView.setVisibility(View.VISIBLE);
            }
            if (mAppMian != null && mAppNum > 0) {
                mAppMian.setVisibility(View.VISIBLE);
            }
            if(mRestoreProcessView != null)
            {
                mRestoreProcessView.setVisibility(View.GONE);
            }
            mStateView.setVisibility(View.VISIBLE);
            ShowToast(mContext.getString(R.string.one_key_tool_restore_success_tips), 1);
        }
        
        @Override
        protected void onPreExecute() {
            // Clears the bar and text left over from a previous run before the progress view is
            // shown.
            mProgressBar.setProgress(0);
            mProcessText.setText("");
            mStateView.setVisibility(View.GONE);

            if (mStartRestoreView != null) {
                // Disabling the button here stops a second RestoreTask from being started while
                // this one runs.
                mStartRestoreView.setEnabled(false);
            }
            if (mRestoreMainView != null) {
                mRestoreMainView.setVisibility(View.GONE);
            }
            if (mAppMian != null) {
                mAppMian.setVisibility(View.GONE);
            }
            if(mRestoreProcessView != null)
            {
                mRestoreProcessView.setVisibility(View.VISIBLE);
            }
            super.onPreExecute();
        }
        
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mStartRestoreView != null) {
                mStartRestoreView.setEnabled(true);
            }
            if (mRestoreMainView != null) {
                mRestoreMainView.setVisibility(View.VISIBLE);
            }
            if (mAppMian != null) {
                mAppMian.setVisibility(View.VISIBLE);
            }
            if(mRestoreProcessView != null)
            {
                mRestoreProcessView.setVisibility(View.GONE);
            }
            mStateView.setVisibility(View.VISIBLE);
            ShowToast(mContext.getString(R.string.one_key_tool_restore_failure_tips), 0);
        }
    }
    
    /**
     * Runs on the UI thread via MainHandler and fills the format string with the category title
     * and percentage from the RestoreMessage.
     */
    public void updateProcess(Message msg) {
        RestoreMessage item = (RestoreMessage) msg.obj;
        if (item != null) {
            // 更新progress
            mProgressBar.setProgress(item.getProcess());
            mProcessText.setText(String.format(
                    mContext.getString(R.string.one_key_tool_restore_process_tips), item.getTitle(),
                    item.getProcess()));
        }
    }
    
    /**
     * Shows a custom toast: flag 1 uses the success icon and black text, and any other flag uses
     * the failure icon and red text.
     */
    private void ShowToast(String messgae, int flag)
    {
    	 View toastRoot = mLayoutInflater.inflate(R.layout.toast, null);
	        ImageView toastIcon = (ImageView) toastRoot.findViewById(R.id.toast_icon);
	        TextView title = (TextView) toastRoot.findViewById(R.id.toast_title);
        if(flag == 1)
        {
        	toastIcon.setBackgroundDrawable(mContext.getResources().getDrawable(
        			R.drawable.y56));
        	title.setText(messgae);
        	title.setTextColor(mContext.getResources().getColor(R.color.black));
        }
        else
        {
        	toastIcon.setBackgroundDrawable(mContext.getResources().getDrawable(
        			R.drawable.y57));
        	title.setText(messgae);
        	title.setTextColor(mContext.getResources().getColor(R.color.btn_red_click));
        }
        final Toast toastStart = new Toast(SolranoRestoreActivity.this);
        // Centers the toast and shifts it 30 pixels up from center.
        toastStart.setGravity(Gravity.CENTER, 0, -30);
        toastStart.setDuration(Toast.LENGTH_SHORT);
        toastStart.setView(toastRoot);
        toastStart.show();
    }
    /**
     * 还原
     */
    public void restore()
    {
    	// A restore needs either a chosen record or the app checkbox ticked; otherwise only a
    	// short hint toast is shown.
    	RestoreDataEntity item = getSelectItem();
		boolean result = mCheckBox.isChecked();
		if(item == null && !result)
		{
			Toast.makeText(mContext, mContext.getString(R.string.one_key_tool_restore_no_choose_tips), Toast.LENGTH_SHORT).show();
		}
		else 
	    {
	    	 // 启动一个异步还原
		    new RestoreTask().execute(new String[] {"restore data"});
	    }
    } 
    
    
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            switch (id) {
                case R.id.one_key_tool_back:
                	finish();
                    break;
                case R.id.app_view:
                	// Tapping the app row flips the checkbox; a tap on the checkbox flips it itself.
                	if(mCheckBox.isChecked())
                	{
                		mCheckBox.setChecked(false);
                	}
                	else 
                	{
                		mCheckBox.setChecked(true);
					}
                    break;
                case R.id.start_restore:
                    restore();
                default:
                    break;
            }
        }
    }
    
    /**
     * Scans adapter positions 0 to mapData.size()-1 and returns the first entity whose isChoose is
     * 1. It returns null when nothing has loaded or nothing is chosen. The adapter array has one
     * key per map entry, so the indices line up.
     */
    public RestoreDataEntity getSelectItem() {
        if (mapData != null) {
            for (int i = 0; i < mapData.size(); i++) {
                RestoreDataEntity item = (RestoreDataEntity) mMainAdpter
                        .getItem(i);
                if (item != null) {
                    if (item.getIsChoose() == 1) {
                        return item;
                    }
                }
            }
            return null;
        } else {
            return null;
        }
    }
    
    /**
     * Resets isChoose to 0 on every position except pos. Together with onItemClick, this keeps at
     * most one record chosen.
     */
    public void clear(int pos) {
        if (mapData != null) {
            for (int i = 0; i < mapData.size(); i++) {
                if (i != pos) {
                    RestoreDataEntity item = (RestoreDataEntity) mMainAdpter
                            .getItem(i);
                    if (item != null) {
                        item.setIsChoose(0);
                    }
                }
            }
        }
    }
    
    /**
     * Dispatches on msg.what: 1 to 3 update the storage header, UPDATE_PROCESS_EVENT updates the
     * progress bar, and RESTART_EVENT opens a dialog whose confirm button runs "reboot" through
     * SystemUtil.execRootCmdSilent.
     */
    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                int what = msg.what;
                switch (what) {
                    case 1:
                    case 2:
                    case 3:
                        updateHead(msg);
                        break;
                    case UPDATE_PROCESS_EVENT:
                        updateProcess(msg);
                        break;
                    case RESTART_EVENT:
                    	SystemUtil.ShowSystemDialog(mContext, new View.OnClickListener() {
            				@Override
            				public void onClick(View v) {
            					SystemUtil.execRootCmdSilent("reboot");
            				}
            			}, null, R.string.one_key_tool_reboot_tips, 0, 0, R.drawable.logo90, 0, 400);
                }
            }
        }
        
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Marks the tapped record first, then clears all the others, then redraws so that only
        // that row is highlighted.
        RestoreDataEntity item = (RestoreDataEntity) mMainAdpter.getItem(position);
        if (item != null) {
            item.setIsChoose(1);
            clear(position);
            if (mMainAdpter != null) {
                mMainAdpter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Maps list positions to records: array holds the sorted date keys, and getItem looks up
     * mapData by key. getItem returns null if either the array or the map is null.
     */
    private class MainAdpter extends BaseAdapter {
        private Object[] array = null;
        
        public Object[] getArray() {
            return array;
        }
        
        public void setArray(Object[] array) {
            this.array = array;
        }
        
        @Override
        public int getCount() {
            return array != null ? array.length : 0;
        }
        
        @Override
        public Object getItem(int position) {
            return (array != null && mapData != null) ? mapData.get(array[position])
                    : null;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Formats the date key as epoch milliseconds into "yyyy-MM-dd HH:mm:ss". If parsing or
         * formatting throws, the date text is left as it was.
         */
        public void bindView(ViewHold hold, int pos) {
            if (hold != null) {
                RestoreDataEntity item = (RestoreDataEntity) getItem(pos);
                if (item != null) {
                    try {
                        SimpleDateFormat formatter = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss");
                        String dateString = formatter.format(Long.valueOf(item
                                .getDate()));
                        hold.mDate.setText(dateString);
                    } catch (Exception e) {
                    }
                    // The chosen record gets a highlight colour and background, and every other
                    // row is reset to black text on a transparent background.
                    if (item.getIsChoose() == 1) {
                        hold.mDate.setTextColor(mContext.getResources()
                                .getColor(R.color.btn_click_color));
                        hold.mRestoreMain.setBackgroundColor(mContext
                                .getResources().getColor(
                                        R.color.restore_item_click_color));
                    } else {
                        hold.mDate.setTextColor(mContext.getResources()
                                .getColor(R.color.black));
                        hold.mRestoreMain.setBackgroundColor(mContext
                                .getResources().getColor(
                                        android.R.color.transparent));
                    }
                    hold.mContactsCount.setText(item.getContactsCount() + "");
                    hold.mMmsCount.setText(item.getMmsCount() + "");
                    hold.mCallLogCount.setText(item.getCalllogCount() + "");
                }
            }
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHold hold;
            // Inflates a row only when there is no recycled view and caches its child lookups in a
            // ViewHold tag. Recycled rows reuse the tag and are rebound in full.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(
                        R.layout.one_key_tool_restore_item, null);
                hold = new ViewHold();
                hold.mDate = (TextView) convertView
                        .findViewById(R.id.restore_date);
                hold.mContactsCount = (TextView) convertView
                        .findViewById(R.id.contacts_count);
                hold.mMmsCount = (TextView) convertView
                        .findViewById(R.id.mms_count);
                hold.mCallLogCount = (TextView) convertView
                        .findViewById(R.id.calllog_count);
                hold.mRestoreMain = convertView
                        .findViewById(R.id.restore_item);
                convertView.setTag(hold);
            } else {
                hold = (ViewHold) convertView.getTag();
            }
            bindView(hold, position);
            return convertView;
        }
        
        private class ViewHold {
            private TextView mDate = null;
            private TextView mContactsCount = null;
            private TextView mMmsCount = null;
            private TextView mCallLogCount = null;
            private View mRestoreMain = null;
        }
    }
    
    /**
     * Overrides the base activity's accessor and returns mMainHandler, so messages sent through it
     * reach handleMessage above.
     */
    @Override
    public Handler getHandler() {
        return mMainHandler;
    }
}
