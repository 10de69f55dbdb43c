/*
 * Shows a paged, filterable list of flash packages fetched from a server and lets the user queue
 * one of them for download. onCreate builds the views and starts MainAsyncTask, which posts the
 * page number, page size, sort type, system version filter and phone id, parses the returned
 * record array into RomEntity items and then, on the UI thread, replaces or extends romList behind
 * RomAdpter. CurrentPage, mSortType, mOsVersion, isNeedRefreshData and isLoddingData are shared by
 * the footer button, the popup menu, MainHandler and the task. Every reload goes through loadData,
 * and loadData starts nothing while a load is running. Failures and empty results reach
 * MainHandler as messages that swap the list for an error panel.
 */
package com.android.solrano;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.solrano.download.DownLoadDBHelper;
import com.android.solrano.download.DownLoadManager;
import com.android.solrano.download.DownLoadTask;
import com.android.solrano.entity.PhoneDetailEntity;
import com.android.solrano.entity.RomEntity;
import com.android.solrano.mutidownLoad.MutiDownLoadManager;
import com.android.solrano.util.AsyncBitmapLoader;
import com.android.solrano.util.DownLoadUtil;
import com.android.solrano.util.ImageDownloader;
import com.android.solrano.util.LogUtil;
import com.android.solrano.util.SystemUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一键救机-下载中心
 * 
 */
