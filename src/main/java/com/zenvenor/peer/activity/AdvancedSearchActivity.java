/*
 * Collects a start place, an end place and a departure time, then posts an advanced peer search to
 * the server. A location client fills the start with the device's address until the user picks
 * one. Two picker activities return City objects through onActivityResult, using request code 1
 * for the start and 2 for the end. The HTTP reply reaches jobCallback, which parses it and posts a
 * Message to SearchPeerHandler. On a non-empty result the handler returns it to the caller with
 * result code 1; on an empty one it shows a dialog offering to publish a booking instead.
 */
package com.zenvenor.peer.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.BookingPeerLog;
import com.zenvenor.peer.bean.City;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.myview.JudgeDate;
import com.zenvenor.peer.myview.ScreenInfo;
import com.zenvenor.peer.myview.SelectTimePop;
import com.zenvenor.peer.myview.SelectTimePop2;
import com.zenvenor.peer.myview.WheelMain;
import com.zenvenor.peer.myview.WheelMain2;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.Tool;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Shared state: mStartCity, mEndCity and searchTime are written by the pickers, the location
 * listener and the time popups, and read when the search is sent and when its result is returned.
 */
public class AdvancedSearchActivity extends BaseActivity {
	/**
	 * Message codes passed from jobCallback to SearchPeerHandler.
	 */
	private static final int GET_LOG_SUCCESS = 1;
	private static final int GET_LOG_FAIL = 2;

	private TextView mTitle;
	private ImageView mBack;
	private TextView mStartTime;
	private SelectTimePop mSelectTimePop;
	private SelectTimePop2 mSelectTimePop2;
	private TextView mStartAddress;
	private ImageView mStartIcon;
	private TextView mEndAddress;
	private ImageView mEndIcon;
	private RelativeLayout mStartTimeLayout;
	private WheelMain wheelMain;
	private WheelMain2 wheelMain2;
	private Button mSearchNow;
	/**
	 * Date only, as yyyy-MM-dd. It stays null until the first time is confirmed in the first
	 * popup.
	 */
	private String searchTime;
	/**
	 * Set either by a location fix or by the start picker. mEndCity is set only by the end picker,
	 * and the search runs only when both are non-null.
	 */
	private City mStartCity;
	private City mEndCity;

