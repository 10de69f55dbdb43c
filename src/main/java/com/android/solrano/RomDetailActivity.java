/*
 * Shows the detail screen for one ROM, whose id arrives as an int intent extra. Three AsyncTasks
 * post to the same endpoint with different typeid values to load the ROM record, a page of user
 * messages and the preview image URLs, and their results are bound on the UI thread through
 * MainHandler or onPostExecute. mViewType (1 details, 2 pictures, 3 messages) selects the panel
 * that updateView shows. A Timer task advances the picture gallery every 5 seconds, and onPause,
 * onResume and a helper thread pause and wake it through shared flags. Users can rate with
 * cumulative checkboxes, post a comment, or queue the ROM for download.
 */
package com.android.solrano;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.solrano.download.DownLoadDBHelper;
import com.android.solrano.download.DownLoadManager;
import com.android.solrano.download.DownLoadTask;
import com.android.solrano.entity.RomEntity;
import com.android.solrano.entity.RomUriEntity;
import com.android.solrano.entity.UserMessageUntity;
import com.android.solrano.entity.UserMessgaeResult;
import com.android.solrano.mutidownLoad.MutiDownLoadManager;
import com.android.solrano.util.DownLoadUtil;
import com.android.solrano.util.ImageDownloader;
import com.android.solrano.util.SystemUtil;
import com.android.solrano.view.GuideGallery;
import com.android.solrano.view.ImageAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class RomDetailActivity extends SolranoBaseActivity implements
		OnClickListener {

	/**
	 * Set to this activity in onCreate and used wherever a Context is needed, including inside the
	 * inner classes.
	 */
	private Context mContext;

	/* rom detail header view start */
	private View mBackView;

	private View mSearchView;

	private ImageView mRompic;

	private TextView mRomName;

	private TextView mRomDate;

	private TextView mRomSize;

	private TextView mRomVersion;

	private Button mRomDownLoad;

	private EditText mRomMessageEdit;

	private Button mSendMessage;

	private View mMainLine;

	private View mRom_bottom_view;

	/* rom detail header view end */

	/* main view start */
	private View mROmDetailMessageMain = null;

	private TextView mROmDetailMessageMainText = null;

	private View mROmDetailMessageMainTextView = null;

	private View mROmDetailPicMain = null;

	private TextView mROmDetailPicMainText = null;

	private View mROmDetailPicMainView = null;

	private View mRom_detail_message_main = null;

	private View mROmDetailUserMain = null;

	private TextView mROmDetailUserMainText = null;

	private View mROmDetailUserMainView = null;

	/* main view end */

	/* rom detail message view start */
	private ListView mMessageList;

	private View mScorllView = null;

	private TextView mRomDetaiMessage = null;

	private CheckBox mRomDetailScoreView1;

	private CheckBox mRomDetailScoreView2;

	private CheckBox mRomDetailScoreView3;

	private CheckBox mRomDetailScoreView4;

	private CheckBox mRomDetailScoreView5;

	/**
	 * Selected tab: 1 shows the details text, 2 the picture gallery, and any other value (3 in
	 * practice) the user messages and compose box; updateView reads it.
	 */
	private int mViewType;
	/* rom detail message view end */

	private View mRomDetailView = null;

	/* rom detail pic view start */

	private View mRomPicMainView = null;

	private TextView mUserMessageView = null;

	public GuideGallery images_ga;

	private View mRomPicGalleryView = null;

	private TextView mRomPicEmptyView = null;

	/* rom detail pic view end */

	private View mEmptyView;

	private View mRomMainView;

	private LayoutInflater mLayoutInflater = null;

	/**
	 * What codes handled by MainHandler; MSG_UPDATE_ROM_EVENT and MSG_UPDATE_ROM_ERROR_EVENT are
	 * also the argument values that updateMainView accepts.
	 */
	private final int MSG_UPDATE_ROM_EVENT = 1;

	private final int MSG_UPDATE_ROM_ERROR_EVENT = 2;

	/**
	 * Posted by ImageTimerTask with the next gallery index in the "pos" bundle entry.
	 */
	private final int MSG_UPDATE_ROM_PIC_EVENT = 3;

	private MainHandler mHandler = null;

	/**
	 * Stays 0 when the intent carries no "romId" extra; all three load tasks and SendMessageTask
	 * send it to the server.
	 */
	private int romId = 0;

	private UserMessageAdper mUserMessageAdper;

	private RomEntity mRomEntity;

	private ImageDownloader mImageDownloader;

	/**
	 * Accumulates every page of user messages in arrival order; the adapter reads it directly, so
	 * each change needs notifyDataSetChanged.
	 */
	private List<UserMessageUntity> userListData = null;

	/**
	 * One-based page number sent as "p"; the list scroll listener increments it and ShowToast
	 * resets it to 1 after a successful post.
	 */
	private int currentPage = 1;

	/**
	 * Sent as "pagesize", and also used by the scroll listener to tell whether the last page came
	 * back full.
	 */
	private final int pageSize = 5;

	private ArrayList<RomUriEntity> romPicUri = null;

	/**
	 * Seeded by init with a placeholder bitmap under the key "background_non_load".
	 */
	public HashMap<String, Bitmap> imagesCache = new HashMap<String, Bitmap>();

	/**
	 * Null until GetRomUriTask succeeds with at least one record; init iterates it, so init must
	 * not run before then.
	 */
	public List<String> urls = null;

	/**
	 * Index of the indicator dot that is currently highlighted; changePointView moves it.
	 */
	private int positon = 0;

	private Thread timeThread = null;

	/**
	 * onResume sets this to false; the helper thread sees that, wakes the timer task and sets it
	 * back to true, so each resume causes one wake-up.
	 */
	public boolean timeFlag = true;

	/**
	 * Loop condition of the helper thread; onDestroy sets it to end that loop.
	 */
	private boolean isExit = false;

	public ImageTimerTask timeTaks = null;

	/**
	 * Single Timer that runs timeTaks; onDestroy cancels it.
	 */
	private Timer autoGallery = new Timer();

	/**
	 * At most one progress dialog is held here; showDialg dismisses any previous one before
	 * creating the next.
	 */
	private AlertDialog mShowdialog = null;

	/**
	 * Swaps the highlight from the dot at positon to the dot at cur. Example: positon 0, cur 2
	 * sets dot 0 to y55 and dot 2 to y54, and positon becomes 2. If either index has no child,
	 * nothing changes and positon keeps its old value.
	 */
	public void changePointView(int cur) {
		LinearLayout pointLinear = (LinearLayout) findViewById(R.id.gallery_point_linear);
		View view = pointLinear.getChildAt(positon);
		View curView = pointLinear.getChildAt(cur);
		if (view != null && curView != null) {
			ImageView pointView = (ImageView) view;
			ImageView curPointView = (ImageView) curView;
			pointView.setBackgroundResource(R.drawable.y55);
			curPointView.setBackgroundResource(R.drawable.y54);
			positon = cur;
		}
	}

	/**
	 * Builds the gallery adapter over urls and adds one indicator dot per URL. Only the first dot
	 * is highlighted, which matches the initial positon of 0.
	 */
	private void init() {
		Bitmap image = BitmapFactory.decodeResource(getResources(),
				R.drawable.y97);
		imagesCache.put("background_non_load", image);
		images_ga = (GuideGallery) findViewById(R.id.image_wall_gallery);
		images_ga.setImageActivity(this);
		ImageAdapter imageAdapter = new ImageAdapter(urls, RomDetailActivity.this);
		images_ga.setAdapter(imageAdapter);
		LinearLayout pointLinear = (LinearLayout) findViewById(R.id.gallery_point_linear);
		for (int i = 0; i < urls.size(); i++) {
			ImageView pointView = new ImageView(RomDetailActivity.this);
			if (i == 0) {
				pointView.setBackgroundResource(R.drawable.y54);
			} else {
				pointView.setBackgroundResource(R.drawable.y55);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// LinearLayout margins are in pixels, so each dot after the first is offset 6 px from
			// its neighbour.
			params.setMargins(6, 0, 0, 0);
			pointView.setLayoutParams(params);
			pointLinear.addView(pointView);
		}
	}

	/**
	 * Must run before any load task starts, because their background work reads romId.
	 */
	public void getRomId() {
		Intent i = getIntent();
		if (i != null) {
			romId = i.getIntExtra("romId", 0);
		}
	}

	public void getRomUri() {
		// A new task instance is created each time because an AsyncTask can execute only once; the
		// string argument is not read by doInBackground.
		new GetRomUriTask().execute("get rom uri");
	}

	public void getRomData() {
		new MainTask().execute("get romdata");
	}

	public void getUserMessage() {
		new MainUserMessageTask().execute("get user _message");
	}

	/**
	 * Switches between the message list and the "no user message" text based on the adapter count.
	 * It is called after every message load, including failed ones, so a failed first page shows
	 * the empty text.
	 */
	public void updateUserList() {
		int count = 0;
		if (mUserMessageAdper != null) {
			count = mUserMessageAdper.getCount();
		}
		if (count > 0) {
			if (mUserMessageView != null) {
				mUserMessageView.setVisibility(View.GONE);
			}
			if (mMessageList != null) {
				mMessageList.setVisibility(View.VISIBLE);
			}

		} else {
			if (mUserMessageView != null) {
				mUserMessageView.setVisibility(View.VISIBLE);
				mUserMessageView.setText(mContext
						.getString(R.string.one_key_rom_no_user_message));
			}
			if (mMessageList != null) {
				mMessageList.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * The error path shows the empty view with red error text and the y36 image and hides the main
	 * view. The success path does the reverse and binds the ROM fields. Any other id is ignored.
	 */
	public void updateMainView(int msg_id) {
		if (msg_id == MSG_UPDATE_ROM_ERROR_EVENT) {
			if (mEmptyView != null) {
				mEmptyView.setVisibility(View.VISIBLE);
				TextView text = (TextView) mEmptyView
						.findViewById(R.id.one_key_tool_download_rom_tips_view);
				if (text != null) {
					text.setText(mContext
							.getString(R.string.one_key_rom_get_rom_error));
					text.setTextColor(mContext.getResources().getColor(
							R.color.btn_red_click));
				}
				ImageView v = (ImageView) mEmptyView
						.findViewById(R.id.rom_detail_error_pic);
				if (v != null) {
					v.setBackgroundDrawable(mContext.getResources()
							.getDrawable(R.drawable.y36));
				}
			}
			if (mRomMainView != null) {
				mRomMainView.setVisibility(View.GONE);
			}
		} else if (msg_id == MSG_UPDATE_ROM_EVENT) {
			if (mRomMainView != null) {
				mRomMainView.setVisibility(View.VISIBLE);
			}
			if (mEmptyView != null) {
				mEmptyView.setVisibility(View.GONE);
			}
			bindRomView();
		}
	}

	/**
	 * Does nothing until MainTask has stored mRomEntity. Each view is null-checked separately, so
	 * a layout without one of them still binds the rest.
	 */
	public void bindRomView() {
		if (mRomEntity != null) {
			if (mRompic != null) {
				mImageDownloader.download(mRomEntity.getImg(), mRompic);
			}
			if (mRomName != null) {
				mRomName.setText(mRomEntity.getRomname());
			}
			if (mRomDate != null) {
				mRomDate.setText(mRomEntity.getWritetime());
			}
			if (mRomSize != null) {
				mRomSize.setText(SystemUtil.formatFileSize(mRomEntity
						.getFilelength()));
			}
			if (mRomVersion != null) {
				mRomVersion.setText(mRomEntity.getSysvsname());
			}
			if (mRomDetaiMessage != null) {
				// rominfo is rendered as HTML with no image getter and no tag handler.
				mRomDetaiMessage.setText(Html.fromHtml(
						mRomEntity.getRominfo(), null, null));
			}
		}
	}

	/**
	 * Each branch colours the chosen tab's label and underline with btn_click_color, resets the
	 * other two to black and transparent, and then shows or hides the panels.
	 */
	public void updateView() {
		if (mViewType == 1) {
			if (mRom_bottom_view != null) {
				mRom_bottom_view.setVisibility(View.GONE);
			}
			if (mMainLine != null) {
				mMainLine.setVisibility(View.VISIBLE);
			}
			if (mROmDetailMessageMainText != null) {
				mROmDetailMessageMainText.setTextColor(mContext.getResources()
						.getColor(R.color.btn_click_color));
			}
			if (mROmDetailMessageMainTextView != null) {
				mROmDetailMessageMainTextView.setBackgroundColor(mContext
						.getResources().getColor(R.color.btn_click_color));
			}
			if (mROmDetailPicMainText != null) {
				mROmDetailPicMainText.setTextColor(mContext.getResources()
						.getColor(R.color.black));
			}
			if (mROmDetailPicMainView != null) {
				mROmDetailPicMainView.setBackgroundColor(mContext
						.getResources().getColor(android.R.color.transparent));
			}
			if (mROmDetailUserMainText != null) {
				mROmDetailUserMainText.setTextColor(mContext.getResources()
						.getColor(R.color.black));
			}
			if (mROmDetailUserMainView != null) {
				mROmDetailUserMainView.setBackgroundColor(mContext
						.getResources().getColor(android.R.color.transparent));
			}
			if (mRomDetaiMessage != null) {
				mRomDetaiMessage.setVisibility(View.VISIBLE);
			}
			if (mScorllView != null) {
				mScorllView.setVisibility(View.VISIBLE);
			}
			if (mRomDetailView != null) {
				mRomDetailView.setVisibility(View.VISIBLE);
			}
			if (mRomPicMainView != null) {
				mRomPicMainView.setVisibility(View.GONE);
			}
		} else if (mViewType == 2) {
			if (mRom_bottom_view != null) {
				mRom_bottom_view.setVisibility(View.GONE);
			}
			if (mMainLine != null) {
				mMainLine.setVisibility(View.GONE);
			}
			if (mROmDetailMessageMainText != null) {
				mROmDetailMessageMainText.setTextColor(mContext.getResources()
						.getColor(R.color.black));
			}
			if (mROmDetailMessageMainTextView != null) {
				mROmDetailMessageMainTextView.setBackgroundColor(mContext
						.getResources().getColor(android.R.color.transparent));
			}
			if (mROmDetailPicMainText != null) {
				mROmDetailPicMainText.setTextColor(mContext.getResources()
						.getColor(R.color.btn_click_color));
			}
			if (mROmDetailPicMainView != null) {
				mROmDetailPicMainView.setBackgroundColor(mContext
						.getResources().getColor(R.color.btn_click_color));
			}
			if (mROmDetailUserMainText != null) {
				mROmDetailUserMainText.setTextColor(mContext.getResources()
						.getColor(R.color.black));
			}
			if (mROmDetailUserMainView != null) {
				mROmDetailUserMainView.setBackgroundColor(mContext
						.getResources().getColor(android.R.color.transparent));
			}
			// The pictures tab hides the whole details container and leaves the visibility of
			// mRomDetaiMessage and mScorllView as it was.
			if (mRomDetailView != null) {
				mRomDetailView.setVisibility(View.GONE);
			}
			if (mRomPicMainView != null) {
				mRomPicMainView.setVisibility(View.VISIBLE);
			}

		} else {
			if (mRom_bottom_view != null) {
				mRom_bottom_view.setVisibility(View.VISIBLE);
			}
			if (mMainLine != null) {
				mMainLine.setVisibility(View.GONE);
			}
			if (mROmDetailMessageMainText != null) {
				mROmDetailMessageMainText.setTextColor(mContext.getResources()
						.getColor(R.color.black));
			}
			if (mROmDetailMessageMainTextView != null) {
				mROmDetailMessageMainTextView.setBackgroundColor(mContext
						.getResources().getColor(android.R.color.transparent));
			}
			if (mROmDetailPicMainText != null) {
				mROmDetailPicMainText.setTextColor(mContext.getResources()
						.getColor(R.color.black));
			}
			if (mROmDetailPicMainView != null) {
				mROmDetailPicMainView.setBackgroundColor(mContext
						.getResources().getColor(android.R.color.transparent));
			}
			if (mROmDetailUserMainText != null) {
				mROmDetailUserMainText.setTextColor(mContext.getResources()
						.getColor(R.color.btn_click_color));
			}
			if (mROmDetailUserMainView != null) {
				mROmDetailUserMainView.setBackgroundColor(mContext
						.getResources().getColor(R.color.btn_click_color));
			}
			if (mScorllView != null) {
				mScorllView.setVisibility(View.GONE);
			}
			if (mRomDetaiMessage != null) {
				mRomDetaiMessage.setVisibility(View.GONE);
			}
			if (mRomMessageEdit != null) {
				mRomMessageEdit.requestFocus();
			}
			if (mRomDetailView != null) {
				mRomDetailView.setVisibility(View.VISIBLE);
			}
			if (mRomPicMainView != null) {
				mRomPicMainView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Order matters: init_ui fills the view fields that updateView and the tasks use, and getRomId
	 * must run before the three loads. timeTaks must exist before the timer, the helper thread,
	 * onPause and onDestroy use it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.one_key_tool_rom_detail);
		mContext = this;
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mHandler = new MainHandler();
		mViewType = 1;
		mImageDownloader = new ImageDownloader(mContext);
		userListData = new ArrayList<UserMessageUntity>();
		init_ui();
		getRomId();
		updateView();
		getRomData();
		getUserMessage();
		getRomUri();
		timeTaks = new ImageTimerTask();
		// First run comes after 5000 ms, then every 5000 ms at a fixed rate.
		autoGallery.scheduleAtFixedRate(timeTaks, 5000, 5000);
		// Wakes the paused gallery timer task again once the activity has resumed
		timeThread = new Thread() {

			// Every 1.5 s, checks under the task's monitor whether onResume has cleared timeFlag.
			// If so, it reopens timeCondition and notifies, so a run blocked in wait() returns. An
			// interrupt from onDestroy only cuts the sleep short, and the loop then re-checks
			// isExit.
			public void run() {
				while (!isExit) {
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					synchronized (timeTaks) {
						if (!timeFlag) {
							timeTaks.timeCondition = true;
							timeTaks.notifyAll();
							timeFlag = true;
						}
					}
				}
			}

		};
		timeThread.start();

	}

	/**
	 * Finds every view and wires its listeners. The score checkboxes and mMessageList are used
	 * without null checks, so the layout must contain them.
	 */
	public void init_ui() {
		mBackView = findViewById(R.id.one_key_tool_back);
		if (mBackView != null) {
			mBackView.setOnClickListener(this);
		}
		mSearchView = findViewById(R.id.one_key_tool_search);
		if (mSearchView != null) {
			mSearchView.setOnClickListener(this);
		}
		mRompic = (ImageView) findViewById(R.id.one_key_tool_rom_pic);
		mRomName = (TextView) findViewById(R.id.one_key_tool_rom_name);
		mRomDate = (TextView) findViewById(R.id.one_key_tool_rom_date);
		mRomSize = (TextView) findViewById(R.id.one_key_tool_rom_size);
		mRomVersion = (TextView) findViewById(R.id.one_key_tool_rom_os);
		mMainLine = findViewById(R.id.main_line);
		mRomDownLoad = (Button) findViewById(R.id.one_key_tool_download_btn);
		if (mRomDownLoad != null) {
			mRomDownLoad.setOnClickListener(this);
		}
		mRom_bottom_view = findViewById(R.id.rom_bottom_view);

		mROmDetailMessageMain = findViewById(R.id.down_load_click_1);
		if (mROmDetailMessageMain != null) {
			mROmDetailMessageMain.setOnClickListener(this);
		}
		mROmDetailMessageMainText = (TextView) findViewById(R.id.down_load_text_1);
		mROmDetailMessageMainTextView = findViewById(R.id.down_load_view_1);
		mROmDetailPicMain = findViewById(R.id.down_load_click_2);
		if (mROmDetailPicMain != null) {
			mROmDetailPicMain.setOnClickListener(this);
		}
		mROmDetailPicMainText = (TextView) findViewById(R.id.down_load_text_2);
		mROmDetailPicMainView = findViewById(R.id.down_load_view_2);
		mROmDetailUserMain = findViewById(R.id.down_load_click_3);
		if (mROmDetailUserMain != null) {
			mROmDetailUserMain.setOnClickListener(this);
		}
		mRom_detail_message_main = findViewById(R.id.rom_detail_message_main);
		mROmDetailUserMainText = (TextView) findViewById(R.id.down_load_text_3);
		mROmDetailUserMainView = findViewById(R.id.down_load_view_3);
		mScorllView = findViewById(R.id.user_scorll_id);
		mRomDetaiMessage = (TextView) findViewById(R.id.rom_detail_message_id);
		mRomDetailScoreView1 = (CheckBox) findViewById(R.id.radio_1);
		mRomDetailScoreView2 = (CheckBox) findViewById(R.id.radio_2);
		mRomDetailScoreView3 = (CheckBox) findViewById(R.id.radio_3);
		mRomDetailScoreView4 = (CheckBox) findViewById(R.id.radio_4);
		mRomDetailScoreView5 = (CheckBox) findViewById(R.id.radio_5);
		// Keeps the five checkboxes cumulative: checking star n checks every star below it, and
		// unchecking star n unchecks every star above it. Example: checking 4 checks 1 to 3; then
		// unchecking 2 unchecks 3, 4 and 5. Cascades always run in one direction, and
		// CompoundButton notifies only on a real change, so the chain ends.
		class checkListen implements OnCheckedChangeListener {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				int id = buttonView.getId();
				switch (id) {
				case R.id.radio_1:
					if (!isChecked) {
						mRomDetailScoreView2.setChecked(false);
						mRomDetailScoreView3.setChecked(false);
						mRomDetailScoreView4.setChecked(false);
						mRomDetailScoreView5.setChecked(false);
					}
					break;
				case R.id.radio_2:
					if (isChecked) {
						mRomDetailScoreView1.setChecked(true);
					} else {
						mRomDetailScoreView3.setChecked(false);
						mRomDetailScoreView4.setChecked(false);
						mRomDetailScoreView5.setChecked(false);
					}
					break;
				case R.id.radio_3:
					if (isChecked) {
						mRomDetailScoreView1.setChecked(true);
						mRomDetailScoreView2.setChecked(true);
					} else {
						mRomDetailScoreView4.setChecked(false);
						mRomDetailScoreView5.setChecked(false);
					}

					break;
				case R.id.radio_4:
					if (isChecked) {
						mRomDetailScoreView1.setChecked(true);
						mRomDetailScoreView2.setChecked(true);
						mRomDetailScoreView3.setChecked(true);
					} else {
						mRomDetailScoreView5.setChecked(false);
					}
					break;
				case R.id.radio_5:
					if (isChecked) {
						mRomDetailScoreView1.setChecked(true);
						mRomDetailScoreView2.setChecked(true);
						mRomDetailScoreView3.setChecked(true);
						mRomDetailScoreView4.setChecked(true);
					}
					break;
				}
			}

		}
		checkListen cl = new checkListen();
		mRomDetailScoreView1.setOnCheckedChangeListener(cl);
		mRomDetailScoreView2.setOnCheckedChangeListener(cl);
		mRomDetailScoreView3.setOnCheckedChangeListener(cl);
		mRomDetailScoreView4.setOnCheckedChangeListener(cl);
		mRomDetailScoreView5.setOnCheckedChangeListener(cl);
		mRomMessageEdit = (EditText) findViewById(R.id.send_message);
		if (mRomMessageEdit != null) {
			mRomMessageEdit.setOnClickListener(this);
			// Gaining focus on the compose box opens the keyboard and switches to the messages
			// tab.
			mRomMessageEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						showInputMethod();
						if (mViewType != 3) {
							mViewType = 3;
							updateView();
						}
					}
				}

			});
		}
		mSendMessage = (Button) findViewById(R.id.send_message_btn);
		if (mSendMessage != null) {
			mSendMessage.setOnClickListener(this);
		}
		mMessageList = (ListView) findViewById(R.id.one_key_tool_message_list);
		mMessageList.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// Loads the next page only when the last row is visible and the row count equals
			// currentPage * pageSize, meaning the last page came back full. Example: 5 rows on
			// page 1 with all visible gives 5 == 1*5, so page 2 is requested. Repeated callbacks
			// before it arrives compare 5 with 10 and do nothing. A short page stops further
			// paging.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				int index = firstVisibleItem + visibleItemCount;
				if (index == totalItemCount) {
					if (index == currentPage * pageSize) {
						currentPage += 1;
						getUserMessage();
					}
				}
			}

		});

		mEmptyView = findViewById(R.id.one_key_down_errview);
		mRomDetailView = findViewById(R.id.rom_detail_text_message);
		mRomPicMainView = findViewById(R.id.rom_detail_pic);
		mRomPicGalleryView = findViewById(R.id.rom_pic_mainView);
		mRomPicEmptyView = (TextView) findViewById(R.id.rom_pic_empty_view);
		mRomMainView = findViewById(R.id.rom_detail_main_view);
		mUserMessageView = (TextView) findViewById(R.id.rom_detail_user_message_empty);
		// The adapter reads userListData, which onCreate created before init_ui ran.
		mUserMessageAdper = new UserMessageAdper();
		mMessageList.setAdapter(mUserMessageAdper);
		mUserMessageAdper.notifyDataSetChanged();
	}

	/**
	 * Routes clicks from the back, search, download, tab, compose and send views by view id.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			switch (id) {
			case R.id.one_key_tool_back:
				hideInputMethod();
				finish();
				break;
			case R.id.down_load_click_1:
				hideInputMethod();
				if (mViewType != 1) {
					mViewType = 1;
					updateView();
				}
				break;
			case R.id.down_load_click_2:
				hideInputMethod();
				if (mViewType != 2) {
					mViewType = 2;
					updateView();
				}
				break;
			case R.id.one_key_tool_search:
				Intent i = new Intent(mContext, SolranoSearchActivity.class);
				mContext.startActivity(i);
				break;
			// The download is refused silently before the ROM record loads, and with a toast when
			// the ROM already exists or any download is listed, so only one download runs at a
			// time. Otherwise the task is registered with DownLoadManager and handed to
			// MutiDownLoadManager. The file is saved as "<romid>.zip" under the SD base path plus
			// "/solrano/download", using the manager's executor.
			case R.id.one_key_tool_download_btn:
				if (mRomEntity == null) {
					return;
				}
				DownLoadManager downManage = DownLoadManager
						.getInstance(mContext.getApplicationContext());
				if (downManage.isExistRom(mRomEntity.getRomid())) {
					Toast.makeText(
							mContext,
							mContext.getString(R.string.one_key_tool_rom_exist_text),
							Toast.LENGTH_LONG).show();
					return;
				}
				if (DownLoadManager.getmDownLoadList().size() > 0) {
					Toast.makeText(
							mContext,
							mContext.getString(R.string.one_key_tool_downLoad_tips),
							Toast.LENGTH_LONG).show();
					return;
				}
				DownLoadTask task = new DownLoadTask(
						DownLoadDBHelper.getInstance(mContext), DownLoadTask.DOWNLOADING,
						mRomEntity.getRomid(), mRomEntity.getRomurl(),
						mRomEntity.getRomname(), mRomEntity.getFilelength(),
						mRomEntity.getWritetime(), mRomEntity.getImg(),
						mRomEntity.getSysvsname(), 0L);
				downManage.excuteTask(task);
				MutiDownLoadManager mutiDownLoad = MutiDownLoadManager
						.getInstance();
				mutiDownLoad.addNewMutiDownLoadTask(SystemUtil
						.getSolranoBaseSDCardPath()
						+ "/solrano/download", task.getRomId() + ".zip",
						task.getRomUrl(), mContext, downManage.getExecutor(),
						getApplication());
				Toast.makeText(
						mContext,
						mContext.getString(R.string.one_key_tool_add_download_success),
						Toast.LENGTH_LONG).show();
				break;
			case R.id.down_load_click_3:
				hideInputMethod();
				if (mViewType != 3) {
					mViewType = 3;
					updateView();
				}
				break;
			case R.id.send_message:
				// Focusing the box fires its focus listener, which switches to the messages tab.
				mRomMessageEdit.setFocusable(true);
				mRomMessageEdit.requestFocus();
				showInputMethod();
				break;
			case R.id.send_message_btn:
				sendMessage();
				break;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Created in onCreate on the main thread, so every case runs on the UI thread even when posted
	 * from the timer thread.
	 */
	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				int what = msg.what;
				switch (what) {
				case MSG_UPDATE_ROM_EVENT:
					updateMainView(MSG_UPDATE_ROM_EVENT);
					break;
				case MSG_UPDATE_ROM_ERROR_EVENT:
					updateMainView(MSG_UPDATE_ROM_ERROR_EVENT);
					break;
				case MSG_UPDATE_ROM_PIC_EVENT:
					// The gallery only advances while the pictures tab is shown; ticks on other
					// tabs are dropped.
					if (images_ga != null && mViewType == 2) {
						images_ga.setSelection(msg.getData().getInt("pos"));
					}
					break;
				// A network-none message shows the same error view as a failed ROM load.
				case MSG_NETWORK_NONE:
					updateMainView(MSG_UPDATE_ROM_ERROR_EVENT);
					break;
				}
			}
		}
	}

	/**
	 * Requests the ROM record with typeid 1. If "record" holds several entries, the last one wins.
	 * An empty array, a null response or any exception yields null, which leads to the error view.
	 */
	private class MainTask extends AsyncTask<String, Integer, RomEntity> {

		@Override
		protected RomEntity doInBackground(String... params) {
			List<NameValuePair> listParm = new ArrayList<NameValuePair>();
			listParm.add(new BasicNameValuePair("typeid", "1"));
			listParm.add(new BasicNameValuePair("romid", "" + romId));
			RomEntity item = null;
			try {
				String result = DownLoadUtil.doHttpost(
						"http://api.example/client/interface.ashx?act=romdetail",
						listParm);
				if (result != null) {
					JSONObject jo = new JSONObject(result);
					JSONArray nameList = jo.getJSONArray("record");
					int length = nameList.length();
					for (int i = 0; i < length; i++) {
						JSONObject o = (JSONObject) nameList.get(i);
						item = new RomEntity();
						item.setValus(o);
					}
				} else {
					item = null;
				}
			} catch (Exception e) {
				item = null;
				e.printStackTrace();
			}
			return item;
		}

		@Override
		protected void onPostExecute(RomEntity result) {
			Message msg = null;
			if (result == null) {
				msg = mHandler.obtainMessage(MSG_UPDATE_ROM_ERROR_EVENT);
				mHandler.sendMessage(msg);
			} else {
				// Stored before the message is sent, because bindRomView reads mRomEntity when the
				// handler processes the event.
				mRomEntity = result;
				msg = mHandler.obtainMessage(MSG_UPDATE_ROM_EVENT);
				mHandler.sendMessage(msg);
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Requests one page of messages with typeid 3, p and pagesize. It returns an empty list for an
	 * empty "record" array and null on a null response or exception.
	 */
	private class MainUserMessageTask extends
			AsyncTask<String, Integer, List<UserMessageUntity>> {

		@Override
		protected List<UserMessageUntity> doInBackground(String... params) {
			List<UserMessageUntity> userMessagList = null;
			UserMessageUntity item = null;
			List<NameValuePair> listParm = new ArrayList<NameValuePair>();
			listParm.add(new BasicNameValuePair("typeid", "3"));
			listParm.add(new BasicNameValuePair("romid", "" + romId));
			listParm.add(new BasicNameValuePair("p", "" + currentPage));
			listParm.add(new BasicNameValuePair("pagesize", "" + pageSize));
			String result = null;
			try {
				result = DownLoadUtil.doHttpost(
						"http://api.example/client/interface.ashx?act=romdetail",
						listParm);
				if (result != null) {
					JSONObject jo = new JSONObject(result);
					userMessagList = new ArrayList<UserMessageUntity>();
					JSONArray nameList = jo.getJSONArray("record");
					int length = nameList.length();
					for (int i = 0; i < length; i++) {
						JSONObject o = (JSONObject) nameList.get(i);
						item = new UserMessageUntity();
						item.setValus(o);
						userMessagList.add(item);
					}
				}
			} catch (Exception e) {
				userMessagList = null;
				e.printStackTrace();
			}
			return userMessagList;
		}

		@Override
		protected void onPostExecute(List<UserMessageUntity> result) {
			// Appends the new page to the rows already held, so pages build up until ShowToast
			// clears them.
			if (result != null && result.size() != 0) {
				if (userListData != null) {
					for (UserMessageUntity item : result) {
						userListData.add(item);
					}
				}
				mUserMessageAdper.notifyDataSetChanged();
			}
			updateUserList();
			super.onPostExecute(result);
		}

	}

	/**
	 * True when no star is checked; because the stars are cumulative, this is the same as star 1
	 * being unchecked.
	 */
	public boolean isScoreEmpty() {
		return !(mRomDetailScoreView1.isChecked()
				|| mRomDetailScoreView2.isChecked()
				|| mRomDetailScoreView3.isChecked()
				|| mRomDetailScoreView4.isChecked() || mRomDetailScoreView5
					.isChecked());
	}

	/**
	 * Any non-empty text counts, including text made only of whitespace.
	 */
	public boolean isMessageEmpty() {
		boolean isEmpty = true;
		Editable content = mRomMessageEdit.getText();
		if (content != null) {
			String msg = content.toString();
			if (msg != null && !msg.equals("") && msg.length() > 0) {
				isEmpty = false;
			}
		}
		return isEmpty;
	}

	public String getMessageContent() {
		Editable content = mRomMessageEdit.getText();
		return content != null ? content.toString() : null;
	}

	/**
	 * Counts checked boxes. Because the listener keeps them cumulative, the count equals the
	 * highest checked star, from 1 to 5. sendMessage blocks sending with 0.
	 */
	public int getScore() {
		int count = 0;
		if (mRomDetailScoreView1.isChecked()) {
			count++;
		}
		if (mRomDetailScoreView2.isChecked()) {
			count++;
		}
		if (mRomDetailScoreView3.isChecked()) {
			count++;
		}
		if (mRomDetailScoreView4.isChecked()) {
			count++;
		}
		if (mRomDetailScoreView5.isChecked()) {
			count++;
		}
		return count;
	}

	public void hideDialog() {
		if (mShowdialog != null) {
			mShowdialog.dismiss();
			mShowdialog = null;
		}
	}

	/**
	 * The custom view is set on the window after show(), because AlertDialog builds its own
	 * content when first shown and would replace a view set earlier.
	 */
	public void showDialg(int titel_res, boolean canncelable, Drawable b) {
		if (mShowdialog != null) {
			mShowdialog.dismiss();
			mShowdialog = null;
		}
		View v = mLayoutInflater.inflate(
				R.layout.one_key_tool_uninstall_dialog_pop, null);
		TextView temView = (TextView) v.findViewById(R.id.pop_text);
		temView.setText(titel_res);
		temView.setTextColor(mContext.getResources().getColor(R.color.white));
		temView.setBackgroundDrawable(b);
		mShowdialog = new AlertDialog.Builder(mContext).create();
		mShowdialog.setCancelable(canncelable);
		mShowdialog.setCanceledOnTouchOutside(false);
		mShowdialog.show();
		Window window = mShowdialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setContentView(v);
	}

	/**
	 * Unchecking all five boxes fires the cumulative listener, but its cascades find the other
	 * boxes already unchecked, so nothing more happens.
	 */
	public void clear() {
		mRomMessageEdit.setText("");
		mRomDetailScoreView1.setChecked(false);
		mRomDetailScoreView2.setChecked(false);
		mRomDetailScoreView3.setChecked(false);
		mRomDetailScoreView4.setChecked(false);
		mRomDetailScoreView5.setChecked(false);
	}

	/**
	 * Posts the comment text, score and romId as content, score and infoid. The JSON reply's
	 * "result" and "msg" become a UserMessgaeResult, and an exception gives null.
	 */
	private class SendMessageTask extends
			AsyncTask<String, Integer, UserMessgaeResult> {

		@Override
		protected UserMessgaeResult doInBackground(String... params) {
			UserMessgaeResult item = null;
			List<NameValuePair> listParm = new ArrayList<NameValuePair>();
			listParm.add(new BasicNameValuePair("content", ""
					+ getMessageContent()));
			listParm.add(new BasicNameValuePair("score", "" + getScore()));
			listParm.add(new BasicNameValuePair("infoid", "" + romId));
			String result = null;
			try {
				result = DownLoadUtil.doHttpost(
						"http://api.example/client/interface.ashx?act=rlyinsert",
						listParm);
				result.substring(0);
				if (result != null) {
					JSONObject jo = new JSONObject(result);
					int resultCode = jo.getInt("result");
					String messge = jo.getString("msg");
					item = new UserMessgaeResult();
					item.setResultCode(resultCode);
					item.setMessage(messge);
				}
			} catch (Exception e) {
				item = null;
				e.printStackTrace();
			}
			return item;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mSendMessage != null) {
				mSendMessage.setEnabled(true);
			}
			hideDialog();
		}

		@Override
		protected void onPostExecute(UserMessgaeResult result) {
			ShowToast(result);
			// Result code 1 is treated as success: the form is cleared only then, so a failed post
			// keeps the user's text and stars.
			if (result != null && result.getResultCode() == 1) {
				clear();
			}
			if (mSendMessage != null) {
				mSendMessage.setEnabled(true);
			}
			hideDialog();
			super.onPostExecute(result);
		}

		/**
		 * Disables the send button and shows a non-cancelable dialog while the request runs, so a
		 * second tap cannot start another post. onPostExecute and onCancelled both undo this.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mSendMessage != null) {
				mSendMessage.setEnabled(false);
			}
			showDialg(R.string.one_key_tool_sending_message, false,
					mContext.getResources().getDrawable(
							R.drawable.black_drawable));
		}
	}

	/**
	 * Chooses among three toasts: null means a request failure and shows the y58 icon and a red
	 * generic message. Code 1 shows y56 with the server message in black and reloads messages from
	 * page 1. Any other code shows y57 with the server message in red.
	 */
	private void ShowToast(UserMessgaeResult messgae) {
		View toastRoot = mLayoutInflater.inflate(R.layout.toast, null);
		ImageView toastIcon = (ImageView) toastRoot
				.findViewById(R.id.toast_icon);
		TextView title = (TextView) toastRoot.findViewById(R.id.toast_title);
		if (messgae == null) {
			toastIcon.setBackgroundDrawable(mContext.getResources().getDrawable(
					R.drawable.y58));
			title.setText(mContext
					.getString(R.string.one_key_tool_user_message_error));
			title.setTextColor(mContext.getResources().getColor(
					R.color.btn_red_click));
		} else {
			if (messgae != null && messgae.getResultCode() == 1) {
				toastIcon.setBackgroundDrawable(mContext.getResources()
						.getDrawable(R.drawable.y56));
				title.setText(messgae.getMessage());
				title.setTextColor(mContext.getResources().getColor(
								R.color.black));
				// The list is cleared and currentPage reset before reloading, so the new post
				// appears on a fresh first page and is not appended after older pages.
				if (userListData != null) {
					userListData.clear();
					mUserMessageAdper.notifyDataSetChanged();
				}
				currentPage = 1;
				getUserMessage();
			} else if (messgae != null) {
				toastIcon.setBackgroundDrawable(mContext.getResources()
						.getDrawable(R.drawable.y57));
				title.setText(messgae.getMessage());
				title.setTextColor(mContext.getResources().getColor(
						R.color.btn_red_click));
			}
		}
		Toast toastStart = new Toast(this);
		toastStart.setGravity(Gravity.CENTER, 0, -30);
		toastStart.setDuration(Toast.LENGTH_SHORT);
		toastStart.setView(toastRoot);
		toastStart.show();
	}

	/**
	 * The message is checked before the score, so an empty box shows only the message tip even if
	 * no star is set.
	 */
	public void sendMessage() {
		if (isMessageEmpty()) {
			Toast.makeText(mContext,
					mContext.getString(R.string.one_key_tool_user_message_tips),
					Toast.LENGTH_SHORT).show();
		} else if (isScoreEmpty()) {
			Toast.makeText(mContext,
					mContext.getString(R.string.one_key_tool_user_score_tips),
					Toast.LENGTH_SHORT).show();
		} else {
			new SendMessageTask().execute("send message");
		}
	}

	public void showInputMethod() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mRomMessageEdit, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Does nothing when the window has no focused view, since the hide call needs that view's
	 * token.
	 */
	private void hideInputMethod() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (getWindow() != null && getWindow().getCurrentFocus() != null)
			inputMethodManager.hideSoftInputFromWindow(getWindow()
					.getCurrentFocus().getWindowToken(), 0);
	}

	/**
	 * Reads the activity's userListData directly, so callers must call notifyDataSetChanged after
	 * each change.
	 */
	private class UserMessageAdper extends BaseAdapter {

		@Override
		public int getCount() {
			return userListData != null ? userListData.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return userListData != null ? userListData.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class ViewHold {
			private ImageView mUserIcon = null;

			private TextView userName = null;

			private TextView context = null;

			private TextView date = null;

			private ImageView score1 = null;

			private ImageView score2 = null;

			private ImageView score3 = null;

			private ImageView score4 = null;

			private ImageView score5 = null;
		}

		/**
		 * An empty or null nick falls back to the default name string. Scores 1 to 5 set that many
		 * leading icons to y51 and the rest to y52, and any other score sets all five to y52.
		 */
		private void bindView(ViewHold hold, int positon) {
			if (hold != null) {
				UserMessageUntity item = (UserMessageUntity) getItem(positon);
				if (item != null) {
					if (item.getNick() != null && !item.getNick().equals("")) {
						hold.userName.setText(item.getNick());
					} else {
						hold.userName
								.setText(mContext
										.getString(R.string.one_key_user_name_default));
					}
					hold.context.setText(item.getContent());
					hold.date.setText(item.getWritetime());
					int score = item.getScore();
					switch (score) {
					case 1:
						hold.score1.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y51));
						hold.score2.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y52));
						hold.score3.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y52));
						hold.score4.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y52));
						hold.score5.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y52));
						break;
					case 2:
						hold.score1.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y51));
						hold.score2.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y51));
						hold.score3.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y52));
						hold.score4.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y52));
						hold.score5.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y52));
						break;
					case 3:
						hold.score1.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y51));
						hold.score2.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y51));
						hold.score3.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y51));
						hold.score4.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y52));
						hold.score5.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y52));
						break;
					case 4:
						hold.score1.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y51));
						hold.score2.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y51));
						hold.score3.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y51));
						hold.score4.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y51));
						hold.score5.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y52));
						break;
					case 5:
						hold.score1.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y51));
						hold.score2.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y51));
						hold.score3.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y51));
						hold.score4.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y51));
						hold.score5.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y51));
						break;
					default:
						hold.score1.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y52));
						hold.score2.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y52));
						hold.score3.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y52));
						hold.score4.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y52));
						hold.score5.setBackgroundDrawable(mContext.getResources().getDrawable(
								R.drawable.y52));
						break;
					}
				}
			}
		}

		/**
		 * Recycles rows through the ViewHold tag, so each child view is found only once per row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHold hold;
			if (convertView == null) {
				hold = new ViewHold();
				convertView = mLayoutInflater.inflate(
						R.layout.one_key_tool_user_message_item, null);
				hold.mUserIcon = (ImageView) convertView
						.findViewById(R.id.user_message_icon);
				hold.userName = (TextView) convertView
						.findViewById(R.id.user_name);
				hold.context = (TextView) convertView
						.findViewById(R.id.user_text);
				hold.date = (TextView) convertView
						.findViewById(R.id.user_message_date);
				hold.score1 = (ImageView) convertView
						.findViewById(R.id.user_message_gold_1);
				hold.score2 = (ImageView) convertView
						.findViewById(R.id.user_message_gold_2);
				hold.score3 = (ImageView) convertView
						.findViewById(R.id.user_message_gold_3);
				hold.score4 = (ImageView) convertView
						.findViewById(R.id.user_message_gold_4);
				hold.score5 = (ImageView) convertView
						.findViewById(R.id.user_message_gold_5);
				convertView.setTag(hold);
			} else {
				hold = (ViewHold) convertView.getTag();
			}
			bindView(hold, position);
			return convertView;
		}

	}

	/**
	 * Cancels the timer, then opens timeCondition and notifies so a run blocked in wait() can
	 * finish. The interrupt cuts the helper's 1.5 s sleep short, and join waits until the helper
	 * has seen isExit and stopped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (autoGallery != null) {
			autoGallery.cancel();
		}
		isExit = true;
		synchronized (timeTaks) {
			timeTaks.timeCondition = true;
			timeTaks.notifyAll();
		}
		if (timeThread != null) {
			try {
				timeThread.interrupt();
				timeThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The next timer run then blocks in its wait loop while holding the task's monitor. Timer's
	 * fixed-rate scheduling runs any executions missed during the pause back to back once it
	 * wakes.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		timeTaks.timeCondition = false;
	}

	/**
	 * Clearing timeFlag lets the helper thread wake the paused timer task within about 1.5 s. Any
	 * dialog left open is dismissed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		timeFlag = false;
		if (mShowdialog != null && mShowdialog.isShowing()) {
			mShowdialog.dismiss();
			mShowdialog = null;
		}
	}

	@Override
	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * Runs on the Timer thread. It waits while timeCondition is false, then posts the index after
	 * the current gallery selection to MainHandler. Example: selection 2 posts pos 3.
	 */
	public class ImageTimerTask extends TimerTask {

		public volatile boolean timeCondition = true;

		int gallerypisition = 0;

		@Override
		public void run() {
			synchronized (this) {
				// Each pass sleeps 100 ms and then waits for notifyAll from the helper thread or
				// onDestroy. An interrupt is cleared and the condition is checked again.
				while (!timeCondition) {
					try {
						Thread.sleep(100);
						wait();
					} catch (InterruptedException e) {
						Thread.interrupted();
					}
				}
			}
			try {
				if (images_ga != null) {
					gallerypisition = images_ga.getSelectedItemPosition() + 1;
					Message msg = new Message();
					Bundle date = new Bundle();
					date.putInt("pos", gallerypisition);
					msg.setData(date);
					msg.what = MSG_UPDATE_ROM_PIC_EVENT;
					mHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Requests preview image records with typeid 2 and collects each record's prevurl into urls.
	 * The gallery is built only when at least one record arrives; otherwise the no-pictures text
	 * replaces the loading text set in onPreExecute.
	 */
	private class GetRomUriTask extends
			AsyncTask<String, Integer, ArrayList<RomUriEntity>> {

		@Override
		protected ArrayList<RomUriEntity> doInBackground(String... params) {
			ArrayList<RomUriEntity> list = null;
			List<NameValuePair> listParm = new ArrayList<NameValuePair>();
			listParm.add(new BasicNameValuePair("typeid", "2"));
			listParm.add(new BasicNameValuePair("romid", "" + romId));
			try {
				String result = DownLoadUtil.doHttpost(
						"http://api.example/client/interface.ashx?act=romdetail",
						listParm);
				if (result != null) {
					JSONObject jo = new JSONObject(result);
					JSONArray nameList = jo.getJSONArray("record");
					list = new ArrayList<RomUriEntity>();
					int length = nameList.length();
					for (int i = 0; i < length; i++) {
						JSONObject o = (JSONObject) nameList.get(i);
						RomUriEntity item = new RomUriEntity();
						item.setValus(o);
						list.add(item);
					}
				}
			} catch (Exception e) {
				list = null;
				e.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<RomUriEntity> result) {
			if (result != null && result.size() > 0) {
				romPicUri = result;
				urls = new ArrayList<String>();
				for (RomUriEntity item : result) {
					urls.add(item.getPrevurl());
				}
				if (mRomPicGalleryView != null) {
					mRomPicGalleryView.setVisibility(View.VISIBLE);
				}
				if (mRomPicEmptyView != null) {
					mRomPicEmptyView.setVisibility(View.GONE);
				}
				init();
			} else {
				if (mRomPicEmptyView != null) {
					mRomPicEmptyView.setVisibility(View.VISIBLE);
					mRomPicEmptyView.setText(mContext
							.getString(R.string.one_key_tool_no_rom_pic_tips));
				}
				if (mRomPicGalleryView != null) {
					mRomPicGalleryView.setVisibility(View.GONE);
				}
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mRomPicEmptyView != null) {
				mRomPicEmptyView.setVisibility(View.VISIBLE);
				mRomPicEmptyView.setText(mContext
						.getString(R.string.one_key_tool_loading_pic_tips));
			}
			if (mRomPicGalleryView != null) {
				mRomPicGalleryView.setVisibility(View.GONE);
			}
		}

	}

}
