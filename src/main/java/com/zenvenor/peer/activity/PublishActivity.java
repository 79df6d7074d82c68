/*
 * Shows the waiting screen after a trip is published: a seconds counter ticks on the main thread,
 * a broadcast receiver reacts to socket events by opening a match result screen or closing, and a
 * dialog lets the user pick how many minutes the search should keep running. The chosen minutes go
 * to the server through HttpClient, and the reply comes back through jobCallback to
 * PublishHandler, which stores the minutes as status2 and the current time as travel time in the
 * local user record. status2 is the shared switch: zero means no wait time is set, so back presses
 * and the 20-second mark open the dialog, while a non-zero value lets the screen close and makes
 * onResume show the reminder. Cancel requests are socket messages with method 13 and both group
 * fields set to -1.
 */
package com.zenvenor.peer.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.SearchCarBean;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.SocketUtils;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 发布行程
 * 
 */
public class PublishActivity extends BaseActivity {
	private static final String TAG = "PublishActivity";
	private TextView mTitle;
	private TextView mTimeTextView;
	/**
	 * Seconds shown in the counter, starting from 0; reaching 20 triggers the wait-time prompt.
	 */
	private int time;
	/**
	 * Trip being waited on; 0 means none is known, which changes what the home button cancels.
	 */
	private int tripId;
	private TextView mHome;
	private Receiver mReceiver;
	private SearchCarBean latLonBean;
	Handler countDownHandler = new Handler();
	/**
	 * Stays true unless the method 17 request in onCreate fails to send; when false the home
	 * button only closes the screen.
	 */
	private boolean sent = true;
	private ImageView mBack;
	private PublishHandler mHandler = new PublishHandler();
	private WaitTimeDialog mWaitTimeDialog;
	private TextView mWaitDec;
	/**
	 * Minutes picked in the dialog, kept here so the handler can store the same value once the
	 * server confirms it.
	 */
	private int mWaitTime;

	/**
	 * Turns the request result into a message: empty text becomes what -1, otherwise what 1 with
	 * the raw JSON, and mHandler processes it on the thread it was created on.
	 */
	private JobCallback jobCallback = new JobCallback() {
		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg = new Message();
			if (TextUtils.isEmpty(job.jsonString)) {
				// 网络错误
				msg.what = -1;
			} else {

				msg.obj = job.jsonString;
				msg.what = 1;
			}
			mHandler.sendMessage(msg);

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish);
		rock = false;
		mTripScreen = this;
		findViewById();

		UserInfo userInfo = PeerDBHelper.getInstance(PublishActivity.this)
				.selectUserInfo();
		if (!userInfo.getType().equals("passenger")) {
			mTitle.setText(R.string.search_person);
		}
		// Starts the counter at once; the first run moves time from 0 to 1.
		countDownHandler.post(countDownRunnable);

