/*
 * Lets a driver give a reason for removing a passenger from the trip, sends it over the socket
 * connection, then waits for the reply as a broadcast. The passenger and the driver's trip come
 * from the "obj" and "bean" intent extras, which must both be present. onClick builds the request
 * from two toggled reason labels plus the typed text. Receiver closes the progress dialog and
 * either finishes the screen or shows the server's message.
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
 * 举报用户
 */
public class ToReportActivity extends BaseActivity
{
	private ImageView mBack;
	private EditText mEditText;
	private Button mCommit;
	private TextView mText1;
	private TextView mText2;
	private TextView mTitle;
	/**
	 * Whether the text1 reason label is ticked; flipped each time it is tapped, and checked2 does
	 * the same for text2.
	 */
	private boolean checked1;
	private boolean checked2;
	private passengers mPassengers;//这个人就是乘客，也就是被举报的家伙
	private SearchCarBean mSearchCarBean;
	private Receiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toreport);
		rock = false;
		findViewById();
		// getExtras() must not be null here, or opening the screen fails.
		mPassengers = (passengers) getIntent().getExtras().get("obj");
		mSearchCarBean = (SearchCarBean) getIntent().getExtras().get("bean");
		mTitle.setText("踢除原因");
		mReceiver = new Receiver();
		IntentFilter mIntentFilter = new IntentFilter("com.zenvenor.peer");
		// Registered here and unregistered in onDestroy. The two calls must stay paired.
		// 只收本应用发的广播
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, mIntentFilter);
		}
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		switch (v.getId())
		{
			case R.id.back:
				finish();
				break;
			case R.id.commit:
				String t1 = mText1.getText().toString();
				String t2 = mText2.getText().toString();
				String t3 = mEditText.getText().toString().trim();
				// A reason is needed: a ticked label or some typed text.
				if(!checked1 && !checked2 && TextUtils.isEmpty(t3))
				{
					Toast.makeText(this, "请填写踢除原因", Toast.LENGTH_SHORT).show();
					return ;
				}
				// This dialog is closed when a "delectPerson" broadcast reports result 0, or when a
				// "showToast" one brings the server's refusal.
				show(this, "正在提交您的请求...");
				// Ticked labels come first, then the typed text, joined by commas; with only the
				// first label ticked as "A" and typed "B" the content is "A,B", and with no typed
				// text it is "A,". Exactly one of the four branches below matches.
				String content = "";
				if (checked1 && checked2)
				{
					content = t1 + "," + t2 + "," + t3;
				}
				if (checked1 && !checked2)
				{
					content = t1 + "," + t3;
				}
				if (!checked1 && checked2)
				{
					content = t2 + "," + t3;
				}
				if (!checked1 && !checked2)
				{
					content = t3;
				}
				JSONObject mObject = new JSONObject();
				try
				{
					// Sent as JSON text through SocketUtils; method "22" and type "driver" go as
					// given, and the ids tie the request to the driver's trip and the passenger's
					// trip, group and seat.
					mObject.put("method", "22");
					// 司机的userId
					mObject.put("driverId", mSearchCarBean.getDriver().getDriverId());
					mObject.put("driverTrip", mSearchCarBean.getDriver().getTripId());
					mObject.put("userId", mPassengers.getUserId());
					mObject.put("userTrip", mPassengers.getTripId());
					mObject.put("groupId", mPassengers.getGroupId());
					mObject.put("groupTripId", mPassengers.getGroupTripId());
					mObject.put("seat", mPassengers.getSeat());
					mObject.put("content", content);
					mObject.put("type", "driver");
					SocketUtils.getInstance(this).sendMessage(mObject.toString());
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
				break;
			case R.id.text1:
				// setCompoundDrawables draws with each drawable's own bounds, so every icon is
				// sized to its minimum size first.
				Drawable text1Icon = getResources().getDrawable(R.drawable.cancel_peer_icon);
				text1Icon.setBounds(0, 0, text1Icon.getMinimumWidth(), text1Icon.getMinimumHeight());
				// The icon shows the state being entered: duihao2 when the label becomes ticked,
				// duihao3 when it becomes unticked; the flag flips afterwards.
				if (!checked1)
				{
					Drawable tickIcon = getResources().getDrawable(R.drawable.duihao2);
					tickIcon.setBounds(0, 0, tickIcon.getMinimumWidth(), tickIcon.getMinimumHeight());
					mText1.setCompoundDrawables(text1Icon, null, tickIcon, null);
				}
				else
				{
					Drawable tickIcon = getResources().getDrawable(R.drawable.duihao3);
					tickIcon.setBounds(0, 0, tickIcon.getMinimumWidth(), tickIcon.getMinimumHeight());
					mText1.setCompoundDrawables(text1Icon, null, tickIcon, null);
				}
				checked1 = !checked1;
				break;
			case R.id.text2:
				Drawable text2Icon = getResources().getDrawable(R.drawable.cancel_peer_icon);
				text2Icon.setBounds(0, 0, text2Icon.getMinimumWidth(), text2Icon.getMinimumHeight());
				if (!checked2)
				{
					Drawable tickIcon = getResources().getDrawable(R.drawable.duihao2);
					tickIcon.setBounds(0, 0, tickIcon.getMinimumWidth(), tickIcon.getMinimumHeight());
					mText2.setCompoundDrawables(text2Icon, null, tickIcon, null);
				}
				else
				{
					Drawable tickIcon = getResources().getDrawable(R.drawable.duihao3);
					tickIcon.setBounds(0, 0, tickIcon.getMinimumWidth(), tickIcon.getMinimumHeight());
					mText2.setCompoundDrawables(text2Icon, null, tickIcon, null);
				}
				checked2 = !checked2;
				break;
		}
	}

	protected void findViewById()
	{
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
	
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; without it the receiver would outlive the
		// screen.
		unregisterReceiver(mReceiver);

	};
	
	private class Receiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// 心跳广播不处理
			if (intent.getAction().equals("org.feng.heart_beat_ACTION")) {
				return;
			}
			// Replies are told apart by the "receiverString" extra; values other than the two
			// below are ignored.
			String msgString = intent.getExtras().getString("receiverString");
			if ("delectPerson".equals(msgString)) {
				ResultData personResult = (ResultData) intent.getExtras().get("result");
				// A non-zero result keeps the screen open; a refusal comes as "showToast" (below).
				if (personResult.getResult() == 0) 
				{
					cancle(ToReportActivity.this);
					finish();
				}
			}
			// 服务器拒绝踢除（result 非 0）时 BackService 发来的是 showToast：关掉进度框，显示原因
			if ("showToast".equals(msgString)) {
				cancle(ToReportActivity.this);
				Toast.makeText(ToReportActivity.this, intent.getExtras().getString("msg"), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