	private String mType = "passenger";
	private TextView mPublish;
	private TextView mUnPublish;
	private Dialog mDialog;
	private UserInfo mUserInfo;
	/**
	 * Chooses which of the two time popups start_time_layout opens.
	 */
	private boolean mIsPeriod;
	/**
	 * Built while the activity is constructed, so it is bound to the main thread's looper and
	 * handleMessage can touch views.
	 */
	private SearchPeerHandler mHandler = new SearchPeerHandler();
	public LocationClient mLocationClient = null;
	private MyLocationListener mLocationListener = new MyLocationListener();
	/**
	 * Last fix from the listener. The map icons move it in place, so it may hold a picked point
	 * rather than the device position.
	 */
	private BDLocation mLocation;
	private RoutePlanSearch mSearch; // 路线搜索模块
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advanced_search);
		
		// The user's stored type decides whether the empty-result dialog speaks of passengers or
		// of drivers.
		mUserInfo = PeerDBHelper.getInstance(this).selectUserInfo();
		findViewById();

		if (mUserInfo.getType().equals("driver")) {
			mType = "driver";
			mDialog = createSearchEmptyDialog(this, "暂未找到与您同行的乘客，是否发布预约出行信息？");
		} else {
			mType = "passenger";
			mDialog = createSearchEmptyDialog(this, "暂未找到与您同行的车主，是否发布预约出行信息？");
		}
		// The dialog's two buttons report to this activity's onClick, in the publish and unpublish
		// cases.
		mPublish = (TextView) mDialog.findViewById(R.id.publish);
		mUnPublish = (TextView) mDialog.findViewById(R.id.unpublish);
		mPublish.setOnClickListener(this);
		mUnPublish.setOnClickListener(this);

		// The application context keeps the client from holding a reference to the activity.
		mLocationClient = new LocationClient(getApplicationContext()); // 声明LocationClient类
		mLocationClient.registerLocationListener(mLocationListener); // 注册监听函数
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setOpenGps(true); // 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Asks for a new fix every 60000 ms (60 s). Each fix replaces mStartCity and the start
		// text, until the user picks a start: onActivityResult stops the client then.
		option.setScanSpan(60000);
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(true);
		mLocationClient.setLocOption(option);
		mLocationClient.start();

		// Asks for a fix at once instead of waiting for the first scan period.
		if (mLocationClient != null && mLocationClient.isStarted())
			mLocationClient.requestLocation();
		else
			Log.d("LocSDK5", "locClient is null or not started");

	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.sure_time:
			// timeText is the display form. getTime3 gives the same choice in epoch milliseconds
			// for the checks below.
			String timeText = wheelMain.getTime2();
			try {
				long times = wheelMain.getTime3();
				SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
				// SimpleDateFormat.format accepts a Number, so the milliseconds format directly.
				// Only the day is kept, not the time of day.
				searchTime = dayFormat.format(times);
				// 1800 * 1000 ms is 30 minutes. Example: at 10:00 a pick of 10:20 is refused with
				// a toast and the popup stays open, while 10:45 is accepted.
				if (times > (System.currentTimeMillis() + 1800 * 1000)) {
					mSelectTimePop.dismiss();
					mStartTime.setText(timeText);
				}else {
					Toast.makeText(this, "需要提前30分钟预约哦！", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.sure_time2:
			// The second popup has no 30-minute check and does not change searchTime.
			mSelectTimePop2.dismiss();
			mStartTime.setText((wheelMain2.getTime()));
			break;
		case R.id.cancel_time:
			mSelectTimePop.dismiss();
			break;
		case R.id.cancel_time2:
			mSelectTimePop2.dismiss();
			break;
		case R.id.start_time_layout:
			// Hides the keyboard before the popup opens, so the keyboard does not cover it.
			InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm2.hideSoftInputFromWindow(v.getWindowToken(), 0);
			if (mIsPeriod) {
				mSelectTimePop2.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
			} else {
				mSelectTimePop.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
			}
			break;
		case R.id.period_layout:

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			break;
		case R.id.start_icon:
			Intent intent = new Intent();
			// The shared mLocation object is moved in place to the chosen start, so the map opens
			// there. The next fix, if any, replaces it.
			if (mLocation != null) {
				if (mStartCity != null) {
					mLocation.setLatitude(mStartCity.getLat());
					mLocation.setLongitude(mStartCity.getLon());
				}
				intent.putExtra("obj", mLocation);
			}
			intent.setClass(this, DotMapActivity.class);
			startActivityForResult(intent, 1);
			break;
		// Request code 1 routes the picked City to the start in onActivityResult. The current
		// start is passed so the picker can show it.
		case R.id.edit_start_address:
			intent = new Intent();
			intent.setClass(this, SearchAddressActivity.class);
			intent.putExtra("type", 1);
			if (mStartCity != null)
				intent.putExtra("obj",mStartCity);
			startActivityForResult(intent, 1);
			break;
		// Request code 2 routes the result to the end.
		case R.id.edit_end_address:
			intent = new Intent();
			if (mEndCity != null)
				intent.putExtra("obj", mEndCity);
			intent.setClass(this, SearchAddressActivity.class);
			startActivityForResult(intent, 2);
			break;
		case R.id.end_icon:
			intent = new Intent();
			// Same in-place move as for the start icon, using the end coordinates.
			if (mLocation != null) {
				if (mEndCity != null) {
					mLocation.setLatitude(mEndCity.getLat());
					mLocation.setLongitude(mEndCity.getLon());
				}
				intent.putExtra("obj", mLocation);
			}
			intent.setClass(this, DotMapActivity.class);
			startActivityForResult(intent, 2);
			break;
		case R.id.search_now:
			// Does nothing until both places are known. The reply arrives later in jobCallback.
			if (mStartCity != null && mEndCity != null) {
				HttpClient httpClient = new HttpClient();
				// Reads the user type again from the database, so the value sent matches what is
				// stored now.
				UserInfo userInfo = PeerDBHelper.getInstance(this)
						.selectUserInfo();
				httpClient.advancedSearch(jobCallback, mStartCity.getLat(),
						mStartCity.getLon(), mEndCity.getLat(),
						mEndCity.getLon(), 1, searchTime, userInfo.getType(),
						mStartCity.getAddress(), mEndCity.getAddress(),
						Contant.ADVANCED_SEARCH);
			}
			break;
		// Opens the booking screen with the last fix, or with no extra if no fix has arrived.
		case R.id.publish:
			mDialog.dismiss();

			intent = new Intent();
			if (mLocation != null)
				intent.putExtra("obj", mLocation);
			intent.setClass(this, BookingPeerActivity.class);
			startActivity(intent);
			break;
		case R.id.unpublish:
			mDialog.dismiss();
			break;
		default:
			break;
		}
	}

	/*
	 * 绑定控件
	 * @see com.zenvenor.peer.activity.BaseActivity#findViewById()
	 */
	@Override
	protected void findViewById() {
		super.findViewById();
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setImageResource(R.drawable.back);

		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.advanced_search);

		mStartTime = (TextView) findViewById(R.id.start_time);
		// Both popups take this activity as their click listener, so their confirm and cancel
		// buttons arrive in onClick.
		mSelectTimePop = new SelectTimePop(this, this);
		mSelectTimePop2 = new SelectTimePop2(this, this);

		mStartAddress = (TextView) findViewById(R.id.edit_start_address);
		mStartIcon = (ImageView) findViewById(R.id.start_icon);

		mEndAddress = (TextView) findViewById(R.id.edit_end_address);
		mEndIcon = (ImageView) findViewById(R.id.end_icon);

		mStartTimeLayout = (RelativeLayout) findViewById(R.id.start_time_layout);
		mSearchNow = (Button) findViewById(R.id.search_now);

		mBack.setOnClickListener(this);
		mStartAddress.setOnClickListener(this);
		mStartIcon.setOnClickListener(this);
		mEndAddress.setOnClickListener(this);
		mEndIcon.setOnClickListener(this);
		mStartTimeLayout.setOnClickListener(this);
		mSearchNow.setOnClickListener(this);

		ScreenInfo screenInfo = new ScreenInfo(this);
		// Each wheel is bound to the R.id.view inside its popup's content. Screen height is passed
		// on for sizing.
		wheelMain = new WheelMain(mSelectTimePop.getContentView()
				.findViewById(R.id.view), true);
		wheelMain.screenheight = screenInfo.getHeight();
		wheelMain2 = new WheelMain2(mSelectTimePop2.getContentView()
				.findViewById(R.id.view), true);
		wheelMain2.screenheight = screenInfo.getHeight();

		long time = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();

		if (JudgeDate.isDate(time, "yyyy-MM-dd HH:mm")) {
			try {
				calendar.setTime(new Date(time));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Calendar.MONTH is zero-based, so March gives 2. Both wheels start at the current minute.
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		int hours = calendar.get(Calendar.HOUR_OF_DAY);
		int minus = calendar.get(Calendar.MINUTE);
		wheelMain.initDateTimePicker(year, month, day, hours, minus);
		wheelMain2.initDateTimePicker(year, month, day, hours, minus);
		
		// Created here and released in onDestroy. Driving results go to listener.
		mSearch = RoutePlanSearch.newInstance();
		mSearch.setOnGetRoutePlanResultListener(listener);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 is the pickers' success code; any other code leaves the places unchanged.
		// data must then carry a City under "city".
		if (requestCode == 1 && resultCode == 1) {
			// 用户选了起点：停止定位，免得下一次定位把它改回当前位置
			mLocationClient.stop();
			mStartCity = (City) data.getExtras().get("city");
			mStartAddress.setText(mStartCity.getAddress());
		}
		if (requestCode == 2 && resultCode == 1) {
			mEndCity = (City) data.getExtras().get("city");
			mEndAddress.setText(mEndCity.getAddress());
		}
		
		
		// Runs after every returning picker, even a cancelled one, once both ends are set. It
		// plans a driving route by city and place name.
		if(mStartCity!=null&&mEndCity!=null){
				PlanNode stNode = PlanNode.withCityNameAndPlaceName(
						mStartCity.getCity(), mStartCity.getAddress());
				PlanNode enNode = PlanNode.withCityNameAndPlaceName(
						mEndCity.getCity(), mEndCity.getAddress());
				mSearch.drivingSearch((new DrivingRoutePlanOption())
						.from(stNode).to(enNode));
		}

	}

	/**
	 * 高级搜索回调
	 */
	private JobCallback jobCallback = new JobCallback() {

		@Override
		public void asyncJobForResult(BaseJob job) {
			// An empty reply becomes GET_LOG_FAIL. Otherwise the code is GET_LOG_SUCCESS, and if
			// "body" is missing or unparsable msg.obj stays null, which the handler treats as an
			// empty result.
			Message msg = new Message();
			if (TextUtils.isEmpty(job.jsonString)) {
				msg.what = GET_LOG_FAIL;
			} else {
				msg.what = GET_LOG_SUCCESS;
				JSONObject object = Tool.parseFromJson(job.jsonString);
				try {
					JSONObject body = object.getJSONObject("body");
					BookingPeerLog bookingPeerLog = new Gson().fromJson(
							body.toString(), BookingPeerLog.class);
					msg.obj = bookingPeerLog;
				} catch (Exception e) {

				}
			}
			mHandler.sendMessage(msg);

		}
	};

	// 搜索响应的Handler
	private class SearchPeerHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Calls BaseActivity's cancle before every outcome, whether it succeeded or failed.
			cancle(AdvancedSearchActivity.this);
			switch (msg.what) {
			case GET_LOG_SUCCESS:
				BookingPeerLog bookingPeerLog = (BookingPeerLog) msg.obj;
				// Example: a body whose result list has size 0 shows the dialog instead of
				// returning.
				if (bookingPeerLog != null && bookingPeerLog.getResult() != null
						&& bookingPeerLog.getResult().size() > 0) {
					Intent intent = new Intent();
					intent.putExtra("obj", bookingPeerLog);
					intent.putExtra("startCity", mStartCity);
					intent.putExtra("endCity", mEndCity);
					intent.putExtra("time",searchTime);
					// The caller receives the result with code 1, plus the places and the day that
					// produced it.
					setResult(1,intent);
					finish();
				} else if (!isFinishing()) {
					// 搜索未回时已离开页面，就不再弹框
					mDialog.show();
				}
				break;
			case GET_LOG_FAIL:
				Toast.makeText(AdvancedSearchActivity.this, R.string.connect_erro,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 离开页面：停止定位，释放路线搜索
		mLocationClient.stop();
		mSearch.destroy();
	}

	/**
	 * Builds the dialog shown when a search finds no one. msg is the prompt text.
	 */
	public Dialog createSearchEmptyDialog(Context context, String msg) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.search_empty_pop, null);// 得到加载view
		TextView tipTextView = (TextView) v.findViewById(R.id.content);// 提示文字
		tipTextView.setText(msg);
		Dialog loadingDialog = new Dialog(context, R.style.MyDialogStyle);// 创建自定义样式dialog
		// Not cancelable, so the back key cannot close it. Only the publish and unpublish buttons
		// dismiss it.
		loadingDialog.setCancelable(false);
		loadingDialog.setContentView(v);// 设置布局
		return loadingDialog;

	}

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Stored even when null. A null fix then makes the map and publish intents carry no
			// location.
			mLocation = location;
			if (location != null) {
				mStartAddress.setText(location.getAddrStr());
				// Each fix creates a new City, so a City already handed to a picker is not changed
				// by later fixes.
				mStartCity = new City();
				mStartCity.setAddress(location.getAddrStr());
				mStartCity.setCity(location.getCity());
				mStartCity.setLat(location.getLatitude());
				mStartCity.setLon(location.getLongitude());
				mStartCity.setProvince(location.getProvince());
			}
		}
	}
	
	/**
	 * Receives route results for the search started in onActivityResult, with one callback per
	 * travel mode.
	 */
	OnGetRoutePlanResultListener listener = new OnGetRoutePlanResultListener(){

		@Override
		public void onGetWalkingRouteResult(WalkingRouteResult result) {
		}

		@Override
		public void onGetTransitRouteResult(TransitRouteResult result) {
			
		}

		@Override
		public void onGetDrivingRouteResult(DrivingRouteResult result) {
		
		}
		
		
	};
}