		mReceiver = new Receiver();
		IntentFilter intentFilter = new IntentFilter("com.zenvenor.peer");
		// 只收本应用发的广播
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, intentFilter);
		}

		// Three launch modes: a known trip id, a type 17 request asking the server for a match
		// from the current location, or a search result bean whose first passenger supplies the
		// trip id.
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().getInt("tripId") != 0) {
				tripId = getIntent().getExtras().getInt("tripId");
				PeerDBHelper.getInstance(PublishActivity.this).updateTripId(
						tripId);
			} else if (getIntent().getExtras().getInt("type") == 17) {
				try {

					JSONObject object = new JSONObject();
					object.put("method", "17");
					object.put("userId", userInfo.getId());

					// mLocation comes from the base class; if it is not set, this throws and the
					// catch below marks the send as failed.
					object.put("startLng", mLocation.getLongitude());
					object.put("startLat", mLocation.getLatitude());
					object.put("startName", mLocation.getAddrStr());
					object.put("startCity", mLocation.getCity());

					sent = SocketUtils.getInstance(PublishActivity.this)
							.sendMessage(object.toString());

				} catch (Exception e) {
					// 还没有定位等原因没发出去：和发送失败一样
					sent = false;
				}
			} else {
				try {
					if (getIntent().getExtras().get("obj") != null) {
						latLonBean = (SearchCarBean) getIntent().getExtras()
								.get("obj");

						tripId = latLonBean.getPassengers().get(0).getTripId();
						PeerDBHelper.getInstance(PublishActivity.this)
								.updateTripId(tripId);
						Log.d(TAG, "tripId>>" + tripId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Whichever branch ran, the field is reloaded from the stored user record so it matches
		// what was saved; with no extras it is just the stored value.
		tripId = PeerDBHelper.getInstance(PublishActivity.this)
				.selectUserInfo().getTripId();
		Log.d(TAG, "tripId" + tripId);

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
			// Same rule as the back key: leave only once a wait time is set, otherwise ask for
			// one.
			if (userInfo.getStatus2() != 0) {
				finish();
			} else {
				mWaitTimeDialog.show();
			}
			break;
		case R.id.home:
			// With a trip id, ask the server to cancel it; the progress dialog stays until a
			// broadcast or a send failure dismisses it, and the return skips the bean-based cancel
			// below.
			if (tripId != 0) {
				show(PublishActivity.this, "取消同行...");
				JSONObject tripJson = new JSONObject();
				UserInfo tripUser = PeerDBHelper.getInstance(
						PublishActivity.this).selectUserInfo();
				try {
					tripJson.put("tripId", tripId);
					tripJson.put("method", "13");
					tripJson.put("userId", tripUser.getId());
					tripJson.put("role", tripUser.getType());
					tripJson.put("groupId", -1);
					tripJson.put("groupTripId", -1);

					boolean send = SocketUtils.getInstance(PublishActivity.this)
							.sendMessage(tripJson.toString());
					if (!send) {
						cancle(PublishActivity.this);
						Toast.makeText(PublishActivity.this,
								R.string.connect_erro, Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {

					e.printStackTrace();
				}
				return;
			}

			// Nothing reached the server, so there is nothing to cancel.
			if (!sent) {
				finish();
				return;
			}

			JSONObject latJson = new JSONObject();
			UserInfo latUser = PeerDBHelper.getInstance(PublishActivity.this)
					.selectUserInfo();
			try {
				if (latLonBean != null) {
					show(PublishActivity.this, "取消同行...");
					latJson.put("tripId", latLonBean.getPassengers().get(0)
							.getTripId());
					latJson.put("method", "13");
					latJson.put("userId", latUser.getId());
					latJson.put("role", latUser.getType());
					latJson.put("groupId", -1);
					latJson.put("groupTripId", -1);

					boolean send = SocketUtils.getInstance(PublishActivity.this)
							.sendMessage(latJson.toString());
					if (!send) {
						cancle(PublishActivity.this);
						Toast.makeText(PublishActivity.this,
								R.string.connect_erro, Toast.LENGTH_SHORT)
								.show();
					}
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
			break;
		case R.id.booking_pop:
			// Cancels the current trip without checking the send result, then opens the booking
			// screen, passing the location when there is one.
			JSONObject object = new JSONObject();
			UserInfo bookingUser = PeerDBHelper.getInstance(PublishActivity.this)
					.selectUserInfo();
			try {
				if (latLonBean != null) {
					object.put("tripId", latLonBean.getPassengers().get(0)
							.getTripId());
					object.put("method", "13");
					object.put("userId", bookingUser.getId());
					object.put("role", bookingUser.getType());
					object.put("groupId", -1);
					object.put("groupTripId", -1);

					SocketUtils.getInstance(PublishActivity.this).sendMessage(
							object.toString());
					Intent intent = new Intent();
					intent.setClass(PublishActivity.this,
							BookingPeerActivity.class);
					if (mLocation != null) {
						intent.putExtra("obj", mLocation);
					}
					startActivity(intent);
				}
			} catch (Exception e) {

				e.printStackTrace();
			}

			break;
		case R.id.wait_pop:
			time++;
			countDownHandler.postDelayed(countDownRunnable, 1000);
			break;
		// The five options map to 15, 30, 60, 120 and 180 minutes; each stores the value before
		// the request so the handler can save it.
		case R.id.time1:
			mWaitTime = 15;
			show(this, "设置中...");
			setWaitTime(15);
			break;
		case R.id.time2:
			mWaitTime = 30;
			show(this, "设置中...");
			setWaitTime(30);
			break;
		case R.id.time3:
			mWaitTime = 60;
			show(this, "设置中...");
			setWaitTime(60);
			break;
		case R.id.time4:
			mWaitTime = 120;
			show(this, "设置中...");
			setWaitTime(120);
			break;
		case R.id.time5:
			mWaitTime = 180;
			show(this, "设置中...");
			setWaitTime(180);
			break;

		default:
			break;
		}

	}

	/**
	 * Sends the minutes with the current trip id; the reply reaches PublishHandler through
	 * jobCallback.
	 */
	private void setWaitTime(int time) {
		HttpClient httpClient = new HttpClient();
		httpClient.setWaitTime(jobCallback, time, tripId,
				Contant.SET_WAIT_TIME);

	}

	@Override
	protected void findViewById() {
		super.findViewById();
		mBack = (ImageView) findViewById(R.id.back);
		mTimeTextView = (TextView) findViewById(R.id.time);
		mTitle = (TextView) findViewById(R.id.title);
		mHome = (TextView) findViewById(R.id.home);
		mWaitTimeDialog = new WaitTimeDialog(this, R.style.MyDialog);
		// Sized before it is ever shown so the dialog spans the screen width.
		mWaitTimeDialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mWaitDec = (TextView) findViewById(R.id.dec_text);
		mHome.setOnClickListener(this);

		mBack.setOnClickListener(this);
	}

	/**
	 * Ticks once a second. At exactly 20 it offers the wait dialog if no wait time is stored and
	 * the dialog isn't already open, then moves on without updating the text: the run from 19
	 * shows "20", the run at 20 only bumps to 21, and the next shows "22".
	 */
	Runnable countDownRunnable = new Runnable() {

		public void run() {
			if (time == 20) {
				try {

					UserInfo userInfo = PeerDBHelper.getInstance(
							PublishActivity.this).selectUserInfo();
					if (userInfo.getStatus2() == 0
							&& !mWaitTimeDialog.isShowing()) {
						mWaitTimeDialog.show();
					}
					time++;
					countDownHandler.postDelayed(this, 1000);
				} catch (Exception e) {

				}
			} else {
				time++;
				mTimeTextView.setText(String.valueOf(time));
				countDownHandler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the counter and releases the receiver so neither outlives the screen.
		countDownHandler.removeCallbacks(countDownRunnable);
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
		// status2 holds the chosen minutes; the tip formats travelTime as hour:minute, so a
		// 30-minute wait set at 09:15 reads as searching for 30 minutes from 09:15.
		if (userInfo.getStatus2() != 0) {
			mWaitDec.setVisibility(View.VISIBLE);
			if (userInfo.getTravelTime() != 0) {
				SimpleDateFormat format = new SimpleDateFormat("HH:mm");
				mWaitDec.setText("温馨提示：您在"
						+ format.format(userInfo.getTravelTime())
						+ "发布的出行信息，系统会在" + userInfo.getStatus2()
						+ "分钟内继续努力为您寻找同行车主，请耐心等待！");
			}
		} else {
			mWaitDec.setVisibility(View.GONE);
		}
	}

	/**
	 * Routes broadcasts by the receiverString extra; the values are distinct, so at most one
	 * branch acts per broadcast.
	 */
	private class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Heartbeat broadcasts are ignored before the extras are read.
			if (intent.getAction().equals("org.feng.heart_beat_ACTION"))
				return;

			String string = intent.getExtras().getString("receiverString");
			if ("backMain".equals(string)) {
				countDownHandler.removeCallbacks(countDownRunnable);
				PublishActivity.this.finish();
			}

			if ("socketFailed".equals(string)) {
				cancle(PublishActivity.this);
			}

			// A match arrived. Passengers move on only if the match has a driver phone, drivers
			// always do, and status is set to 1 before the result screen opens.
			if ("searchDriverResult".equals(string)
					|| "addPerson".equals(string)) {
				UserInfo userInfo = PeerDBHelper.getInstance(context)
						.selectUserInfo();

				// Without a bean there's nothing to show, so the screen keeps waiting.
				if (intent.getExtras() == null
						|| intent.getExtras().get("obj") == null)
					return;
				latLonBean = (SearchCarBean) intent.getExtras().get("obj");
				tripId = userInfo.getTripId();

				Intent resultIntent = new Intent();
				resultIntent.putExtra("obj", latLonBean);
				if (userInfo.getType().equals("passenger")
						&& !TextUtils.isEmpty(latLonBean.getDriver().getPhone())) {
					resultIntent.setClass(PublishActivity.this,
							SearchDriverResultActivity.class);
					PeerDBHelper.getInstance(context).updateStatus(1);
					startActivity(resultIntent);
					finish(); // 结果页接管，免得下一次匹配再开一个
				} else if (userInfo.getType().equals("driver")) {
					resultIntent.setClass(PublishActivity.this,
							SearchPersonResultActivity.class);
					PeerDBHelper.getInstance(context).updateStatus(1);
					startActivity(resultIntent);
					finish();
				}
			}
			// The trip ended or was cancelled: clear the stored wait time so the next trip starts
			// with none, stop the counter and close.
			if ("finishPeer".equals(string) || "cancelPeer".equals(string)) {
				cancle(PublishActivity.this);
				countDownHandler.removeCallbacks(countDownRunnable);
				PeerDBHelper.getInstance(context).updateStatus2(0);
				PublishActivity.this.finish();
			}

			if ("rock_result".equals(string)) {
				countDownHandler.removeCallbacks(countDownRunnable);
				String msg = intent.getExtras().getString("msg");

				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				PublishActivity.this.finish();
			}

		}

	}

	private class PublishHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// The progress dialog from the option click is dismissed for every result, success or
			// not.
			cancle(PublishActivity.this);
			switch (msg.what) {

			case -1:
				Toast.makeText(PublishActivity.this, R.string.connect_erro,
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				try {

					JSONObject jsonObject = new JSONObject((String) msg.obj);
					if (jsonObject.has("head")) {
						JSONObject head = jsonObject.getJSONObject("head");
						// Only result 0 counts as success; it saves the minutes and the current
						// time for the onResume reminder and closes the screen, while a reply
						// without head shows nothing.
						if (head.has("result")
								&& head.getInt("result") == 0) {
							PeerDBHelper.getInstance(PublishActivity.this)
									.updateStatus2(mWaitTime);
							PeerDBHelper.getInstance(PublishActivity.this)
									.updateTravelTime(
											System.currentTimeMillis());
							Toast.makeText(PublishActivity.this, "设置成功",
									Toast.LENGTH_SHORT).show();
							finish();
						} else {
							Toast.makeText(PublishActivity.this, "设置失败，请稍后重试",
									Toast.LENGTH_SHORT).show();
						}

					}

				} catch (JSONException e) {

				} catch (Exception e) {
				}

				break;

			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
			if (userInfo.getStatus2() != 0) {
				finish();
			} else {
				mWaitTimeDialog.show();
			}
		}
		return false;
	}

	/**
	 * Lists the wait options; their clicks go to the activity's onClick, which handles time1 to
	 * time5.
	 */
	private class WaitTimeDialog extends Dialog {

		Context context;

		public WaitTimeDialog(Context context) {
			super(context);
			this.context = context;
		}

		public WaitTimeDialog(Context context, int theme) {
			super(context, theme);
			this.context = context;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.select_wait_time);

			TextView leaveOne = (TextView) findViewById(R.id.time1);
			TextView leaveTwo = (TextView) findViewById(R.id.time2);
			TextView three = (TextView) findViewById(R.id.time3);
			TextView four = (TextView) findViewById(R.id.time4);
			TextView five = (TextView) findViewById(R.id.time5);
			leaveOne.setOnClickListener(PublishActivity.this);
			leaveTwo.setOnClickListener(PublishActivity.this);
			three.setOnClickListener(PublishActivity.this);
			four.setOnClickListener(PublishActivity.this);
			five.setOnClickListener(PublishActivity.this);

		}

	}

}
