/*
 * Collects a carpool booking (start and end places, a one-off or weekly departure time, seats,
 * price, remark and, for role 1 users, a contact phone) and posts it to the server. onCreate loads
 * the stored UserInfo, builds the views through findViewById and picks passenger or driver
 * defaults. onClick routes every tap: it opens the address and map screens for results, shows the
 * time popups and the seat, price and period dialogs, and validates the form in the publish case.
 * onActivityResult stores the chosen City objects, and update receives the weekly cycle from
 * PeriodDialog. The publish reply comes back through jobCallback, which posts a Message to
 * BookingPeerHandler so the toast and finish run on the main thread.
 */
package com.zenvenor.peer.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.City;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.myview.ElasticScrollView;
import com.zenvenor.peer.myview.JudgeDate;
import com.zenvenor.peer.myview.PeriodDialog;
import com.zenvenor.peer.myview.ScreenInfo;
import com.zenvenor.peer.myview.SelectTimePop;
import com.zenvenor.peer.myview.SelectTimePop2;
import com.zenvenor.peer.myview.WheelMain;
import com.zenvenor.peer.myview.WheelMain2;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.Tool;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.mapapi.utils.DistanceUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 预约拼车
 *
 */
public class BookingPeerActivity extends BaseActivity implements PeriodDialog.UpdateTime{
	/**
	 * Message.what codes passed from jobCallback to BookingPeerHandler: SUCCESS carries the
	 * response text in obj, and FAIL means the job returned empty text.
	 */
	private static final int BOOKING_PEER_SUCCESS = 1;
	private static final int BOOKING_PEER_FAIL = 2;
	
	private RelativeLayout mPeriodLayout;
	private TextView mTitle, mStartAddress, mEndAddress, mStartTime, mNumText,
			mPeriodTime;
	private EditText mRemark,mPhone,mPayText;
	private ImageView mBack,mMyBooking, mStartIcon, mEndIcon;
	private Button mPublishBooking;
	private RelativeLayout mSelectNumLayout, mPayLayout,mStartTimeLayout;
	private ElasticScrollView mElasticScrollView;
	private RadioGroup mDpLayout,mRadioGroup;
	private RadioButton mCheckBox,mCheckBox2;
	
	private SelectTimePop mSelectTimePop;
	private SelectTimePop2 mSelectTimePop2;
	private Dialog mSelectNumDialog, mPayDialog;
	private PeriodDialog mPeriodDialog;
	private LinearLayout mShowPricePop;
	private ElasticScrollView sl_center;
	
 	/**
 	 * True when the weekly radio option is selected. It decides which time popup opens, whether a
 	 * cycle must be chosen, and whether the request sends mPeriodGoTime or a formatted mGoTime.
 	 */
 	private boolean mIsPeriod;
	
	private WheelMain wheelMain;
	private WheelMain2 wheelMain2;
	private long mGoTime;// 确定的出发时间
	private String mPeriodGoTime;// 确定的周期出发时间
	/**
	 * Set from the launch location in onCreate or from the search and map screen results;
	 * publishing stops with a toast while either one is null.
	 */
	private City mStartCity, mEndCity;
	/**
	 * seat starts at one and is set to 1 to 4 by SelectNumDialog. money holds the chosen price: 0,
	 * 10 or 20 from the presets, -1 from the other option, and -2 once the price box is emptied,
	 * which makes publish parse the typed text instead.
	 */
	private int seat = 1, money = -1;
	private UserInfo mUserInfo;
	private RoutePlanSearch mSearch;
	
	/**
	 * Role string sent for role 1 users. The dp_layout radio group toggles it and also writes it
	 * into mUserInfo, so the dialogs and price labels follow the chosen role.
	 */
	private String mType = "passenger";
	
	private TextView mTextNum;
	
	private BDLocation mLocation;
	/**
	 * Created during field initialisation on the thread that constructs the activity, so messages
	 * posted from the HTTP job's thread are handled on that thread.
	 */
	private BookingPeerHandler mHandler = new BookingPeerHandler();
	
