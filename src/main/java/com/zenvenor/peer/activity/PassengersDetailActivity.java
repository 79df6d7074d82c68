/*
 * Shows one passenger's order to the driver: masked phone, both route ends, seat count and fare.
 * From it the driver can call the passenger, or navigate from the driver's stored position to the
 * passenger's pickup with Baidu navigation. Depending on status, the driver can also open the
 * report screen or remove the passenger with a method "9" socket message. onCreate starts the
 * navigation engine, reads the extras and fills the views. A broadcast receiver closes the screen
 * when the server reports trip-ending events. The two dialogs are built in findViewById, and their
 * buttons feed the same onClick.
 */
package com.zenvenor.peer.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvenor.peer.R;
import com.zenvenor.peer.bean.SearchCarBean;
import com.zenvenor.peer.bean.passengers;
import com.zenvenor.peer.util.SocketUtils;
import com.zenvenor.peer.util.Tool;
import com.baidu.navisdk.BNaviEngineManager;
import com.baidu.navisdk.BNaviPoint;
import com.baidu.navisdk.BaiduNaviManager;
import com.baidu.navisdk.comapi.mapcontrol.BNMapController;

import org.json.JSONObject;

/**
 * 乘客订单详情
 * 
 */
public class PassengersDetailActivity extends BaseActivity {
	private ImageView mBack;
	private TextView mTitle;
	private TextView mPhoneNum;
	private TextView mTakeNumTitle;
	private TextView mStartAddress;
	private TextView mEndAddress;
	private TextView mMoneyTitle;
	private TextView mCallPhone;
	private TextView mTakeNum;
	private TextView mMoney;
	private TextView mCarNo;
	private TextView mDaohang;
	private TextView mJubao;
	private ImageView mHeadImg;
	private passengers mPassengers;
	private TextView mDelect;
	private SearchCarBean mSearchCarBean;
	private SearchCarBean.driver mDriver;
	private Receiver mReceiver;
	private ToReportDialog mToReportDialog;
	private AuthDialog mAuthDialog;

	/**
	 * 判断引擎是否初始化完成的变量
	 */
	private boolean mIsEngineInitSuccess = false;

	/**
	 * 获取sd卡目录
	 */
	private String getSdcardDir() {
		if (Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory().toString();
		}
		return null;
	}

