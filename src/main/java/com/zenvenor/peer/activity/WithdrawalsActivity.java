/*
 * Collects a withdrawal request (amount, WeChat ID, phone, name) and sends it to the server. The
 * commit button only opens a confirmation dialog, and the dialog's confirm button routes back into
 * onClick, which validates the fields and calls HttpClient.withdraw with jobCallback. The callback
 * wraps the response string in a Message for WithdrawalHandler, which reads the response "head".
 * If the result is 1, it announces the request over the socket and closes the screen; otherwise it
 * shows the server's error message.
 */
package com.zenvenor.peer.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.ResultData;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.util.SocketUtils;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.Tool;
import com.google.gson.Gson;

import org.json.JSONObject;

public class WithdrawalsActivity extends BaseActivity {

	private ImageView mBack;
	private TextView mTitle;
	private Button mCommit;
	private EditText mWechat, mPhone, mName, mMoney;
	private PayDialog mDialog;

	/**
	 * Created with the activity and bound to that thread's looper, so toasts and finish()
	 * triggered by callback results run there instead of on whatever thread delivers the callback.
	 */
	private WithdrawalHandler mHandler = new WithdrawalHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.withdrawals);
		findViewById();
		// The window layout is set here, but the dialog's buttons are only wired in
		// PayDialog.onCreate, which runs when the dialog is first shown.
		mDialog = new PayDialog(this, R.style.MyDialog);
		mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		// The hint shows the refundable balance read from the locally stored user record.
		UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
		mMoney.setHint("目前可提现" + userInfo.getRefund() + "元");

	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			// Hides the soft keyboard before finishing so it does not stay on screen after the
			// activity closes.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			finish();
			break;
		case R.id.sure:
			// Opening the dialog is all the commit button does; submission starts only from
			// sure_set.
			mDialog.show();
			break;
		// cancel_set and sure_set are views in the dialog layout, and PayDialog.onCreate points
		// them at this same listener.
		case R.id.cancel_set:
			mDialog.dismiss();
			break;
		case R.id.sure_set:
			// The dialog closes before validation, so after a failed check the user must press
			// commit again to retry.
			mDialog.dismiss();

			// Checks run in the order amount, WeChat ID, phone, name; the first failure shows a
			// toast and returns without sending anything.
			String money = mMoney.getText().toString().trim();
			String wechat = mWechat.getText().toString().trim();
			String phone = mPhone.getText().toString().trim();

			String name = mName.getText().toString().trim();
			if (TextUtils.isEmpty(money)) {
				Toast.makeText(this, "请输入提现金额", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// The amount is read as an integer and must be at least 10. Text that is no integer (a
			// decimal, more digits than an int holds) is refused with a toast.
			int amount;
			try {
				amount = Integer.parseInt(money);
			} catch (NumberFormatException e) {
				Toast.makeText(this, "提现金额有误", Toast.LENGTH_SHORT).show();
				return;
			}
			if(amount < 10) {
				Toast.makeText(this, "提现金额不能少于10元", Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(TextUtils.isEmpty(wechat)) {
				Toast.makeText(this, "请填写微信号", Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(TextUtils.isEmpty(phone)) {
				Toast.makeText(this, "请填写手机号", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Format check through Tool.isPhoneNO, reached only after the emptiness check has
			// passed.
			if(!Tool.isPhoneNO(phone)) {
				Toast.makeText(this, "手机号码填写有误", Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(TextUtils.isEmpty(name)) {
				Toast.makeText(this, "请填写姓名", Toast.LENGTH_SHORT).show();
				return;
			}
			

			UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();

			HttpClient httpClient = new HttpClient();
			// The trimmed text is sent, not the parsed int, so input "010" parses to 10, passes
			// the minimum check, and goes out as "010".
			httpClient.withdraw(jobCallback, userInfo.getId(), wechat, money, name, phone, Contant.WITHDRAWAL);
			break;

		default:
			break;
		}
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setImageResource(R.drawable.back);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.withdrawal);
		mCommit = (Button) findViewById(R.id.sure);
		mWechat = (EditText) findViewById(R.id.wechat);
		mPhone = (EditText) findViewById(R.id.phone);
		mName = (EditText) findViewById(R.id.name);
		mMoney = (EditText) findViewById(R.id.money);

		mCommit.setOnClickListener(this);
		mBack.setOnClickListener(this);
	}

	// 回调
	private JobCallback jobCallback = new JobCallback() {// 异步返回

		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg = new Message();
			if (TextUtils.isEmpty(job.jsonString))
				msg.what = -1;
			else {
				msg.what = 1;
				msg.obj = job.jsonString;
			}
			mHandler.sendMessage(msg);
		}
	};

	private class WithdrawalHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case -1:
				Toast.makeText(WithdrawalsActivity.this, R.string.connect_erro, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				try {
					// The "head" object is mapped to ResultData. Any parsing exception lands in
					// the empty catch below, so a malformed response shows nothing.
					JSONObject object = Tool.parseFromJson((String) msg.obj);
					ResultData resultData = new Gson().fromJson(object.getJSONObject("head").toString(), ResultData.class);
					if (resultData.getResult() == 1) {
						try{
							// The socket notice carries the user id, the JPush registration id,
							// the platform and method "2". A failure here is only printed and does
							// not block the toast or finish().
							UserInfo userInfo = PeerDBHelper.getInstance(WithdrawalsActivity.this).selectUserInfo();
							JSONObject objects = new JSONObject();
							objects.put("userId", userInfo.getId());// 用户id
							objects.put("clientId", JPushInterface.getRegistrationID(WithdrawalsActivity.this));// 渠道id
							objects.put("plat", "android");// 平台
							objects.put("method", "2");// 提现申请
							SocketUtils.getInstance(WithdrawalsActivity.this).sendMessage(objects.toString());

						}catch(Exception e){
							e.printStackTrace();
						}
						Toast.makeText(WithdrawalsActivity.this, "提现申请已提交", Toast.LENGTH_SHORT).show();
						
						finish();
					} else {
						Toast.makeText(WithdrawalsActivity.this, resultData.getErrmsg(), Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {

				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The confirmation dialog looks up its buttons in its own layout and delegates them to the
	 * activity's onClick, so their ids must match the cases there.
	 */
	private class PayDialog extends Dialog {

		Context context;

		public PayDialog(Context context) {
			super(context);
			this.context = context;
		}

		public PayDialog(Context context, int theme) {
			super(context, theme);
			this.context = context;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.withdrawals_pop);

			TextView leaveOne = (TextView) findViewById(R.id.cancel_set);
			TextView leaveTwo = (TextView) findViewById(R.id.sure_set);

			leaveOne.setOnClickListener(WithdrawalsActivity.this);
			leaveTwo.setOnClickListener(WithdrawalsActivity.this);
		}

	}
}
