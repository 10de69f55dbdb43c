/*
 * A Gallery that reports each selected position to RomDetailActivity.changePointView and wraps
 * selection indices around the item count. On touch, it sets fields of that activity:
 * timeTaks.timeCondition to false on press, and timeFlag to false on release or cancel.
 */
package com.android.solrano.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.android.solrano.RomDetailActivity;

/**
 * ROM截图画廊：RomDetailActivity的定时任务每5秒选中下一张，到最后一张后回到第一张；手指按下时暂停，抬起后恢复
 */
public class GuideGallery extends Gallery {

	private RomDetailActivity mActivity;

	public GuideGallery(Context context) {
		super(context);
	}

	public GuideGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageActivity(RomDetailActivity activity) {
		mActivity = activity;
		setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (mActivity != null) {
					mActivity.changePointView(position);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public void setSelection(int position) {
		int count = getCount();
		// With 5 items, position 5 selects 0 and 7 selects 2. With no items the position passes
		// through unchanged, since modulo 0 would throw.
		super.setSelection(count > 0 ? position % count : position);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mActivity != null && mActivity.timeTaks != null) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				mActivity.timeTaks.timeCondition = false;
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				// the activity's time thread wakes the timer task again
				mActivity.timeFlag = false;
			}
		}
		// The event always reaches Gallery, so swiping still works.
		return super.onTouchEvent(event);
	}
}
