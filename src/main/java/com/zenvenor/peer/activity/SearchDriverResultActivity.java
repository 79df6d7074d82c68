/*
 * Shows a passenger's matched ride on a Baidu map: the driver's car marker, a pickup marker for
 * every passenger in the group, the destination and the car plate. It also reacts to trip events
 * that arrive as local broadcasts. onCreate reads the SearchCarBean passed under "obj" and
 * switches to the in-progress layout when the stored user status is 2. It then draws the markers,
 * registers Receiver and starts location updates every 30 seconds, keeping each fix in mLocation.
 * Clicks from the activity and from its three dialogs all go to onClick, which sends socket JSON,
 * calls HttpClient or starts other screens. Receiver writes status back through PeerDBHelper and
 * either finishes the screen or redraws the map, and onDestroy undoes the registrations.
 */
package com.zenvenor.peer.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.ResultData;
import com.zenvenor.peer.bean.SafeUser;
import com.zenvenor.peer.bean.SearchCarBean;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.bean.passengers;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.SocketUtils;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Relies on BaseActivity for the click listener interface, the inherited findViewById hook, the
 * mLocation field and cancle, so every button and dialog button here is routed through this
 * class's onClick.
 */
public class SearchDriverResultActivity extends BaseActivity {

	private static final String TAG = "SearchDriverResultActivity";
	private MapView mMapView = null;
	private BaiduMap mBaiduMap;
	private TextView mTopCancel;
	private TextView mTitle;
	private TextView mEndAddress;
	private TextView mCarNum;
	private Button 	 mChangeCar;
	private Button	 mPay;
	private Button	 mSendSafeMessage;
	private Button	 mCancelPeerButton;
	private ImageView mCallImageView;
	
	private SearchCarBean   searchCarBean;
	/**
	 * Built with the no-argument Handler constructor while the activity is being created, so it is
	 * tied to that thread's looper; jobCallback posts to it so the Toasts are shown there rather
	 * than on the job's thread.
	 */
	private SearchDriverHandler mHandler = new SearchDriverHandler();
	
	/**
	 * Pickup marker icon, assigned in onCreate and reused by Receiver when it redraws the map
	 * after a passenger is removed; it stays null if the bean had no driver.
	 */
	private BitmapDescriptor bitmap;
	private Receiver mReceiver;
	/**
	 * Message codes for mHandler, chosen by jobCallback from whether the HTTP job returned a body.
	 */
	private static final int CONNECT_ERROR = 1;
	private static final int SEND_SUCCESS = 2;
	/**
	 * Stays null when no enabled safe contact exists at findViewById time; the send_safe_message
	 * click then builds it on demand.
	 */
	private SendMsgDialog mSendMsgDialog;
	private Dialog  mChangeCarDialog;
	private SetSafeNumDialog mSetSafeNumDialog;
	private FinishPeerDialog mFinishPeerDialog;
	private TextView mDriverAgreeTextView;
	
	/*百度定位，负责获取设备当前的定位信息，如经度、纬度。*/
	private GetLocationListener mGetLocationListener = new GetLocationListener();
	public LocationClient mLocationClient = null;
	
