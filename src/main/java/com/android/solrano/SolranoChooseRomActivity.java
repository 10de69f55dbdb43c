/*
 * Lets the user pick a ROM zip and returns the chosen file's name and path to the caller. A
 * background thread walks the SD card base path for valid zips and hands its result to
 * MainHandler. On the UI thread, MainHandler merges in finished download tasks, copies everything
 * into the static romList and switches between the list, progress and empty views. RomAdpter
 * renders romList, and onItemClick with clear() keeps at most one entry chosen for submit().
 * Because romList and mTempList are static, a later instance reuses the last scan unless the
 * refresh button forces a new one.
 */
package com.android.solrano;

import Solrano.Shuaji.API.Constant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.solrano.download.DownLoadManager;
import com.android.solrano.download.DownLoadTask;
import com.android.solrano.entity.SolranoRomEntity;
import com.android.solrano.util.SystemUtil;
import com.android.solrano.util.ZipUtil;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/*
   	rom 选择类  
*/
public class SolranoChooseRomActivity extends SolranoBaseActivity 
                                    implements View.OnClickListener,
                                               AdapterView.OnItemClickListener
{
	/**
	 * Backs the adapter and the selection flags. Being static, it outlives this activity, so a
	 * later instance finds it non-null and fresh(false) skips rescanning. The handler refills it
	 * in place, so the adapter keeps reading the same list object.
	 */
	private static ArrayList<SolranoRomEntity> romList = null;
	private RomAdpter mRomAdpter;
	private TextView mChooseViewCount = null;
	private View     mChooseRomBack   = null;
	private View     mChooseRomFresh  = null;
	private View     mChooseRomSub    = null;
	private ListView mChooseList      = null;
	private View     mReadRomView     = null;
	private Context  mContext         = null;
	private LayoutInflater mLayoutInflater = null;
	private View     mEmptyView       = null;
	/**
	 * Container of the count text; it is hidden and shown together with mChooseViewCount.
	 */
	private View     mRomCountView    = null; 
	private Button   mGotoDownLoadCenter = null;
	/**
	 * The last scan's list, handed over by the scan thread to the handler, which adds finished
	 * downloads and copies it into romList. Only the UI thread touches it.
	 */
	private static ArrayList<SolranoRomEntity> mTempList = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.one_key_tool_choose_rom_main);
        // Created once per process and kept across instances, so a reopen without rescanning still
        // has the previous scan's result to merge downloads into.
        if(mTempList == null)
        {
        	mTempList = new ArrayList<SolranoRomEntity>();
        }
        init_UI();
        mContext = this;
        // The handler must exist before fresh(), which posts to it at once. Those messages run on
        // this UI thread only after onCreate returns, so the context and inflater set around here
        // are ready before any row is bound.
        mHandler = new MainHandler();
        fresh(false);
        mLayoutInflater = ( LayoutInflater ) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // On a first run romList was just created empty, so this shows a count of 0 until the
        // scan's HIDE message refills the list.
        updateRomCount();
    }
	
	public void updateRomCount()
	{
		// Does nothing until fresh() has created romList; mRomCountView is assumed present
		// whenever the count text is.
		if((romList!=null)&&(mChooseViewCount!=null))
		{
			int count = romList.size();
			mRomCountView.setVisibility(View.VISIBLE);
			mChooseViewCount.setVisibility(View.VISIBLE);
			mChooseViewCount.setText(String.format(getString(R.string.one_key_tool_rom_count_format), count));
		}	
	}
	
	public void init_UI()
	{
		mChooseViewCount = (TextView)findViewById(R.id.one_key_tool_rom_count);
		mChooseRomBack   = findViewById(R.id.one_key_tool_back);
		if(mChooseRomBack != null)
		{
			mChooseRomBack.setOnClickListener(this);
		}
		mChooseRomFresh = findViewById(R.id.one_key_tool_fresh);
		if(mChooseRomFresh != null)
		{
			mChooseRomFresh.setOnClickListener(this);
		}
		
		mChooseRomSub  = findViewById(R.id.one_key_tool_sub);
		if(mChooseRomSub != null)
		{
			mChooseRomSub.setOnClickListener(this);
		}
				
		mReadRomView = findViewById(R.id.one_key_zip_message);
		mChooseList  = (ListView)findViewById(R.id.one_key_tool_rom_list);
		mRomAdpter   = new RomAdpter();
		mChooseList.setAdapter(mRomAdpter);
		mChooseList.setOnItemClickListener(this);
		mEmptyView = findViewById(R.id.rom_empty_view);
		mRomCountView = findViewById(R.id.chooose_rom_count_view);
		mGotoDownLoadCenter = (Button)findViewById(R.id.one_key_tool_goto_download_center);
		if(mGotoDownLoadCenter != null)
		{
			mGotoDownLoadCenter.setOnClickListener(this);
		}
	}
	
	/**
	 * Matches by file name only. A download named like a scanned zip in another folder counts as
	 * present. A null or empty list, or a null item, gives false.
	 */
	private boolean isExist(ArrayList<SolranoRomEntity> temp, SolranoRomEntity item)
	{
		boolean isExist = false;
		if((temp != null)&&(temp.size() != 0)&&(item != null))
		{
			for(SolranoRomEntity rom:temp)
			{
				String filename = rom.getmFileName();
				if(filename.equals(item.getmFileName()))
				{
					isExist = true;
					break;
				}
			}
		}
		return isExist;
	}
	
	/**
	 * Builds an unselected list entry for a finished download from its name, size and local path,
	 * or returns null for a null task.
	 */
	private SolranoRomEntity getEntityFromDownLoadTask(DownLoadTask task)
	{
		SolranoRomEntity romItem = null;
		if(task == null)
		{
			romItem=null; 
		}
		else
		{
			romItem=new SolranoRomEntity();
		    romItem.setmChoose(0);
		    romItem.setmFileName(task.getRomName());
		    romItem.setmFileSize(SystemUtil.formatFileSize(task.getRomSize()));
		    romItem.setmFilePath(task.getLocalPath());
		    
		    try
		    	{
		    		File f = new File(task.getLocalPath());
		    		// For a missing file lastModified returns 0, so the shown date is the epoch in
		    		// local time; any exception just leaves the date unset.
		    		long time = f.lastModified();
		    		// "HH" is the 24-hour clock, so 14:05 shows as 14:05.
		    		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    		romItem.setmFileCreateDate(sf.format(new Date(time)));
		    	}
		    	catch(Exception exp)
		    	{
		    		
		    	}
		}
		return romItem;
	}
	
	/**
	 * The first call creates romList and always scans. Later calls scan only when flag is true, as
	 * from the refresh button. With false, it just posts HIDE with no list, which re-merges
	 * finished downloads into the last scan result and resets the views.
	 */
	public void fresh(boolean flag)
	{
		Message msg;
		if(romList == null)
		{
			romList = new ArrayList<SolranoRomEntity>();			
		}
		else
		{
			if(!flag)
			{
				msg = mHandler.obtainMessage(UPDATE_READ_MESSAGE_HIDE);
				mHandler.sendMessage(msg);
				return ;
			}
		}
		new Thread( new Runnable()
		{
			public void run()
			{
				// Each scan fills its own list and hands it to the handler with the HIDE message.
				ArrayList<SolranoRomEntity> found = new ArrayList<SolranoRomEntity>();
				// SHOW swaps the list, submit button and count for the reading view while the scan
				// runs.
				Message msg = mHandler.obtainMessage(UPDATE_READ_MESSAGE_SHOW);
				mHandler.sendMessage(msg);
				try
				{
					long lTime = System.currentTimeMillis();
					// If the walk throws, a HIDE without a list is posted first. The HIDE below
					// then still delivers whatever was found before the failure.
					getRomListFromPath(SystemUtil.getSolranoBaseSDCardPath(),found);
					long   lRunTime = System.currentTimeMillis();
					if(lTime + 1000*7 < lRunTime)
					{
					    Thread.sleep(1000*3);
					}
				}
				catch(Exception e)
				{
					msg = mHandler.obtainMessage(UPDATE_READ_MESSAGE_HIDE);
					mHandler.sendMessage(msg);
				}
				// The found list reaches the UI thread only as msg.obj; this thread does not touch
				// it after sending.
				msg = mHandler.obtainMessage(UPDATE_READ_MESSAGE_HIDE, found);
				mHandler.sendMessage(msg);
			}
		}).start();
	}
	
	public void submit()
	{
		// Relies on onItemClick and clear() leaving at most one entry with mChoose equal to 1.
		SolranoRomEntity item = getChooseRom();
		if(item == null)
		{
			Toast.makeText(mContext, getString(R.string.one_key_no_rom_choose_tips), Toast.LENGTH_SHORT).show();
		}
		else
		{
			Intent i = new Intent();
			i.putExtra("filename", item.getmFileName());
			i.putExtra("filepath", item.getmFilePath());
			// The caller reads the "filename" and "filepath" extras.
			setResult(RESULT_OK,i);
		    this.finish();
		}
	}
	
	@Override
	public void onClick(View v)
	{
		if( v != null)
		{
			int id = v.getId();
			switch( id )
			{
				case R.id.one_key_tool_back:
				{
					finish();	
				}
				break;
				case R.id.one_key_tool_fresh:
				{
					fresh(true);	
				}
				break;
				case R.id.one_key_tool_goto_download_center:
				{
					Intent i = new Intent();
					// Returns RESULT_OK with this extra set to 1 and no file extras, so the caller
					// must check it before reading "filename" and "filepath".
					i.putExtra("gotoDowLoadCenter", 1);
					setResult(RESULT_OK,i);
					finish();
				}
				break;
				case R.id.one_key_tool_sub:
				{
				    submit();	
				}
				break;
				default:
					break;
			}
		}		
	}

	
	/**
	 * A file qualifies only if it is a regular file whose name ends with the lower-case ".zip", it
	 * passes ZipUtil's check, and it is not solrano.zip directly under the root path.
	 */
	public boolean isRomZip(File f)
	{
		boolean flag = false;
		if((f != null)&&(!(f.getAbsolutePath().equals(Constant.SolranoRootPath+"solrano.zip")))&&(f.isFile()))
		{
			if(f.getName().endsWith(".zip"))
			{
				flag = ZipUtil.isZipAvilable(f);
			}			
		}
		return flag;
	}
	
	/**
	 * Returns null unless isRomZip accepts f; otherwise it builds an unselected entry with the
	 * name, formatted length, absolute path and a modified-time date.
	 */
	public SolranoRomEntity getRomEntity(File f)
	{	
		SolranoRomEntity romItem = null;
		if((f != null)&&(isRomZip(f)))
		{
		    romItem=new SolranoRomEntity();
		    romItem.setmChoose(0);
		    romItem.setmFileName(f.getName());
		    romItem.setmFileSize(SystemUtil.formatFileSize(f.length()));
		    romItem.setmFilePath(f.getAbsolutePath());
		    
		    try
		    	{
		    		long time = f.lastModified();
		    		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    		romItem.setmFileCreateDate(sf.format(new Date(time)));
		    	}
		    	catch(Exception exp)
		    	{
		    		
		    	}
		}
		return romItem;
	}
	
	/**
	 * Depth-first recursive walk that appends in listing order. Any directory named "download", at
	 * any depth, is skipped with its whole subtree. A path that is a file is checked on its own,
	 * and a directory that cannot be listed adds nothing.
	 */
	public void getRomListFromPath(String filePath,ArrayList<SolranoRomEntity> list)
	{
		if((filePath != null)&&(list != null))
		{
			File f = new File(filePath);
			if(f.isDirectory())
			{
				File[] fs = f.listFiles();
				if(fs != null)
				{
					for(int i=0;i<fs.length;i++)
					{
						if(fs[i].isDirectory())
						{
							if(fs[i].getName().equals("download"))
							{
								continue ;
							}
							
						    getRomListFromPath(fs[i].getAbsolutePath(),list);
						}
						else
						{
			  			    SolranoRomEntity item = getRomEntity(fs[i]);
						     if(item != null)
			   			     {
						        list.add(item);
			   			     }
						}
					}
				}
			}
			else
			{
				SolranoRomEntity item = getRomEntity(f);
				if(item != null)
				{
					list.add(item);
				}
			}
		}
	}
	
    /**
     * Returns the first entry whose flag is 1, or null when the list is null, empty or has nothing
     * chosen.
     */
    public SolranoRomEntity getChooseRom()
    {	
    	if((romList == null)||( romList.size() == 0))
    	{
    		return null;
    	}
    	
    	for(int i=0;i<romList.size();i++)
    	{  
    		SolranoRomEntity item = romList.get(i);
    		if( item.getmChoose() == 1)
    		{
    			return item;
    		}
    	}		
    	return null;
    }
    
    /**
     * Resets every entry except the one at pos; a pos outside the list resets all of them.
     */
    public void clear(int pos)
    {
    	if((romList == null)||( romList.size() == 0))
    	{
    		return ;
    	}
    	
    	for(int i=0;i<romList.size();i++)
    	{  
    		SolranoRomEntity item = romList.get(i);
    		if( i != pos)
    		{
    			item.setmChoose(0);
    		}
    	}    	
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
    {
    	if(romList != null)
    	{
    	   	SolranoRomEntity item = romList.get(position);
           if(item != null)
           { 
              // XOR toggles the flag between 0 and 1. For example, with A chosen and B not,
              // clicking B sets B to 1 and clear(1) resets A. Clicking B again sets it to 0,
              // leaving nothing chosen.
              item.setmChoose(item.getmChoose() ^ 1);
              clear(position);
              if(mRomAdpter != null)
        	  {
                  mRomAdpter.notifyDataSetChanged();
    		  }
           }
    	}
    }
	
 
    /**
     * Message codes for MainHandler. UPDATE_MESSAGE only redraws the rows and the count; SHOW and
     * HIDE bracket a scan.
     */
    final private int UPDATE_MESSAGE = 1;
    final private int UPDATE_READ_MESSAGE_SHOW = 2;
    final private int UPDATE_READ_MESSAGE_HIDE = 3;
    
	/**
	 * Created in onCreate and exposed through getHandler(); it is null before that.
	 */
	private Handler mHandler = null;
	
	/**
	 * Built on the UI thread in onCreate, so its default Looper is the main one. That makes it the
	 * single place where the views, romList and mTempList are changed after a scan.
	 */
	class MainHandler extends Handler
    {
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			if(msg != null)
       	        {
       	        	int what = msg.what;
       	            switch( what )
       	            {
       	            	case UPDATE_MESSAGE:
                    	{
         				    if(mRomAdpter != null)
        				    {
        					    mRomAdpter.notifyDataSetChanged();
        				    }
        				    updateRomCount();
                    	}
                    	break;
       	            	case UPDATE_READ_MESSAGE_SHOW:
                        {
       	            		mReadRomView.setVisibility(View.VISIBLE);
                            mChooseList.setVisibility(View.GONE);
        				    mChooseRomSub.setVisibility(View.GONE);
        				    mRomCountView.setVisibility(View.GONE);
        				    mChooseViewCount.setVisibility(View.GONE);
                        }
                        break;
       	            	case UPDATE_READ_MESSAGE_HIDE:
                    	{
       	            		mReadRomView.setVisibility(View.GONE);
       	            		// A HIDE without a list comes from fresh(false) or the scan's error
       	            		// path, and keeps the previous mTempList.
       	            		if(msg.obj != null)
       	            		{
       	            			mTempList = (ArrayList<SolranoRomEntity>)msg.obj;
       	            		}
       	            		
       	                    //从downFinish 接口里获取downloadTask 
       	                    LinkedList<DownLoadTask> list = DownLoadManager.getmFinishList();
       	                    // mTempList persists across messages, so each HIDE rechecks every
       	                    // finished task and isExist drops repeats. For example, if the scan
       	                    // found a.zip and the finished list holds a.zip and b.zip, only b.zip
       	                    // is added.
       	                    if(( list != null) && (list.size()!=0))
       	                    {
       	                    	for( DownLoadTask item: list)
       	                        {
       	                    		SolranoRomEntity entity = getEntityFromDownLoadTask(item);
       	                    		if(entity != null)
       	                            {
       	                    			if(!isExist(mTempList,entity))
       	                    			{
       	                                   mTempList.add(entity);
       	                    			}
       	                            }
       	                        }
       	                     }
       	            		
         	            		// Copies into romList rather than replacing it, so the adapter and
         	            		// getChooseRom keep seeing the same list object.
         	            		if((mTempList != null) && (romList != null))
        	        		    {
        	        			    // The scan result replaces romList, so an empty scan empties it.
        	        			    romList.clear();
        	        			    for(SolranoRomEntity item:mTempList)
        	        			    {
        	        			    	romList.add(item);
        	        			    }
        	        			    if(mRomAdpter != null)
        	        			    {
        	        			    	mRomAdpter.notifyDataSetChanged();
        	        			    }
        	        	    	}
        	         	
        	                // Empty-state layout: the list, submit button and count are hidden and
        	                // the placeholder is shown; a list with ROMs hides the placeholder.
        	                if((romList != null) && (romList.size() == 0))
        			        {
        			    	    mEmptyView.setVisibility(View.VISIBLE);
        			            mChooseList.setVisibility(View.GONE);
        			            mChooseViewCount.setVisibility(View.GONE);
        			            mChooseRomSub.setVisibility(View.GONE);
        			            mRomCountView.setVisibility(View.GONE);
        			        }
        			        else
        			        {
        			        	mEmptyView.setVisibility(View.GONE);
        			        	mChooseRomSub.setVisibility(View.VISIBLE);
        			    	    mChooseList.setVisibility(View.VISIBLE);
        			    	    updateRomCount();
        			        }
        			     }
                     break;
       	            }
       	       }
		}
    }
	
	/**
	 * Reads the static romList directly, so any change to that list must be followed by
	 * notifyDataSetChanged().
	 */
	private class RomAdpter extends BaseAdapter
	{
        public int getCount() 
		{
			if(romList != null)
			{
			   return romList.size();
			}
			return 0;
		}

		public Object getItem(int pos) 
		{
			// Only the upper bound is checked; positions come from the ListView within getCount().
			if( (romList != null) && (pos<romList.size()))
			{
			   return romList.get(pos);
			}
			return null;
		}

		public long getItemId(int pos) 
		{
			return pos;
		}

		
		/**
		 * A chosen row gets the radio_enable background and the btn_click_color name. Other rows
		 * get the transparent background and black. Date and size use text_enable in both cases.
		 */
		public void bindView( viewHolder hold, int pos)
	    {
			if(hold != null)
			{
				SolranoRomEntity item = (SolranoRomEntity)this.getItem(pos);
				if(item != null)
				{
					if(item.getmChoose() == 1)
					{
						hold.mItemView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.radio_enable));
						hold.mRomZipName.setTextColor(mContext.getResources().getColor(R.color.btn_click_color));
	                    hold.mRomZipDate.setTextColor(mContext.getResources().getColor(R.color.text_enable));
	              	    hold.mRomZipSize.setTextColor(mContext.getResources().getColor(R.color.text_enable));
					}
					else
					{
						hold.mItemView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.transparent));
						hold.mRomZipName.setTextColor(mContext.getResources().getColor(R.color.black));
	                    hold.mRomZipDate.setTextColor(mContext.getResources().getColor(R.color.text_enable));
	              	    hold.mRomZipSize.setTextColor(mContext.getResources().getColor(R.color.text_enable));
					}
					hold.mRomZipName.setText(item.getmFileName());
					hold.mRomZipDate.setText(item.getmFileCreateDate());
					hold.mRomZipSize.setText(item.getmFileSize());
				}
			}	
	    }
	    
		/**
		 * Uses the holder pattern: a new row is inflated, has its child views looked up once and
		 * stored as the tag, and a recycled row reuses that tag.
		 */
		public View getView(int pos, View convertView, ViewGroup parent)
		{
			if(convertView == null)
			{
				if(mLayoutInflater != null)
				{
				   convertView = mLayoutInflater.inflate(R.layout.one_key_choose_room_item, null);
				   viewHolder holder = new viewHolder();

			       holder.mItemView = convertView.findViewById(R.id.one_key_tool_rom_item);
			       holder.mRomZipIcon = (ImageView)convertView.findViewById(R.id.one_key_tool_zip_icon);
			       holder.mRomZipName = (TextView)convertView.findViewById(R.id.one_key_tool_zip_name);
			
			       holder.mRomZipDate = (TextView)convertView.findViewById(R.id.one_key_tool_zip_date);
			       holder.mRomZipSize = (TextView)convertView.findViewById(R.id.one_key_tool_zip_size);
			
				   convertView.setTag(holder);
				   bindView( holder,pos);
				}
			}
			else
			{
		  	  viewHolder hold = (viewHolder)convertView.getTag();
		  	  bindView( hold,pos);
			}
			return convertView;
		}
		class viewHolder
		{
			private View mItemView;
			private ImageView mRomZipIcon;
			private TextView mRomZipName;
			private TextView mRomZipDate;
			private TextView mRomZipSize;
		}
	}

	/**
	 * Gives the base class access to the handler that drives the scan and list updates.
	 */
	@Override
	public Handler getHandler(){
		return mHandler;
	}
}
