/*
 * Collects a reason for cancelling a shared trip and sends it to the server. The reason comes from
 * two tickable labels and a free-text box, joined by commas. It goes over the app socket as a
 * method "22" JSON message that carries the driver's and passenger's trip data. checked1 and
 * checked2 hold the tick state: onClick flips them and reads them again on commit. The reply
 * arrives as a "com.zenvenor.peer" broadcast to a receiver that is registered in onCreate and
 * removed in onDestroy; that receiver closes the progress and the screen, or shows the server's
 * message.
 */
package com.zenvenor.peer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.bean.ResultData;
import com.zenvenor.peer.bean.SearchCarBean;
import com.zenvenor.peer.bean.passengers;
import com.zenvenor.peer.util.SocketUtils;

import org.json.JSONObject;

/**
 * 取消行程的理由
 * 
 */
public class PassengerDelDriverActivity extends BaseActivity {
	private TextView mTitle;
	private ImageView mBack;
	private TextView mText1;
	private TextView mText2;
	private EditText mEditText;
	private Button mCommit;
	/**
	 * Both flags start false and flip on every tap of their label; at commit they decide which
	 * label texts go into "content".
	 */
	private boolean checked1;
	private boolean checked2;
	private Receiver mReceiver;
	private passengers mPassengers;
	private SearchCarBean mSearchCarBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toreport2);
		rock = false;
		findViewById();
		// The intent must carry "obj" and "bean" extras, because the commit message reads the
		// driver and passenger ids from them.
		mPassengers = (passengers) getIntent().getExtras().get("obj");
		mSearchCarBean=(SearchCarBean) getIntent().getExtras().get("bean");
		mTitle.setText("取消原因");
		mReceiver = new Receiver();
		IntentFilter intentFilter = new IntentFilter("com.zenvenor.peer");
		// From API 33 on, the flag keeps the receiver to broadcasts from this app; older versions
		// register without a flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, intentFilter);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.text1:
			// The left icon is rebuilt on each tap because setCompoundDrawables replaces all four
			// drawables. setBounds is required because that call draws with whatever bounds are
			// already set.
			Drawable leftIcon1 = getResources().getDrawable(
					R.drawable.cancel_peer_icon);
			leftIcon1.setBounds(0, 0, leftIcon1.getMinimumWidth(),
					leftIcon1.getMinimumHeight());
			// The icon is chosen before the flag flips, so the first tap shows duihao2 and leaves
			// checked1 true; the next tap shows duihao3 and clears it.
			if (!checked1) {
				Drawable checkIcon1 = getResources().getDrawable(
						R.drawable.duihao2);
				checkIcon1.setBounds(0, 0, checkIcon1.getMinimumWidth(),
						checkIcon1.getMinimumHeight());
				mText1.setCompoundDrawables(leftIcon1, null, checkIcon1, null);
			} else {
				Drawable checkIcon1 = getResources().getDrawable(
						R.drawable.duihao3);
				checkIcon1.setBounds(0, 0, checkIcon1.getMinimumWidth(),
						checkIcon1.getMinimumHeight());
				mText1.setCompoundDrawables(leftIcon1, null, checkIcon1, null);
			}
			checked1 = !checked1;
			break;
		case R.id.text2:
			Drawable leftIcon2 = getResources().getDrawable(
					R.drawable.cancel_peer_icon);
			leftIcon2.setBounds(0, 0, leftIcon2.getMinimumWidth(),
					leftIcon2.getMinimumHeight());
			if (!checked2) {
				Drawable checkIcon2 = getResources().getDrawable(
						R.drawable.duihao2);
				checkIcon2.setBounds(0, 0, checkIcon2.getMinimumWidth(),
						checkIcon2.getMinimumHeight());
				mText2.setCompoundDrawables(leftIcon2, null, checkIcon2, null);
			} else {
				Drawable checkIcon2 = getResources().getDrawable(
						R.drawable.duihao3);
				checkIcon2.setBounds(0, 0, checkIcon2.getMinimumWidth(),
						checkIcon2.getMinimumHeight());
				mText2.setCompoundDrawables(leftIcon2, null, checkIcon2, null);
			}
			checked2 = !checked2;
			break;
		case R.id.commit:
			String text1Content = mText1.getText().toString();
			String text2Content = mText2.getText().toString();
			String ediString = mEditText.getText().toString().trim();
			// Submission is refused when no label is ticked and the trimmed text box is empty.
			if (!checked1
					&& !checked2
					&& TextUtils.isEmpty(ediString)) {
				Toast.makeText(this, "请填写取消原因", Toast.LENGTH_SHORT).show();
				return;
			}
			// This progress stays up until a cancelPeer result of 0 arrives (the receiver then
			// closes it with cancle and finishes the screen) or the server refuses (showToast).
			show(this, "正在提交您的请求...");
			// Exactly one of the four branches matches. With text1 "A" ticked, text2 unticked and
			// the box "late", the result is "A,late". With both ticked and an empty box it is
			// "A,B,".
			String commitString = "";
			if (checked1 && checked2) {
				commitString = text1Content + "," + text2Content + ","
						+ ediString;
			}
			if (checked1 && !checked2) {
				commitString = text1Content + "," + ediString;
			}
			if (!checked1 && checked2) {
				commitString = text2Content + "," + ediString;
			}
			if (!checked1 && !checked2) {
				commitString = ediString;
			}

			// Any exception while building or sending is caught and only printed.
			JSONObject json = new JSONObject();
			try {
				json.put("method", "22");
				json.put("driverId", mSearchCarBean.getDriver().getDriverId());
				json.put("driverTrip", mSearchCarBean.getDriver().getTripId());
				json.put("userId", mPassengers.getUserId());
				json.put("userTrip",mPassengers.getTripId());
				json.put("groupId", mPassengers.getGroupId());
				json.put("groupTripId",mPassengers.getGroupTripId());
				json.put("seat", mPassengers.getSeat());
				json.put("content", commitString);
				json.put("type", "passenger");
				
				// The send does not wait for a reply; the outcome comes back through Receiver.
				SocketUtils.getInstance(this).sendMessage(json.toString());
				
			} catch (Exception e) {
				e.printStackTrace();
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
		mText1 = (TextView) findViewById(R.id.text1);
		mText2 = (TextView) findViewById(R.id.text2);
		mEditText = (EditText) findViewById(R.id.editText1);
		mCommit = (Button) findViewById(R.id.commit);
		mBack.setOnClickListener(this);
		mText1.setOnClickListener(this);
		mText2.setOnClickListener(this);
		mCommit.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate; without it the receiver would outlive the
		// activity.
		unregisterReceiver(mReceiver);
	}

	private class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Heartbeat broadcasts are ignored; every other broadcast is expected to carry a
			// "receiverString" extra.
			if (!intent.getAction().equals("org.feng.heart_beat_ACTION")) {
				Bundle bundle = intent.getExtras();
				String receiverString = bundle.getString("receiverString");
				if ("cancelPeer".equals(receiverString)) {
					ResultData resultData = (ResultData) intent.getExtras().get(
							"result");
					// Any result other than 0 leaves the screen and its progress as they are.
					if (resultData.getResult() == 0) {
						cancle(PassengerDelDriverActivity.this);
						finish();
					}
				} else if ("showToast".equals(receiverString)) {
					// 服务器拒绝（result 1）：关掉进度框，显示原因
					cancle(PassengerDelDriverActivity.this);
					Toast.makeText(PassengerDelDriverActivity.this,
							bundle.getString("msg"), Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

}
