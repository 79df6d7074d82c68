/*
 * Membership screen that starts a WeChat in-app payment. Tapping pay reads the stored user and
 * asks the server for payment parameters through HttpClient.wechatPay. jobCallback forwards the
 * reply as a Message to WechatPayHandler, which parses it into WXPayBean and passes a PayReq to
 * the WeChat SDK through msgApi. The share button opens ShareActivity, and every onResume reports
 * the user and push registration ID over the socket.
 */
package com.zenvenor.peer.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.bean.WXPayBean;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.SocketUtils;
import com.google.gson.Gson;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Map;

import org.json.JSONObject;

@SuppressLint("NewApi") public class ApplyVipActivity extends BaseActivity {
	
	private final static String TAG = "ApplyVipActivity";
	private ImageView mBack;
	private Button mPay;
	private Button mShare;
	private TextView mTitle;
	Map<String, String> resultunifiedorder;
	/**
	 * Built when the activity object is constructed. registerApp in onCreate has to run on it
	 * before the handler's sendReq uses it.
	 */
	final IWXAPI msgApi = WXAPIFactory.createWXAPI(ApplyVipActivity.this, null);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apply_vip);
		findViewById();
		msgApi.registerApp("YOUR_WECHAT_APP_ID");
		
	}
	
	
	@SuppressWarnings("unused") @Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.pay:
			// show here pairs with cancle, which runs on every handled reply and in onPause, so
			// the waiting state spans exactly one request.
			show(ApplyVipActivity.this, "请稍等...");
			UserInfo userInfo = PeerDBHelper.getInstance(ApplyVipActivity.this).selectUserInfo();
			HttpClient httpClient = new HttpClient();
			// The reply arrives asynchronously in jobCallback rather than as a return value.
			httpClient.wechatPay(jobCallback, userInfo.getId(),Contant.WECHAT_PAY);
			
			break;
		case R.id.share:
			Intent intent = new Intent();
			intent.setClass(ApplyVipActivity.this, ShareActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 微信支付使用的handler
	 * 
	 */
	private class WechatPayHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs before the switch, so the waiting state ends for every message code, including
			// unknown ones.
			cancle(ApplyVipActivity.this);
			switch (msg.what) {
			case -1:
				Toast.makeText(ApplyVipActivity.this,R.string.connect_erro, Toast.LENGTH_SHORT).show();
				break;

			case 1:
				Gson gson = new Gson();
				// Only reached when jsonString was non-empty. If Gson yields null for the reply,
				// no request is sent and nothing is shown.
				WXPayBean wxPayBean = gson.fromJson(((String)msg.obj), WXPayBean.class);
				
				if (wxPayBean != null) {
					PayReq request = new PayReq();
					request.appId = wxPayBean.getAppid();
					request.partnerId = wxPayBean.getPartnerid();
					request.prepayId= wxPayBean.getPrepayid();
					// packageValue is a fixed literal, not a server field. timeStamp is turned
					// into text by concatenation because PayReq holds it as a String.
					request.packageValue = "Sign=WXPay";
					request.nonceStr= wxPayBean.getNoncestr();
					request.timeStamp= wxPayBean.getTimestamp() + "";
					request.sign= wxPayBean.getSign();
					msgApi.sendReq(request);
				}
				break;

			default:
				break;
			}
			
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Runs on each return to this screen, including after the WeChat app hands control
			// back. The message carries userId, the JPush registration ID, the platform and method
			// "2". Any failure, such as getId on a null user, is printed and ignored so the screen
			// still resumes.
			UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("userId", userInfo.getId());
			jsonObject.put("clientId",JPushInterface.getRegistrationID(this));
			jsonObject.put("plat", "android");
			jsonObject.put("method", "2");
			SocketUtils.getInstance(this).sendMessage(jsonObject.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Ends any waiting state that show started when the user leaves before a reply arrives.
		cancle(this);
	}
	
	
	/**
	 * Created during field initialisation, before onCreate, on the thread constructing the
	 * activity. Its messages therefore run on that thread's looper.
	 */
	private WechatPayHandler mHandler = new WechatPayHandler();
	
	@SuppressWarnings("deprecation")
	@Override
	protected void findViewById() {
		super.findViewById();
		mBack = (ImageView) findViewById(R.id.back);
		mTitle = (TextView) findViewById(R.id.title);
		mBack.setImageResource(R.drawable.back);
		mPay = (Button)findViewById(R.id.pay);
		mShare = (Button)findViewById(R.id.share);
		mTitle.setText("申请会员");
		mBack.setOnClickListener(this);
		mPay.setOnClickListener(this);
		mShare.setOnClickListener(this);
	}
	
	private JobCallback jobCallback = new JobCallback() {
		
		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg = new Message();
			// TextUtils.isEmpty treats null and "" alike, so both become code -1, which shows the
			// connection error. Any other text is passed on as code 1.
			if (TextUtils.isEmpty(job.jsonString)) {
				msg.what = -1;
			}else{
				msg.what = 1;
				msg.obj = job.jsonString;
			}
			mHandler.sendMessage(msg);
		}
	};
}
