/*
 * Collects a cardholder name and a card number and submits them through HttpClient.addCard for the
 * stored user. If that user has no bank password yet, confirm opens SetPasswordActivity instead of
 * submitting. The reply goes from jobCallback to AddCardHandler, which calls cancle first. On a
 * zero result in the reply head it returns result code 1 and closes.
 */
package com.zenvenor.peer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.Tool;

import org.json.JSONObject;

public class AddCardActivity extends BaseActivity {
	private static final int CONNECT_ERROR =1;
	private static final int ADD_SUCCESS =2;
	private ImageView mBack;
	private TextView mTitle,mCommit;
	private AddCardHandler mHandler = new AddCardHandler();
	private EditText mName,mCardNum;
	/**
	 * Empty reply text maps to CONNECT_ERROR. Any non-empty text is ADD_SUCCESS, although the
	 * server may still refuse the card in the head.
	 */
	private JobCallback jobCallback  = new JobCallback() {
		public void asyncJobForResult(BaseJob baseJob) {
			Message message = new Message();
			if (TextUtils.isEmpty(baseJob.jsonString)) {
				message.what=CONNECT_ERROR;
			}else{
				message.what=ADD_SUCCESS;
				message.obj = baseJob.jsonString;
			}
			mHandler.sendMessage(message);
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_card);
		
		findViewById();
	}

	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.top_right:
			UserInfo userInfo  = PeerDBHelper.getInstance(this).selectUserInfo();
			// The password check runs first, so a user without a bank password never reaches the
			// server, whatever has been typed.
			if (TextUtils.isEmpty(userInfo.getBankpsd())) {
				Intent intent  = new Intent();
				intent.setClass(this, SetPasswordActivity.class);
				startActivity(intent);
			}else{
				String name = mName.getText().toString().trim();
				String num  = mCardNum.getText().toString().trim();
				// An empty name or number returns without a toast and without a request.
				if (TextUtils.isEmpty(name)) {
					return;
				}else if (TextUtils.isEmpty(num)) {
					return;
				}
				show(this, "添加中...");
				// The user record is read a second time here, with the same lookup as above.
				UserInfo user  = PeerDBHelper.getInstance(this).selectUserInfo();
				HttpClient httpClient  = new HttpClient();
				httpClient.addCard(jobCallback, user.getId(), name, num, Contant.ADD_CARD);
				
			}
			break;

		default:
			break;
		}

	}

	@Override
	protected void findViewById() {
		super.findViewById();
		mBack = (ImageView) findViewById(R.id.back);
		mTitle = (TextView) findViewById(R.id.title);
		mBack.setImageResource(R.drawable.back);
		mTitle.setText(R.string.add_card);
		mCommit = (TextView) findViewById(R.id.top_right);
		mCommit.setText(R.string.determine);
		mCardNum = (EditText) findViewById(R.id.editText1);
		mName  = (EditText) findViewById(R.id.name);
		mBack.setOnClickListener(this);
		mCommit.setOnClickListener(this);
		
	}
	
	/**
	 * Bound to the thread that builds the activity; it calls cancle for every outcome to match the
	 * show call made before the request.
	 */
	private class AddCardHandler extends Handler{
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			cancle(AddCardActivity.this);
			switch (msg.what) {
			case CONNECT_ERROR:
				Toast.makeText(AddCardActivity.this, R.string.connect_erro, Toast.LENGTH_SHORT).show();
				break;
			case ADD_SUCCESS:
				try {
					JSONObject object =  Tool.parseFromJson((String) msg.obj);
					if (object.has("head")) {
						JSONObject head = object.getJSONObject("head");
						if (head.getInt("result")==0) {
							Toast.makeText(AddCardActivity.this, R.string.add_success, Toast.LENGTH_SHORT).show();
							// Result code 1 goes back to whoever started this screen for a result,
							// before it closes.
							AddCardActivity.this.setResult(1);
							AddCardActivity.this.finish();
						} else {
							// 服务器拒绝：显示它给的原因
							Toast.makeText(AddCardActivity.this, head.getString("errmsg"), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					// 回复无法解析
					Toast.makeText(AddCardActivity.this, R.string.connect_erro, Toast.LENGTH_SHORT).show();
				}
				
				break;

			default:
				break;
			}
		}
	}
}
