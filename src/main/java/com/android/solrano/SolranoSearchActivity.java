/*
 * Runs a ROM search screen in which a typed key or one of five preset buttons starts a paged
 * lookup, and the results fill a list with a "get more" footer. search() resets paging and starts
 * MainAsyncTask, which posts the page number, page size and key and parses the JSON "record" array
 * into RomEntity objects. onPostExecute merges each page into romList, shows or removes the
 * footer, and shows the result count. RomAdpter draws rows from romList, and its download button
 * queues a single download with DownLoadManager and MutiDownLoadManager. refresh() switches from
 * results back to the search panel, and both back paths call it before leaving.
 */
package com.android.solrano;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.solrano.download.DownLoadDBHelper;
import com.android.solrano.download.DownLoadManager;
import com.android.solrano.download.DownLoadTask;
import com.android.solrano.entity.RomEntity;
import com.android.solrano.mutidownLoad.MutiDownLoadManager;
import com.android.solrano.util.AsyncBitmapLoader;
import com.android.solrano.util.DownLoadUtil;
import com.android.solrano.util.ImageDownloader;
import com.android.solrano.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @class desc ROM搜索功能
 */

public class SolranoSearchActivity extends SolranoBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    // ----Constant----
    private final int PAGESIZE = 10;

    // ----View----
    private View mBackView = null;
    private Button mSearchView = null;
    private EditText mEditText = null;
    private ListView mList = null;
    private TextView mTextView = null;
    private View mSearchMain = null;
    private View mMiuiView = null;
    private View mCMView = null;
    private View mSweetheartView = null;
    private View mLesspowerView = null;
    private View mNonewsView = null;
    private View mDownLoadGetMore;

    // ----Other----
    private Context mContext = null;
    /**
     * Backing list for RomAdpter and onItemClick; cleared only when a page-1 response arrives, and
     * later pages are appended to it.
     */
    private ArrayList<RomEntity> romList = null;
    /**
     * One-based page number sent as "p"; the footer click raises it before starting a task, and
     * search() resets it to 1.
     */
    private int CurrentPage = 1;
    private RomAdpter mRomAdpter = null;
    private LayoutInflater mLayoutInflater;
    /**
     * Key of the last search, reused by the footer for later pages and by search() to skip a
     * repeat query; it is cleared when a request fails.
     */
    private String mSearchKey = null;
    private MainHanler mMainHanler = null;
    /**
     * True once the footer has been taken off mList, so onPostExecute adds it back only once when
     * a full page arrives again.
     */
    private boolean isRemoved = false;

    // ----Function----

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.one_key_tool_search_main);
        // Adapter, inflater and list are all set up before init_ui(), because init_ui() inflates
        // the footer with mLayoutInflater and attaches mRomAdpter to the ListView.
        mContext = this;
        CurrentPage = 1;
        mMainHanler = new MainHanler();
        mLayoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRomAdpter = new RomAdpter();
        romList = new ArrayList<RomEntity>();
        init_ui();
        // refresh() reads mList's visibility, so it must run after init_ui() has looked up the
        // views.
        refresh();
    }

    public void init_ui() {
        mBackView = findViewById(R.id.one_key_tool_back);
        if (mBackView != null) {
            mBackView.setOnClickListener(this);
        }
        mSearchView = (Button) findViewById(R.id.search_btn);
        if (mSearchView != null) {
            mSearchView.setOnClickListener(this);
        }
        mMiuiView = findViewById(R.id.one_key_tool_miui_id);
        if (mMiuiView != null) {
            mMiuiView.setOnClickListener(this);
        }
        mCMView = findViewById(R.id.one_key_tool_cm_id);
        if (mCMView != null) {
            mCMView.setOnClickListener(this);
        }
        mSweetheartView = findViewById(R.id.one_key_tool_sweetheart_id);
        if (mSweetheartView != null) {
            mSweetheartView.setOnClickListener(this);
        }

        mLesspowerView = findViewById(R.id.one_key_tool_lesspower_id);
        if (mLesspowerView != null) {
            mLesspowerView.setOnClickListener(this);
        }

        mNonewsView = findViewById(R.id.one_key_tool_nonews_id);
        if (mNonewsView != null) {
            mNonewsView.setOnClickListener(this);
        }

        mEditText = (EditText) findViewById(R.id.search_text);
        // The footer is inflated without a parent because ListView.addFooterView attaches it
        // later.
        mDownLoadGetMore = mLayoutInflater.inflate(
                R.layout.one_key_tool_rom_bottom, null);
        mDownLoadGetMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (v != null) {
                    TextView p = (TextView) v
                            .findViewById(R.id.one_key_tool_loading_text);
                    // ignore clicks while the next page is already loading
                    if (p.getText() != null
                            && mContext.getString(R.string.one_key_tool_down_loading).equals(p.getText()) == true) {
                        return;
                    }
                    if (p != null) {
                        p.setText(mContext
                                .getString(R.string.one_key_tool_down_loading));
                    }
                    // The page number is raised before the task starts because doInBackground
                    // reads CurrentPage: after the first page (1), a click requests page 2.
                    CurrentPage++;
                    new MainAsyncTask().execute(mSearchKey);
                }
            }
        });
        isRemoved = false;
        mList = (ListView) findViewById(R.id.one_key_tool_search_list);
        if (mList != null) {
            // The footer is added before setAdapter, which older ListView versions require for
            // footers to show.
            mList.addFooterView(mDownLoadGetMore);
            mList.setOnItemClickListener(this);
            mList.setAdapter(mRomAdpter);
        }
        mTextView = (TextView) findViewById(R.id.textView2);
        mSearchMain = findViewById(R.id.search_main);
    }

    class MainAsyncTask extends AsyncTask<String, Integer, ArrayList<RomEntity>> {

        @Override
        protected void onCancelled() {
            // A cancelled load puts the footer label back to its "get more" text so the next click
            // is not ignored by the loading check.
            super.onCancelled();
            TextView p = (TextView) mDownLoadGetMore
                    .findViewById(R.id.one_key_tool_loading_text);
            if (p != null) {
                p.setText(mContext
                        .getString(R.string.one_key_tool_down_load_getmore));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<RomEntity> doInBackground(String... params) {
            ArrayList<RomEntity> list = null;
            ArrayList<RomEntity> newRomList = null;
            List<NameValuePair> listParm = new ArrayList<NameValuePair>();
            // The request sends the page, the page size and the key, for example p=2, pagesize=10
            // and the typed key for the second batch.
            listParm.add(new BasicNameValuePair("p", "" + CurrentPage));
            listParm.add(new BasicNameValuePair("pagesize", "" + PAGESIZE));
            listParm.add(new BasicNameValuePair("searchkey", params[0]));
            try {
                String result = DownLoadUtil
                        .doHttpost("http://romsearch.example/client/interface.ashx?act=romlist", listParm);
                // A null reply leaves list null, and onPostExecute treats null as a network
                // failure rather than as an empty result.
                if (result != null) {
                    newRomList = new ArrayList<RomEntity>();
                    JSONObject job = new JSONObject(result);
                    JSONArray nameList = job.getJSONArray("record");
                    int length = nameList.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject o = (JSONObject) nameList.get(i);
                        RomEntity item = new RomEntity();
                        // Each JSON element fills a fresh RomEntity through setValus; a malformed
                        // element throws and the whole page is dropped.
                        item.setValus(o);
                        newRomList.add(item);
                    }
                    list = newRomList;
                }
            } catch (Exception e) {
                // Any failure, whether network or JSON parsing, gives the same null result as an
                // unanswered request.
                list = null;
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<RomEntity> result) {
            super.onPostExecute(result);
            TextView p = (TextView) mDownLoadGetMore
                    .findViewById(R.id.one_key_tool_loading_text);
            // The label goes back to "get more" on every completion, so the footer's loading guard
            // lets the next click through.
            if (p != null) {
                p.setText(mContext
                        .getString(R.string.one_key_tool_down_load_getmore));
            }
            // A full page means more may follow: with PAGESIZE 10, 10 results keep the footer
            // visible, while 7 results mark the last page and remove it.
            if (result != null && result.size() > 0) {
                if (result.size() < PAGESIZE) {
                    mDownLoadGetMore.setVisibility(View.GONE);
                    // The OR keeps isRemoved true even when a later removeFooterView call returns
                    // false because the footer is already gone.
                    isRemoved |= mList.removeFooterView(mDownLoadGetMore);
                } else {
                    // The footer comes back only if an earlier short page removed it, for example
                    // a new search that returns a full page after a previous search ended early.
                    if (isRemoved == true) {
                        mList.addFooterView(mDownLoadGetMore);
                        isRemoved = false;
                    }
                    mDownLoadGetMore.setVisibility(View.VISIBLE);
                }
                // Page 1 replaces the old results and later pages append; clearing happens only
                // here, so a failed new search on page 1 also empties the list.
                if (CurrentPage == 1) {
                    romList.clear();
                }
                for (RomEntity item : result) {
                    romList.add(item);
                }
            } else {
                if (result == null || result.size() == 0) {
                    if (CurrentPage == 1) {
                        romList.clear();
                    }
                    if (result == null) {
                        // Clearing the key after a failure stops search() from skipping the same
                        // key next time, so the user can retry it.
                        mSearchKey = null;
                    }
                    mDownLoadGetMore.setVisibility(View.GONE);
                    // With no results or a failed request, no further page is offered, so the
                    // footer is hidden and detached.
                    isRemoved |= mList.removeFooterView(mDownLoadGetMore);
                }
            }
            mRomAdpter.notifyDataSetChanged();
            mSearchMain.setVisibility(View.GONE);
            mList.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.VISIBLE);
            // The count shown is romList.size(), the total over all loaded pages: after pages of
            // 10 and 4 it reports 14, not 4.
            mTextView.setText(result == null ? mContext.getString(R.string.one_key_tool_down_network_tips)
                    : String.format(mContext.getString(R.string.one_key_tool_search_result),
                    romList.size()));
        }

    }

    public void search(String searkey) {
        // Blank keys are ignored without any message; the toast for an empty key is shown only by
        // the search button path in onClick.
        if (searkey == null || searkey.length() == 0 || searkey.equals("")) {
            return;
        }
        // Repeating the current key while still on page 1 shows the results already loaded without
        // another request; once more pages have been loaded, the same key runs a fresh page-1
        // query.
        if (mSearchKey != null && mSearchKey.equals(searkey) == true
                && CurrentPage == 1) {
            mSearchMain.setVisibility(View.GONE);
            mList.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.VISIBLE);
            mTextView.setText(String.format(
                    mContext.getString(R.string.one_key_tool_search_result),
                    romList.size()));
            return;
        }
        // Paging is reset and the key recorded before the task runs, so onPostExecute clears the
        // old list and later footer clicks page through this key.
        CurrentPage = 1;
        mList.setSelection(0);
        mSearchKey = searkey;
        new MainAsyncTask().execute(searkey);
    }

    /**
     * Returns true only when it switched from the results list back to the search panel; a false
     * result tells the callers the screen was already showing the panel and can close.
     */
    public boolean refresh() {
        boolean search = false;
        if (mList.getVisibility() == View.VISIBLE) {
            mTextView.setVisibility(View.GONE);
            mList.setVisibility(View.GONE);
            mSearchMain.setVisibility(View.VISIBLE);
            search = true;
        } else {
            mTextView.setVisibility(View.GONE);
        }
        return search;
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
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.one_key_tool_back:
                    // The back button first leaves the results view; only from the search panel
                    // does it close the activity.
                    if (refresh() == false) {
                        finish();
                    }
                    break;
                case R.id.search_btn:
                    // Only a non-empty typed key starts a search; an empty field shows a toast
                    // instead.
                    String key = mEditText.getText().toString();
                    if (key != null && key.equals("") == false
                            && key.length() != 0) {
                        search(key);
                    } else {
                        Toast.makeText(
                                mContext,
                                mContext.getString(R.string.one_key_tool_searchkey_empty_tips),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.one_key_tool_miui_id:
                    // Each preset button searches with a fixed key taken from string resources,
                    // going through the same repeat check in search().
                    search(mContext.getString(R.string.one_key_tool_search_miui_text));
                    break;
                case R.id.one_key_tool_sweetheart_id:
                    search(mContext
                            .getString(R.string.one_key_tool_search_sweetheart_text));
                    break;
                case R.id.one_key_tool_cm_id:
                    search(mContext.getString(R.string.one_key_tool_search_cm_text));
                    break;
                case R.id.one_key_tool_lesspower_id:
                    search(mContext
                            .getString(R.string.one_key_tool_search_lesspower_text));
                    break;
                case R.id.one_key_tool_nonews_id:
                    search(mContext
                            .getString(R.string.one_key_tool_search_nonews_text));
                    break;
                default:
                    break;
            }// switch
        }
    }

    /**
     * Caches the child views of one list row; getView stores it in the row's tag so recycled rows
     * skip findViewById.
     */
    class viewHolder {
        private ImageView mRompic;
        private TextView mRomName;
        private TextView mRomDate;
        private TextView mRomSize;
        private TextView mRomVersion;
        private TextView mRomScore;
        private TextView mRomDownLoad;
    }

    class RomAdpter extends BaseAdapter {
        private Bitmap mBitMap = null;
        private AsyncBitmapLoader asyncBitmapLoader = AsyncBitmapLoader
                .getInstance();
        /**
         * Loads each row's image from the entity's image URL into the row's ImageView.
         */
        private ImageDownloader mImageDownloader = new ImageDownloader(
                mContext);

        public RomAdpter() {
        }

        @Override
        public int getCount() {
            // Both lookups read romList directly, so notifyDataSetChanged after onPostExecute
            // changes the list is enough to redraw.
            return romList != null ? romList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return romList != null ? romList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Fills a row from romList and replaces the download listener on every bind, because a
         * recycled row must act on its new position.
         */
        public void bindView(viewHolder hold, int position) {
            if (hold != null) {
                RomEntity item = (RomEntity) getItem(position);
                if (item != null) {
                    hold.mRomName.setText(item.getRomname());
                    hold.mRomDate.setText(item.getWritetime());
                    hold.mRomSize.setText(SystemUtil.formatFileSize(item
                            .getFilelength()));
                    hold.mRomVersion.setText(item.getSysvsname());
                    // The stored score is doubled for display, for example 4.5 shows as "9.0".
                    hold.mRomScore.setText("" + item.getScore() * 2.0);
                    try {
                        mImageDownloader.download(item.getImg(), hold.mRompic);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    hold.mRomDownLoad
                            .setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Download flow: already stored ROMs are refused, any download
                                    // still in DownLoadManager's list blocks a new one, the target
                                    // file name must stay inside the download folder, and only
                                    // then is a task created and started.
                                    DownLoadManager downManage = DownLoadManager
                                            .getInstance(mContext
                                                    .getApplicationContext());
                                    // The entity is looked up again by position when the button is
                                    // clicked, using the position captured when the row was bound.
                                    RomEntity item = (RomEntity) getItem(position);
                                    if (downManage.isExistRom(item.getRomid()) == true) {
                                        Toast.makeText(
                                                mContext,
                                                mContext.getString(R.string.one_key_tool_rom_exist_text),
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        // Only one download at a time is allowed: any entry in the
                                        // shared download list blocks this one and shows a toast.
                                        if (DownLoadManager.getmDownLoadList()
                                                .size() > 0) {
                                            Toast.makeText(
                                                    mContext,
                                                    mContext.getString(R.string.one_key_tool_downLoad_tips),
                                                    Toast.LENGTH_LONG).show();
                                        } else {
                                            // The file name is the ROM id plus ".zip"; if it does
                                            // not resolve directly inside the download folder, the
                                            // click returns silently, so a value such as "123"
                                            // passes but one containing "../" does not.
                                            if (!isInDirectory(SystemUtil
                                                    .getSolranoBaseSDCardPath()
                                                    + "/solrano/download",
                                                    item.getRomid() + ".zip")) {
                                                return;
                                            }
                                            // The task is created in the DOWNLOADING state with
                                            // the entity's id, URL, name, size, time, image and
                                            // version, and a final 0L argument.
                                            DownLoadTask task = new DownLoadTask(
                                                    DownLoadDBHelper
                                                            .getInstance(mContext),
                                                    DownLoadTask.DOWNLOADING,
                                                    item.getRomid(), item
                                                            .getRomurl(), item
                                                            .getRomname(), item
                                                            .getFilelength(),
                                                    item.getWritetime(), item
                                                            .getImg(), item
                                                            .getSysvsname(),
                                                    0L);
                                            // The same task is handed to DownLoadManager and then
                                            // to MutiDownLoadManager, which gets the same folder,
                                            // file name and URL plus DownLoadManager's executor.
                                            downManage.excuteTask(task);
                                            MutiDownLoadManager mutiDownLoad = MutiDownLoadManager
                                                    .getInstance();
                                            mutiDownLoad
                                                    .addNewMutiDownLoadTask(
                                                            SystemUtil
                                                                    .getSolranoBaseSDCardPath()
                                                                    + "/solrano/download",
                                                            task.getRomId()
                                                                    + ".zip",
                                                            task.getRomUrl(),
                                                            mContext,
                                                            downManage
                                                                    .getExecutor(),getApplication());
                                            Toast.makeText(
                                                    mContext,
                                                    mContext.getString(R.string.one_key_tool_add_download_success),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });
                }
            }
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            // A holder is allocated on every call but replaced by the cached one when a row is
            // reused.
            viewHolder hold = new viewHolder();
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(
                        R.layout.one_key_tool_down_load_rom_item, null);
                hold.mRompic = (ImageView) convertView
                        .findViewById(R.id.one_key_tool_rom_pic);
                hold.mRomName = (TextView) convertView
                        .findViewById(R.id.one_key_tool_rom_name);
                hold.mRomDate = (TextView) convertView
                        .findViewById(R.id.one_key_tool_rom_date);
                hold.mRomSize = (TextView) convertView
                        .findViewById(R.id.one_key_tool_rom_size);
                hold.mRomVersion = (TextView) convertView
                        .findViewById(R.id.one_key_tool_rom_os);
                hold.mRomScore = (TextView) convertView
                        .findViewById(R.id.one_key_tool_rom_score);
                hold.mRomDownLoad = (TextView) convertView
                        .findViewById(R.id.one_key_tool_rom_down_load_btn);
                // Tagging the view lets the else branch below pull the same holder back out when
                // this row is reused.
                convertView.setTag(hold);
            } else {
                hold = (viewHolder) convertView.getTag();
            }
            bindView(hold, position);
            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The footer's position equals romList.size(), so this bound check keeps footer clicks
        // from opening a detail screen.
        if (position < romList.size()) {
            RomEntity item = romList.get(position);
            if (item != null) {
                // Only the ROM id is passed to the detail screen, and this activity finishes after
                // starting it.
                Intent i = new Intent(this, RomDetailActivity.class);
                i.putExtra("romId", item.getRomid());
                mContext.startActivity(i);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Hardware back follows the same rule as the on-screen back button: first return to the
        // search panel, then leave.
        if (refresh() == false) {
            super.onBackPressed();
        }
    }

    /**
     * Passes every message to Handler's default handling; getHandler() returns the single instance
     * created in onCreate.
     */
    private class MainHanler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    @Override
    public Handler getHandler() {
        return mMainHanler;
    }

    /**
     * Resolves both paths to canonical form and accepts the name only if its resolved parent is
     * exactly the base folder; an IOException during resolution counts as outside.
     */
    private static boolean isInDirectory(String dir, String name) {
        try {
            File base = new File(dir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return base.equals(target.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }
}
