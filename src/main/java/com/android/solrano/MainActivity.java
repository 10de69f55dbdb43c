/*
 * Hosts five child activities in a tab host and lets two sets of controls switch it by index:
 * radio buttons and five clickable tab views. mChooseTab keeps the 1-based number of the
 * highlighted tab view, so tab host index i pairs with mChooseTab i+1, and updateTab repaints all
 * five tab views from it. Each tab switch reaches onTabChanged, which sets the custom title text
 * from the new tab's spec string. onCreate builds the tabs, wires the listeners, paints the first
 * tab and starts the Umeng feedback and update checks, while onResume and onPause report to Umeng
 * analytics and repaint. The class also holds helpers for a wake lock and a Wi-Fi lock, plus a
 * battery receiver that posts a low-battery message to an inner handler.
 */
package com.android.solrano;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.umeng.update.UmengUpdateAgent;

/**
 * Implements the three listener interfaces so the activity itself receives tab changes, radio
 * button checks and tab view clicks; init_one_key_tool_ui registers it for each.
 */
public class MainActivity extends TabActivity implements
        TabHost.OnTabChangeListener, CompoundButton.OnCheckedChangeListener,
        View.OnClickListener {

    /**
     * Title view from the layout; setTitle writes here because onCreate removes the window's own
     * title bar.
     */
    private TextView mTitleText;
    private TextView mToolTips;

    /**
     * Tab spec strings serve as tab IDs: addTab registers them and onTabChanged compares against
     * them, so a change to one of these values must hold for both. The user never sees them, since
     * the indicators come from string resources.
     */
    public static final String ONE_KEY_ROOT_SPEC = "root_spec";
    public static final String ONE_KEY_DOWNLOAD_CENTER_SPEC = "download_cener_spec";
    public static final String ONE_KEY_DOWNLOAD_MANAGE_SPEC = "download_manage_spec";
    public static final String ONE_KEY_USEFUL_TOOL_SPEC = "useful_tool_spec";
    public static final String ONE_KEY_MORE_SPEC = "more_spec";

    /**
     * 1-based number of the highlighted tab view, from 1 to 5, while the tab host index is
     * mChooseTab - 1; updateTab treats any value other than 1 to 4 as tab 5.
     */
    public int mChooseTab = 1;

    /**
     * Assigned in init_one_key_tool_ui; onCheckedChanged and onClick call it without a null check,
     * so init must run before any of those callbacks fire.
     */
    public TabHost mSolranoTabHost = null;

    /**
     * Buttons radio_button0 to radio_button4 map to tab host indices 0 to 4 in onCheckedChanged; a
     * button missing from the layout stays null and simply gets no listener.
     */
    private RadioButton mRadioButtonRoot = null;
    private RadioButton mRadioButtonDownLoad = null;
    private RadioButton mRadioButtonDownLoadManage = null;
    private RadioButton mRadioButtonUseful = null;
    private RadioButton mRadioButtonSetting = null;
    /**
     * Custom tab views tab_1 to tab_5; onClick reacts to them and updateTab repaints them, reading
     * all five without null checks.
     */
    private View mTab1 = null;
    private View mTab2 = null;
    private View mTab3 = null;
    private View mTab4 = null;
    private View mTab5 = null;

    /**
     * Message codes for MainHanler; ROOT_PWOER_LEVEL is the battery percentage at or below which
     * BatteryChangeReceiver sends MSG_BATTER_LOW_EVENT.
     */
    private static final int MSG_BATTER_LOW_EVENT = 1;
    private static final int MSG_NETWORK_CHANGE_EVENT = 2;
    public static final int ROOT_PWOER_LEVEL = 20;

    /**
     * Created with the activity, so the Handler binds to the looper of the thread that constructs
     * the activity, and the receiver's messages are handled there.
     */
    private MainHanler mMainHandle = new MainHanler();

    /**
     * Lock fields are filled lazily by the helper methods below; wakeLock is reset to null on
     * release, while mWifiLock keeps its object for reuse.
     */
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager mWifiManager;
    private WifiManager.WifiLock mWifiLock = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.onekey_tool_main);

        // Start on the first tab view to match setCurrentTab(0) in init; updateTab must come after
        // init because it reads the tab views that init looks up.
        mChooseTab = 1;
        init_one_key_tool_ui();
        updateTab();

        // Feedback replies are announced with a dialog; setUpdateOnlyWifi(false) is set before
        // update so the update check runs on any network, not only Wi-Fi.
        UMFeedbackService.enableNewReplyNotification(this,NotificationType.AlertDialog);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
    }

    /**
     * The addTab order fixes the tab indices: root 0, download center 1, download manage 2, useful
     * tool 3 and more 4. onCheckedChanged, onClick and updateTab all rely on this order, so
     * inserting or reordering a tab means changing all three.
     */
    public void init_one_key_tool_ui() {

        mSolranoTabHost = this.getTabHost();
        mSolranoTabHost.addTab(mSolranoTabHost.newTabSpec(ONE_KEY_ROOT_SPEC)
                .setIndicator(getString(R.string.one_key_tool_title))
                .setContent(new Intent(this, SolranoRootActivity.class)));
        mSolranoTabHost.addTab(mSolranoTabHost.newTabSpec(ONE_KEY_DOWNLOAD_CENTER_SPEC)
                .setIndicator(getString(R.string.one_key_downLoad_center))
                .setContent(new Intent(this, SolranoDownLoadCenterActivity.class)));
        mSolranoTabHost.addTab(mSolranoTabHost.newTabSpec(ONE_KEY_DOWNLOAD_MANAGE_SPEC)
                .setIndicator(getString(R.string.one_key_downLoad_manage))
                .setContent(new Intent(this, SolranoDownLoadManageActivity.class)));
        mSolranoTabHost.addTab(mSolranoTabHost.newTabSpec(ONE_KEY_USEFUL_TOOL_SPEC)
                .setIndicator(getString(R.string.one_key_useful_tool))
                .setContent(new Intent(this, SolranoUseFulToolActivity.class)));
        mSolranoTabHost.addTab(mSolranoTabHost.newTabSpec(ONE_KEY_MORE_SPEC)
                .setIndicator(getString(R.string.one_key_more))
                .setContent(new Intent(this, SolranoSelfSettingActivity.class)));
        // The first tab is selected before the change listener is attached; from then on each tab
        // switch reaches onTabChanged and updates the title.
        mSolranoTabHost.setCurrentTab(0);
        mSolranoTabHost.setOnTabChangedListener(this);

        mTitleText = (TextView) findViewById(R.id.one_key_tool_text_title);

        // The listener is attached before setChecked(true), so if the button was not already
        // checked the callback fires at once and selects index 0. mTab5 is still null at that
        // moment, so the callback skips updateTab, and onCreate repaints after init returns.
        mRadioButtonRoot = (RadioButton) findViewById(R.id.radio_button0);
        if (mRadioButtonRoot != null) {
            mRadioButtonRoot.setOnCheckedChangeListener(this);
            mRadioButtonRoot.setChecked(true);
        }

        // Each lookup is null-checked, so a layout without one of these buttons only loses that
        // route to its tab.
        mRadioButtonDownLoad = (RadioButton) findViewById(R.id.radio_button1);
        if (mRadioButtonDownLoad != null) {
            mRadioButtonDownLoad.setOnCheckedChangeListener(this);
        }

        mRadioButtonDownLoadManage = (RadioButton) findViewById(R.id.radio_button2);
        if (mRadioButtonDownLoadManage != null) {
            mRadioButtonDownLoadManage.setOnCheckedChangeListener(this);
        }

        mRadioButtonUseful = (RadioButton) findViewById(R.id.radio_button3);
        if (mRadioButtonUseful != null) {
            mRadioButtonUseful.setOnCheckedChangeListener(this);
        }
        mRadioButtonSetting = (RadioButton) findViewById(R.id.radio_button4);
        if (mRadioButtonSetting != null) {
            mRadioButtonSetting.setOnCheckedChangeListener(this);
        }

        // The tab views get the same null checks here, but updateTab later uses all five directly,
        // so the layout must contain every one of them.
        mTab1 = findViewById(R.id.tab_1);
        if (mTab1 != null) {
            mTab1.setOnClickListener(this);
        }

        mTab2 = findViewById(R.id.tab_2);
        if (mTab2 != null) {
            mTab2.setOnClickListener(this);
        }

        mTab3 = findViewById(R.id.tab_3);
        if (mTab3 != null) {
            mTab3.setOnClickListener(this);
        }

        mTab4 = findViewById(R.id.tab_4);
        if (mTab4 != null) {
            mTab4.setOnClickListener(this);
        }

        mTab5 = findViewById(R.id.tab_5);
        if (mTab5 != null) {
            mTab5.setOnClickListener(this);
        }

    }

    /**
     * Each branch sets every tab view completely, so the result never depends on the previous
     * state. The chosen tab gets tab_click, its own chosen icon and its border lines shown. Every
     * other tab gets tab_normal, its usual icon and hidden lines. For example, tab 1 shows y5 when
     * chosen and y4 otherwise, and tab 5 shows y13 when chosen and y12 otherwise.
     */
    public void updateTab() {
        if (mChooseTab == 1) {
            mTab1.findViewById(R.id.tab_main).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.tab_click));
            ((ImageView) (mTab1.findViewById(R.id.tab_main)
                    .findViewById(R.id.tab_icon))).setImageDrawable(getResources()
                    .getDrawable(R.drawable.y5));
            // Tab 1 only ever has line_left and line_right set by this method; line_top and
            // line_bottom are never touched for it.
            mTab1.findViewById(R.id.line_left).setVisibility(View.VISIBLE);
            mTab1.findViewById(R.id.line_right).setVisibility(View.VISIBLE);
            mTab2.findViewById(R.id.tab_main).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.tab_normal));
            ((ImageView) (mTab2.findViewById(R.id.tab_main)
                    .findViewById(R.id.tab_icon))).setImageDrawable(getResources()
                    .getDrawable(R.drawable.y6));

            mTab2.findViewById(R.id.line_top).setVisibility(View.GONE);
            mTab2.findViewById(R.id.line_bottom).setVisibility(View.GONE);
            mTab2.findViewById(R.id.line_left).setVisibility(View.GONE);
            mTab2.findViewById(R.id.line_right).setVisibility(View.GONE);

            mTab3.findViewById(R.id.tab_main).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.tab_normal));
            ((ImageView) (mTab3.findViewById(R.id.tab_main)
                    .findViewById(R.id.tab_icon))).setImageDrawable(getResources()
                    .getDrawable(R.drawable.y8));
            mTab3.findViewById(R.id.line_top).setVisibility(View.GONE);
            mTab3.findViewById(R.id.line_bottom).setVisibility(View.GONE);
            mTab3.findViewById(R.id.line_left).setVisibility(View.GONE);
            mTab3.findViewById(R.id.line_right).setVisibility(View.GONE);

            mTab4.findViewById(R.id.tab_main).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.tab_normal));
            ((ImageView) (mTab4.findViewById(R.id.tab_main)
                    .findViewById(R.id.tab_icon))).setImageDrawable(getResources()
                    .getDrawable(R.drawable.y10));
            mTab4.findViewById(R.id.line_top).setVisibility(View.GONE);
            mTab4.findViewById(R.id.line_bottom).setVisibility(View.GONE);
            mTab4.findViewById(R.id.line_left).setVisibility(View.GONE);
            mTab4.findViewById(R.id.line_right).setVisibility(View.GONE);

            mTab5.findViewById(R.id.tab_main).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.tab_normal));
            ((ImageView) (mTab5.findViewById(R.id.tab_main)
                    .findViewById(R.id.tab_icon))).setImageDrawable(getResources()
                    .getDrawable(R.drawable.y12));
            // Tab 5 only ever has line_top and line_bottom set; its side lines are left as the
            // layout defines them.
            mTab5.findViewById(R.id.line_top).setVisibility(View.GONE);
            mTab5.findViewById(R.id.line_bottom).setVisibility(View.GONE);

        } else if (mChooseTab == 2) {
            // Chosen tab 2: only it gets tab_click, icon y7 and all four lines, while tab 1
            // returns to y4 with its side lines hidden.
            mTab1.findViewById(R.id.tab_main).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.tab_normal));
            ((ImageView) (mTab1.findViewById(R.id.tab_main)
                    .findViewById(R.id.tab_icon))).setImageDrawable(getResources()
                    .getDrawable(R.drawable.y4));
            mTab1.findViewById(R.id.line_left).setVisibility(View.GONE);
            mTab1.findViewById(R.id.line_right).setVisibility(View.GONE);
            mTab2.findViewById(R.id.tab_main).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.tab_click));
            ((ImageView) (mTab2.findViewById(R.id.tab_main)
                    .findViewById(R.id.tab_icon))).setImageDrawable(getResources()
                    .getDrawable(R.drawable.y7));

            mTab2.findViewById(R.id.line_top).setVisibility(View.VISIBLE);
            mTab2.findViewById(R.id.line_bottom).setVisibility(View.VISIBLE);
            mTab2.findViewById(R.id.line_left).setVisibility(View.VISIBLE);
            mTab2.findViewById(R.id.line_right).setVisibility(View.VISIBLE);

            mTab3.findViewById(R.id.tab_main).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.tab_normal));
            ((ImageView) (mTab3.findViewById(R.id.tab_main)
                    .findViewById(R.id.tab_icon))).setImageDrawable(getResources()
                    .getDrawable(R.drawable.y8));
            mTab3.findViewById(R.id.line_top).setVisibility(View.GONE);
            mTab3.findViewById(R.id.line_bottom).setVisibility(View.GONE);
            mTab3.findViewById(R.id.line_left).setVisibility(View.GONE);
            mTab3.findViewById(R.id.line_right).setVisibility(View.GONE);

            mTab4.findViewById(R.id.tab_main).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.tab_normal));
            ((ImageView) (mTab4.findViewById(R.id.tab_main)
                    .findViewById(R.id.tab_icon))).setImageDrawable(getResources()
                    .getDrawable(R.drawable.y10));
            mTab4.findViewById(R.id.line_top).setVisibility(View.GONE);
            mTab4.findViewById(R.id.line_bottom).setVisibility(View.GONE);
            mTab4.findViewById(R.id.line_left).setVisibility(View.GONE);
            mTab4.findViewById(R.id.line_right).setVisibility(View.GONE);

            mTab5.findViewById(R.id.tab_main).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.tab_normal));
            ((ImageView) (mTab5.findViewById(R.id.tab_main)
                    .findViewById(R.id.tab_icon))).setImageDrawable(getResources()
                    .getDrawable(R.drawable.y12));
            mTab5.findViewById(R.id.line_top).setVisibility(View.GONE);
            mTab5.findViewById(R.id.line_bottom).setVisibility(View.GONE);
        } else if (mChooseTab == 3) {
            // Chosen tab 3: it gets tab_click, icon y9 and all four lines; tab 2 returns to y6 and
            // the rest keep their normal icons.
            mTab1.findViewById(R.id.tab_main).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.tab_normal));
            ((ImageView) (mTab1.findViewById(R.id.tab_main)
                    .findViewById(R.id.tab_icon))).setImageDrawable(getResources()
                    .getDrawable(R.drawable.y4));
            mTab1.findViewById(R.id.line_left).setVisibility(View.GONE);
            mTab1.findViewById(R.id.line_right).setVisibility(View.GONE);
            mTab2.findViewById(R.id.tab_main).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.tab_normal));
            ((ImageView) (mTab2.findViewById(R.id.tab_main)
                    .findViewById(R.id.tab_icon))).setImageDrawable(getResources()
                    .getDrawable(R.drawable.y6));

            mTab2.findViewById(R.id.line_top).setVisibility(View.GONE);
            mTab2.findViewById(R.id.line_bottom).setVisibility(View.GONE);
            mTab2.findViewById(R.id.line_left).setVisibility(View.GONE);
            mTab2.findViewById(R.id.line_right).setVisibility(View.GONE);

            mTab3.findViewById(R.id.tab_main).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.tab_click));
            ((ImageView) (mTab3.findViewById(R.id.tab_main)
                    .findViewById(R.id.tab_icon))).setImageDrawable(getResources()
                    .getDrawable(R.drawable.y9));
            mTab3.findViewById(R.id.line_top).setVisibility(View.VISIBLE);
            mTab3.findViewById(R.id.line_bottom).setVisibility(View.VISIBLE);
            mTab3.findViewById(R.id.line_left).setVisibility(View.VISIBLE);
            mTab3.findViewById(R.id.line_right).setVisibility(View.VISIBLE);

            mTab4.findViewById(R.id.tab_main).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.tab_normal));
            ((ImageView) (mTab4.findViewById(R.id.tab_main)
                    .findViewById(R.id.tab_icon))).setImageDrawable(getResources()
                    .getDrawable(R.drawable.y10));
            mTab4.findViewById(R.id.line_top).setVisibility(View.GONE);
            mTab4.findViewById(R.id.line_bottom).setVisibility(View.GONE);
            mTab4.findViewById(R.id.line_left).setVisibility(View.GONE);
            mTab4.findViewById(R.id.line_right).setVisibility(View.GONE);

            mTab5.findViewById(R.id.tab_main).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.tab_normal));
            ((ImageView) (mTab5.findViewById(R.id.tab_main)
                    .findViewById(R.id.tab_icon))).setImageDrawable(getResources()
                    .getDrawable(R.drawable.y12));
            mTab5.findViewById(R.id.line_top).setVisibility(View.GONE);
            mTab5.findViewById(R.id.line_bottom).setVisibility(View.GONE);
        } else if (mChooseTab == 4) {

            // Chosen tab 4: it gets tab_click, icon y11 and all four lines; every other tab is
            // painted normal.
            mTab1.findViewById(R.id.tab_main).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.tab_normal));
            ((ImageView) (mTab1.findViewById(R.id.tab_main)
                    .findViewById(R.id.tab_icon))).setImageDrawable(getResources()
                    .getDrawable(R.drawable.y4));
            mTab1.findViewById(R.id.line_left).setVisibility(View.GONE);
            mTab1.findViewById(R.id.line_right).setVisibility(View.GONE);
            mTab2.findViewById(R.id.tab_main).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.tab_normal));
            ((ImageView) (mTab2.findViewById(R.id.tab_main)
                    .findViewById(R.id.tab_icon))).setImageDrawable(getResources()
                    .getDrawable(R.drawable.y6));

            mTab2.findViewById(R.id.line_top).setVisibility(View.GONE);
            mTab2.findViewById(R.id.line_bottom).setVisibility(View.GONE);
            mTab2.findViewById(R.id.line_left).setVisibility(View.GONE);
            mTab2.findViewById(R.id.line_right).setVisibility(View.GONE);

            mTab3.findViewById(R.id.tab_main).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.tab_normal));
            ((ImageView) (mTab3.findViewById(R.id.tab_main)
                    .findViewById(R.id.tab_icon))).setImageDrawable(getResources()
                    .getDrawable(R.drawable.y8));
            mTab3.findViewById(R.id.line_top).setVisibility(View.GONE);
            mTab3.findViewById(R.id.line_bottom).setVisibility(View.GONE);
            mTab3.findViewById(R.id.line_left).setVisibility(View.GONE);
            mTab3.findViewById(R.id.line_right).setVisibility(View.GONE);

            mTab4.findViewById(R.id.tab_main).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.tab_click));
            ((ImageView) (mTab4.findViewById(R.id.tab_main)
                    .findViewById(R.id.tab_icon))).setImageDrawable(getResources()
                    .getDrawable(R.drawable.y11));
            mTab4.findViewById(R.id.line_top).setVisibility(View.VISIBLE);
            mTab4.findViewById(R.id.line_bottom).setVisibility(View.VISIBLE);
            mTab4.findViewById(R.id.line_left).setVisibility(View.VISIBLE);
            mTab4.findViewById(R.id.line_right).setVisibility(View.VISIBLE);

            mTab5.findViewById(R.id.tab_main).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.tab_normal));
            ((ImageView) (mTab5.findViewById(R.id.tab_main)
                    .findViewById(R.id.tab_icon))).setImageDrawable(getResources()
                    .getDrawable(R.drawable.y12));
            mTab5.findViewById(R.id.line_top).setVisibility(View.GONE);
            mTab5.findViewById(R.id.line_bottom).setVisibility(View.GONE);
        } else {
            // Reached for mChooseTab 5 and for any value outside 1 to 4. For example, 0 or 6 would
            // also highlight tab 5 with tab_click and icon y13.
            mTab1.findViewById(R.id.tab_main).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.tab_normal));
            ((ImageView) (mTab1.findViewById(R.id.tab_main)
                    .findViewById(R.id.tab_icon))).setImageDrawable(getResources()
                    .getDrawable(R.drawable.y4));
            mTab1.findViewById(R.id.line_left).setVisibility(View.GONE);
            mTab1.findViewById(R.id.line_right).setVisibility(View.GONE);
            mTab2.findViewById(R.id.tab_main).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.tab_normal));
            ((ImageView) (mTab2.findViewById(R.id.tab_main)
                    .findViewById(R.id.tab_icon))).setImageDrawable(getResources()
                    .getDrawable(R.drawable.y6));

            mTab2.findViewById(R.id.line_top).setVisibility(View.GONE);
            mTab2.findViewById(R.id.line_bottom).setVisibility(View.GONE);
            mTab2.findViewById(R.id.line_left).setVisibility(View.GONE);
            mTab2.findViewById(R.id.line_right).setVisibility(View.GONE);

            mTab3.findViewById(R.id.tab_main).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.tab_normal));
            ((ImageView) (mTab3.findViewById(R.id.tab_main)
                    .findViewById(R.id.tab_icon))).setImageDrawable(getResources()
                    .getDrawable(R.drawable.y8));
            mTab3.findViewById(R.id.line_top).setVisibility(View.GONE);
            mTab3.findViewById(R.id.line_bottom).setVisibility(View.GONE);
            mTab3.findViewById(R.id.line_left).setVisibility(View.GONE);
            mTab3.findViewById(R.id.line_right).setVisibility(View.GONE);

            mTab4.findViewById(R.id.tab_main).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.tab_normal));
            ((ImageView) (mTab4.findViewById(R.id.tab_main)
                    .findViewById(R.id.tab_icon))).setImageDrawable(getResources()
                    .getDrawable(R.drawable.y10));
            mTab4.findViewById(R.id.line_top).setVisibility(View.GONE);
            mTab4.findViewById(R.id.line_bottom).setVisibility(View.GONE);
            mTab4.findViewById(R.id.line_left).setVisibility(View.GONE);
            mTab4.findViewById(R.id.line_right).setVisibility(View.GONE);

            mTab5.findViewById(R.id.tab_main).setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.tab_click));
            ((ImageView) (mTab5.findViewById(R.id.tab_main)
                    .findViewById(R.id.tab_icon))).setImageDrawable(getResources()
                    .getDrawable(R.drawable.y13));
            mTab5.findViewById(R.id.line_top).setVisibility(View.VISIBLE);
            mTab5.findViewById(R.id.line_bottom).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Overrides Activity.setTitle(int) without calling super, so the window title is left alone
     * and only the layout's title view changes. Calls made before init finds that view do nothing.
     */
    @Override
    public void setTitle(int titleId) {
        if (mTitleText != null) {
            mTitleText.setText(titleId);
        }
    }

    /**
     * The tab host calls this on each switch with the new tab's spec string. Any unknown non-null
     * ID falls through to the more title, and a null ID leaves the title unchanged.
     */
    @Override
    public void onTabChanged(String tabId) {
        if (tabId != null) {
            if (tabId.equals(ONE_KEY_ROOT_SPEC)) {
                setTitle(R.string.one_key_tool_title);
            } else if (tabId.equals(ONE_KEY_DOWNLOAD_CENTER_SPEC)) {
                setTitle(R.string.one_key_downLoad_center);
            } else if (tabId.equals(ONE_KEY_DOWNLOAD_MANAGE_SPEC)) {
                setTitle(R.string.one_key_downLoad_manage);
            } else if (tabId.equals(ONE_KEY_USEFUL_TOOL_SPEC)) {
                setTitle(R.string.one_key_useful_tool);
            } else {
                setTitle(R.string.one_key_more);
            }
        }

    }

    /**
     * Only a button becoming checked switches tabs. The matching unchecked event from the previous
     * button is ignored, so one user change does not switch tabs twice. Button n maps to tab index
     * n, and mChooseTab and the tab views follow once init_one_key_tool_ui has found them.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (buttonView != null) {
            int tabId = buttonView.getId();
            if (tabId == R.id.radio_button0) {
                if (isChecked) {
                    mSolranoTabHost.setCurrentTab(0);
                }
            } else if (tabId == R.id.radio_button1) {
                if (isChecked) {
                    mSolranoTabHost.setCurrentTab(1);
                }
            } else if (tabId == R.id.radio_button2) {
                if (isChecked) {
                    mSolranoTabHost.setCurrentTab(2);
                }
            } else if (tabId == R.id.radio_button3) {
                if (isChecked) {
                    mSolranoTabHost.setCurrentTab(3);
                }
            } else if (tabId == R.id.radio_button4) {
                if (isChecked) {
                    mSolranoTabHost.setCurrentTab(4);
                }
            }
            // The tab host's current index, not the button itself, decides mChooseTab. For
            // example, checking radio_button3 sets index 3, so mChooseTab becomes 4 and updateTab
            // highlights mTab4.
            if (isChecked && mTab5 != null) {
                mChooseTab = mSolranoTabHost.getCurrentTab() + 1;
                updateTab();
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Clicking the tab view already recorded in mChooseTab does nothing. Otherwise, each case sets
     * mChooseTab, repaints, and switches the tab host to index mChooseTab - 1. setCurrentTab in
     * turn fires onTabChanged, which updates the title. Tab 1 switches before repainting and the
     * others repaint first; both orders end in the same state, since the two steps change
     * different views.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int tabId = v.getId();
            switch (tabId) {
                case R.id.tab_1:
                    if (mChooseTab != 1) {
                        mChooseTab = 1;
                        mSolranoTabHost.setCurrentTab(0);
                        updateTab();
                    }
                    break;
                case R.id.tab_2:
                    if (mChooseTab != 2) {
                        mChooseTab = 2;
                        updateTab();
                        mSolranoTabHost.setCurrentTab(1);
                    }
                    break;
                case R.id.tab_3:
                    if (mChooseTab != 3) {
                        mChooseTab = 3;
                        updateTab();
                        mSolranoTabHost.setCurrentTab(2);
                    }
                    break;
                case R.id.tab_4:
                    if (mChooseTab != 4) {
                        mChooseTab = 4;
                        updateTab();
                        mSolranoTabHost.setCurrentTab(3);
                    }
                    break;
                case R.id.tab_5:
                    if (mChooseTab != 5) {
                        mChooseTab = 5;
                        updateTab();
                        mSolranoTabHost.setCurrentTab(4);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with MobclickAgent.onResume so the analytics library can measure how long the
        // activity was in the foreground.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Repaints the tab views from mChooseTab each time the activity returns to the foreground.
        updateTab();
    }

    /**
     * A lock is created and acquired only when the field is null, so repeated calls do not stack
     * acquisitions. PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off.
     * ON_AFTER_RELEASE resets the user activity timer when the lock is released. The tag is this
     * class's canonical name.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE, this.getClass()
                    .getCanonicalName());
            wakeLock.acquire();
        }
    }

    /**
     * Releases only a lock that is held, and clears the field so the next acquireWakeLock creates
     * a fresh one. A lock object that exists but is not held stays in the field.
     */
    private void releaseWakeLock() {
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
            this.wakeLock = null;
        }

    }

    /**
     * Fetches the Wi-Fi service and replaces mWifiLock with a new lock tagged with claseName,
     * whatever the field held before.
     */
    public void createWifiLock(String claseName) {
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mWifiLock = mWifiManager.createWifiLock(claseName);
    }

    /**
     * Creates the lock on first use with the tag BaseWifiLock. Turning off reference counting
     * means repeated acquires do not stack, so one releaseWifiLock call frees the lock however
     * often it was acquired.
     */
    public void AcquireWifiLock() {
        if (mWifiLock == null) {
            createWifiLock("BaseWifiLock");
        }
        mWifiLock.setReferenceCounted(false);
        mWifiLock.acquire();
    }
    /**
     * Releases only when held and keeps the lock object, so a later AcquireWifiLock reuses it
     * instead of creating another.
     */
    public void releaseWifiLock() {
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }
        
    }

    /**
     * Reacts to ACTION_BATTERY_CHANGED by sending MSG_BATTER_LOW_EVENT to mMainHandle when the
     * charge is at or below ROOT_PWOER_LEVEL percent. Being an inner class, each instance needs an
     * enclosing activity to reach that handler.
     */
    public class BatteryChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                    // level and scale are the standard battery extras of that broadcast, and the
                    // percentage is level * 100 / scale. For example, level 50 with scale 100
                    // gives 50, which is above 20, so nothing is sent.
                    int level = intent.getExtras().getInt("level");
                    int progressMax = intent.getExtras().getInt("scale");
                    // Integer division truncates, so level 41 with scale 200 gives 20 and counts
                    // as low. A scale of 0 is skipped so the division cannot fail.
                    if (progressMax != 0 && level * 100 / progressMax <= ROOT_PWOER_LEVEL) {
                        if (mMainHandle != null) {
                            // obtainMessage takes a message from the shared pool with its target
                            // already set to this handler, so only the code needs filling in.
                            Message msg = mMainHandle.obtainMessage();
                            msg.what = MSG_BATTER_LOW_EVENT;
                            mMainHandle.sendMessage(msg);
                        }

                    }
                }
            }

        }
    }

    /**
     * Handles the messages that BatteryChangeReceiver sends, on the looper this handler was bound
     * to when the activity was built.
     */
    public class MainHanler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg != null) {
                switch (msg.what) {
                    case MSG_BATTER_LOW_EVENT:
                        break;
                    case MSG_NETWORK_CHANGE_EVENT:
                        break;
                }
            }
        }
    }

}
