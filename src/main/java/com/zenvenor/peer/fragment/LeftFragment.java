/*
 * Routes taps on a side menu's entries to the app's activities, keeps the latest fix from a Baidu
 * location client so the booking and rock screens can receive it, and switches the user between
 * passenger and driver. A role switch sends a JSON request through SocketUtils, shows a progress
 * dialog and starts a one-second countdown. The switch completes when a "changeUser" broadcast
 * arrives on the "com.zenvenor.peer" action; that stops the countdown, rewrites the stored type
 * and redraws the role toggle. The baoshui entry posts a signed login through HttpClient, and its
 * result returns through jobCallback and LeftFragmentHandler.
 */
package com.zenvenor.peer.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.activity.BSWebActivity;
import com.zenvenor.peer.activity.BookingPeerActivity;
import com.zenvenor.peer.activity.MyBookingActivity;
import com.zenvenor.peer.activity.MyMoneyActivity;
import com.zenvenor.peer.activity.MyOrderActivity;
import com.zenvenor.peer.activity.PayActivity;
import com.zenvenor.peer.activity.PeerLogActivity;
import com.zenvenor.peer.activity.PeerNewsActivity;
import com.zenvenor.peer.activity.RockActivity;
import com.zenvenor.peer.activity.SearchPeerActivity;
import com.zenvenor.peer.activity.SettingActivity;
import com.zenvenor.peer.activity.ShareActivity;
import com.zenvenor.peer.activity.UserCenterActivity;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.SafeUser;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.myview.CustomProgressDialog;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.MD5;
import com.zenvenor.peer.util.SocketUtils;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.ArrayList;

import org.json.JSONObject;

public class LeftFragment extends Fragment implements View.OnClickListener{
	private final static String TAG = "LeftFragment";
	private LinearLayout mSetting,mPassengerLayout,mDriverLayout,mChangeLayout,mBaoshuiLayout;
	/**
	 * Latest non-null fix from MyLocationListener. It stays null until the first fix arrives, and
	 * until then the booking and rock intents carry no "obj" extra.
	 */
	private BDLocation mLocation;
	private TextView mPeerLog,mBookingPeer,mRock,mSearchPeer,mPay,mPeerNews,mMyMoney,mMyBooking,mPassengerText,mDriverText,mAccount,mUserCenterText;
	private RelativeLayout mUserCenter;
	private ImageView mMyMoneyLine,mRockLine,mPassengerImg,mDriverImg,mTishiImageView;
	public LocationClient mLocationClient = null;
	/**
	 * Registered only in onCreateView when a stored user exists, so onDestroy may find it
	 * unregistered.
	 */
	private Receiver mReceiver;
	private CustomProgressDialog mProgressDialog;
	/**
	 * Created along with the fragment, so it delivers jobCallback results on the Looper of the
	 * thread that constructed this fragment.
	 */
	private LeftFragmentHandler mHandler = new LeftFragmentHandler();
	public BDLocationListener myListener = new MyLocationListener();

