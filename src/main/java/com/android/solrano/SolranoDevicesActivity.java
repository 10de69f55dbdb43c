/*
 * Shows device facts on creation: ID, SDK version, ROM release version, a root flag and
 * used-versus-total space for the SD card and internal storage, each with a usage bar. Every value
 * is read once in init_UI through SystemUtil or SolranoRootActivity's static flag and is not
 * refreshed while the screen stays open. The back control only finishes the activity.
 */
package com.android.solrano;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.solrano.util.SystemUtil;

public class SolranoDevicesActivity extends SolranoBaseActivity implements View.OnClickListener
{
	private View     mBackView         = null;
	private TextView mDeviceName       = null;
	private TextView mDeviceOSVersion  = null;
	private TextView mDeviceRoot       = null;
	private TextView mDeviceRomVersion = null;
	private TextView mDevicePhoneSize  = null;
	private TextView mDeviceSdcardSize = null;
	private ProgressBar mPhoneSizePro  = null;
	private ProgressBar mSdcardSizePro = null;
    
	/**
	 * This screen posts no messages, so it gives the base class no handler.
	 */
	@Override
	public Handler getHandler() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.one_key_tool_devices_main);
		init_UI();
	}
	
	public void init_UI()
	{
		mBackView = findViewById(R.id.one_key_tool_back);
		if(mBackView != null)
		{
			mBackView.setOnClickListener(this);
		}
		
		mDeviceName = (TextView)findViewById(R.id.device_name);
		// Each SystemUtil string is applied only when non-null; otherwise the layout's default
		// text stays.
		String str = SystemUtil.getDeviceID(this);
		if(str != null)
		{
			mDeviceName.setText(str);
		}
		
		mDeviceOSVersion = (TextView)findViewById(R.id.device_version);
		str = SystemUtil.getDeviceSDKVersion(this);
		if(str != null)
		{
			mDeviceOSVersion.setText(str);
		}
		
		mDeviceRoot = (TextView)findViewById(R.id.device_root_id);
		// Comes from a static flag owned by SolranoRootActivity; when it is false the text keeps
		// its layout default.
		if(SolranoRootActivity.isRootable)
		{
			mDeviceRoot.setText(getString(R.string.one_key_tool_yes));
		}
		
		mDeviceRomVersion = (TextView)findViewById(R.id.device_rom_version);
		str = SystemUtil.getDeviceReleaseVersion(this);
		if(str != null)
		{
			mDeviceRomVersion.setText(str);
		}
		
		mDevicePhoneSize  = (TextView)findViewById(R.id.device_phone_size_text);
		mDeviceSdcardSize = (TextView)findViewById(R.id.device_sdcard_size_text);

		mPhoneSizePro  = (ProgressBar)findViewById(R.id.one_key_tool_device_phone_process);
		mSdcardSizePro = (ProgressBar)findViewById(R.id.one_key_tool_device_sdcard_process);
		
		// Element 0 is total and element 1 free, so the text shows total minus free as used
		// against the total.
		long[] size = SystemUtil.getSDCardMemory();
		if(size != null)
		{
			mDeviceSdcardSize.setText(String.format(getString(R.string.one_key_tool_root_devices_size), SystemUtil.formatFileSize(size[0]-size[1]),SystemUtil.formatFileSize(size[0])));
			// A zero total would divide by zero, so the bar is set to 0 instead.
			if(size[0] != 0)
			{
			    // Used percentage, with integer division rounding down. For example, 8 GB total
			    // and 2 GB free gives (6*100)/8 = 75; a full card gives 100.
			    int process = (int)(((size[0] - size[1]) * 100)/size[0]);
			    mSdcardSizePro.setProgress(process);
			}
			else
			{
				mSdcardSizePro.setProgress(0);
			}
		}
		
		// Same layout and computation as the SD card block, applied to the figures from
		// getSystemMemory().
		size = SystemUtil.getSystemMemory();
		if(size != null)
		{
			mDevicePhoneSize.setText( String.format(getString(R.string.one_key_tool_root_devices_size), SystemUtil.formatFileSize(size[0]-size[1]),SystemUtil.formatFileSize(size[0])));
			if(size[0] != 0)
			{
			    int process = (int)(((size[0] - size[1]) *100)/size[0]);
			    mPhoneSizePro.setProgress(process);
			}
			else
			{
			    mPhoneSizePro.setProgress(0);
			}
		}
	}
	
	/**
	 * These lifecycle overrides only call through to the superclass and add no behaviour.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onClick(View v)
	{
		if(v != null) 
		{
			int id = v.getId();
			switch(id)
			{
				case R.id.one_key_tool_back:
				{
					finish();
				}
				break;
				default:
					break;
			}
		}
	}
}
