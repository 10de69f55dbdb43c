/*
 * Collects a contact and a feedback text, checks that both are non-empty, and submits them through
 * MainTask as three HTTP posts in sequence. The first post creates a feedback entry, and its
 * reply's result code is reused as the fid of two content posts. Those posts carry the contact
 * (subid 1) and the text (subid 2). Results reach the UI as MainHandler messages: network failures
 * flash mSendResult for two seconds, while send errors and the final success show a custom toast
 * from ShowToast. mSendDialog holds the blocking dialog shown in onPreExecute and removed in
 * onPostExecute.
 */
package com.android.solrano;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.solrano.entity.UserMessgaeResult;
import com.android.solrano.util.DownLoadUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SolranoUserAdvicesActivity extends SolranoBaseActivity implements
		OnClickListener {

	private View mBackView = null;
	private Dialog mSendDialog = null;
	private Context mContext = null;
	private LayoutInflater mLayoutInflater = null;

	/**
	 * These three are what-codes for MainHandler. SEND_SUCCEESS is instead the server result code
	 * that means success, compared against getResultCode().
	 */
	public final int MSG_SEND_ERROR = 1;
	public final int MSG_NETWORK_ERROR = 2;
	public final int MSG_SEND_SUCCESS = 3;
	public final int SEND_SUCCEESS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.one_key_tool_user_advices_main);
		mContext = this;
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Created on the main thread, so its messages are handled there even when MainTask posts
		// them from the background thread. It must exist before any send starts.
		mMainHandler = new MainHandler();
		init_UI();
	}

	private MainHandler mMainHandler;

	/**
	 * Turns the task's messages into UI feedback. Both send cases show the same toast, whose look
	 * depends on the attached result. MSG_NETWORK_ERROR carries no result; it shows mSendResult
	 * instead and hides it again 2000 ms later.
	 */
	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				switch (msg.what) {
				case MSG_SEND_SUCCESS:
					UserMessgaeResult item = (UserMessgaeResult) msg.obj;
					ShowToast(item);
					break;
				case MSG_SEND_ERROR:
					item = (UserMessgaeResult) msg.obj;
					ShowToast(item);
					break;
				case MSG_NETWORK_ERROR:
					if (mSendResult != null) {
						mSendResult.setVisibility(View.VISIBLE);
						mSendResult.postDelayed(new Runnable() {
							@Override
							public void run() {
								mSendResult.setVisibility(View.GONE);
							}
						}, 2000);
					}
					break;
				}
			}
		}
	}

	/**
	 * Picks icon, text and color from the result: null gives the error message in red, result code
	 * 1 gives the success message in black, and any other code gives the failure message in red.
	 * For example, an MSG_SEND_ERROR whose obj is null, because the first post returned no body,
	 * gets the error look. The toast is centered with a y offset of -30.
	 */
	private void ShowToast(UserMessgaeResult messgae) {
		View toastRoot = mLayoutInflater.inflate(R.layout.toast, null);
		ImageView toastIcon = (ImageView) toastRoot
				.findViewById(R.id.toast_icon);
		TextView title = (TextView) toastRoot.findViewById(R.id.toast_title);
		if (messgae == null) {
			toastIcon.setBackgroundDrawable(mContext.getResources()
					.getDrawable(R.drawable.y58));
			title.setText(mContext
					.getString(R.string.one_key_tool_user_message_error));
			title.setTextColor(mContext.getResources().getColor(
					R.color.btn_red_click));
		} else if (messgae != null && messgae.getResultCode() == SEND_SUCCEESS) {
			toastIcon.setBackgroundDrawable(mContext.getResources()
					.getDrawable(R.drawable.y56));
			title.setText(mContext
					.getString(R.string.one_key_tool_send_success));
			title.setTextColor(mContext.getResources()
					.getColor(R.color.black));

		} else if (messgae != null) {
			toastIcon.setBackgroundDrawable(mContext.getResources()
					.getDrawable(R.drawable.y57));
			title.setText(mContext
					.getString(R.string.one_key_tool_send_failure));
			title.setTextColor(mContext.getResources().getColor(
					R.color.btn_red_click));
		}
		Toast toastStart = new Toast(this);
		toastStart.setGravity(Gravity.CENTER, 0, -30);
		toastStart.setDuration(Toast.LENGTH_SHORT);
		toastStart.setView(toastRoot);
		toastStart.show();
	}

	private TextView mSendResult = null;
	private EditText mSendContact = null;
	private EditText mSendContext = null;
	private Button mSendBtn = null;

	/**
	 * Finds the back view, the two input fields, the result text and the send button. Only the
	 * back view and the send button get listeners. Missing views are tolerated, and SendMessage
	 * and MainHandler null-check the fields before use.
	 */
	public void init_UI() {
		mBackView = findViewById(R.id.one_key_tool_back);
		if (mBackView != null) {
			mBackView.setOnClickListener(this);
		}
		mSendResult = (TextView) findViewById(R.id.send_text);
		mSendContact = (EditText) findViewById(R.id.user_name);
		mSendContext = (EditText) findViewById(R.id.user_context);
		mSendBtn=(Button)findViewById(R.id.one_key_btn_quit_sys);
		if(mSendBtn!=null){
			mSendBtn.setOnClickListener(this);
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

	/**
	 * Empties both fields. onPostExecute calls this after every run, whether the send succeeded or
	 * not.
	 */
	public void clear() {
		if (mSendContact != null) {
			mSendContact.setText("");
		}
		if (mSendContext != null) {
			mSendContext.setText("");
		}
	}

	/**
	 * Validates before sending. If either field view is missing, nothing happens. An empty contact
	 * shows its tip and stops; otherwise an empty text shows its own tip. Only when both are
	 * non-empty does sendMessage start the task.
	 */
	public void SendMessage() {
		if (mSendContact != null && mSendContext != null) {
			String UserName = mSendContact.getText().toString();
			if (UserName == null || UserName.length() == 0
					|| UserName.equals("")) {
				Toast.makeText(
						mContext,
						mContext.getString(R.string.one_key_tool_contact_empty_tips),
						Toast.LENGTH_SHORT).show();
				return;
			}
			String content = mSendContext.getText().toString();
			if (content == null || content.length() == 0
					|| content.equals("")) {
				Toast.makeText(
						mContext,
						mContext.getString(R.string.one_key_tool_send_content_empty_tips),
						Toast.LENGTH_SHORT).show();
				return;
			}
			sendMessage(UserName, content);
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			switch (id) {
			case R.id.one_key_tool_back:
				finish();
				break;
			case R.id.one_key_btn_quit_sys:
				SendMessage();
				break;
			}
		}
	}

	@Override
	public Handler getHandler() {
		return null;
	}

	public void sendMessage(String userName, String content) {
		// Passes the contact as params[0] and the text as params[1]; MainTask sends them in that
		// order as subid 1 and subid 2.
		new MainTask().execute(userName, content);
	}

	public void hideDialog() {
		if (mSendDialog != null) {
			mSendDialog.dismiss();
			mSendDialog = null;
		}
	}

	/**
	 * Replaces any tracked dialog with a non-cancelable one wrapping the send layout. The back key
	 * cannot close it while the posts run; it stays until hideDialog or the next showDidlog
	 * dismisses it.
	 */
	public void showDidlog() {
		if (mSendDialog != null) {
			mSendDialog.dismiss();
			mSendDialog = null;
		}
		View temView = mLayoutInflater.inflate(
				R.layout.one_key_tool_send_dialog, null);
		mSendDialog = new Dialog(this, R.style.dialog);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mSendDialog.addContentView(temView, params);
		mSendDialog.setCancelable(false);
		mSendDialog.show();
	}

	/**
	 * Runs the three posts in order and stops at the first failure. A thrown exception sends
	 * MSG_NETWORK_ERROR; this includes a reply lacking an integer result or a string msg, since
	 * the JSONObject getters throw then. A null body, or a content post answering any code but 1,
	 * sends MSG_SEND_ERROR with whatever result was parsed. Every failure returns null.
	 */
	private class MainTask extends
			AsyncTask<String, Integer, UserMessgaeResult> {
		@Override
		protected UserMessgaeResult doInBackground(String... params) {
			List<NameValuePair> listParm = new ArrayList<NameValuePair>();
			UserMessgaeResult item = null;
			// The first post sends only typeid 3. Its parsed result code is not compared with
			// SEND_SUCCEESS, so any parsed reply lets the task continue.
			listParm.add(new BasicNameValuePair("typeid", "3"));
			try {
				String result = DownLoadUtil
						.doHttpost(
								"http://service.example/client/interface.ashx?act=insertfeedback",
								listParm);
				if (result != null) {
					JSONObject jo = new JSONObject(result);
					int resultCode = jo.getInt("result");
					String messge = jo.getString("msg");
					item = new UserMessgaeResult();
					item.setResultCode(resultCode);
					item.setMessage(messge);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = mMainHandler.obtainMessage(MSG_NETWORK_ERROR);
				mMainHandler.sendMessage(msg);
				return null;
			}

			// Reached only when the first post returned a null body, so msg.obj is null and
			// ShowToast shows the generic error look.
			if (item == null) {
				Message msg = mMainHandler.obtainMessage(MSG_SEND_ERROR);
				msg.obj = item;
				mMainHandler.sendMessage(msg);
				return null;
			}
			// save msg
			listParm.clear();
			listParm.add(new BasicNameValuePair("typeid", "3"));
			// The first reply's result code is sent as fid on both content posts. For example, a
			// reply with result 42 sends fid 42 here and again in the third post.
			listParm.add(new BasicNameValuePair("fid", "" + item.getResultCode()));
			listParm.add(new BasicNameValuePair("subid", "1"));
			listParm.add(new BasicNameValuePair("content", "" + params[0]));
			UserMessgaeResult contentResult = null;
			try {
				String result = DownLoadUtil
						.doHttpost(
								"http://service.example/client/interface.ashx?act=insertfcontent",
								listParm);
				if (result != null) {
					JSONObject jo = new JSONObject(result);
					int resultCode = jo.getInt("result");
					String messge = jo.getString("msg");
					contentResult = new UserMessgaeResult();
					contentResult.setResultCode(resultCode);
					contentResult.setMessage(messge);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = mMainHandler.obtainMessage(MSG_NETWORK_ERROR);
				mMainHandler.sendMessage(msg);
				return null;
			}
			// Unlike the first post, each content post must answer result code 1 for the task to
			// continue.
			if (contentResult == null
					|| SEND_SUCCEESS != contentResult.getResultCode()) {
				Message msg = mMainHandler.obtainMessage(MSG_SEND_ERROR);
				msg.obj = contentResult;
				mMainHandler.sendMessage(msg);
				return null;
			}
			listParm.clear();
			listParm.add(new BasicNameValuePair("typeid", "3"));
			listParm.add(new BasicNameValuePair("fid", "" + item.getResultCode()));
			listParm.add(new BasicNameValuePair("subid", "2"));
			listParm.add(new BasicNameValuePair("content", "" + params[1]));
			// Reset so that a null body from the third post is not mistaken for the second post's
			// success.
			contentResult = null;
			try {
				String result = DownLoadUtil
						.doHttpost(
								"http://service.example/client/interface.ashx?act=insertfcontent",
								listParm);
				if (result != null) {
					JSONObject jo = new JSONObject(result);
					int resultCode = jo.getInt("result");
					String messge = jo.getString("msg");
					contentResult = new UserMessgaeResult();
					contentResult.setResultCode(resultCode);
					contentResult.setMessage(messge);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = mMainHandler.obtainMessage(MSG_NETWORK_ERROR);
				mMainHandler.sendMessage(msg);
				return null;
			}
			if (contentResult == null
					|| SEND_SUCCEESS != contentResult.getResultCode()) {
				Message msg = mMainHandler.obtainMessage(MSG_SEND_ERROR);
				msg.obj = contentResult;
				mMainHandler.sendMessage(msg);
				return null;
			}

			// Only the third post's result reaches onPostExecute, and its code is 1 at this point,
			// so the success branch there fires whenever a result arrives.
			return contentResult;
		}

		@Override
		protected void onPostExecute(UserMessgaeResult result) {
			// Runs on every completion, failed or not: it hides the progress dialog and clears the
			// fields. Failures were already reported by messages sent from doInBackground, so only
			// a success is posted here.
			hideDialog();
			if (result != null) {
				if (SEND_SUCCEESS == result.getResultCode()) {
					Message msg = mMainHandler.obtainMessage(MSG_SEND_SUCCESS);
					msg.obj = result;
					mMainHandler.sendMessage(msg);
				}
			}
			clear();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			showDidlog();
			super.onPreExecute();
		}

	}

}
