/*
 * Lets the user reset the withdrawal password after proving they hold the stored mobile number.
 * The timer view requests a code over HTTP, and the callback turns the reply into a Message for
 * ForgetPasswordHandler. That handler closes the progress dialog and, on success, stores the
 * returned code in the code field. The sure button compares the trimmed input with that stored
 * code and, on a match, opens InputNewPasswordActivity and finishes this screen. Until a
 * successful reply arrives, code is null, so any non-empty input counts as a mismatch.
 */
package com.zenvenor.peer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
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

/**
 * 忘记提现密码：向登录手机号获取验证码，验证码正确后设置新密码
 */
public class ForgetPasswordActivity extends BaseActivity {
	private static final int CONNECT_ERROR = -1;
	private static final int GET_CODE_SUCCESS = 1;
	private ImageView mBack;
	private TextView mTitle;
	private TextView mPhone;
	private EditText mCode;
	private TextView mGetCode;
	private Button mSure;
	private UserInfo mUserInfo;
	// 服务器返回的验证码
	private String code;
	/**
	 * Created while the activity's fields are set up, so it handles messages on the main thread.
	 */
	private ForgetPasswordHandler mHandler = new ForgetPasswordHandler();

	/**
	 * Passes the outcome to mHandler as a Message instead of touching views here.
	 */
	private JobCallback jobCallback = new JobCallback() {
		@Override
		public void asyncJobForResult(BaseJob job) {
			// Starts as CONNECT_ERROR; only a fully valid reply changes it.
			Message msg = new Message();
			msg.what = CONNECT_ERROR;
			if (!TextUtils.isEmpty(job.jsonString)) {
				JSONObject jsonObject = Tool.parseFromJson(job.jsonString);
				JSONObject head = jsonObject == null ? null : jsonObject.optJSONObject("head");
				JSONObject body = jsonObject == null ? null : jsonObject.optJSONObject("body");
				// Success needs head.result == 0 (a missing value counts as -1) and a body that
				// has a result key; e.g. {"head":{"result":0},"body":{"result":"1234"}} gives
				// GET_CODE_SUCCESS with "1234".
				if (head != null && head.optInt("result", -1) == 0 && body != null && body.has("result")) {
					msg.what = GET_CODE_SUCCESS;
					msg.obj = body.optString("result");
				}
			}
			mHandler.sendMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password);
		findViewById();
		mUserInfo = PeerDBHelper.getInstance(this).selectUserInfo();
		mPhone.setText("验证码将发送到" + Tool.getProtectedMobile(mUserInfo.getUsername()));
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.timer:
			show(this, "获取验证码...");
			HttpClient httpClient = new HttpClient();
			// Each tap sends a new request, and each reply overwrites the stored code.
			httpClient.getCode(jobCallback, mUserInfo.getUsername(), Contant.GET_CODE);
			break;
		case R.id.sure:
			// Trimmed, so surrounding spaces do not cause a mismatch.
			String input = mCode.getText().toString().trim();
			if (TextUtils.isEmpty(input)) {
				Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
			} else if (!input.equals(code)) {
				Toast.makeText(this, "验证码输入有误", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent();
				intent.setClass(this, InputNewPasswordActivity.class);
				startActivity(intent);
				// Finishing removes this screen, so Back from the next screen does not return
				// here.
				finish();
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
		mTitle.setText(R.string.forget_password);
		mPhone = (TextView) findViewById(R.id.phone);
		mCode = (EditText) findViewById(R.id.code);
		mGetCode = (TextView) findViewById(R.id.timer);
		mSure = (Button) findViewById(R.id.sure);
		mBack.setOnClickListener(this);
		mGetCode.setOnClickListener(this);
		mSure.setOnClickListener(this);
	}

	private class ForgetPasswordHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Closes the dialog for every message type before acting on it.
			cancle(ForgetPasswordActivity.this);
			switch (msg.what) {
			case CONNECT_ERROR:
				Toast.makeText(ForgetPasswordActivity.this, "验证码获取失败", Toast.LENGTH_SHORT).show();
				break;
			case GET_CODE_SUCCESS:
				code = (String) msg.obj;
				Toast.makeText(ForgetPasswordActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}
}