public class SolranoDownLoadCenterActivity extends SolranoBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * 网络错误消息常量
	 */
	private final int MSG_NETWORK_ERROR_EVENT = 1;

	/**
	 * 数据更新常量
	 */
	private final int MSG_UPDATE_DATA_EVENT = 2;

	/**
	 * 数据加载失败标志
	 */
	private final int MSG_UPDATE_EMPTY_EVENT = 3;
	/**
	 * 刷机包列表接口
	 */
	private final String ROM_AIP = "http://romserver.example/client/interface.ashx?act=romlist";
	/**
	 * 请求数据的分页大小
	 */
	private final int PAGESIZE = 10;

	/**
	 * Header bar under which showPopMenu drops the filter popup.
	 */
	private View mDownLoadCenterHeadView = null;
	/**
	 * 下载中心头部更多View
	 */
	private View mDownLoadCenterHeadViewMore = null;
	/**
	 * Arrow icon in the header; onClick swaps its image when the popup opens, and the dismiss
	 * listener swaps it back.
	 */
	private ImageView mDownLoadMore = null;
	/**
	 * 搜索刷机包Button
	 */
	private View mSearchRom = null;
	/**
	 * 排序TextView 默认是最新
	 */
	private TextView mSortTextView = null;
	/**
	 * 系统版本TextView 默认是全部
	 */
	private TextView mOsTextView = null;
	/**
	 * rom列表
	 */
	private ListView mRomList = null;
	/**
	 * 网络失败View
	 */
	private View downLoadError = null;

	/**
	 * 前往网络设置
	 */
	private Button mGotoNetWorkView = null;

	/**
	 * loading view
	 */
	private View mLoddingView = null;
	/**
	 * 加载更多view
	 */
	private View mDownLoadGetMore;
	/**
	 * 排序类型 1是最新 2 是最热
	 */
	private int mSortType = 1;
	/**
	 * 版本类型 1是全部 2 2.x 3 4.x
	 */
	private int mOsVersion = 1;
	/**
	 * 当前的数据页
	 */
	private int CurrentPage = 1;

	/**
	 * 上下文
	 */
	private Context mContext;

	/**
	 * listAdapter数据源
	 */
	private ArrayList<RomEntity> romList = null;

	/**
	 * 主线程Handler
	 */
	MainHandler mMainHandler = null;
	/**
	 * 是否需要刷新数据,比如切换排序的时候 或者切换系统版本的时候
	 */
	private boolean isNeedRefreshData = false;

	/**
	 * True from onPreExecute until onPostExecute or onCancelled. loadData, the footer click and
	 * the network messages check it so that only one request runs at a time.
	 */
	private boolean isLoddingData = false;

	/**
	 * 是否移除了
	 */
	private boolean isRemoved = false;
	/**
	 * 下载中心本地测试
	 */
	public static String DownLoadTestPath = SystemUtil.getSolranoBaseSDCardPath()
			+ "/solrano/download";
	/**
	 * 向下提示框Pop
	 */
	private PopupWindow mPw = null;

	/**
	 * Fetched once in onCreate and used both for the footer view and for every list row.
	 */
	private LayoutInflater mLayoutInflater;
	/**
	 * 手机Id
	 */
	private String mPhoneId = null;

	/**
	 * The order matters: the handler must exist before the task can post to it, and init_UI
	 * attaches the adapter before romList is created. That is why the adapter's getCount and
	 * getItem check romList for null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.one_key_tool_downloadcenter_main);

		mSortType = 1;
		mOsVersion = 1;

		mContext = this;
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mMainHandler = new MainHandler();

		// The application's phone entity gives a first value for mPhoneId. The background task may
		// replace it before it builds the request.
		PhoneDetailEntity item = ((SolranoApplication) getApplication())
				.getmPhoneDetailEntity();
		if (item != null) {
			mPhoneId = "" + item.getPid();
		}
		// 初始化UI
		init_UI();
		// 更新最新/2.x状态
		update_sort_os_view();

		romList = new ArrayList<RomEntity>();
		// 加载数据
		loadData();
	}

	/**
	 * Returns at once while a load is running, so repeated taps or a network message during a
	 * request start no second task. execute runs onPreExecute straight away on this thread, so the
	 * flag is already set when the call returns.
	 */
	public void loadData() {
		if (isLoddingData) {
			return;
		}
		MainAsyncTask myTask = new MainAsyncTask();
		myTask.execute("downLoadromList");
	}

	public void init_UI() {
		mSearchRom = findViewById(R.id.one_key_tool_search_rom);
		if (mSearchRom != null) {
			mSearchRom.setOnClickListener(this);
		}
		mLoddingView = findViewById(R.id.one_key_lodding_message);

		mDownLoadCenterHeadView = findViewById(R.id.one_key_download_head);
		mDownLoadCenterHeadViewMore = findViewById(R.id.one_key_tool_rom_more);
		if (mDownLoadCenterHeadViewMore != null) {
			mDownLoadCenterHeadViewMore.setOnClickListener(this);
		}
		mDownLoadMore = (ImageView) findViewById(R.id.one_key_tool_more_icon);
		mSortTextView = (TextView) findViewById(R.id.one_key_tool_down_load_sort_text);
		mOsTextView = (TextView) findViewById(R.id.one_key_tool_down_load_os_text);

		mRomList = (ListView) findViewById(R.id.one_key_tool_rom_list);

		downLoadError = findViewById(R.id.one_key_down_errview);
		mGotoNetWorkView = (Button) findViewById(R.id.one_key_tool_goto_network_set);
		if (mGotoNetWorkView != null) {
			mGotoNetWorkView.setOnClickListener(this);
		}

		// The "load more" footer is inflated here rather than taken from the layout, because
		// onPostExecute adds it to the list and removes it again as pages come in.
		mDownLoadGetMore = mLayoutInflater.inflate(
				R.layout.one_key_tool_rom_bottom, null);

		mDownLoadGetMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (v != null) {
					TextView p = (TextView) v
							.findViewById(R.id.one_key_tool_loading_text);
					// Both the loading flag and the footer's own label are checked. While the
					// label reads "loading", further taps are ignored even before the task has set
					// the flag.
					if (isLoddingData || (p.getText() != null
							&& mContext.getString(
									R.string.one_key_tool_down_loading).equals(
									p.getText()))) {
						return;
					} else {
						if (p != null) {
							p.setText(mContext
									.getString(R.string.one_key_tool_down_loading));
						}
						// The page is advanced before the request, so the task asks for the next
						// page. For example, after a first page of 10 rows a tap requests page 2,
						// and onPostExecute appends it because CurrentPage is no longer 1.
						CurrentPage = CurrentPage + 1;
						loadData();
					}

				}
			}
		});
		// The footer starts attached, so isRemoved starts false. onPostExecute uses the flag to
		// know whether the footer has to be added back.
		isRemoved = false;
		mRomList.addFooterView(mDownLoadGetMore);

		mRomAdpter = new RomAdpter();
		mRomList.setAdapter(mRomAdpter);
		mRomList.setOnItemClickListener(this);
	}

	/**
	 * Only the value 1 selects "new" and "all". Any other sort value shows "hot", and any version
	 * other than 1 or 2 shows the 4.x label.
	 */
	public void update_sort_os_view() {
		if (mSortType == 1) {
			if (mSortTextView != null) {
				mSortTextView
						.setText(R.string.one_key_tool_root_download_new);
			}
		} else {
			if (mSortTextView != null) {
				mSortTextView
						.setText(R.string.one_key_tool_root_download_hot);
			}
		}

		if (mOsVersion == 1) {
			if (mOsTextView != null) {
				mOsTextView.setText(R.string.one_key_tool_root_download_all);
			}
		} else if (mOsVersion == 2) {
			if (mOsTextView != null) {
				mOsTextView.setText(R.string.one_key_tool_root_download_2X);
			}
		} else {
			if (mOsTextView != null) {
				mOsTextView.setText(R.string.one_key_tool_root_download_4X);
			}
		}
	}

	/**
	 * 初始化PopView
	 */
	public void init_pop_view(final View v) {
		if (v != null) {
			// One listener serves all five popup entries. The two sort entries set mSortType, and
			// the three version entries set mOsVersion to 1, 2 or 3. Any tap, even on an unmatched
			// id, closes the popup and reloads from page 1 with isNeedRefreshData set, so the old
			// rows are cleared.
			class clickListen implements View.OnClickListener {
				@Override
				public void onClick(View v) {
					if (v != null) {
						int id = v.getId();
						switch (id) {
						case R.id.down_load_click_1: {
							mSortType = 1;
						}
							break;
						case R.id.down_load_click_2: {
							mSortType = 2;
						}
							break;
						case R.id.down_load_all: {
							mOsVersion = 1;
						}
							break;
						case R.id.down_load_2x: {
							mOsVersion = 2;
						}
							break;
						case R.id.down_load_4x: {
							mOsVersion = 3;
						}
							break;
						}
						if (mPw != null) {
							if (mPw.isShowing()) {
								mPw.dismiss();
							}
						}
						isNeedRefreshData = true;
						CurrentPage = 1;
						loadData();
					}
				}
			}
			clickListen listen = new clickListen();
			View click1 = v.findViewById(R.id.down_load_click_1);
			if (click1 != null) {
				click1.setOnClickListener(listen);
			}

			View click2 = v.findViewById(R.id.down_load_click_2);
			if (click2 != null) {
				click2.setOnClickListener(listen);
			}

			View click3 = v.findViewById(R.id.down_load_all);
			if (click3 != null) {
				click3.setOnClickListener(listen);
			}

			View click4 = v.findViewById(R.id.down_load_2x);
			if (click4 != null) {
				click4.setOnClickListener(listen);
			}

			View click5 = v.findViewById(R.id.down_load_4x);
			if (click5 != null) {
				click5.setOnClickListener(listen);
			}

			TextView down_load_text_1 = (TextView) v
					.findViewById(R.id.down_load_text_1);
			TextView down_load_text_2 = (TextView) v
					.findViewById(R.id.down_load_text_2);
			View down_load_view_1 = v.findViewById(R.id.down_load_view_1);
			View down_load_view_2 = v.findViewById(R.id.down_load_view_2);
			// Highlights the current sort choice by colouring its text and its underline view, and
			// makes the other underline transparent.
			if (mSortType == 1) {
				if (down_load_text_1 != null) {
					down_load_text_1.setTextColor(getResources().getColor(
							R.color.btn_click_color));
				}
				if (down_load_text_2 != null) {
					down_load_text_2.setTextColor(getResources().getColor(
							R.color.text_enable));
				}
				if (down_load_view_1 != null) {
					down_load_view_1.setBackgroundColor(getResources()
							.getColor(R.color.btn_click_color));
				}
				if (down_load_view_2 != null) {
					down_load_view_2
							.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				}
			} else {
				if (down_load_text_1 != null) {
					down_load_text_1.setTextColor(getResources().getColor(
							R.color.text_enable));
				}
				if (down_load_text_2 != null) {
					down_load_text_2.setTextColor(getResources().getColor(
							R.color.btn_click_color));

				}

				if (down_load_view_1 != null) {
					down_load_view_1.setBackgroundColor(getResources()
							.getColor(android.R.color.transparent));
				}
				if (down_load_view_2 != null) {
					down_load_view_2.setBackgroundColor(getResources()
							.getColor(R.color.btn_click_color));
				}
			}

			TextView down_load_all = (TextView) v
					.findViewById(R.id.down_load_all);
			TextView down_load_2x = (TextView) v.findViewById(R.id.down_load_2x);
			TextView down_load_4x = (TextView) v.findViewById(R.id.down_load_4x);

			// Highlights the current version choice with a filled background and the chosen text
			// colour. The other two get a transparent background and the normal text colour.
			if (mOsVersion == 1) {
				if (down_load_all != null) {
					down_load_all.setBackgroundColor(getResources().getColor(
							R.color.btn_click_color));
					down_load_all.setTextColor(getResources().getColor(
							R.color.pop_text_choose_color));
				}

				if (down_load_2x != null) {
					down_load_2x.setBackgroundColor(getResources().getColor(
							android.R.color.transparent));
					down_load_2x.setTextColor(getResources().getColor(
							R.color.text_enable));
				}
				if (down_load_4x != null) {
					down_load_4x.setBackgroundColor(getResources().getColor(
							android.R.color.transparent));
					down_load_4x.setTextColor(getResources().getColor(
							R.color.text_enable));
				}
			} else if (mOsVersion == 2) {
				if (down_load_all != null) {
					down_load_all.setBackgroundColor(getResources().getColor(
							android.R.color.transparent));
					down_load_all.setTextColor(getResources().getColor(
							R.color.text_enable));
				}
				if (down_load_2x != null) {
					down_load_2x.setBackgroundColor(getResources().getColor(
							R.color.btn_click_color));
					down_load_2x.setTextColor(getResources().getColor(
							R.color.pop_text_choose_color));
				}
				if (down_load_4x != null) {
					down_load_4x.setBackgroundColor(getResources().getColor(
							android.R.color.transparent));
					down_load_4x.setTextColor(getResources().getColor(
							R.color.text_enable));
				}
			} else {
				if (down_load_all != null) {
					down_load_all.setBackgroundColor(getResources().getColor(
							android.R.color.transparent));
					down_load_all.setTextColor(getResources().getColor(
							R.color.text_enable));
				}
				if (down_load_2x != null) {
					down_load_2x.setBackgroundColor(getResources().getColor(
							android.R.color.transparent));
					down_load_2x.setTextColor(getResources().getColor(
							R.color.text_enable));
				}
				if (down_load_4x != null) {
					down_load_4x.setBackgroundColor(getResources().getColor(
							R.color.btn_click_color));
					down_load_4x.setTextColor(getResources().getColor(
							R.color.pop_text_choose_color));
				}
			}
		}
	}

	/**
	 * 显示刷机包向下提示PopView
	 */
	public void showPopMenu() {
		// A new popup and a new menu view are built on every call, so init_pop_view always shows
		// the current filter values.
		View menuView = ((LayoutInflater) (this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))).inflate(
				R.layout.pop_menu_main, null);
		init_pop_view(menuView);

		// The popup is focusable, the last constructor argument, and it is not closed by outside
		// touches. It closes when an entry is tapped, which dismisses it, or by whatever the
		// focusable popup itself handles.
		mPw = new PopupWindow(menuView, WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT, true);
		mPw.setBackgroundDrawable(new ColorDrawable(0xffffffff));
		mPw.setOutsideTouchable(false);
		mPw.showAsDropDown(mDownLoadCenterHeadView);
		// When the popup closes, the arrow icon is restored and the header labels are refreshed.
		// An entry tap has already changed mSortType or mOsVersion by then.
		mPw.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (mDownLoadMore != null) {
					mDownLoadMore.setImageDrawable(getResources().getDrawable(
							R.drawable.y45));
				}
				// 更新显示
				update_sort_os_view();
			}

		});
		mPw.update();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			switch (id) {
			// Swaps the arrow icon before opening the menu. The dismiss listener swaps it back.
			case R.id.one_key_tool_rom_more: {
				if (mDownLoadMore != null) {
					mDownLoadMore.setImageDrawable(getResources().getDrawable(
							R.drawable.y46));
				}
				// 显示向下提示菜单
				showPopMenu();
			}
				break;
			case R.id.one_key_tool_search_rom: {
				// 跳转到搜索刷机包Activity
				Intent i = new Intent(mContext, SolranoSearchActivity.class);
				mContext.startActivity(i);
			}
				break;
			case R.id.one_key_tool_goto_network_set: {
				// Opens the system Wi-Fi settings screen through its intent action string.
				Intent wifiSettingsIntent = new Intent(
						"android.settings.WIFI_SETTINGS");
				startActivity(wifiSettingsIntent);
			}
				break;
			}
		}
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

	private RomAdpter mRomAdpter;

	/**
	 * Binds romList to list rows and starts a download from a row's button. Each row's image is
	 * loaded through ImageDownloader.
	 */
	class RomAdpter extends BaseAdapter {
		private Bitmap mBitMap = null;
		private AsyncBitmapLoader asyncBitmapLoader = AsyncBitmapLoader
				.getInstance();
		private ImageDownloader mImageDownloader = new ImageDownloader(mContext);

		public RomAdpter() {
		}

		@Override
		public int getCount() {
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
		 * The download listener is set again on every bind, and it reads the item by position when
		 * clicked. A recycled row therefore always acts on the entry it currently shows.
		 */
		public void bindView(viewHolder hold, final int position) {
			if (hold != null) {
				RomEntity item = (RomEntity) getItem(position);
				if (item != null) {
					hold.mRomName.setText(item.getRomname());
					hold.mRomDate.setText(item.getWritetime());
					hold.mRomSize.setText(SystemUtil.formatFileSize(item
							.getFilelength()));
					hold.mRomVersion.setText(item.getSysvsname());
					// The score is shown doubled. For example, a score of 4.5 is displayed as
					// "9.0".
					hold.mRomScore.setText("" + item.getScore() * 2.0);
					// A failed image download is only logged, so the rest of the row is still
					// bound.
					try {
						mImageDownloader.download(item.getImg(),
								hold.mRompic);
					} catch (Exception e) {
						e.printStackTrace();
					}
					hold.mRomDownLoad.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DownLoadManager downManage = DownLoadManager
									.getInstance(mContext
											.getApplicationContext());
							RomEntity item = (RomEntity) getItem(position);
							// A package that already exists is refused with a toast. Otherwise a
							// new download is allowed only when DownLoadManager's download list is
							// empty, so this screen never starts a second download while one is in
							// progress.
							if (downManage.isExistRom(item.getRomid())) {
								// 单个Rom存在
								Toast.makeText(
										mContext,
										mContext.getString(R.string.one_key_tool_rom_exist_text),
										Toast.LENGTH_LONG).show();
							} else {
								// 单个Rom不存在
								// 判断是否有下载任务正在下载，有的话直接弹出提示开启下载中任务
								if (DownLoadManager.getmDownLoadList().size() > 0) {
									// 存在下载任务，无法操作
									Toast.makeText(
											mContext,
											mContext.getString(R.string.one_key_tool_downLoad_tips),
											Toast.LENGTH_LONG).show();
								} else {
									// The task is created in the DOWNLOADING state from the
									// package's id, url, name, size, date, image and version, with
									// a final argument of 0L.
									DownLoadTask task = new DownLoadTask(
											DownLoadDBHelper
													.getInstance(mContext),
											DownLoadTask.DOWNLOADING,
											item.getRomid(), item.getRomurl(),
											item.getRomname(),
											item.getFilelength(),
											item.getWritetime(), item.getImg(),
											item.getSysvsname(), 0L);
									downManage.excuteTask(task);

									MutiDownLoadManager mutiDownLoad = MutiDownLoadManager
											.getInstance();

									// The file transfer itself is handed to MutiDownLoadManager.
									// It writes to DownLoadTestPath as "<romid>.zip" and runs on
									// the same executor as DownLoadManager.
									mutiDownLoad
											.addNewMutiDownLoadTask(
													DownLoadTestPath,
													task.getRomId() + ".zip",
													task.getRomUrl(),
													mContext, downManage.getExecutor(), getApplication());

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
		public View getView(int position, View convertView, ViewGroup parent) {
			// The holder is kept in the row's tag, so a recycled row reuses its looked-up child
			// views instead of calling findViewById again.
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
				convertView.setTag(hold);
			} else {
				hold = (viewHolder) convertView.getTag();
			}
			bindView(hold, position);
			return convertView;
		}
	}

	/**
	 * Holds one row's child views between getView calls.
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


	/**
	 * Loads one page of packages. The request is built from the current filters, the HTTP post and
	 * JSON parsing run off the UI thread, and the list is merged on the UI thread.
	 */
	class MainAsyncTask extends AsyncTask<String, Integer, ArrayList<RomEntity>> {
		@Override
		protected ArrayList<RomEntity> doInBackground(String... params) {
			// The request carries the device id as "cname", the page number and size, and the
			// version filter as "sysvsid", which is empty for all, "2.x" or "4.x". It also carries
			// the numeric sort type, an empty search key and the phone id as "pid", which is empty
			// when none is known.
			String deviceId = SystemUtil.getDeviceID(SolranoDownLoadCenterActivity.this);
			ArrayList<RomEntity> newRomList = new ArrayList<RomEntity>();

			List<NameValuePair> listParm = new ArrayList<NameValuePair>();

			// A non-null phone entity from SystemUtil replaces the value taken from the
			// application in onCreate.
			PhoneDetailEntity entity = SystemUtil
					.getPhoneId(SolranoDownLoadCenterActivity.this);
			if (entity != null) {
				mPhoneId = "" + entity.getPid();
			}

			org.json.JSONObject jo = null;
			JSONArray nameList = null;
			listParm.add(new BasicNameValuePair("cname", deviceId));
			listParm.add(new BasicNameValuePair("p", "" + CurrentPage));
			listParm.add(new BasicNameValuePair("pagesize", "" + PAGESIZE));
			if (mOsVersion == 1) {
				listParm.add(new BasicNameValuePair("sysvsid", ""));
			} else if (mOsVersion == 2) {
				listParm.add(new BasicNameValuePair("sysvsid", "2.x"));
			} else {
				listParm.add(new BasicNameValuePair("sysvsid", "4.x"));
			}

			listParm.add(new BasicNameValuePair("sorttype", "" + mSortType));
			listParm.add(new BasicNameValuePair("searchkey", ""));
			if (mPhoneId != null) {
				listParm.add(new BasicNameValuePair("pid", mPhoneId));
			} else {
				listParm.add(new BasicNameValuePair("pid", ""));
			}

			try {
				String result = DownLoadUtil.doHttpost(ROM_AIP, listParm);
				// Each element of "record" is turned into a RomEntity by setValus. If the post
				// returns null, the empty list falls through to the final return, and
				// onPostExecute then treats it as a short last page.
				if (result != null) {
					jo = new org.json.JSONObject(result);
					nameList = jo.getJSONArray("record");
					int length = nameList.length();
					for (int i = 0; i < length; i++) {
						JSONObject o = (JSONObject) nameList.get(i);
						RomEntity item = new RomEntity();
						item.setValus(o);
						LogUtil.writeLog("第" + (i + 1) + "条 romId = " + item.getRomid()
								+ " romName = " + item.getRomname() + " " + "第"
								+ CurrentPage + "页 " + "接受数据共" + PAGESIZE
								+ "条");
						newRomList.add(item);
					}
					return newRomList;
				}
			} catch (org.json.JSONException e) {
				// Malformed JSON or a missing "record" array shows the empty-data panel. Any other
				// exception shows the network error panel. Both return null, so onPostExecute
				// leaves romList unchanged. MainHandler was created on the UI thread, so these
				// messages are handled there.
				Message msg = mMainHandler.obtainMessage(MSG_UPDATE_EMPTY_EVENT);
				mMainHandler.sendMessage(msg);
				newRomList = null;
			} catch (Exception e) {
				Message msg = mMainHandler
						.obtainMessage(MSG_NETWORK_ERROR_EVENT);
				mMainHandler.sendMessage(msg);
				e.printStackTrace();
				newRomList = null;
			}
			return newRomList;
		}

		/**
		 * Disables the header "more" button for the duration of the load, so the filters cannot
		 * change while a request is running.
		 */
		@Override
		/**
		 * 此方法会先于doInBackground(param...)执行，重写此方法来实现对UI的初始化操作。
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			if (mDownLoadCenterHeadViewMore != null) {
				mDownLoadCenterHeadViewMore.setEnabled(false);
			}
			isLoddingData = true;
		}

		/**
		 * Restores the footer label, the loading view, the header button and the loading flag, as
		 * onPostExecute does, but leaves the list data untouched.
		 */
		@Override
		/**
		 * 当此方法被调用，说明异步任务不再执行，该方法处理过程与onPostExecute是互斥的
		 */
		protected void onCancelled() {
			super.onCancelled();
			if (mDownLoadCenterHeadViewMore != null) {
				mDownLoadCenterHeadViewMore.setEnabled(true);
			}
			TextView p = (TextView) mDownLoadGetMore
					.findViewById(R.id.one_key_tool_loading_text);
			if (p != null) {
				p.setText(mContext
						.getString(R.string.one_key_tool_down_load_getmore));
			}
			if (mLoddingView != null) {
				mLoddingView.setVisibility(View.GONE);
			}
			isLoddingData = false;
		}

		@Override
		/**
		 * 该方法会在doInBackground(param...)完成后执行
		 */
		protected void onPostExecute(ArrayList<RomEntity> result) {
			super.onPostExecute(result);
			TextView p = (TextView) mDownLoadGetMore
					.findViewById(R.id.one_key_tool_loading_text);
			if (p != null) {
				p.setText(mContext
						.getString(R.string.one_key_tool_down_load_getmore));
			}
			if (mLoddingView != null) {
				mLoddingView.setVisibility(View.GONE);
			}
			if (result != null) {
				// A page shorter than PAGESIZE is taken as the last page, and the footer is hidden
				// and removed. For example, 4 results on page 2 remove it. isRemoved is ORed, so
				// it stays true until a full page of 10 re-adds the footer.
				if (result.size() < PAGESIZE) {
					mDownLoadGetMore.setVisibility(View.GONE);
					isRemoved |= mRomList.removeFooterView(mDownLoadGetMore);
				} else {
					if (isRemoved) {
						mRomList.addFooterView(mDownLoadGetMore);
						isRemoved = false;
					}
					mDownLoadGetMore.setVisibility(View.VISIBLE);
				}
				// A filter change or a reload of page 1 replaces the rows. Any other page is
				// appended, so pages 1 and 2 of 10 and 4 rows give 14 rows.
				if (isNeedRefreshData || CurrentPage == 1) {
					romList.clear();
					isNeedRefreshData = false;
				}
				for (RomEntity temp : result) {
					romList.add(temp);
				}
				if (mRomAdpter != null) {
					mRomAdpter.notifyDataSetChanged();
				}

				// The list is shown and the error panel hidden through the handler, the same path
				// the failure messages take.
				Message msg = mMainHandler.obtainMessage(MSG_UPDATE_DATA_EVENT);
				mMainHandler.sendMessage(msg);
			}
			// Re-enables the header button and clears the flag on every result, including null, so
			// a failed load does not block later ones.
			if (mDownLoadCenterHeadViewMore != null) {
				mDownLoadCenterHeadViewMore.setEnabled(true);
			}
			isLoddingData = false;
		}
	}

	/**
	 * Created in onCreate on the UI thread, so messages posted from the background task are
	 * handled here on that thread. The "no network" and "network error" cases show the same panel
	 * with the settings button. The empty-data case hides that button and shows the empty texts.
	 */
	class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				switch (msg.what) {
				case MSG_NETWORK_NONE: {
					if (mRomList != null) {
						mRomList.setVisibility(View.GONE);
					}
					if (mLoddingView != null) {
						mLoddingView.setVisibility(View.GONE);
					}
					if (downLoadError != null) {
						downLoadError.setVisibility(View.VISIBLE);
						downLoadError.findViewById(
								R.id.one_key_tool_goto_network_set)
								.setVisibility(View.VISIBLE);
						TextView v = (TextView) downLoadError
								.findViewById(R.id.error_text_1);
						if (v != null) {
							v.setText(mContext
									.getString(R.string.one_key_tool_down_network_tips));
						}
						TextView v1 = (TextView) downLoadError
								.findViewById(R.id.error_text_2);
						if (v1 != null) {
							v1.setText(mContext
									.getString(R.string.one_key_tool_down_network_setting));
						}
					}
				}
					break;
				case MSG_UPDATE_DATA_EVENT: {
					if (mRomList != null) {
						mRomList.setVisibility(View.VISIBLE);
					}
					if (downLoadError != null) {
						downLoadError.setVisibility(View.GONE);
					}
					if (mLoddingView != null) {
						mLoddingView.setVisibility(View.GONE);
					}
				}
					break;
				case MSG_UPDATE_EMPTY_EVENT: {
					if (mRomList != null) {
						mRomList.setVisibility(View.GONE);
					}
					if (mLoddingView != null) {
						mLoddingView.setVisibility(View.GONE);
					}
					if (downLoadError != null) {
						downLoadError.setVisibility(View.VISIBLE);
						downLoadError.findViewById(
								R.id.one_key_tool_goto_network_set)
								.setVisibility(View.GONE);
						TextView v = (TextView) downLoadError
								.findViewById(R.id.error_text_1);
						if (v != null) {
							v.setText(mContext
									.getString(R.string.one_key_tool_rom_data_empty_1));
						}
						TextView v1 = (TextView) downLoadError
								.findViewById(R.id.error_text_2);
						if (v1 != null) {
							v1.setText(mContext
									.getString(R.string.one_key_tool_rom_data_empty_2));
						}
					}
				}
					break;
				case MSG_NETWORK_ERROR_EVENT: {
					if (mRomList != null) {
						mRomList.setVisibility(View.GONE);
					}
					if (mLoddingView != null) {
						mLoddingView.setVisibility(View.GONE);
					}
					if (downLoadError != null) {
						downLoadError.setVisibility(View.VISIBLE);
						downLoadError.findViewById(
								R.id.one_key_tool_goto_network_set)
								.setVisibility(View.VISIBLE);
						TextView v = (TextView) downLoadError
								.findViewById(R.id.error_text_1);
						if (v != null) {
							v.setText(mContext
									.getString(R.string.one_key_tool_down_network_tips));
						}
						TextView v1 = (TextView) downLoadError
								.findViewById(R.id.error_text_2);
						if (v1 != null) {
							v1.setText(mContext
									.getString(R.string.one_key_tool_down_network_setting));
						}
					}
				}
					break;
				// A mobile or Wi-Fi message reloads from page 1 and replaces the rows, unless a
				// load is already running, in which case the message is dropped.
				case MSG_NETWORK_MOBILE:
				case MSG_NETWORK_WIFI: {
					if (isLoddingData) {
						return;
					}
					isNeedRefreshData = true;
					CurrentPage = 1;
					loadData();
				}
					break;
				}
			}
		}
	}

	/**
	 * The footer sits after the last item, at position romList.size(), so the bound check keeps a
	 * tap on it from opening a detail screen.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position < romList.size()) {
			RomEntity item = romList.get(position);
			if (item != null) {
				Intent i = new Intent(this, RomDetailActivity.class);
				i.putExtra("romId", item.getRomid());
				mContext.startActivity(i);
			}
		}
	}

	/**
	 * Exposes the same handler that the background task posts to, so messages sent through
	 * getHandler reach the same message cases.
	 */
	@Override
	public Handler getHandler() {
		return mMainHandler;
	}
	
	/**
	 * Back sends the user to the home screen and leaves this activity in place. If the standard
	 * home intent fails, a launcher activity is started by explicit class name. A failure of that
	 * fallback is ignored, so the key then does nothing.
	 */
	@Override
	public void onBackPressed() {
		try {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
		} catch (Exception e) {
			try {
				Intent mHomeIntent = new Intent(Intent.ACTION_MAIN, null);
				mHomeIntent.putExtra("GOHOME", "GOHOME");
				mHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); 
				mHomeIntent.setClassName("com.android.launcher", "com.android.launcher.HomeScreen");
				startActivity(mHomeIntent); 
			}catch (Exception e1) {
			}
			
		}
	}
	
}