	private JobCallback jobCallback = new JobCallback() {
		
		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg = new Message();
			// A null or empty body counts as a connection error; any non-empty body, whatever its
			// content, is reported as sent.
			if (TextUtils.isEmpty(job.jsonString)) {
				msg.what = CONNECT_ERROR;
			} else {
				msg.what = SEND_SUCCESS;
			}
			mHandler.sendMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_car_result);
		rock = false;
		findViewById();
		// The launching intent must carry a SearchCarBean under "obj"; without extras getExtras()
		// returns null and this line throws.
		searchCarBean = (SearchCarBean) getIntent().getExtras().get("obj");
		UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
		// Status 2 is the value Receiver stores on "driverAgree", so reopening the screen after
		// the driver has agreed restores the same layout: finish text on the top button,
		// safety-message and cancel buttons shown, change-car hidden.
		if (userInfo.getStatus() == 2) {
			mTopCancel.setText(R.string.finish);
			mSendSafeMessage.setVisibility(View.VISIBLE);
			mCancelPeerButton.setVisibility(View.VISIBLE);
			mChangeCar.setVisibility(View.GONE);
		}
		int i;
		// Everything below needs a driver; when it is null, no marker, receiver or location client
		// is set up, which is why onDestroy checks mReceiver and mLocationClient for null.
		if (searchCarBean.getDriver() != null) {
			// Without a driver end name, the current user's own passenger entry supplies the
			// destination; if the user is not in the list, the text stays as the layout left it.
			if (TextUtils.isEmpty(searchCarBean.getDriver().getEndName())) {
				userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
				for (i = 0; i < searchCarBean.getPassengers().size(); i++) {
					if (userInfo.getId() == searchCarBean.getPassengers().get(i).getUserId()) {
						mEndAddress.setText(getString(R.string.end_address, searchCarBean.getPassengers().get(i).getPaEnd()));
					}
				}
				
			} else {
				mEndAddress.setText(getString(R.string.end_address, searchCarBean.getDriver().getEndName()));
			}
			mCarNum.setText(getString(R.string.car_num, searchCarBean.getDriver().getCarNo()));
			mMapView.showZoomControls(false);//隐藏缩放工具栏
			bitmap = BitmapDescriptorFactory
					.fromResource(R.drawable.user_ponit);
			MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory
					.newMapStatus(new MapStatus.Builder().zoom(15f).build());
			mBaiduMap.setMapStatus(mapStatusUpdate);
			BitmapDescriptor bd = BitmapDescriptorFactory
					.fromResource(R.drawable.car_icon);
			LatLng point = new LatLng(searchCarBean.getDriver().getLat(),
					searchCarBean.getDriver().getLng());
			// 构建MarkerOption，用于在地图上添加Marker
			OverlayOptions option = new MarkerOptions().position(point).icon(
					bd);
			// 在地图上添加Marker，并显示
			mBaiduMap.addOverlay(option);

			mapStatusUpdate = MapStatusUpdateFactory.newLatLng(point);
			mBaiduMap.animateMapStatus(mapStatusUpdate);


			// Adds a pickup marker for every passenger, the current user included, at each one's
			// start coordinates.
			for (i = 0; i < searchCarBean.getPassengers().size(); i++) {
				passengers pa = searchCarBean.getPassengers().get(i);
				point = new LatLng(pa.getStartLat(), pa.getStartLng());
				option = new MarkerOptions().position(point).icon(bitmap);
				mBaiduMap.addOverlay(option);
			}
			mReceiver = new Receiver();
			IntentFilter intentFilter = new IntentFilter(
					"com.zenvenor.peer");
			// 只收本应用发的广播
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				SearchDriverResultActivity.this.registerReceiver(mReceiver,
						intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				SearchDriverResultActivity.this.registerReceiver(mReceiver,
						intentFilter);
			}
			
			mLocationClient = new LocationClient(getApplicationContext());
			mLocationClient.registerLocationListener(mGetLocationListener);
			
			LocationClientOption locOption = new LocationClientOption();

			locOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); // 可选，默认高精度，设置定位模式，高精度，低功耗，仅设备

			locOption.setOpenGps(true); // 可选，默认false,设置是否使用gps

			locOption.setCoorType("bd09ll"); // 可选，默认gcj02，设置返回的定位结果坐标系

			// 30000 ms means a new fix about every 30 seconds, each delivered to
			// GetLocationListener, which overwrites mLocation.
			int span = 30000;
			locOption.setScanSpan(span); // 可选，默认0，即仅定位一次，设置发起定位请求的间隔需要大于等于1000ms才是有效的

			locOption.setIsNeedAddress(true); // 可选，设置是否需要地址信息，默认不需要

			locOption.setNeedDeviceDirect(true); // 可选，设置是否需要设备方向结果

			mLocationClient.setLocOption(locOption);

			mLocationClient.start();
				
