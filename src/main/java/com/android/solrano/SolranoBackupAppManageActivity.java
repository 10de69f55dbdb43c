/*
 * Lists backed-up system app packages and lets the user restore or permanently delete the checked
 * ones. onCreate builds the adapter and an empty list and then calls loadData, which runs
 * MainAsyncTask to wait a second and fetch the list from AppUtil off the main thread.
 * onPostExecute copies the result into sysAppList, the one list shared by the adapter, the
 * select-all box and the action methods. Check state lives on each UninstallApkInfo item, and
 * updateView recomputes the buttons and the select-all box from it. restore and remove show a
 * confirmation dialog whose yes button calls restoreEx or removeForever; those act on
 * getChooseAppList and then reload.
 */
package com.android.solrano;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

import com.android.solrano.entity.UninstallApkInfo;
import com.android.solrano.util.AppUtil;
import com.android.solrano.util.SystemUtil;

import java.io.File;
import java.util.ArrayList;

public class SolranoBackupAppManageActivity extends SolranoBaseActivity 
        implements View.OnClickListener ,AdapterView.OnItemClickListener{
    
    private View mBackView = null;

    /**
     * MainAsyncTask switches these: either the empty view alone, or the list together with the
     * bottom action bar.
     */
    private View mLoadingView = null;
    private View mEmptyView = null;
    private View mBottomView = null;
    
    private ListView mListView = null;
    private Button mRestoreView = null;
    private Button mDeleteView = null;
    private CheckBox mChooseAllView = null;
    
    private Context mContext = null;
    
    /**
     * Mirrors the select-all checkbox; updateView resets it from the item states after each
     * change.
     */
    private boolean isChooseAll = false;
    
    private SystemAppAdpter mSystemAppAdpter = null;
    /**
     * Backing data for SystemAppAdpter, created once in onCreate and refilled in place, so the
     * adapter keeps reading the same list object.
     */
    private ArrayList<UninstallApkInfo> sysAppList = null;
    
    /**
     * Only one popup from showDialg is kept at a time, and showing another dismisses the previous
     * one.
     */
    private AlertDialog mShowdialog = null;

    private LayoutInflater mLayoutInflater;
    
    @Override
    public Handler getHandler() {
        return null;
    }
    
    /**
     * mListView is used without a null check, so the layout must contain the list id; the adapter
     * is attached only if it already exists, which is why onCreate creates it before calling this.
     */
    public void init_UI(){
        mBackView = findViewById(R.id.one_key_tool_back);
        if(mBackView != null){
            mBackView.setOnClickListener(this);
        }
        mLoadingView = findViewById(R.id.one_key_loading_message);
        mEmptyView = findViewById(R.id.one_key_empty_view);
        mBottomView = findViewById(R.id.bottom_view);
        
        mRestoreView = (Button) findViewById(R.id.one_key_tool_restore_app);
        if(mRestoreView != null){
            mRestoreView.setOnClickListener(this);
        }
        mDeleteView = (Button) findViewById(R.id.one_key_tool_remove_forever);
        if(mDeleteView != null){
            mDeleteView.setOnClickListener(this);
        }
        mChooseAllView = (CheckBox) findViewById(R.id.app_check_all);
        if(mChooseAllView != null){
            // Starts unchecked because onCreate resets isChooseAll to false just before calling
            // this.
            mChooseAllView.setChecked(isChooseAll);
            mChooseAllView.setOnClickListener(this);
        }
        mListView = (ListView) findViewById(R.id.one_key_tool_app_list);
        mListView.setOnItemClickListener(this);
        if(mSystemAppAdpter != null){
            mListView.setAdapter(mSystemAppAdpter);
        }
    }
     
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.one_key_tool_backup_app_manage_main);
        // The context, inflater, adapter and list are all set before init_UI and loadData, because
        // init_UI attaches the adapter and the task callbacks write into sysAppList.
        mContext = this;
        isChooseAll = false;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSystemAppAdpter = new SystemAppAdpter(this);
        sysAppList = new ArrayList<UninstallApkInfo>();
        init_UI();
        loadData();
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
    public void onClick(View v) {
        if(v != null){
            final int viewId = v.getId();
            switch (viewId) {
            case R.id.one_key_tool_back:{
                finish();
            }break;
            case R.id.one_key_tool_restore_app:{
                restore();
            }break;
            case R.id.one_key_tool_remove_forever:{
                remove();
            }break;
            // Select-all copies the box's new state to every item and redraws; rebinding each
            // visible row calls setChecked, which can fire that row's listener and so updateView.
            case R.id.app_check_all:{
                isChooseAll = mChooseAllView.isChecked();
                for(UninstallApkInfo item : sysAppList){
                    item.setCheck(isChooseAll);
                }
                mSystemAppAdpter.notifyDataSetChanged();
            }break;
            default:
                break;
            }
        }
    }
    
    public void loadData(){
        // The string argument reaches doInBackground but is not read there; each call starts a new
        // task, so a reload after restore or delete fetches the whole list again.
        new MainAsyncTask().execute(new String[]{"loading backup app_data"});
    }
    
    /**
     * Counts checked items: zero disables both action buttons and any other count enables them;
     * the select-all box is checked only when every item is checked, e.g. 3 of 3 checks it, while
     * 2 of 3 or 0 of 0 clears it.
     */
    public void updateView(){
        int count = 0;
        // A missing or empty list leaves count at 0.
        if(sysAppList == null 
                || sysAppList.size() == 0){
            
        }else{
            for(UninstallApkInfo item : sysAppList){
                if(item.isCheck()){
                    count++;
                }
            }
        }
        if(count == 0){
            mRestoreView.setEnabled(false);
            mDeleteView.setEnabled(false);
        }else{
            mRestoreView.setEnabled(true);
            mDeleteView.setEnabled(true);
        }
        // count != 0 is tested first, so size() is not called in the case where the list might be
        // null.
        if(count != 0 && (count == sysAppList.size())){
            mChooseAllView.setChecked(true);
            isChooseAll = true;
        }else{
            mChooseAllView.setChecked(false);
            isChooseAll = false;
        }
    }
    
    /**
     * Tapping a row flips its item's flag and redraws; the rebound checkbox then reports the new
     * value through its listener, which stores it again and calls updateView.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if(mSystemAppAdpter != null){
            UninstallApkInfo appItem = (UninstallApkInfo) mSystemAppAdpter.getItem(position);
            if(appItem != null){
                if(appItem.isCheck()){
                    appItem.setCheck(false);
                }else{
                    appItem.setCheck(true);
                }
                mSystemAppAdpter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Dismisses and forgets the popup made by showDialg; does nothing when none is showing.
     */
    public void hideDialog(){
        if(null != mShowdialog){
            mShowdialog.dismiss();
            mShowdialog = null;
        }
    }

    /**
     * Shows a centred popup with the given string resource in white over the given background;
     * canncelable only governs the back key, since taps outside never cancel it.
     */
    public void showDialg(int titel_res,boolean canncelable,Drawable background){
        if(null != mShowdialog){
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
        // AlertDialog sets up its own layout when first shown, so the custom view replaces the
        // window content only after show().
        mShowdialog.show();
        Window window = mShowdialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setContentView(v);
    }
    
    /**
     * Returns null when sysAppList is missing or empty, but an empty list when items exist and
     * none is checked; null entries are skipped.
     */
    public ArrayList<UninstallApkInfo> getChooseAppList(){
        ArrayList<UninstallApkInfo> list = null;
        if(sysAppList == null || (sysAppList.size() == 0)){
            list = null;
        }else{
            list = new ArrayList<UninstallApkInfo>();
            for(UninstallApkInfo item : sysAppList){
                if(item != null){
                    if(item.isCheck()){
                        list.add(item);
                    }
                }
            }
        }
        return list;
    }
    
    /**
     * Deletes the file at each checked item's path when it still exists, then shows the success
     * toast and calls loadData to rebuild the list from what is left on disk.
     */
    public void removeForever(){
        final ArrayList<UninstallApkInfo> list = getChooseAppList();
        for(UninstallApkInfo item : list){
            final File f = new File(item.getPath());
            if(f != null 
                    && f.exists()){
                f.delete();
            }
        }
        Toast.makeText(mContext, mContext.getString(R.string.one_key_tool_remove_forever_sucess), 
                Toast.LENGTH_SHORT).show();
        loadData();
    }
    
    
    /**
     * Builds the delete confirmation: with exactly one checked item it shows that item's icon and
     * name, and with more it hides the icon. The first message formats the count, e.g. 3 checked
     * items put 3 into the tips string. Only the yes button runs removeForever; cancel and the
     * back key just close the dialog.
     */
    public void remove(){
        final ArrayList<UninstallApkInfo> list = getChooseAppList();
        if(null == list){
            return;
        }
        
        // The first checked item supplies the icon and name used in the single-item case.
        final UninstallApkInfo item = list.get(0);
        final LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View temView = mLayoutInflater.inflate(R.layout.one_key_tool_uninstall_dialog, null);
        final ImageView pic = (ImageView) temView.findViewById(R.id.dialog_pic);
        final TextView view = (TextView) temView.findViewById(R.id.dialog_title);
        if(list.size() == 1){
            
            if(pic != null){
                pic.setVisibility(View.VISIBLE);
                pic.setBackgroundDrawable(item.getIcon());
            }
            if(view != null){
                view.setText(item.getApkName());
            }
            
        }else{
            pic.setVisibility(View.GONE);
        }
        
        final TextView message_1 = (TextView) temView.findViewById(R.id.dialog_message_1);
        if(message_1 != null){
            message_1.setText(String.format(mContext.getString(R.string.one_key_tool_remove_app_tips),
                    list.size()));
        }
        
        final TextView message_2 = (TextView) temView.findViewById(R.id.dialog_message_2);
        if(message_2 != null){
            message_2.setText(R.string.one_key_tool_remove_app_tips_1);
        }
        // The view goes into a Dialog styled by R.style.dialog, at full width and wrapped height.
        final Dialog dialog = new Dialog(this,R.style.dialog);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.addContentView(temView, params);
        
        TextView posTiveView = (TextView) temView.findViewById(R.id.dialog_yes);
        if(posTiveView != null){
            posTiveView.setText(R.string.one_key_tool_yes_lable);
            posTiveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(dialog != null 
                            && dialog.isShowing()){
                        dialog.dismiss();
                    }
                    removeForever();
                }
            });
        }
        
        TextView negTiveView = (TextView) temView.findViewById(R.id.dialog_canncel);
        if(negTiveView != null){
            negTiveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(dialog != null 
                            && dialog.isShowing()){
                        dialog.dismiss();
                    }
                }
            });
        }
        dialog.setCancelable(true);
        dialog.show();
        int width = dialog.getWindow().getAttributes().width;
        int height = dialog.getWindow().getAttributes().height;
        // After show(), the window width is set to 400 pixels while its current height attribute
        // is kept.
        dialog.getWindow().setLayout(400, height);
    }
    
    /**
     * Passes each checked item's path to AppUtil.restoreSystemApp in list order, then shows a
     * toast and reloads the list from AppUtil.
     */
    public void restoreEx(){
        ArrayList<UninstallApkInfo> list = getChooseAppList();
        for(UninstallApkInfo item : list){
            AppUtil.restoreSystemApp(item.getPath(), mContext);
        }
        
        Toast.makeText(mContext, mContext.getString(R.string.one_key_tool_reInstall_sucess), Toast.LENGTH_SHORT).show();
        loadData();
    }
    
    /**
     * Uses the same confirmation layout as remove, but with the restore tips string, the second
     * message hidden, and yes running restoreEx.
     */
    public void restore(){
        final ArrayList<UninstallApkInfo> list = getChooseAppList();
        if(null == list){
            return;
        }
        
        final UninstallApkInfo item = list.get(0);
        final LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View temView = mLayoutInflater.inflate(R.layout.one_key_tool_uninstall_dialog, null);
        final ImageView pic = (ImageView) temView.findViewById(R.id.dialog_pic);
        final TextView view = (TextView) temView.findViewById(R.id.dialog_title);
        if(list.size() == 1){
            
            if(pic != null){
                pic.setVisibility(View.VISIBLE);
                pic.setBackgroundDrawable(item.getIcon());
            }
            if(view != null){
                view.setText(item.getApkName());
            }
            
        }else{
            pic.setVisibility(View.GONE);
        }
        
        final TextView message_1 = (TextView) temView.findViewById(R.id.dialog_message_1);
        if(message_1 != null){
            message_1.setText(String.format(mContext.getString(R.string.one_key_tool_restore_app_tips),
                    list.size()));
        }
        
        final TextView message_2 = (TextView) temView.findViewById(R.id.dialog_message_2);
        if(message_2 != null){
            message_2.setVisibility(View.GONE);
        }
        
        final Dialog dialog = new Dialog(this,R.style.dialog);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.addContentView(temView, params);
        
        TextView posTiveView = (TextView) temView.findViewById(R.id.dialog_yes);
        if(posTiveView != null){
            posTiveView.setText(R.string.one_key_tool_yes_lable);
            posTiveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(dialog != null 
                            && dialog.isShowing()){
                        dialog.dismiss();
                    }
                    restoreEx();
                }
            });
        }
        
        TextView negTiveView = (TextView) temView.findViewById(R.id.dialog_canncel);
        if(negTiveView != null){
            negTiveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(dialog != null 
                            && dialog.isShowing()){
                        dialog.dismiss();
                    }
                }
            });
        }
        dialog.setCancelable(true);
        dialog.show();
        int width = dialog.getWindow().getAttributes().width;
        int height = dialog.getWindow().getAttributes().height;
        dialog.getWindow().setLayout(400, height);
    }
    
    /**
     * Fetches the backup list on a worker thread; the callbacks below change views and sysAppList
     * on the main thread.
     */
    class MainAsyncTask extends AsyncTask<String , Integer , ArrayList<UninstallApkInfo>>{
        
        @Override
        protected ArrayList<UninstallApkInfo> doInBackground(String... params) {
            ArrayList<UninstallApkInfo> list = null;
            try {
                // The one-second sleep keeps the loading view visible at least that long; an
                // interrupt or any exception from AppUtil is caught and yields null, which
                // onPostExecute treats as an empty result.
                Thread.sleep(1000);
                list = AppUtil.getBackUpSystemAppList(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        }
        
        /**
         * A cancelled load shows the same empty state as an empty result.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            mEmptyView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            mBottomView.setVisibility(View.GONE);
        }
        
        @Override
        protected void onPostExecute(ArrayList<UninstallApkInfo> result) {
            super.onPostExecute(result);
            // A null or empty result shows only the empty view and hides the list and the action
            // bar.
            if(result == null 
                    || result.size() == 0){
                mEmptyView.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.GONE);
                mListView.setVisibility(View.GONE);
                mBottomView.setVisibility(View.GONE);
            }else{
                // Fills the existing sysAppList instead of replacing it, because the adapter reads
                // that field; updateView then sets the buttons and the select-all box for the new
                // items.
                sysAppList.clear();
                for(UninstallApkInfo item : result){
                    sysAppList.add(item);
                }
                mSystemAppAdpter.notifyDataSetChanged();
                mEmptyView.setVisibility(View.GONE);
                mLoadingView.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                mBottomView.setVisibility(View.VISIBLE);
                updateView();
            }
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
    
    /**
     * Adapter over the activity's sysAppList; each row shows an icon, a name, a formatted size and
     * a checkbox bound to the item's check flag.
     */
    public class SystemAppAdpter extends BaseAdapter{
        
        private Context context = null;
        private LayoutInflater mLayoutInflater = null;
        
        public SystemAppAdpter(Context context){
            this.context = context;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public int getCount() {
            return sysAppList != null ? sysAppList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns null only when the list is null; a position out of range throws from
            // ArrayList.get.
            return sysAppList != null ? sysAppList.get(position): null;
        }

        @Override
        public long getItemId(int position) {
            // The row id is the position itself.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new holder is filled on every call, from the newly inflated row or the recycled
            // convertView, and is never stored on the view.
            ViewHolder holder = new ViewHolder();
            
            final UninstallApkInfo appItem = (UninstallApkInfo) getItem(position);
            
            if(convertView == null){
                convertView = mLayoutInflater.inflate(R.layout.one_key_tool_system_app_item, null);
                holder.mAppIcon = (ImageView) convertView.findViewById(R.id.one_key_tool_app_icon);
                holder.mAppName = (TextView) convertView.findViewById(R.id.one_key_tool_app_name);
                holder.mSize = (TextView) convertView.findViewById(R.id.one_key_tool_size_name);
                holder.mSystemAppType = (TextView) convertView.findViewById(R.id.one_key_tool_type);
                holder.mSystemCheck = (CheckBox) convertView.findViewById(R.id.app_check);
            }else{
                holder.mAppIcon = (ImageView) convertView.findViewById(R.id.one_key_tool_app_icon);
                holder.mAppName = (TextView) convertView.findViewById(R.id.one_key_tool_app_name);
                holder.mSize = (TextView) convertView.findViewById(R.id.one_key_tool_size_name);
                holder.mSystemAppType = (TextView) convertView.findViewById(R.id.one_key_tool_type);
                holder.mSystemCheck = (CheckBox) convertView.findViewById(R.id.app_check);
            }
            // The listener is set before setChecked, so binding the item's own flag can fire it,
            // which writes the same value back and refreshes the buttons through updateView.
            // Replacing it on each bind ties a recycled checkbox to the current row's item.
            holder.mSystemCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    appItem.setCheck(isChecked);
                    updateView();
                }
            });
            if(appItem != null 
                    && holder != null){
                holder.mAppIcon.setBackgroundDrawable(appItem.getIcon());
                holder.mAppName.setText(appItem.getApkName());
                holder.mSize.setText(SystemUtil.formatFileSize(appItem.getSize()));
                holder.mSystemCheck.setChecked(appItem.isCheck());
                // The type label is hidden for every row in this list.
                holder.mSystemAppType.setVisibility(View.GONE);
            }
            return convertView;
        }
        
        /**
         * Holds one row's child views for the length of a single getView call.
         */
        class ViewHolder{
            private ImageView mAppIcon;
            private TextView mAppName;
            private TextView mSize;
            private TextView mSystemAppType;
            private CheckBox mSystemCheck;
        }
    }
}
