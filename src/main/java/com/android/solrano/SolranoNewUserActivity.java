/*
 * Runs a full-screen intro screen that shows three images in a swipeable gallery above a row of
 * dot indicators. onCreate reads the launch flag and gets the inflater, then init_ui builds the
 * dots and attaches the adapter. Each settled gallery selection calls changePointView, which moves
 * the highlighted dot using the remembered index and shows the enter button only on the last
 * image. Tapping that button either closes the screen or opens MainActivity, depending on the
 * flag.
 */
package com.android.solrano;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class SolranoNewUserActivity extends SolranoBaseActivity implements
		View.OnClickListener {

	private Gallery mGallery = null;

	/**
	 * The length of this array sets the adapter's item count, the number of dots and which page
	 * counts as last.
	 */
	private final int[] mDrawable = { R.drawable.y84, R.drawable.y85,
			R.drawable.y86 };

	private LinearLayout mPointView;

	private Button mButton;

	/**
	 * Comes from the "lodingFlag" intent extra and defaults to 0; only the value 1 leads to
	 * MainActivity.
	 */
	private int lodingFlag = 0;

	/**
	 * Index of the currently highlighted dot; it starts at 0 to match the first dot that init_ui
	 * highlights.
	 */
	private int positon = 0;

	private GalleryAdpter mGalleryAdpter = null;

	private Context mContext = null;

	private LayoutInflater mLayoutInflater = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.one_key_tool_new_main);

		positon = 0;
		lodingFlag = 0;

		Intent i = getIntent();

		if (i != null) {
			lodingFlag = i.getIntExtra("lodingFlag", 0);
		}

		mContext = this;

		// This must be set before init_ui runs, because init_ui inflates a dot view with it for
		// each image.
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		init_ui();
	}

	public void init_ui() {
		mGallery = (Gallery) findViewById(R.id.main_gallery);

		mButton = (Button) findViewById(R.id.start_enter);

		if (mButton != null) {
			mButton.setOnClickListener(this);
		}

		mPointView = (LinearLayout) findViewById(R.id.gallery_point_linear);

		// One dot per drawable; dot 0 gets y54 (highlighted) and the others get y55, which keeps
		// the dots consistent with positon = 0.
		for (int i = 0; i < mDrawable.length; i++) {
			View view = mLayoutInflater.inflate(R.layout.one_key_tool_imeage,
					null);

			ImageView pointView = (ImageView) view.findViewById(R.id.pop_img);

			if (i == 0) {
				pointView.setBackgroundResource(R.drawable.y54);
			} else {
				pointView.setBackgroundResource(R.drawable.y55);
			}

			mPointView.addView(view);
		}

		mGalleryAdpter = new GalleryAdpter(this);

		mGallery.setAdapter(mGalleryAdpter);
		// With false, selection callbacks fire only after a fling settles, so the dots move once
		// per settled page instead of for every image passed.
		mGallery.setCallbackDuringFling(false);

		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				changePointView(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
	}

	/**
	 * Swaps the dot highlight and records cur. Moving from 0 to 2 sets dot 0 to y55 and dot 2 to
	 * y54, sets positon to 2, and shows the button because 2 equals length - 1. If either index
	 * has no child view, nothing changes, including positon.
	 */
	public void changePointView(int cur) {
		// Show point
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.gallery_point_linear);

		View lastFrameView = linearLayout.getChildAt(positon);

		View curFrameView = linearLayout.getChildAt(cur);

		if (lastFrameView != null && curFrameView != null) {
			ImageView lastImageView = (ImageView) lastFrameView
					.findViewById(R.id.pop_img);
			ImageView imageView = (ImageView) curFrameView
					.findViewById(R.id.pop_img);

			lastImageView.setBackgroundResource(R.drawable.y55);
			imageView.setBackgroundResource(R.drawable.y54);

			positon = cur;

			if (cur == mDrawable.length - 1) {
				mButton.setVisibility(View.VISIBLE);
			} else {
				mButton.setVisibility(View.INVISIBLE);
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

	@Override
	protected void onStop() {
		super.onStop();
	}

	public void gotoMain() {
		// finish() does not return early, so the following startActivity still runs.
		finish();

		// 打开主页面
		Intent intent = new Intent(SolranoNewUserActivity.this, MainActivity.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();

		switch (id) {
		case R.id.start_enter:
			// Any value other than 1 only closes this screen.
			if (lodingFlag == 1) {
				gotoMain();
			} else {
				finish();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public Handler getHandler() {
		return null;
	}

	/**
	 * Supplies one ImageView per drawable and reuses recycled views through their tag.
	 */
	private class GalleryAdpter extends BaseAdapter {

		private Context mContext = null;

		public GalleryAdpter(Context context) {

			mContext = context;
		}

		@Override
		public int getCount() {
			return mDrawable.length;
		}

		@Override
		public Object getItem(int position) {
			return mDrawable[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imeage;
			if (convertView == null) {
				imeage = new ImageView(mContext);
				Gallery.LayoutParams p = new Gallery.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				imeage.setLayoutParams(p);

				convertView = imeage;
				// The tag holds the view itself so that the reuse branch can cast it back.
				convertView.setTag(imeage);
			} else {
				imeage = (ImageView) convertView.getTag();
			}

			imeage.setImageDrawable(mContext.getResources().getDrawable(
					mDrawable[position]));

			// FIT_XY stretches the image to fill the view bounds, which are wrap_content.
			imeage.setScaleType(ImageView.ScaleType.FIT_XY);
			return convertView;
		}

	}
}