			// requestLocation is issued only when the client reports it has started; otherwise
			// only a debug line is logged and the periodic updates are relied on.
			if (mLocationClient != null && mLocationClient.isStarted())
				mLocationClient.requestLocation();
			else
				Log.d("LocSDK5", "locClient is null or not started");	
				
		}
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.top_right:
			// The top button's mode is read from its text: it holds R.string.finish after status 2
			// or a driverAgree broadcast, and R.string.cancel_peer (set in findViewById) before
			// that.
			if (mTopCancel.getText().toString().equals(getString(R.string.finish))) {
				// With no fix yet, the distance check is skipped and the finish dialog opens at
				// once. Otherwise the current user's pickup point is compared with the latest fix:
				// for example, 400 m away shows the toast and returns, while 1500 m away opens the
				// dialog.
				if (mLocation != null) {
					UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
					for (int i=0; i<searchCarBean.getPassengers().size(); i++) {
						if (userInfo.getId() == searchCarBean.getPassengers().get(i).getUserId()) {
							LatLng latLng = new LatLng(searchCarBean.getPassengers().get(i).getStartLat(), searchCarBean.getPassengers().get(i).getStartLng());
							LatLng latLng2 = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
							if (DistanceUtil.getDistance(latLng, latLng2) < 1000) {
								Toast.makeText(this, "您还没有到达目的地", Toast.LENGTH_SHORT).show();
								return;
							}
						}
					}
				}
				mFinishPeerDialog.show();
			} else {
				// Before the driver agrees, the button cancels instead, handing the whole bean to
				// CancelPeerActivity.
				Intent intent = new Intent();
				intent.setClass(this, CancelPeerActivity.class);
				intent.putExtra("obj", searchCarBean);
				startActivity(intent);
			}
			break;
			
		case R.id.cancel_set:
			mSetSafeNumDialog.dismiss();
			break;
			
		case R.id.sure_set:
			mSetSafeNumDialog.dismiss();
			Intent intent = new Intent();
			intent.setClass(this, SafeNumActivity.class);
			startActivity(intent);
			break;
			
		case R.id.cancel_change:
			mChangeCarDialog.dismiss();
			break;
				
		// Sends a method "9" socket message with the driver trip, the user's own trip, group trip,
		// seat, userId, type 2 and groupId, then opens PublishActivity and closes this screen.
		case R.id.sure_change:
			mChangeCarDialog.dismiss();
			Intent publishIntent = new Intent();
			JSONObject jsonObject;
			// Any exception while building or sending is swallowed; startActivity and finish below
			// still run.
			try {
				UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
				jsonObject = new JSONObject();
				jsonObject.put("method", "9");
				jsonObject.put("driverTrip", searchCarBean.getDriver().getTripId());
				// publishIntent gets its target class and the tripId extra only when the current
				// user matches a passenger entry.
				for (int i=0; i<searchCarBean.getPassengers().size(); i++) {
					if (searchCarBean.getPassengers().get(i).getUserId() == userInfo.getId()) {
						jsonObject.put("userTrip", searchCarBean.getPassengers().get(i).getTripId());
						jsonObject.put("groupTripId", searchCarBean.getPassengers().get(i).getGroupTripId());
						jsonObject.put("seat", searchCarBean.getPassengers().get(i).getSeat());
						publishIntent.setClass(this, PublishActivity.class);
						publishIntent.putExtra("tripId", searchCarBean.getPassengers().get(i).getTripId());
					}
				}
				jsonObject.put("userId", userInfo.getId());
				jsonObject.put("type", 2);
				jsonObject.put("groupId", searchCarBean.getDriver().getGroupId());
				SocketUtils.getInstance(this).sendMessage(jsonObject.toString());
			}catch (Exception e) {
				
			};

			startActivity(publishIntent);
			finish();
			break;
			
		case R.id.cancel_finish:
			mFinishPeerDialog.dismiss();
			break;
			
		case R.id.sure_finish:
			mFinishPeerDialog.dismiss();
			// 发送socket
			try {
				JSONObject finishJson  = new JSONObject();
				UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
				finishJson.put("method", "12");
				for(int i=0;i<searchCarBean.getPassengers().size(); i++) {
					if (searchCarBean.getPassengers().get(i).getUserId() == userInfo.getId()) {
						finishJson.put("tripId", searchCarBean.getPassengers().get(i).getTripId());
						finishJson.put("groupId", searchCarBean.getPassengers().get(i).getGroupId());
					}
				}
				finishJson.put("userId", userInfo.getId());
				finishJson.put("role", userInfo.getType());
				SocketUtils.getInstance(this).sendMessage(finishJson.toString());
			} catch (Exception e) {
				
			}
			break;
			
		case R.id.call_img:
			// 没有运行时的拨打电话权限时打开拨号页
			Intent sendIntent = new Intent(checkCallingOrSelfPermission("android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED
					? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + searchCarBean.getDriver().getPhone()));
			startActivity(sendIntent);
			break;
			
		case R.id.send_safe_message:
			// The enabled safe contact is looked up on each click: with one, the confirm-send
			// dialog is shown; without one, the dialog that leads to SafeNumActivity is shown.
			SafeUser safeUser = PeerDBHelper.getInstance(this).selectEnableSafeUser();
			if (safeUser != null) {
				if (mSendMsgDialog != null) {
					mSendMsgDialog.show();
				} else {
					mSendMsgDialog = new SendMsgDialog(this, R.style.MyDialog, safeUser.getPhone());
					mSendMsgDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					mSendMsgDialog.show();
				}
			} else {
				if (mSetSafeNumDialog != null) {
					mSetSafeNumDialog.show();
				} else {
					mSetSafeNumDialog = new SetSafeNumDialog(this, R.style.MyDialog);
					mSetSafeNumDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					mSetSafeNumDialog.show();
				}
			}
			break;
			
		case R.id.cancel_peer_button:
			try {
				Intent delDriverIntent = new Intent();
				delDriverIntent.setClass(this, PassengerDelDriverActivity.class);
				UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
				// Opens PassengerDelDriverActivity with the current user's passenger entry under
				// "obj" and the full bean under "bean"; exceptions are swallowed.
				for (int i=0; i<searchCarBean.getPassengers().size(); i++) {
					if (searchCarBean.getPassengers().get(i).getUserId() == userInfo.getId()) {
						delDriverIntent.putExtra("obj", searchCarBean.getPassengers().get(i));
						delDriverIntent.putExtra("bean", searchCarBean);
						startActivity(delDriverIntent);
					}
				}
			} catch (Exception e) {
				
			}
			break;
			
		case R.id.change_car:
			mChangeCarDialog.show();
			break;
			
		case R.id.cancel_send_msg:
			mSendMsgDialog.dismiss();
			break;
				
		case R.id.sure_send_msg:
			mSendMsgDialog.dismiss();
			if (searchCarBean != null) {
				UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
				HttpClient client = new HttpClient();
				for (int i=0; i<searchCarBean.getPassengers().size(); i++) {
					if (userInfo.getId() == searchCarBean.getPassengers().get(i).getUserId()) {
						// The result goes to jobCallback, which posts CONNECT_ERROR or
						// SEND_SUCCESS to mHandler for a Toast.
						client.sendSafeMessage(jobCallback, userInfo.getId(), userInfo.getType(),
								searchCarBean.getDriver().getCarNo(), searchCarBean.getPassengers().get(i).getPaEnd(),
								searchCarBean.getPassengers().get(i).getGroupTripId(), Contant.SEND_SAFE_MESSAGE);
					}
				}
			}
			break;
		}
	}
	
	/**
	 * Must run after setContentView, since it binds views from the inflated layout; it also
	 * creates the dialogs, attaches the activity as click listener and takes mBaiduMap from the
	 * MapView that onCreate then draws on.
	 */
	protected void findViewById() {
		super.findViewById();
		mTopCancel = (TextView) findViewById(R.id.top_right);
		// This default text is what onClick reads as cancel mode until status 2 or driverAgree
		// replaces it with R.string.finish.
		mTopCancel.setText(R.string.cancel_peer);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.peer_car);
		mEndAddress = (TextView) findViewById(R.id.end_address);
		mCarNum = (TextView) findViewById(R.id.car_num);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mChangeCar = (Button) findViewById(R.id.change_car);
		mPay = (Button) findViewById(R.id.pay);
		mSendSafeMessage = (Button) findViewById(R.id.send_safe_message);
		mCancelPeerButton = (Button) findViewById(R.id.cancel_peer_button);
		mCallImageView = (ImageView) findViewById(R.id.call_img);
		SafeUser safeUser = PeerDBHelper.getInstance(this).selectEnableSafeUser();
		if (safeUser != null) {
			mSendMsgDialog = new SendMsgDialog(this, R.style.MyDialog, safeUser.getPhone());
			mSendMsgDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
		// FinishPeerDialog and SetSafeNumDialog are always created here, so later show and dismiss
		// calls on them don't meet null; their layouts are inflated by Dialog.onCreate on first
		// show.
		mFinishPeerDialog = new FinishPeerDialog(this, R.style.MyDialog);
		mFinishPeerDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mChangeCarDialog = createUpdateDialog(this);
		mSetSafeNumDialog = new SetSafeNumDialog(this, R.style.MyDialog);
		mSetSafeNumDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mDriverAgreeTextView = (TextView) findViewById(R.id.driver_agree);
		mBaiduMap = mMapView.getMap();
		
		mTopCancel.setOnClickListener(this);
		mChangeCar.setOnClickListener(this);
		mCallImageView.setOnClickListener(this);
		mSendSafeMessage.setOnClickListener(this);
		mCancelPeerButton.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mReceiver != null) {
			this.unregisterReceiver(mReceiver);
		}
		if (mLocationClient != null) {
			mLocationClient.unRegisterLocationListener(mGetLocationListener);
			mLocationClient.stop();
		}
		mMapView.onDestroy();
	}
	
	/**
	 * Confirms sending a safety message; msg is the safe contact's phone, formatted into
	 * R.string.send_msg, and both buttons reach onClick as cancel_send_msg or sure_send_msg.
	 */
	private class SendMsgDialog extends Dialog {
		Context context;
		String  msg;

		public SendMsgDialog(Context context) {
			super(context);
			this.context = context;
		}

		public SendMsgDialog(Context context, int theme, String msg) {
			super(context, theme);
			this.context = context;
			this.msg = msg;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.send_safe_message_pop);
			TextView sendMsg = (TextView) findViewById(R.id.send_msg);
			TextView cancel = (TextView) findViewById(R.id.cancel_send_msg);
			TextView sure = (TextView) findViewById(R.id.sure_send_msg);
			sendMsg.setText(getString(R.string.send_msg, msg));
			cancel.setOnClickListener(SearchDriverResultActivity.this);
			sure.setOnClickListener(SearchDriverResultActivity.this);
		}
	}
	
	/**
	 * Shown when no safe contact is enabled; its sure_set button leads onClick to open
	 * SafeNumActivity.
	 */
	private class SetSafeNumDialog extends Dialog {
		Context context;

		public SetSafeNumDialog(Context context) {
			super(context);
			this.context = context;
		}

		public SetSafeNumDialog(Context context, int theme) {
			super(context, theme);
			this.context = context;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.add_safe_num_pop);
			TextView cancel = (TextView) findViewById(R.id.cancel_set);
			TextView sure = (TextView) findViewById(R.id.sure_set);
			cancel.setOnClickListener(SearchDriverResultActivity.this);
			sure.setOnClickListener(SearchDriverResultActivity.this);
		}
	}
	
	/**
	 * Unlike the Dialog subclasses, this inflates its layout and wires cancel_change and
	 * sure_change right away, so the returned Dialog is ready before its first show;
	 * setCancelable(true) lets the back key dismiss it.
	 */
	public Dialog createUpdateDialog(Context context){
		// 首先得到整个View
		View view = LayoutInflater.from(context).inflate(R.layout.change_car_pop,
				null);

		TextView cancel, sure;
		cancel = (TextView) view.findViewById(R.id.cancel_change);
		sure = (TextView) view.findViewById(R.id.sure_change);
		cancel.setOnClickListener(this);
		sure.setOnClickListener(this);
		// 创建自定义样式的Dialog
		Dialog loadingDialog = new Dialog(context, R.style.MyDialogStyle);
		loadingDialog.setCancelable(true);
		loadingDialog.setContentView(view);// 设置布局
		return loadingDialog;

	}
	
	/**
	 * Asks the user to confirm the trip is done; sure_finish makes onClick send the method "12"
	 * socket message.
	 */
	private class FinishPeerDialog extends Dialog {
		Context context;

		public FinishPeerDialog(Context context) {
			super(context);
			this.context = context;
		}

		public FinishPeerDialog(Context context, int theme) {
			super(context, theme);
			this.context = context;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.finish_peer_pop);
			TextView sendMsg = (TextView) findViewById(R.id.send_msg);
			TextView cancel = (TextView) findViewById(R.id.cancel_finish);
			TextView sure = (TextView) findViewById(R.id.sure_finish);
			sendMsg.setText("您是否确定已送达目的地，点击确定，本次行程将会结束！");
			cancel.setOnClickListener(SearchDriverResultActivity.this);
			sure.setOnClickListener(SearchDriverResultActivity.this);
		}
	}
	
	/*
	 * 
	 * 获取设备当前定位的监听类
	 */
	public class GetLocationListener implements BDLocationListener {

		/**
		 * Called by LocationClient on each fix; null results are ignored, so mLocation keeps the
		 * last non-null fix used by the distance check in onClick.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				mLocation = location;
				Log.d(TAG, "GetLocationListener::" + mLocation.getAddrStr());
			}
		}
	}

	
	/**
	 * Registered for action "com.zenvenor.peer" and dispatches on the "receiverString" extra;
	 * heartbeat actions are skipped, and constant-first equals means a missing string matches no
	 * branch.
	 */
	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!intent.getAction()
					.equals("org.feng.heart_beat_ACTION")) {
				Bundle bundle = intent.getExtras();
				String receiverString = bundle.getString("receiverString");
				// Resets both stored statuses to 0 and closes the screen; other branches below
				// send this same message to every receiver of the action.
				if ("backMain".equals(receiverString)) {
					PeerDBHelper.getInstance(SearchDriverResultActivity.this)
							.updateStatus2(0);
					PeerDBHelper.getInstance(SearchDriverResultActivity.this)
							.updateStatus(0);
					finish();
				}
				if ("socketFailed".equals(receiverString)) {
					cancle(SearchDriverResultActivity.this);
				}

				if ("cancelPeer".equals(receiverString)) {
					ResultData resultData = (ResultData) intent.getExtras()
							.get("result");
					UserInfo userInfo = PeerDBHelper.getInstance(
							SearchDriverResultActivity.this).selectUserInfo();

					// Closes the screen when the cancelled id in the result is either the driver's
					// or the current user's; for example, another passenger's id matches neither
					// and is ignored.
					if (searchCarBean.getDriver().getDriverId() == resultData
							.getData() || userInfo.getId() == resultData.getData()) {
						Toast.makeText(SearchDriverResultActivity.this,
								"出行信息已被取消", Toast.LENGTH_SHORT).show();
						PeerDBHelper
								.getInstance(SearchDriverResultActivity.this)
								.updateStatus2(0);
						PeerDBHelper
								.getInstance(SearchDriverResultActivity.this)
								.updateStatus(0);
						finish();
					}

				}
				
				// Same layout switch as onCreate's status-2 branch, plus the driver-agree notice,
				// a vibration and the notification sound; storing status 2 makes a reopened screen
				// start in this mode.
				if ("driverAgree".equals(receiverString)) {
					msgReciver();
					PeerDBHelper.getInstance(context).updateStatus(2);
					mChangeCar.setVisibility(View.GONE);
					mSendSafeMessage.setVisibility(View.VISIBLE);
					mCancelPeerButton.setVisibility(View.VISIBLE);
					mTopCancel.setText(R.string.finish);
					mDriverAgreeTextView.setVisibility(View.VISIBLE);
					Toast.makeText(SearchDriverResultActivity.this, "车主同意来接您", Toast.LENGTH_SHORT).show();
				}
				
				// Rebroadcasts "backMain" on the same action so every registered receiver resets
				// as well, then resets locally and shows the server's message before closing.
				if ("finishPeer".equals(receiverString)) {
					ResultData resultData = (ResultData) intent.getExtras().get("result");
					Intent backMainIntent = new Intent();
					backMainIntent.setAction("com.zenvenor.peer");
					backMainIntent.putExtra("receiverString", "backMain");
					context.sendBroadcast(backMainIntent);
					PeerDBHelper.getInstance(SearchDriverResultActivity.this).updateStatus(0);
					PeerDBHelper.getInstance(SearchDriverResultActivity.this).updateStatus2(0);
					Toast.makeText(SearchDriverResultActivity.this, resultData.getErrmsg(), Toast.LENGTH_SHORT).show();
					finish();
				}
				
				if ("toReport".equals(receiverString)) {
					PeerDBHelper.getInstance(SearchDriverResultActivity.this).updateStatus(0);
					PeerDBHelper.getInstance(SearchDriverResultActivity.this).updateStatus2(0);
					ResultData resultData = (ResultData) intent.getExtras().get("result");
					Toast.makeText(SearchDriverResultActivity.this, resultData.getErrmsg(), Toast.LENGTH_SHORT).show();
					finish();
				}

				// The result data is the removed user's id: if it is the current user,
				// PublishActivity is reopened with their own tripId and this screen closes;
				// otherwise that passenger is dropped and the map is redrawn.
				if ("delectPerson".equals(receiverString)) {
					ResultData resultData = (ResultData) intent.getExtras()
							.get("result");
					UserInfo userInfo = PeerDBHelper.getInstance(SearchDriverResultActivity.this).selectUserInfo();
					if (resultData.getData() == userInfo.getId()) {
						for (int i=0; i<searchCarBean.getPassengers().size(); i++) {
							if (searchCarBean.getPassengers().get(i).getUserId() == userInfo.getId()) {
								Intent publishIntent = new Intent();
								publishIntent.setClass(SearchDriverResultActivity.this, PublishActivity.class);
								publishIntent.putExtra("tripId", searchCarBean.getPassengers().get(i).getTripId());
								startActivity(publishIntent);
							}
						}
						
						PeerDBHelper.getInstance(SearchDriverResultActivity.this).updateStatus2(0);
						PeerDBHelper.getInstance(SearchDriverResultActivity.this).updateStatus(0);
						finish();
					} else {
						msgReciver();
						// clear() removes every overlay, including the car, so the driver marker
						// is added again before the remaining pickup markers.
						mBaiduMap.clear();

						int i;
						for (i=0; i<searchCarBean.getPassengers().size(); i++) {
							if (searchCarBean.getPassengers().get(i).getUserId() == resultData.getData()) {
								searchCarBean.getPassengers().remove(i);
							}
						}
						
						BitmapDescriptor bd = BitmapDescriptorFactory
								.fromResource(R.drawable.car_icon);
						LatLng point = new LatLng(searchCarBean.getDriver().getLat(),
								searchCarBean.getDriver().getLng());
						// 构建MarkerOption，用于在地图上添加Marker
						OverlayOptions option = new MarkerOptions().position(point).icon(
								bd);
						// 在地图上添加Marker，并显示
						mBaiduMap.addOverlay(option);


						for (i = 0; i < searchCarBean.getPassengers().size(); i++) {
							passengers pa = searchCarBean.getPassengers().get(i);
							point = new LatLng(pa.getStartLat(), pa.getStartLng());
							option = new MarkerOptions().position(point).icon(bitmap);
							mBaiduMap.addOverlay(option);
						}
					}
				}
			}

		}

	}
	
	/**
	 * Alerts the user with a 200 ms vibration and the default notification sound; called on
	 * driverAgree and when another passenger is removed.
	 */
	private void msgReciver() {
		// 震动
		Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(200);
		// 声音
		Uri notification = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone ringtone = RingtoneManager.getRingtone(
				getApplicationContext(), notification);
		ringtone.play();
	}
	
	/**
	 * Set by the first back press and cleared by a Timer task 3000 ms later; a second press within
	 * that window sends the HOME intent, which moves the app to the background without finishing
	 * this activity.
	 */
	private boolean isfinish = false;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isfinish) {
				Intent home = new Intent(Intent.ACTION_MAIN);  
				home.addCategory(Intent.CATEGORY_HOME);  
				startActivity(home);
			} else {
				isfinish = true;
				Toast.makeText(getApplicationContext(), "再次点击返回键将退出应用",
						Toast.LENGTH_SHORT).show();
				TimerTask timerTask = new TimerTask() {

					@Override
					public void run() {
						isfinish = false;
					}
				};
				new Timer().schedule(timerTask, 3000);
			}
		}
		
		// super.onKeyDown is never called and false is returned for every key, so this override
		// leaves the back key's usual finish step to no other code here.
		return false;
	}
	
	/**
	 * Runs on the looper mHandler was created on and turns jobCallback's codes into Toasts:
	 * R.string.connect_erro for CONNECT_ERROR and R.string.send_success for SEND_SUCCESS.
	 */
	private class SearchDriverHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CONNECT_ERROR:
				Toast.makeText(SearchDriverResultActivity.this,
						R.string.connect_erro, Toast.LENGTH_SHORT).show();
				break;

			case SEND_SUCCESS:
				Toast.makeText(SearchDriverResultActivity.this, R.string.send_success,
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
}