	/**
	 * Turns the outcome of the baoshui job into a message. A non-empty jsonString becomes what 1,
	 * and a null or empty one becomes what -1. The UI work then runs in mHandler rather than
	 * inside the callback.
	 */
	private JobCallback jobCallback = new JobCallback() {	
		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg = new Message();
			
			if(!TextUtils.isEmpty(job.jsonString)) {
				msg.what = 1;
			}else {
				msg.what = -1;
			}
			mHandler.sendMessage(msg);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLocationClient = new LocationClient(getActivity());
		mLocationClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
		option.setOpenGps(true);//打开gps
		option.setCoorType("bd09ll"); //设置坐标类型
		// Asks for a new fix every 30 s (30*1000 ms); each fix overwrites mLocation through
		// myListener.
		option.setScanSpan(30*1000);
		option.setIsNeedAddress(true);//返回的定位结果包含地址信息
		option.setNeedDeviceDirect(true);//返回的定位结果包含手机机头的方向
		mLocationClient.setLocOption(option);
		//开始定位
		mLocationClient.start();
		
		// requestLocation asks for a fix right away, so mLocation can be filled before the first
		// 30-second interval ends. If the client reports that it is not started, only a debug line
		// is logged.
		if (mLocationClient != null && mLocationClient.isStarted())
			mLocationClient.requestLocation();
		else 
			Log.d("LocSDK5", "locClient is null or not started");
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_menu, null);
		findViews(view);		
		// The stored user decides which role is drawn as checked. With no stored user, the toggle
		// keeps its layout defaults and no receiver is registered.
		UserInfo user  = PeerDBHelper.getInstance(getActivity()).selectUserInfo();
		if(user != null){
			user.isNdoShow();
			// Passengers get the money entry and its divider hidden. Every other type, including
			// null, is drawn as driver. The left slot (mPassengerImg/mPassengerText) shows the
			// current role as checked and the right slot shows the other role.
			if(user != null && user.getType() != null && user.getType().equals("passenger")){
				mMyMoneyLine.setVisibility(View.GONE);
				mMyMoney.setVisibility(View.GONE);
				mPassengerImg.setImageResource(R.drawable.passenger_checked);
				mPassengerText.setText("乘客");
				mDriverText.setText("车主");
				mDriverImg.setImageResource(R.drawable.driver_normal);
			}else{
				mPassengerImg.setImageResource(R.drawable.driver_checked);
				mDriverImg.setImageResource(R.drawable.passenger_normal);
				mPassengerText.setText("车主");
				mDriverText.setText("乘客");
			}
			mAccount.setText(user.getUsername());
			
	        // The receiver brings the socket outcome of a role switch back to this fragment. The
	        // registration call is chosen by SDK level because the overload that takes a flag
	        // exists only from API 33.
	        mReceiver = new Receiver();
	        IntentFilter filter = new IntentFilter("com.zenvenor.peer");  
	        // 只收本应用发的广播
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	        	getActivity().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	        } else {
	        	getActivity().registerReceiver(mReceiver, filter);
	        }
		}
		return view;
	}
	
	/**
	 * Binds every menu view to a field and routes all their clicks to onClick. The share and
	 * my_order views are held only locally because nothing updates them later.
	 */
	public void findViews(View view){
		mAccount = (TextView)view.findViewById(R.id.user_account);
		mPeerLog = (TextView)view.findViewById(R.id.peer_log);
		mBookingPeer = (TextView)view.findViewById(R.id.booking_peer);
		mRock =(TextView)view.findViewById(R.id.rock);
		mSetting = (LinearLayout)view.findViewById(R.id.setting);
		mSearchPeer = (TextView)view.findViewById(R.id.search_peer);
		mPay = (TextView)view.findViewById(R.id.pay);
		mPeerNews = (TextView)view.findViewById(R.id.peer_news);
		mMyMoneyLine = (ImageView)view.findViewById(R.id.my_money_line);
		mMyMoney = (TextView)view.findViewById(R.id.my_money);
		mUserCenter = (RelativeLayout)view.findViewById(R.id.user_center);
		mRockLine =(ImageView)view.findViewById(R.id.rock_line);
		mPassengerImg = (ImageView)view.findViewById(R.id.user_passenger);
		mMyBooking = (TextView)view.findViewById(R.id.my_booking);
		mPassengerLayout = (LinearLayout)view.findViewById(R.id.passenger_layout);
		mDriverLayout = (LinearLayout)view.findViewById(R.id.driver_layout);
		mPassengerText = (TextView)view.findViewById(R.id.passenger_text);
		mDriverImg = (ImageView)view.findViewById(R.id.user_driver);
		mDriverText =(TextView)view.findViewById(R.id.driver_text);
		mChangeLayout = (LinearLayout)view.findViewById(R.id.change_layout);
		mUserCenterText = (TextView)view.findViewById(R.id.user_center_text);
		mTishiImageView  = (ImageView)view.findViewById(R.id.tishi);
		mBaoshuiLayout = (LinearLayout)view.findViewById(R.id.baoshui);
		ImageView mShareLine = (ImageView)view.findViewById(R.id.share_line);
		TextView mShare = (TextView)view.findViewById(R.id.share);
		TextView mMyOrder = (TextView)view.findViewById(R.id.my_order);
		
		mPeerLog.setOnClickListener(this);
		mBookingPeer.setOnClickListener(this);
		mRock.setOnClickListener(this);
		mSetting.setOnClickListener(this);
		mSearchPeer.setOnClickListener(this);
		mPay.setOnClickListener(this);
		mPeerNews.setOnClickListener(this);
		mMyMoney.setOnClickListener(this);
		mUserCenter.setOnClickListener(this);
		mMyBooking.setOnClickListener(this);
		mPassengerLayout.setOnClickListener(this);
		mDriverLayout.setOnClickListener(this);
		mChangeLayout.setOnClickListener(this);
		mUserCenterText.setOnClickListener(this);
		mBaoshuiLayout.setOnClickListener(this);
		mShare.setOnClickListener(this);
		mMyOrder.setOnClickListener(this);
	}
	
	public class MyLocationListener implements BDLocationListener{
		@Override
		public void onReceiveLocation(BDLocation  location) {
			// Null callbacks are ignored, so a failed fix never erases the last good location.
			if(location != null) {
				mLocation = location;
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the menu, so the tishi marker reflects SafeUser rows changed in
		// other screens. The marker is visible when there are none (a null or empty list) and
		// hidden otherwise.
		ArrayList<SafeUser> list = PeerDBHelper.getInstance(getActivity()).selectSafeUser();
		if(list == null || list.size() == 0){
			mTishiImageView.setVisibility(View.VISIBLE);
		}else{
			mTishiImageView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the location listener and stops the periodic updates started in onCreate.
		mLocationClient.unRegisterLocationListener(myListener);
		mLocationClient.stop();
		// unregisterReceiver throws IllegalArgumentException when the receiver was never
		// registered (no stored user in onCreateView). Both catches absorb that and any other
		// failure.
		try{
			getActivity().unregisterReceiver(mReceiver);
		}catch ( IllegalArgumentException e){
        } catch (Exception e){
        }
	}

	@Override
	public void onClick(View v) {
		// Every case opens its target screen with an explicit intent, except change_layout (a role
		// switch over the socket) and baoshui (a signed HTTP login).
		switch(v.getId()){
			case R.id.setting:
				Intent settingIntent = new Intent();
				settingIntent.setClass(getActivity(), SettingActivity.class);
				startActivity(settingIntent);
			break;
			case R.id.peer_log:
				Intent intent = new Intent();
				intent.setClass(getActivity(), PeerLogActivity.class);
				startActivity(intent);
			break;
			case R.id.booking_peer:
			 	Intent bookingIntent = new Intent();
				// Booking and rock get the last location as the "obj" extra only when one has been
				// received; otherwise the extra is absent.
				if(mLocation != null){
					bookingIntent.putExtra("obj", mLocation);
				}
				bookingIntent.setClass(getActivity(), BookingPeerActivity.class);
				startActivity(bookingIntent);
			break;
			case R.id.my_booking:
			 	Intent myBookingIntent = new Intent();
			 	myBookingIntent.setClass(getActivity(), MyBookingActivity.class);
				startActivity(myBookingIntent);
			break;
			case R.id.rock:
				Intent rockIntent = new Intent();
				if(mLocation != null){
					rockIntent.putExtra("obj", mLocation);
				}
				rockIntent.setClass(getActivity(), RockActivity.class);
				startActivity(rockIntent);
			break;
			case R.id.search_peer:
				Intent searchIntent = new Intent();
				searchIntent.setClass(getActivity(), SearchPeerActivity.class);
				startActivity(searchIntent);
			break;
			case R.id.pay:
				Intent payIntent = new Intent();
				payIntent.setClass(getActivity(), PayActivity.class);
				startActivity(payIntent);
			break;
			case R.id.peer_news:
				Intent newsIntent = new Intent();
				newsIntent.setClass(getActivity(), PeerNewsActivity.class);
				startActivity(newsIntent);
			break;
			case R.id.my_money:
				Intent moneyIntent = new Intent();
				moneyIntent.setClass(getActivity(), MyMoneyActivity.class);
				startActivity(moneyIntent);
			break;
			case R.id.user_center_text:
				Intent userCenterIntent = new Intent();
				userCenterIntent.setClass(getActivity(), UserCenterActivity.class);
				startActivity(userCenterIntent);
			break;
			case R.id.share:				 
				Intent shareIntent = new Intent();
				shareIntent.setClass(getActivity(), ShareActivity.class);
				startActivity(shareIntent);
			break;
			case R.id.my_order:
				Intent orderIntent = new Intent();
				orderIntent.setClass(getActivity(), MyOrderActivity.class);
				startActivity(orderIntent);
			break;
			case R.id.change_layout:
				UserInfo user = PeerDBHelper.getInstance(getActivity()).selectUserInfo();
				// Switching is refused while the current role has a non-zero status: getStatus2
				// for passengers and getStatus3 for drivers.
				if(user.getType().equals("passenger") && user.getStatus2() != 0){
					Toast.makeText(getActivity(), "已经发布出行信息，不能切换身份", Toast.LENGTH_SHORT).show();
				}else if(user.getType().equals("driver") && user.getStatus3() != 0){
					Toast.makeText(getActivity(), "已经发布出行信息，不能切换身份", Toast.LENGTH_SHORT).show();
				}else{
					show(getActivity(), "身份切换中...");
					// time counts the seconds elapsed in this attempt and restarts at 0 on each
					// accepted tap.
					time = 0;
					countDownRunnable = new Runnable() {
						@Override
						public void run() {
							Log.d(TAG, "time:"+time);
							// Trace: the runnable first runs 1000 ms after a successful send, with
							// time at 0. Each run that does not match adds 1 and reposts, so time
							// reaches 30 on the 31st run, about 31 s after sending. The dialog is
							// then dismissed and a failure toast shown, unless a "changeUser"
							// broadcast removed the callbacks first.
							if (time == 30) {
								countDownHandler.removeCallbacks(this);
								try{
									cancle(getActivity());
									Toast.makeText(getActivity(), "身份切换失败，请稍后重试", Toast.LENGTH_SHORT).show();
								}catch(Exception e){
									
								}
								// timed out: stop counting
								return;
							}
							time++;
							countDownHandler.postDelayed(this, 1000);
						}
					};
					
					try{
						// The request asks for the role opposite the stored one. For example, a
						// stored "passenger" sends {"userId":…, "type":"driver", "method":6}, and
						// any type other than "passenger" asks for "passenger".
						JSONObject mJsonObject = new JSONObject();
						mJsonObject.put("userId", user.getId());
						if(user.getType().equals("passenger")){
							mJsonObject.put("type", "driver");
						}else{
							mJsonObject.put("type", "passenger");
						}
						mJsonObject.put("method", 6);
						// A false return fails the attempt at once and dismisses the dialog
						// without starting the countdown. The countdown starts only after
						// sendMessage reports success.
						if(!SocketUtils.getInstance(getActivity()).sendMessage(mJsonObject.toString())){//发送消息失败，请稍后重试
							cancle(getActivity());
							Toast.makeText(getActivity(), "身份切换失败，请稍后重试", Toast.LENGTH_SHORT).show();
						}else{
							countDownHandler.postDelayed(countDownRunnable, 1000);
						}
					}catch(Exception e){
						
					}
				}
			break;
			case R.id.baoshui:
				HttpClient httpClient = new HttpClient();
				// Timestamp in whole seconds, e.g. 12345678 ms becomes 12345. It is both sent and
				// part of the signed string.
				long timestamp = System.currentTimeMillis() / 1000;
				UserInfo info = PeerDBHelper.getInstance(getActivity()).selectUserInfo();
				// The signature input is the username, the timestamp and two fixed strings joined
				// without separators, and its MD5 digest becomes sign. String.valueOf writes a
				// null username as the text "null".
				StringBuilder checkcode = new StringBuilder(String.valueOf(info.getUsername())).append(timestamp).append("YOUR_SIGN_SECRET").append("txb");
				String sign = MD5.getMessageDigest(checkcode.toString().getBytes());
				String loginUrl = Contant.BS_LOGIN;
				// The outcome arrives later through jobCallback, which leads either to
				// BSWebActivity or to a login-failure toast.
				httpClient.baoshui(jobCallback,1,timestamp,info.getUsername(),info.getBsgiaddr(),sign,"txb",loginUrl);
			break;
		}
	}
	
	/**
	 * Keeps a single dialog instance, created only when mProgressDialog is null. mes therefore
	 * takes effect only at creation, and a call while a dialog exists just shows that one again.
	 * Nothing happens for a null or finishing activity.
	 */
	public void show(Activity activity,String mes){
		try{
			if (activity != null && !activity.isFinishing()){
				if(mProgressDialog == null)
					mProgressDialog = new CustomProgressDialog(activity, mes);
				if (mProgressDialog != null && !mProgressDialog.isShowing())
					mProgressDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Dismisses and clears the dialog so that the next show builds a new one with its own message.
	 * A dialog that exists but is not showing is left in place.
	 */
	public void cancle(Activity activity){
		try{
			if (activity != null && !activity.isFinishing()){
				if (mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the "receiverString" extra of broadcasts delivered through the "com.zenvenor.peer"
	 * filter.
	 */
	private class Receiver extends BroadcastReceiver{ 
		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
	    public void onReceive(Context context, Intent intent) {  
			if(intent.getAction().equals("org.feng.heart_beat_ACTION")){
				
			}else{
				Bundle bundle = intent.getExtras();
		    	String result  = bundle.getString("receiverString");
		    	// A socket failure only closes the progress dialog.
		    	if("socketFailed".equals(result)){
		    		cancle(getActivity());
		    	}
		    	
		    	// A confirmed switch stops the timeout countdown before it can report failure,
		    	// then flips the stored type and redraws the toggle.
		    	if("changeUser".equals(result)){
		    		cancle(getActivity());
		    		countDownHandler.removeCallbacks(countDownRunnable);
		    		UserInfo info = PeerDBHelper.getInstance(context).selectUserInfo();
		    		// After a switch, the right slot (mDriverImg/mDriverText) shows the new role
		    		// as checked, the reverse of onCreateView where the left slot does. The money
		    		// entry shows only for the new driver role.
		    		if(info.getType().equals("driver")){
		    			PeerDBHelper.getInstance(context).updateType("passenger");
		    			mMyMoneyLine.setVisibility(View.GONE);
		    			mMyMoney.setVisibility(View.GONE);
		    			Toast.makeText(getActivity(), "当前身份为乘客", Toast.LENGTH_SHORT).show();
		    	    	mDriverImg.setImageResource(R.drawable.passenger_checked);
		    	    	mPassengerImg.setImageResource(R.drawable.driver_normal);
		    	    	mDriverText.setText("乘客");
		    	    	mPassengerText.setText("车主");
					}else{
						PeerDBHelper.getInstance(context).updateType("driver");
						mMyMoneyLine.setVisibility(View.VISIBLE);
						mMyMoney.setVisibility(View.VISIBLE);
						mDriverImg.setImageResource(R.drawable.driver_checked);
		    	    	mPassengerImg.setImageResource(R.drawable.passenger_normal);
		    	    	mPassengerText.setText("乘客");
		    	    	mDriverText.setText("车主");
		    	    	Toast.makeText(getActivity(), "当前身份为车主", Toast.LENGTH_SHORT).show();
					}
		    		// Moves the left slot right and the right slot left by mDriverLayout's x
		    		// offset over 200 ms. Each animation starts from offset 0, and fillAfter keeps
		    		// the end offset drawn while the views' layout positions stay unchanged.
		    		TranslateAnimation animation = new TranslateAnimation( 0, mDriverLayout.getX(),0,0);
		    		animation.setInterpolator(new LinearInterpolator());
		    		animation.setDuration(200);
		    		animation.setRepeatCount(0);
		    		animation.setFillAfter(true);
		    		mPassengerLayout.startAnimation(animation);
		    		
		    		TranslateAnimation animation2 = new TranslateAnimation( 0,-mDriverLayout.getX(),0,0);
		    		animation2.setInterpolator(new LinearInterpolator());
		    		animation2.setDuration(200);
		    		animation2.setRepeatCount(0);
		    		animation2.setFillAfter(true);
		    		mDriverLayout.startAnimation(animation2);
		    		
		    		// Tells other listeners on the same action that the role changed. This
		    		// receiver gets it too, but "updateIsNewOrder" matches neither case above and
		    		// is ignored here.
		    		Intent mIntent = new Intent();
		    		mIntent.setAction("com.zenvenor.peer");
		    		mIntent.putExtra("receiverString","updateIsNewOrder");
		    		getActivity().sendBroadcast(mIntent);
		    	}
			}
	    }  
	}
	
	/**
	 * Seconds elapsed in the current switch attempt, advanced by countDownRunnable on
	 * countDownHandler's thread.
	 */
	private int time;
	/**
	 * The pending timeout for the latest switch attempt; the receiver removes it on "changeUser".
	 */
	private Runnable countDownRunnable;
    Handler countDownHandler = new Handler();
    
	private class LeftFragmentHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case 1:
					Intent intent = new Intent();
					intent.setClass(getActivity(), BSWebActivity.class);
					startActivity(intent);
				break;
				case -1:
					Toast.makeText(getActivity(), "登录失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
	
}