	/**
	 * 百度地图引擎初始化监听
	 */
	private BNaviEngineManager.NaviEngineInitListener mNaviEngineInitListener = new BNaviEngineManager.NaviEngineInitListener() {
		@Override
		public void engineInitSuccess() {
			mIsEngineInitSuccess = true;
		}

		@Override
		public void engineInitStart() {
		}

		@Override
		public void engineInitFail() {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 百度地图引擎的初始化
		BaiduNaviManager.getInstance().initEngine(this, getSdcardDir(),
				mNaviEngineInitListener, "YOUR_BAIDU_NAVI_KEY", null);
		setContentView(R.layout.passengers_detail);
		findViewById();

		// These keys ("passenger", "driver", "searchCarBean") differ from the "obj"/"bean" keys
		// this screen sends on to ToReportActivity.
		mPassengers = (passengers) getIntent().getExtras().get("passenger");
		mDriver = (SearchCarBean.driver) getIntent().getExtras().get("driver");
		mSearchCarBean = (SearchCarBean) getIntent().getExtras().get(
				"searchCarBean");
		// For example, a seat count of 3 shows "3人".
		mTakeNum.setText(mPassengers.getSeat() + "人");
		mHeadImg.setImageResource(R.drawable.user_head_img_passeger);
		mPhoneNum.setText(Tool.getProtectedMobile(mPassengers.getPhone()));
		mStartAddress.setText(mPassengers.getPaStart());
		mEndAddress.setText(mPassengers.getPaEnd());
		// A cost of -1 shows the pay_type_other string instead of a price; 25 would show "25元".
		if (mPassengers.getCost() == -1) {
			mMoney.setText(R.string.pay_type_other);
		} else {
			mMoney.setText(mPassengers.getCost() + "元");
		}
		// Exactly one of the two buttons is visible: status 2 shows only the report button, and
		// any other status shows only the remove button.
		if (mPassengers.getStatus() == 2) {
			mJubao.setVisibility(View.VISIBLE);
			mDelect.setVisibility(View.GONE);
		} else {
			mJubao.setVisibility(View.GONE);
			mDelect.setVisibility(View.VISIBLE);
		}
		mReceiver = new Receiver();
		IntentFilter intentFilter = new IntentFilter("com.zenvenor.peer");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, intentFilter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.call_phone:
			// ACTION_CALL dials at once without a confirmation screen and needs the CALL_PHONE
			// permission; while it is not granted at run time the dial screen opens instead.
			Intent callIntent = new Intent(checkCallingOrSelfPermission("android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED
					? "android.intent.action.CALL" : "android.intent.action.DIAL",
					Uri.parse("tel:" + mPassengers.getPhone()));
			startActivity(callIntent);
			break;
		// Same extras as the to_report dialog case below.
		case R.id.jubao:
			Intent toReportIntent = new Intent();
			toReportIntent.putExtra("obj", mPassengers);
			toReportIntent.putExtra("bean", mSearchCarBean);
			toReportIntent.setClass(this, ToReportActivity.class);
			startActivity(toReportIntent);
			break;
		// sure_auth and cancel_auth are clicks from AuthDialog's buttons, routed here by the
		// dialog's onCreate.
		case R.id.sure_auth:
			mAuthDialog.dismiss();
			Intent authIntent = new Intent();
			authIntent.setClass(this, UserCenterActivity.class);
			startActivity(authIntent);
			break;
		case R.id.cancel_auth:
			mAuthDialog.dismiss();
			break;
		case R.id.daohang:
			// Start is the driver's stored position and end is the passenger's pickup; each pair
			// is passed latitude first.
			launchNavigator(mDriver.getLat(), mDriver.getLng(),
					mPassengers.getStartLat(), mPassengers.getStartLng());
			break;
		case R.id.delect:
			// Sends the removal request with type as the number 1 and groupId taken from the
			// driver; any exception is dropped with nothing shown.
			try {
				JSONObject object = new JSONObject();
				object.put("method", "9");
				object.put("driverTrip",mDriver.getTripId());
				object.put("userTrip",mPassengers.getTripId());
				object.put("groupTripId",mPassengers.getGroupTripId());
				object.put("userId", mPassengers.getUserId());
				object.put("seat", mPassengers.getSeat());
				object.put("type", 1);
				object.put("groupId",mDriver.getGroupId());
				SocketUtils.getInstance(this).sendMessage(object.toString());
			} catch (Exception e) {
			}
			break;
		case R.id.to_report:
			mToReportDialog.dismiss();
			Intent toReportIntent2 = new Intent();
			toReportIntent2.putExtra("obj", mPassengers);
			toReportIntent2.putExtra("bean", mSearchCarBean);
			toReportIntent2.setClass(this, ToReportActivity.class);
			startActivity(toReportIntent2);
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
		mTitle.setText("详情");
		mHeadImg = (ImageView) findViewById(R.id.head_img);
		mPhoneNum = (TextView) findViewById(R.id.phone_num);
		mStartAddress = (TextView) findViewById(R.id.start_address);
		mEndAddress = (TextView) findViewById(R.id.end_address);
		mTakeNum = (TextView) findViewById(R.id.take_num);
		mMoney = (TextView) findViewById(R.id.money);
		mCallPhone = (TextView) findViewById(R.id.call_phone);
		mTakeNumTitle = (TextView) findViewById(R.id.take_num_title);
		mMoneyTitle = (TextView) findViewById(R.id.money_title);
		mCarNo = (TextView) findViewById(R.id.car_num);
		mDaohang = (TextView) findViewById(R.id.daohang);
		mJubao = (TextView) findViewById(R.id.jubao);
		mDelect = (TextView) findViewById(R.id.delect);
		// The dialogs are built here with the MyDialog theme and full width; their content views
		// and click listeners are set in their own onCreate, which runs when the dialog is first
		// shown.
		mAuthDialog = new AuthDialog(this, R.style.MyDialog);
		mAuthDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		mToReportDialog = new ToReportDialog(this, R.style.MyDialog);
		mToReportDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		mBack.setOnClickListener(this);
		mCallPhone.setOnClickListener(this);
		mDaohang.setOnClickListener(this);
		mJubao.setOnClickListener(this);
		mDelect.setOnClickListener(this);
	}

	private void launchNavigator(double startlat, double startlng,
			double endlat, double endlng) {
		BNMapController.getInstance().setLayerMode(5);
		// BNaviPoint takes longitude before latitude, so the arguments are swapped from this
		// method's order; both points are marked GCJ02.
		BNaviPoint startPoint = new BNaviPoint(startlng, startlat, "",
				BNaviPoint.CoordinateType.GCJ02);
		BNaviPoint endPoint = new BNaviPoint(endlng, endlat, "",
				BNaviPoint.CoordinateType.GCJ02);
		BaiduNaviManager.getInstance().launchNavigator(this, startPoint,
				endPoint, 2, true, 1,
				new BaiduNaviManager.OnStartNavigationListener() { // 跳转监听

					@Override
					public void onJumpToNavigator(Bundle configParams) {
						// The SDK's configParams are forwarded unchanged to BNavigatorActivity.
						Intent intent = new Intent(PassengersDetailActivity.this,
								BNavigatorActivity.class);
						intent.putExtras(configParams);
						startActivity(intent);
					}

					@Override
					public void onJumpToDownloader() {
					}
				});
	}

	/**
	 * As an inner class it can hand the outer activity to setOnClickListener, so both buttons end
	 * up in that activity's onClick.
	 */
	private class AuthDialog extends Dialog {
		Context context;

		public AuthDialog(Context context) {
			super(context);
			this.context = context;
		}

		public AuthDialog(Context context, int theme) {
			super(context, theme);
			this.context = context;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.driver_auth);
			TextView leaveOne = (TextView) findViewById(R.id.cancel_auth);
			TextView leaveTwo = (TextView) findViewById(R.id.sure_auth);
			leaveOne.setOnClickListener(PassengersDetailActivity.this);
			leaveTwo.setOnClickListener(PassengersDetailActivity.this);
		}
	}

	/**
	 * Its one button, to_report, closes the dialog in onClick and opens the report screen.
	 */
	private class ToReportDialog extends Dialog {
		Context context;

		public ToReportDialog(Context context) {
			super(context);
			this.context = context;
		}

		public ToReportDialog(Context context, int theme) {
			super(context, theme);
			this.context = context;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.to_report_pop);
			TextView leaveOne = (TextView) findViewById(R.id.to_report);
			leaveOne.setOnClickListener(PassengersDetailActivity.this);
		}
	}

	private class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// receiverString holds one value, so at most one of these checks matches. backMain,
			// cancelPeer, finishPeer, toReport and delectPerson close the screen, socketFailed
			// only closes the progress, and driverAgree and isFull do nothing.
			if (!intent.getAction().equals("org.feng.heart_beat_ACTION")) {
				final Bundle bundle = intent.getExtras();
				String receiverString = bundle.getString("receiverString");
				if ("backMain".equals(receiverString)) {
					finish();
				}
				if ("socketFailed".equals(receiverString)) {
					cancle(PassengersDetailActivity.this);
				}
				if ("cancelPeer".equals(receiverString)) {
					finish();
				}
				if ("driverAgree".equals(receiverString)) {
				}
				if ("finishPeer".equals(receiverString)) {
					finish();
				}
				if ("isFull".equals(receiverString)) {
				}
				if ("toReport".equals(receiverString)) {
					finish();
				}
				if ("delectPerson".equals(receiverString)) {
					finish();
				}
			}
		}

	}

}