	/**
	 * Both come from PeriodDialog through update; an empty mCycleDec means no weekdays were chosen
	 * and blocks a weekly booking.
	 */
	private String mCycle = "",mCycleDec = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booking_peer);
		// The stored user is dereferenced right away through getType and getRole, so a user record
		// must exist before this screen opens.
		mUserInfo = PeerDBHelper.getInstance(this).selectUserInfo();
		findViewById();
		// Driver users get the seat-offering hint, the driver role and the second radio button
		// checked; any other type is treated as passenger.
		if (mUserInfo.getType().equals("driver")) {
			mNumText.setHint(R.string.provide_seat);
			mType = "driver";
			mCheckBox2.setChecked(true);
			mRemark.setHint("如：途径XX地点，禁止携带宠物，保持车内卫生（选填）");
		}else {
			mRemark.setHint("如：本人不吸烟，没有大件行李（选填）");
			mType = "passenger";
			mCheckBox.setChecked(true);
		}
		
		
		// The launching screen may pass a BDLocation under "obj"; when present it prefills the
		// start point below.
		if (getIntent().getExtras() != null) {
			mLocation = (BDLocation) getIntent().getExtras().get("obj");
		}
		
		// Role 1 users see the phone field and the passenger/driver switch, while the
		// one-off/weekly group is hidden, so mIsPeriod stays false for them.
		if(mUserInfo.getRole() == 1) {
			mPhone.setVisibility(View.VISIBLE);
			mDpLayout.setVisibility(View.VISIBLE);
			mRadioGroup.setVisibility(View.GONE);
		}
		mRemark.addTextChangedListener(mTextWatcher);
		
		// Each role change builds both dialogs anew, because their onCreate reads mUserInfo's type
		// to set titles and option labels; a fresh instance picks up the new type when next shown.
		mDpLayout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
				switch (arg1) {
				case R.id.checkBox1:
					mType = "passenger";
					mUserInfo.setType(mType);
					mSelectNumDialog = new SelectNumDialog(BookingPeerActivity.this,
							R.style.MyDialog);
					mSelectNumDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					mPayDialog = new PayDialog(BookingPeerActivity.this,
							R.style.MyDialog);
					mPayDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					break;

				case R.id.checkBox2:
					mType = "driver";
					mUserInfo.setType(mType);
					mSelectNumDialog = new SelectNumDialog(BookingPeerActivity.this,
							R.style.MyDialog);
					mSelectNumDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					
					mPayDialog = new PayDialog(BookingPeerActivity.this,
							R.style.MyDialog);
					mPayDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					
					break;
				}
			}
		});
		// Copies the location into a City, so the start point counts as chosen for publishing
		// without a search.
		if (mLocation != null) {
			mStartAddress.setText(mLocation.getAddrStr());
			mStartCity = new City();
			mStartCity.setAddress(mLocation.getAddrStr());
			mStartCity.setCity(mLocation.getCity());
			mStartCity.setLat(mLocation.getLatitude());
			mStartCity.setLon(mLocation.getLongitude());
			mStartCity.setProvince(mLocation.getProvince());
		}
		
		// Returning false lets the EditText go on handling the touch after focus is requested.
		mRemark.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mRemark.requestFocus();
				return false;
			}
		});
		
		// Emptying the price box sets money to -2, so publish reads whatever is typed next instead
		// of a preset amount; nothing here sets it back.
		mPayText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				if(TextUtils.isEmpty(arg0.toString())) {
					money = -2;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				
			}
		});
		// Every touch wipes the price text, so a preset label is never edited in place. The
		// emptied text then drives money to -2 through the watcher above.
		mPayText.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mPayText.setText("");
				return false;
			}
		});
	}

	/**
	 * Single click handler for the screen's views and the popups. The publish case checks in
	 * order: cycle, time, start, end, seat, distance and phone. Each failed check shows a toast
	 * and breaks out of the switch without sending.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
			
		case R.id.top_right_img:
			Intent myBookingIntent = new Intent();
			myBookingIntent.setClass(this, MyBookingActivity.class);
			startActivity(myBookingIntent);
			break;

		case R.id.edit_end_address:
			Intent endSearchIntent = new Intent();
			if (mEndCity != null) {
				endSearchIntent.putExtra("obj", mEndCity);
			}
			endSearchIntent.setClass(this, SearchAddressActivity.class);
			// Request code 2 marks the destination; onActivityResult takes the City from the
			// result under "city".
			this.startActivityForResult(endSearchIntent, 2);
			break;

		case R.id.start_time_layout:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			// Weekly mode uses the second popup, whose wheelMain2 supplies the periodic time
			// string.
			if(mIsPeriod) {
				mSelectTimePop2.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
			}else {
				mSelectTimePop.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
			}
			break;
			
		case R.id.edit_start_address:
			Intent startSearchIntent = new Intent();
			startSearchIntent.setClass(this, SearchAddressActivity.class);
			// Extra type 1 and request code 1 mark the start-point search; the current start City,
			// if any, is passed along under "obj".
			startSearchIntent.putExtra("type", 1);
			if (mStartCity != null) {
				startSearchIntent.putExtra("obj", mStartCity);
			}
			this.startActivityForResult(startSearchIntent, 1);
			break;
			
		// Reuses mLocation with its coordinates overwritten by the chosen start point. The object
		// is changed in place, so later map opens start from the last written coordinates. Request
		// code 1 makes the result fill the start point.
		case R.id.start_icon:
			Intent intent = new Intent();
			if (mLocation != null) {
				if (mStartCity != null) {
					mLocation.setLatitude(mStartCity.getLat());
					mLocation.setLongitude(mStartCity.getLon());
				}
				intent.putExtra("obj", mLocation);
			}
			intent.setClass(this, DotMapActivity.class);
			this.startActivityForResult(intent, 1);
			break;
			
		// Like the start icon, but for the destination with request code 2. Without a launch
		// location no "obj" extra is passed at all.
		case R.id.end_icon:
			Intent endMapIntent = new Intent();
			if (mLocation != null) {
				if (mEndCity != null) {
					mLocation.setLatitude(mEndCity.getLat());
					mLocation.setLongitude(mEndCity.getLon());
				}
				endMapIntent.putExtra("obj", mLocation);
			}
			endMapIntent.setClass(this, DotMapActivity.class);
			this.startActivityForResult(endMapIntent, 2);
			break;
			
		case R.id.period_layout:
			InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm2.hideSoftInputFromWindow(v.getWindowToken(), 0);
			mPeriodDialog.show();
			break;
		case R.id.select_num:
			mSelectNumDialog.show();
			break;
		
		case R.id.show_price_pop:
			mPayDialog.show();
			break;

		case R.id.publish_booking:
			// Read before validation so the typed price is at hand if money is -2.
			String moneyString = mPayText.getText().toString().trim();
			// Weekly bookings need weekdays chosen through PeriodDialog first.
			if(mIsPeriod) {
				if(TextUtils.isEmpty(mCycleDec)) {
					Toast.makeText(BookingPeerActivity.this, "请选择周期时间", Toast.LENGTH_SHORT).show();
					break;
				}
			}
			// A label still showing the go_time placeholder means no time was confirmed. Switching
			// between one-off and weekly resets it to this placeholder.
			if (mStartTime.getText().toString().equals(getString(R.string.go_time))) {
				Toast.makeText(BookingPeerActivity.this, R.string.please_select_go_time,
						Toast.LENGTH_SHORT).show();
				break;
			}
			if (mStartCity == null) {
				Toast.makeText(BookingPeerActivity.this, R.string.please_select_start_address,
						Toast.LENGTH_SHORT).show();
				break;
			}
			if (mEndCity == null) {
				Toast.makeText(BookingPeerActivity.this, R.string.please_select_end_address,
						Toast.LENGTH_SHORT).show();
				break;
			}
			if (seat == 0) {
				Toast.makeText(BookingPeerActivity.this, R.string.plase_select_take_number,
						Toast.LENGTH_SHORT).show();
				break;
			}
			LatLng startLatLng = new LatLng(mStartCity.getLat(), mStartCity.getLon());
			LatLng endLatLng = new LatLng(mEndCity.getLat(), mEndCity.getLon());
			// DistanceUtil measures in metres, so points under 1 km apart are rejected; for
			// example, points 800 m apart stop here with a toast.
			if(DistanceUtil.getDistance(startLatLng, endLatLng)<1000.0){
				Toast.makeText(BookingPeerActivity.this, "起点、终点距离太近，无需拼车", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			String phone = "";
			// Only role 1 users supply a contact phone. It must be non-empty and then pass
			// Tool.isPhoneNO.
			if (mUserInfo.getRole() == 1) {
				phone = mPhone.getText().toString().trim();
				if (TextUtils.isEmpty(phone)) {
					Toast.makeText(this, "请填写联系人手机号码", Toast.LENGTH_SHORT).show();
					break;
				}
				if (!Tool.isPhoneNO(phone)) {
					Toast.makeText(this, "手机号码不存在", Toast.LENGTH_SHORT).show();
					break;
				}
			}
			// Re-reads the stored user for the id and, for users who are not role 1, for the role
			// sent. That is the stored type, not the in-memory mType toggle.
			UserInfo userInfo = PeerDBHelper.getInstance(BookingPeerActivity.this)
					.selectUserInfo();
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("userId", userInfo.getId() + "");
				params.put("startLng", mStartCity.getLon() + "");
				params.put("startLat", mStartCity.getLat() + "");
				params.put("startName", mStartCity.getAddress());
				params.put("startCity", mStartCity.getCity());
				params.put("endLng", mEndCity.getLon() + "");
				params.put("endLat", mEndCity.getLat() + "");
				params.put("endName", mEndCity.getAddress());
				params.put("endCity", mEndCity.getCity());
				// A weekly booking sends mCycle plus a description made of the weekday text
				// followed by the displayed time; one-off bookings send both fields as empty
				// strings.
				if (mIsPeriod) {
					params.put("cycle", mCycle);
					params.put("cycleDes", mCycleDec + mStartTime.getText().toString());
				}else {
					params.put("cycle", "");
					params.put("cycleDes", "");
				}

				if (!TextUtils.isEmpty(mRemark.getText().toString())) {
					params.put("remark", mRemark.getText().toString());
				}
				if (mUserInfo.getRole() == 1) {
					params.put("phone", phone);
					params.put("role", mType);
				}else {
					
					params.put("role",  userInfo.getType());
				}
				
				params.put("seat", "" + seat);
                // With money at -2 the typed price must parse as a whole number: "35" is sent as
                // cost "35", while "3.5" shows a toast and stops before sending. Any other money
                // value, including -1 from the other option, is sent as it is.
                if(money == -2) {
                	if(TextUtils.isEmpty(moneyString)) {
                		Toast.makeText(BookingPeerActivity.this, "请填写价格", Toast.LENGTH_SHORT).show();
                		break;
                	}else {
                		try {
                			Integer.parseInt(moneyString);
                			params.put("cost", moneyString);
						} catch (Exception e) {
							Toast.makeText(BookingPeerActivity.this, "价格输入错误", Toast.LENGTH_SHORT).show();
							break;
						}
                		
                	}
                }else {
                	params.put("cost", money + "");
                }
                // One-off times are formatted from mGoTime to minute precision; weekly ones send
                // the string stored when the second picker was confirmed.
                if(mIsPeriod) {
                	params.put("time", mPeriodGoTime);
                }else{
                	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    				params.put("time", dateFormat.format(mGoTime));
                }
				
				// The progress dialog stays up until BookingPeerHandler calls cancle, which it
				// does on either outcome.
				show(this, "发布中...");
				HttpClient client = new HttpClient();
				client.bookingPeer(jobCallback, params,
						Contant.BOOKING_PEER);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.id.sure_change:
			mPeriodDialog.dismiss();
			break;

		// These presets match PayDialog's own radio handler: the label depends on the user type,
		// and money is set to 0, 10 or 20.
		case R.id.pay_one:
			mPayDialog.dismiss();
				if(mUserInfo.getType().equals("passenger")) {
					mPayText.setText(R.string.pay_type_one);
				}else {
					mPayText.setText(R.string.pay_type_one_driver);
				}
			money = 0;
			break;

		case R.id.pay_two:
			mPayDialog.dismiss();
				if(mUserInfo.getType().equals("passenger")) {
					mPayText.setText(R.string.pay_type_two);
				}else {
					mPayText.setText(R.string.pay_type_two_driver);
				}
			money = 10;
			break;

		case R.id.pay_three:
			mPayDialog.dismiss();
				if(mUserInfo.getType().equals("passenger")) {
					mPayText.setText(R.string.pay_type_three);
				}else {
					mPayText.setText(R.string.pay_type_three_driver);
				}
			money = 20;
			break;
			
		case R.id.cancel_time:
			mSelectTimePop.dismiss();
			break;
			
		case R.id.sure_time:
			
			// Accepts a one-off time only if it is more than 30 minutes ahead, since 30*60*1000 is
			// 1,800,000 ms. A pick 20 minutes out shows a toast and leaves the popup open; a pick
			// 45 minutes out is shown and stored in mGoTime.
			String timeText = wheelMain.getTime2();
			try{
				long times = wheelMain.getTime3();
				if(times>System.currentTimeMillis()+30*60*1000){
					mSelectTimePop.dismiss();
					mStartTime.setText(timeText);
					mGoTime = times;
				}else{
					Toast.makeText(BookingPeerActivity.this, "需要提前30分钟预约哦！", Toast.LENGTH_SHORT).show();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.id.cancel_time2:
			mSelectTimePop2.dismiss();
			break;
			
		// The weekly picker has no lead-time check. It stores the display text in mStartTime and
		// the request string in mPeriodGoTime.
		case R.id.sure_time2:
			mSelectTimePop2.dismiss();
			mStartTime.setText(wheelMain2.getTime());
			mPeriodGoTime = wheelMain2.getTime2();
			break;
		}
	}

	/**
	 * Looks up every view, builds the dialogs and popups, registers click listeners and seeds both
	 * time wheels with the current minute. onCreate depends on all of this before it reads
	 * mUserInfo's type.
	 */
	@Override
	protected void findViewById() {
		super.findViewById();
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setImageResource(R.drawable.back);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.booking_peer);
		mStartTime = (TextView) findViewById(R.id.start_time);
		// Built here because the wheels below are attached to views inside these popups' content.
		mSelectTimePop = new SelectTimePop(BookingPeerActivity.this, this);
		mSelectTimePop2 = new SelectTimePop2(BookingPeerActivity.this, this);
		mStartAddress = (TextView) findViewById(R.id.edit_start_address);
		mStartIcon = (ImageView) findViewById(R.id.start_icon);
		mEndAddress = (TextView) findViewById(R.id.edit_end_address);
		mEndIcon = (ImageView) findViewById(R.id.end_icon);
		mRemark = (EditText) findViewById(R.id.remark);
		mTextNum = (TextView) findViewById(R.id.text_num);
		mSelectNumLayout = (RelativeLayout) findViewById(R.id.select_num);
		mSelectNumDialog = new SelectNumDialog(BookingPeerActivity.this,
				R.style.MyDialog);
		mSelectNumDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		mPayLayout = (RelativeLayout) findViewById(R.id.pay_layout);
		mPayDialog = new PayDialog(BookingPeerActivity.this,
				R.style.MyDialog);
		mPayDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		mPeriodDialog = new PeriodDialog(BookingPeerActivity.this,
				R.style.MyDialog,this);
		mPeriodDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
		LayoutParams.WRAP_CONTENT);
		// Registered statically, so PeriodDialog's chosen cycle arrives in this activity's update.
		PeriodDialog.setUpdateTimeListener(this);
		mNumText = (TextView) findViewById(R.id.num_text);
		mPayText = (EditText) findViewById(R.id.pay_text);
		mPublishBooking = (Button) findViewById(R.id.publish_booking);
		mDpLayout = (RadioGroup) findViewById(R.id.dp_layout);
		mCheckBox = (RadioButton) findViewById(R.id.checkBox1);
		mCheckBox2 = (RadioButton) findViewById(R.id.checkBox2);
		mPhone = (EditText) findViewById(R.id.phone);
		mStartTimeLayout = (RelativeLayout) findViewById(R.id.start_time_layout);
		mElasticScrollView = (ElasticScrollView) findViewById(R.id.elasticScrollView1);
		mRadioGroup = (RadioGroup) findViewById(R.id.radiogroup2);
		mPeriodLayout = (RelativeLayout) findViewById(R.id.period_layout);
		mPeriodTime = (TextView) findViewById(R.id.period_time);
		mShowPricePop = (LinearLayout) findViewById(R.id.show_price_pop);
		sl_center = (ElasticScrollView) findViewById(R.id.elasticScrollView1);
		mSelectNumLayout.setOnClickListener(this);
		mPayLayout.setOnClickListener(this);
		mBack.setOnClickListener(this);
		mStartAddress.setOnClickListener(this);
		mStartIcon.setOnClickListener(this);
		mEndAddress.setOnClickListener(this);
		mEndIcon.setOnClickListener(this);
		mStartTimeLayout.setOnClickListener(this);
		mPublishBooking.setOnClickListener(this);
		mPeriodLayout.setOnClickListener(this);
		mShowPricePop.setOnClickListener(this);
		ScreenInfo screenInfo = new ScreenInfo(BookingPeerActivity.this);
		// Each wheel wraps the view inside its popup and is given the screen height from
		// ScreenInfo.
		wheelMain = new WheelMain(mSelectTimePop.getContentView().findViewById(R.id.view), true);
		wheelMain.screenheight = screenInfo.getHeight();
		wheelMain2 = new WheelMain2(mSelectTimePop2.getContentView().findViewById(R.id.view), true);
		wheelMain2.screenheight = screenInfo.getHeight();
		if (mLocation != null) {
			mStartAddress.setText(mLocation.getAddrStr());
			mStartCity = new City();
			mStartCity.setAddress(mLocation.getAddrStr());
			mStartCity.setCity(mLocation.getCity());
			mStartCity.setLat(mLocation.getLatitude());
			mStartCity.setLon(mLocation.getLongitude());
			mStartCity.setProvince(mLocation.getProvince());
		}
		// Calendar gives a 0-based month; year, month, day, hour and minute of now seed both
		// wheels.
		long time = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		 if (JudgeDate.isDate(time, "yyyy-MM-dd HH:mm")) {   
			 try { 
				 calendar.setTime(new Date(time)); 
			 } catch (Exception e) { 
				 e.printStackTrace(); 
			 }   
		 } 
		 int year = calendar.get(Calendar.YEAR);
		 int month = calendar.get(Calendar.MONTH);   
		 int day = calendar.get(Calendar.DATE);   
		 int hours = calendar.get(Calendar.HOUR_OF_DAY);   
		 int minus = calendar.get(Calendar.MINUTE);
		wheelMain.initDateTimePicker(year,month,day,hours,minus);
		wheelMain2.initDateTimePicker(year,month,day,hours,minus);
		// The route search set up here is started from onActivityResult once both points are
		// known.
		mSearch = RoutePlanSearch.newInstance();
		mSearch.setOnGetRoutePlanResultListener(listener);
		
		// Switching between one-off and weekly resets the start-time label to the placeholder, so
		// publish demands a new time in the new mode. The period row shows only for weekly.
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
				switch (arg1) {
				case R.id.radio_button1:
					mIsPeriod = false;
					mPeriodLayout.setVisibility(View.GONE);
					mStartTime.setText(R.string.go_time);
					break;

				case R.id.radio_button2:
					mIsPeriod = true;
					mPeriodLayout.setVisibility(View.VISIBLE);
					mStartTime.setText(R.string.go_time);
					break;
				}
			}
		});
	}

	/**
	 * Only resultCode 1 counts as a pick. Request code 1 fills the start point and 2 fills the
	 * destination, each read as a City under "city".
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == 1) {// 搜索起始点的回调
			mStartCity = (City) data.getExtras().get("city");
			mStartAddress.setText(mStartCity.getAddress());

		}
		
		if (requestCode == 2 && resultCode == 1) {// 搜索目的点
			mEndCity = (City) data.getExtras().get("city");
			mEndAddress.setText(mEndCity.getAddress());
		}
		// Runs after every returned result whenever both cities are set, and plans a driving route
		// by city name and address rather than by coordinates.
		if (mStartCity != null && mEndCity != null) {
			System.out.println("ssssss"+mStartCity.getAddress()+"sssssssss"+mEndCity.getAddress());
			PlanNode stNode = PlanNode.withCityNameAndPlaceName(mStartCity.getCity(),
					mStartCity.getAddress());
			PlanNode enNode = PlanNode.withCityNameAndPlaceName(mEndCity.getCity(),
					mEndCity.getAddress());
			mSearch.drivingSearch((new DrivingRoutePlanOption()).from(stNode).to(enNode));
		}
	}

	/**
	 * Seat picker. Each of the four options dismisses the dialog and sets both the label and seat,
	 * from 1 to 4. The title switches to the seat-offering text for users who are not passengers.
	 */
	private class SelectNumDialog extends Dialog {
		Context context;

		public SelectNumDialog(Context context) {
			super(context);
			this.context = context;
		}

		public SelectNumDialog(Context context, int theme) {
			super(context, theme);
			this.context = context;
		}

		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.take_num_pop);
			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
			TextView textView = (TextView) findViewById(R.id.pop_title);
			if (!mUserInfo.getType().equals("passenger")) {
				textView.setText(R.string.provide_seat);
			}
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						public void onCheckedChanged(RadioGroup arg0, int arg1) {
							switch (arg1) {
							case R.id.one_num:
								mSelectNumDialog.dismiss();
								mNumText.setText("1人");
								seat = 1;
								break;
							case R.id.two_num:
								mSelectNumDialog.dismiss();
								mNumText.setText("2人");
								seat = 2;
								break;
							case R.id.three_num:
								mSelectNumDialog.dismiss();
								mNumText.setText("3人");
								seat = 3;
								break;
							case R.id.other_num:
								mSelectNumDialog.dismiss();
								mNumText.setText("4人");
								seat = 4;
								break;
							}
						};
					});
		}
	}

	/**
	 * Price picker. The presets set money to 0, 10 or 20, with labels chosen by user type. The
	 * other option sets money to -1 and puts the pay_type_other text into the price box, which
	 * keeps the box non-empty.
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

		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.pay_pop);
			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
			RadioButton leaveOne = (RadioButton) findViewById(R.id.pay_one);
			RadioButton leaveTwo = (RadioButton) findViewById(R.id.pay_two);
			RadioButton leaveThree = (RadioButton) findViewById(R.id.pay_three);
			RadioButton button = (RadioButton) findViewById(R.id.pay_other);
			TextView popTitle = (TextView) findViewById(R.id.pop_title);
			if (!mUserInfo.getType().equals("passenger")) {
				leaveOne.setText(R.string.pay_type_one_driver);
				leaveTwo.setText(R.string.pay_type_two_driver);
				leaveThree.setText(R.string.pay_type_three_driver);
				popTitle.setText("请分摊油费");
			}
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						public void onCheckedChanged(RadioGroup arg0, int arg1) {
							switch (arg1) {
							case R.id.pay_one:
								mPayDialog.dismiss();
									if(mUserInfo.getType().equals("passenger")) {
										mPayText.setText(R.string.pay_type_one);
									}else {
										mPayText.setText(R.string.pay_type_one_driver);
									}
								money = 0;
								break;
							case R.id.pay_two:
								mPayDialog.dismiss();
									if(mUserInfo.getType().equals("passenger")) {
										mPayText.setText(R.string.pay_type_two);
									}else {
										mPayText.setText(R.string.pay_type_two_driver);
									}
								money = 10;
								break;
							case R.id.pay_three:
								mPayDialog.dismiss();
									if(mUserInfo.getType().equals("passenger")) {
										mPayText.setText(R.string.pay_type_three);
									}else {
										mPayText.setText(R.string.pay_type_three_driver);
									}
								money = 20;
								break;
							case R.id.pay_other:
								mPayDialog.dismiss();
								mPayText.setText(R.string.pay_type_other);
								money = -1;
								break;
							}
						};
					});
		}
	}
	
	/**
	 * Always dismisses the progress dialog first. A reply whose head.result is 0 shows success and
	 * closes the activity, any other result shows head.errmsg, and a reply without head is
	 * ignored. Exceptions while reading it are swallowed.
	 */
	private class BookingPeerHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			cancle(BookingPeerActivity.this);
			switch (msg.what) {
			case BOOKING_PEER_FAIL:
				Toast.makeText(BookingPeerActivity.this, R.string.connect_erro, Toast.LENGTH_SHORT)
						.show();
				break;

			case BOOKING_PEER_SUCCESS:
				JSONObject object = Tool.parseFromJson((String) msg.obj);
				try {
					if (object.has("head")) {
						JSONObject head = object.getJSONObject("head");
						if (head.getInt("result") == 0) {
							Toast.makeText(BookingPeerActivity.this, "预约发布成功", Toast.LENGTH_SHORT).show();
							finish();
						} else {
							Toast.makeText(BookingPeerActivity.this, head.getString("errmsg"),
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {

				}
				break;
			}
		}
	}
	

	/**
	 * Called when the HTTP job finishes. Empty jsonString is treated as a connection failure, and
	 * the message goes through mHandler so the UI work runs on the handler's thread.
	 */
	private JobCallback jobCallback = new JobCallback() {
		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg = new Message();
			if (TextUtils.isEmpty(job.jsonString)) {
				msg.what = BOOKING_PEER_FAIL;
			} else {
				msg.what = BOOKING_PEER_SUCCESS;
				msg.obj = job.jsonString;
			}
			mHandler.sendMessage(msg);
		}
	};

	OnGetRoutePlanResultListener listener = new OnGetRoutePlanResultListener() {

		@Override
		public void onGetWalkingRouteResult(WalkingRouteResult arg0) {
		}

		@Override
		public void onGetTransitRouteResult(TransitRouteResult arg0) {
		}

		@Override
		public void onGetDrivingRouteResult(DrivingRouteResult arg0) {
		}
	};

	/**
	 * Index 0 of the array is sent as cycle and index 1 is the display text. Display text of one
	 * character or less counts as no selection: mCycleDec is cleared and the label reset, so
	 * publish asks for a cycle again.
	 */
	@Override
	public void update(String[] strings) {
		mCycleDec = strings[1];
		mPeriodTime.setText(mCycleDec);
		if(mCycleDec.length()<=1) {
			mCycleDec = "";
			mPeriodTime.setText("每周几？");
		}
		mCycle = strings[0];
	}
	
	/**
	 * Shows a live count such as "12/70" and caps the remark at 70 characters. When the text
	 * passes 70, for example after a 71st character typed at the end, the character before the
	 * cursor is deleted, the text is set again and the selection is moved to the old start.
	 */
	TextWatcher mTextWatcher = new TextWatcher() {
		private CharSequence temp;
		private int editStart;
		private int editEnd;

		@Override
		public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			temp = s;
		}

		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			mTextNum.setText(s.length() + "/70");
		}

		@Override
		public void afterTextChanged(Editable s) {
			try{
			editStart = mRemark.getSelectionStart();
			editEnd = mRemark.getSelectionEnd();
			if (temp.length() > 70) {
				s.delete(editStart - 1, editEnd);
				int tempSelection = editStart;
				mRemark.setText(s);
				mRemark.setSelection(tempSelection);
			}
			}catch (Exception e) { 
			}catch (StackOverflowError e) { 
			}
		}
	};
	
	Handler h = new Handler() {
        public void handleMessage(Message msg) {
        }
    };
 
    /**
     * Scrolls sl_center to its bottom 300 ms after being called, through the handler h.
     */
    private void changeScrollView() {
        h.postDelayed(new Runnable() {
                public void run() {
                    sl_center.fullScroll(View.FOCUS_DOWN);
                }
            }
            , 300);
    }
    
}
