/*
 * Pays the membership fee through WeChat. The pay button reads the stored user id and asks the
 * server for a prepay order. The callback turns the reply into Message 1 with the JSON text, or -1
 * when it is empty. PayHandler closes the progress dialog and parses the JSON into WXPayBean. It
 * then builds a PayReq from the bean, hands it to the WeChat client through msgApi, which is
 * registered with APP_ID_PAY in onCreate, and shows a dialog saying whether the request was handed
 * over.
 */
package com.zenvenor.peer.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.bean.WXPayBean;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.util.Contant;
import com.google.gson.Gson;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付会费：向服务器取预支付单，交给微信客户端付款
 */
public class PayActivity extends BaseActivity {

	private ImageView mBack;
	private TextView mTitle;
	private Button mPay;
	private PayHandler mHandler = new PayHandler();
	/**
	 * One API object per activity; registerApp in onCreate must run before sendReq can be used.
	 */
	final IWXAPI msgApi = WXAPIFactory.createWXAPI(PayActivity.this, null);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay);
		findViewById();
		msgApi.registerApp(Contant.APP_ID_PAY);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setImageResource(R.drawable.back);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.pay);
		mPay = (Button) findViewById(R.id.pay);
		mBack.setOnClickListener(this);
		mPay.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.pay:
			show(this, getString(R.string.getting_prepayid));
			UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
			HttpClient httpClient = new HttpClient();
			// Only the user id is sent; the amount and order details come back from the server.
			httpClient.wechatPay(jobCallback, userInfo.getId(), Contant.WECHAT_PAY);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Also runs when WeChat comes to the front after sendReq; cancle accepts an already
		// cleared dialog.
		cancle(this);
	}

	private JobCallback jobCallback = new JobCallback() {

		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg = new Message();
			// An empty reply is treated as a connection failure; the content is not checked until
			// the handler parses it.
			if (TextUtils.isEmpty(job.jsonString)) {
				msg.what = -1;
			} else {
				msg.what = 1;
				msg.obj = job.jsonString;
			}
			mHandler.sendMessage(msg);
		}
	};

	private class PayHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			cancle(PayActivity.this);
			switch (msg.what) {
			case -1:
				Toast.makeText(PayActivity.this, R.string.connect_erro, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				WXPayBean wxPayBean = new Gson().fromJson((String) msg.obj, WXPayBean.class);
				// A reply without a prepayid counts as a failed order, and nothing is sent to
				// WeChat.
				if (wxPayBean == null || TextUtils.isEmpty(wxPayBean.getPrepayid())) {
					Toast.makeText(PayActivity.this, R.string.get_prepayid_fail, Toast.LENGTH_SHORT).show();
					break;
				}
				Toast.makeText(PayActivity.this, R.string.get_prepayid_succ, Toast.LENGTH_SHORT).show();
				PayReq request = new PayReq();
				request.appId = wxPayBean.getAppid();
				request.partnerId = wxPayBean.getPartnerid();
				request.prepayId = wxPayBean.getPrepayid();
				// Fixed package value that the WeChat SDK expects for app payment.
				request.packageValue = "Sign=WXPay";
				request.nonceStr = wxPayBean.getNoncestr();
				// PayReq fields are strings, so the numeric timestamp is turned into text.
				request.timeStamp = wxPayBean.getTimestamp() + "";
				request.sign = wxPayBean.getSign();
				boolean sent = msgApi.sendReq(request);
				// 付款在微信里完成；请求没送到微信（没装微信）时付款未完成
				showResult(sent ? "请在微信中完成付款" : "未能打开微信，付款未完成");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Fills the pay_result_callback_msg template with the given text; the dialog stays until its
	 * sure button dismisses it.
	 */
	private void showResult(String result) {
		final Dialog dialog = new Dialog(this, R.style.MyDialog);
		dialog.setContentView(R.layout.pay_result);
		((TextView) dialog.findViewById(R.id.msg)).setText(getString(R.string.pay_result_callback_msg, result));
		dialog.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
