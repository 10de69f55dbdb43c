/*
 * Shows a list of common questions and reveals the answer of the one the user taps. Questions and
 * answers come from two string-array resources paired by index into DataEntity items. Each item's
 * isChoose drives the adapter: 0 is normal, 1 is the chosen item with its answer view shown, and 2
 * is dimmed. Tapping an item rebuilds the list so the tapped item heads it in state 1. Tapping it
 * again, or pressing back while an item is chosen, restores the full list. A popup-based answer
 * display is also provided; dismissing it resets every item to 0.
 */
package com.android.solrano;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

public class LxunUsualProblemActivity extends SolranoBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private Context mContext = null;
	private View mBackView = null;
	private ListView mList = null;
	private MianAdpter mMianAdpter =null;
	private LayoutInflater mLayoutInflater = null;
	/**
	 * Question titles, matched by index to the answers in mStrResult.
	 */
	private String[] mStrData = null;
	private String[] mStrResult = null;
	private View mHeadView = null;
	private PopupWindow mPw = null;
	private boolean ispopClick = false;
	private int mScrollPos = 0;
	private boolean isShowPop = false;
	/**
	 * Answer view of the row last drawn in state 1; reset to null by clear().
	 */
	private View mPopView =null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.one_key_tool_usual_main);
		mContext =this;
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mStrData =mContext.getResources().getStringArray(R.array.one_key_tool_usual_problem);
		mStrResult =mContext.getResources().getStringArray(R.array.one_key_tool_usual_answer);
		// The list must exist before init_data, which skips filling when the list is null.
		list = new ArrayList<DataEntity>();
		init_data();
		init_ui();
	}
	
	/**
	 * Loops over the answer count, so mStrData needs at least as many entries as mStrResult.
	 */
	public void init_data() {
		if(list!=null){
			list.clear();
			for(int i=0;i<mStrResult.length;i++){
				DataEntity item = new DataEntity();
				item.setTitle(mStrData[i]);
				item.setAnswer(mStrResult[i]);
				// Every item starts unselected, which is why calling this also undoes a previous
				// selection.
				item.setIsChoose(0);
				list.add(item);
			}
		}
	}
	
	public void init_ui() {
		mHeadView =findViewById(R.id.one_key_tool_title);
		mBackView =findViewById(R.id.one_key_tool_back);
		if(mBackView!=null){
			mBackView.setOnClickListener(this);
		}
		mList=(ListView)findViewById(R.id.one_key_tool_usual_problem_list);
		mMianAdpter = new MianAdpter();
		mList.setAdapter(mMianAdpter);
		mList.setOnItemClickListener(this);
	}
	
	@Override
	public void onBackPressed() {
		// While an answer is shown, back restores the full list instead of closing the screen.
		if(isShowPop()){
			init_data();
			mMianAdpter.notifyDataSetChanged();
		}else{
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A popup left open is dismissed on return, and its dismiss listener resets the selection.
		if(mPw!=null&&mPw.isShowing()){
			mPw.dismiss();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onClick(View v) {
		if(v!=null){
			int id = v.getId();
			switch(id){
			case R.id.one_key_tool_back:
				finish();
				break;
			}
		}
		
	}
	
	/** 设置列表选中状态 */
	public void setList(int pos){
		if(list!=null&&list.size()!=0){
			for(int i=0;i<list.size();i++){
				if(i!=pos){
					DataEntity item = list.get(i);
					if(item!=null){
						item.setIsChoose(2);
					}
				}
			}
		}
	}
	
	/**清空所有选择*/
	public void clear() {
		if(list!=null&&list.size()!=0){
			for(int i=0;i<list.size();i++){
				DataEntity item = list.get(i);
				if(item!=null){
					item.setIsChoose(0);
				}
			}
			// Runs only when the list is non-empty, so an empty list keeps its last mPopView.
			mPopView=null;
		}
	}

	/**
	 * Shared by the adapter and the click handlers; replaced in place, so the adapter must be
	 * notified after each change.
	 */
	private ArrayList<DataEntity> list = null;
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the current list, which may already be a shortened view starting at the
		// previous choice.
		DataEntity dataitem=list.get(position);
		if(dataitem!=null){
			// Tapping the already chosen item collapses back to the full question list.
			if(dataitem.getIsChoose()==1){
				init_data();
				if(mMianAdpter!=null){
					mMianAdpter.notifyDataSetChanged();
				}
			}else{
				// The list is refilled in place, since the adapter reads this same object.
				ArrayList<DataEntity> datalist = getDataList(position);
				if(datalist!=null){
					list.clear();
					for (DataEntity item : datalist) {
						list.add(item);
					}
				}
				if(mMianAdpter!=null){
					mMianAdpter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/** 显示答案 */
	public void showPopText(String text,View v,final int height) {
		if(text!=null){
			if(v!=null){
				if(mPw!=null&&mPw.isShowing()){
					mPw.dismiss();
				}
				View menuView = mLayoutInflater.inflate(R.layout.one_key_pop_usual_view, null);
				TextView textView = (TextView) menuView.findViewById(R.id.pop_text);
				textView.setText(text);
				// Measures the inflated view with unbounded specs before it is placed in the
				// popup.
				menuView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));  
		        mPw =new PopupWindow(menuView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
				mPw.setBackgroundDrawable(new BitmapDrawable());
				mPw.setOnDismissListener(new PopupWindow.OnDismissListener() {
					
					@Override
					public void onDismiss() {
						// Closing the popup clears all choices, scrolls the list to the top and
						// redraws it.
						clear();
						mList.scrollTo(0, 0);
						mMianAdpter.notifyDataSetChanged();
					}
				});
				mPw.setOutsideTouchable(false);
				mPw.showAsDropDown(mHeadView, 0, height-10);
				mPw.update();
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
	
	public boolean isShowPop() {
		// True if any item is in state 1. Both onBackPressed and the item-click flow rely on this
		// state.
		if(list!=null&&list.size()>=0){
			for(DataEntity item : list){
				if(item.getIsChoose()==1){
					return true;
				}
			}
		}
		return false;
	}

	private class MianAdpter extends BaseAdapter{

		@Override
		public int getCount() {
			return list!=null?list.size():0;
		}

		@Override
		public Object getItem(int position) {
			return list!=null?list.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the row view's holder when one exists and sets the title colour from isChoose.
		 * The inline answer view is shown only for state 1.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHold hold = null;
			if(convertView==null){
				convertView = mLayoutInflater.inflate(R.layout.one_key_tool_ususal_item, null);
				hold =new ViewHold();
				hold.mName=(TextView)convertView.findViewById(R.id.one_key_tool_ususal_title);
				hold.mTextView=(TextView)convertView.findViewById(R.id.pop_text);
				hold.mPopView=convertView.findViewById(R.id.popView);
				convertView.setTag(hold);
			}
			hold = (ViewHold) convertView.getTag();
			DataEntity item = (DataEntity) getItem(position);
			if(item!=null){
				if(item.getIsChoose()==1){
					hold.mName.setTextColor(mContext.getResources().getColor(R.color.btn_click_color));
				}else if(item.getIsChoose()==2){
					hold.mName.setTextColor(mContext.getResources().getColor(R.color.text_enable));
				}else{
					hold.mName.setTextColor(mContext.getResources().getColor(R.color.text_nomal));
				}
				if(item.getIsChoose()==1){
					hold.mPopView.setVisibility(View.VISIBLE);
					// Records the visible answer view so clear() can drop it later.
					mPopView =hold.mPopView;
				}else{
					hold.mPopView.setVisibility(View.GONE);
				}
				hold.mName.setText(item.getTitle());
				hold.mTextView.setText(item.getAnswer());
			}
			return convertView;
		}
		
		private class ViewHold{
			private TextView mName =null;
			private View mPopView =null;
			private TextView mTextView =null;
		}
		
	}

	@Override
	public Handler getHandler() {
		return null;
	}

	private class DataEntity{
		String title = null;
		/**
		 * 0 for normal, 1 for the chosen item with its answer shown, 2 for dimmed.
		 */
		int isChoose =0;
		String answer =null;
		
		public String getAnswer() {
			return answer;
		}

		public void setAnswer(String answer) {
			this.answer = answer;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public int getIsChoose() {
			return isChoose;
		}

		public void setIsChoose(int isChoose) {
			this.isChoose = isChoose;
		}
	}
	
	/**
	 * Builds fresh items from pos to the end of the current list, with pos in state 1 and the rest
	 * in state 2. Example: in a list of 5, pos 2 yields 3 items, the old item 2 chosen and items 3
	 * and 4 dimmed. It returns null when the answers array is null, and the caller then keeps the
	 * list unchanged.
	 */
	public ArrayList<DataEntity> getDataList(final int pos) {
		if(mStrResult!=null){
			ArrayList<DataEntity> list = new ArrayList<LxunUsualProblemActivity.DataEntity>();
			DataEntity data =null;
			for(int i=pos;i<this.list.size();i++){
				data =this.list.get(i);
				DataEntity item = new DataEntity();
				if(i==pos){
					item.setIsChoose(1);
				}else{
					item.setIsChoose(2);
				}
				item.setTitle(data.getTitle());
				item.setAnswer(data.getAnswer());
				list.add(item);
			}
			return list;
		}
		return null;
	}
	
}
