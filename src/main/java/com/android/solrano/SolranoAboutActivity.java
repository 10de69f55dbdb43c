/*
 * Shows an about screen: onCreate inflates the layout, and init_ui fills the version label from
 * this app's own version name and wires the back control and two buttons to this activity's
 * onClick. onClick finishes the activity for the back control, and for each button it passes a
 * fixed address to gotowebsit, which opens it with an ACTION_VIEW intent.
 */
package com.android.solrano;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SolranoAboutActivity extends SolranoBaseActivity implements View.OnClickListener{
    
    private View mBackView = null;
    private TextView mVersionView = null;
    private Button mGotoView = null;
    private Button mGotoWeb = null;
    
    private TextView mLastUpdateTime = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.one_key_tool_about_main);
        init_ui();
    }
    
    /**
     * Every lookup is null-checked before use, so a layout that lacks one of these ids leaves that
     * control unwired instead of throwing; mLastUpdateTime is looked up but given no text here.
     */
    public void init_ui(){
        mBackView = findViewById(R.id.one_key_tool_back);
        if(mBackView != null){
            mBackView.setOnClickListener(this);
        }
        mVersionView = (TextView) findViewById(R.id.about_version);
        if(mVersionView != null){
            // The version name is the format's only argument; when getVersionName fails it is
            // null, and String.format writes the text null.
            mVersionView.setText(String.format(getString(R.string.one_key_tool_about_version), getVersionName()));
        }

        mLastUpdateTime = (TextView) findViewById(R.id.about_lastDate);
        
        mGotoView = (Button) findViewById(R.id.goto_shuaji);
        if(mGotoView != null){
                mGotoView.setOnClickListener(this);
        }
        mGotoWeb = (Button) findViewById(R.id.goto_shuaji_web);
        if(mGotoWeb != null){
            mGotoWeb.setOnClickListener(this);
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
    protected void onStop() {
        super.onStop();
    }
    
    /**
     * A null uri does nothing; any exception from parsing it or starting the activity, such as no
     * app handling the intent, is caught and printed, so the about screen stays open.
     */
    public void gotowebsit(String uri){
        if(uri != null){
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Reads this package's own PackageInfo with flags 0 and returns null when the package manager
     * cannot find that name.
     */
    private String getVersionName() {
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo;
        String versionName = null;
        try {
            packInfo = packageManager.getPackageInfo(getPackageName(),0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
    
    @Override
    public void onClick(View v) {
        if(v != null){
            int id = v.getId();
            switch (id) {
            case R.id.one_key_tool_back:
                finish();
                break;
            case R.id.goto_shuaji:{
                gotowebsit("http://forum.vendor.example/bbs_listbymodel.aspx?pid=9912&cd=0&vs=1&pid=11121");
            }break;
            case R.id.goto_shuaji_web:{
                gotowebsit("http://www.vendor.example/");
            }break;
            default:
                break;
            }
        }
    }

    /**
     * No handler is provided by this screen.
     */
    @Override
    public Handler getHandler() {
        return null;
    }
    
}
