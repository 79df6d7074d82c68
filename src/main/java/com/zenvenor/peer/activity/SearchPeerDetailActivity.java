/*
 * Shows one ride-share booking, either a driver offer or a passenger request, and lets the viewer
 * call the poster, place an order or go back. The screen shows a masked phone and plate, the
 * route, time, seats, cost and remark. The booking either arrives ready-made in the intent extra
 * "obj" or, when that is absent, is fetched by the int extra "id" through
 * HttpClient.bookingDetail. The fetch result reaches jobCallback, which wraps it in a Message for
 * mHandler; the handler dismisses the progress dialog, parses the "appint" object with Gson and
 * fills the same views that onCreate fills in the first case. mBookingPeerItem is shared by both
 * paths and by the click handlers, and stays null until one of them succeeds.
 */
package com.zenvenor.peer.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.BookingPeerLog;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.Tool;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class SearchPeerDetailActivity extends BaseActivity{
	
	/**
	 * Null until the extra is read or the fetched detail is parsed; the call_phone branch checks
	 * it before dialing.
	 */
	private BookingPeerLog.BookingPeerItem mBookingPeerItem;
	private TextView mTitle;
	private ImageView mBack;
	private ImageView mHeadImg;
	private TextView mPhoneNum;
	private TextView mStartAddress;
	private TextView mEndAddress;
	private TextView mTravelTime;
	private TextView mTakeNum;
	private TextView mMoney;
	private TextView mRemark;
	private RelativeLayout mCallPhone;
	private TextView mTakeNumTitle;
	private TextView mMoneyTitle;
	private RelativeLayout mOrderLayout;
	private TextView mCarNo;
	/**
	 * Created during field initialisation with the no-arg Handler constructor, so it binds to the
	 * looper of the thread that builds the activity and runs handleMessage there, which lets the
	 * background callback's result reach the views.
	 */
	private SearchPeerDetailHandler mHandler = new SearchPeerDetailHandler();
	/**
	 * Built in findViewById; its two buttons report to this activity's onClick, where sure_auth
	 * opens UserCenterActivity after dismissing it.
	 */
	private AuthDialog mAuthDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_peer_detail);
		
		// Must run before anything below, since both branches write into the view fields it
		// assigns.
		findViewById();
		
		try{
			// Any failure here, such as no extras or a wrong type, is swallowed and leaves
			// mBookingPeerItem null, which sends control to the fetch branch.
			mBookingPeerItem = (BookingPeerLog.BookingPeerItem) getIntent().getExtras().get("obj");
		}catch (Exception e) {
		}
		
		if(mBookingPeerItem != null){
			if(mBookingPeerItem.getRole().equals("driver")){
				mHeadImg.setImageResource(R.drawable.user_head_img_driver);
				
				mTakeNumTitle.setText("提供座位");
				mMoneyTitle.setText("每人分摊");
				mTakeNum.setText(mBookingPeerItem.getSeat()+"个");
				// The order row is shown only when the item's role is "driver" and the locally
				// stored user's type is "passenger"; selectUserInfo is expected to return a stored
				// user here.
				UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
				if(userInfo.getType().equals("passenger")){
					mOrderLayout.setVisibility(View.VISIBLE);
				}else{
					mOrderLayout.setVisibility(View.GONE);
				}
			}else{
				mTakeNumTitle.setText("乘坐人数");
				mMoneyTitle.setText("愿意分摊");
				mTakeNum.setText(mBookingPeerItem.getSeat()+"人");
				mHeadImg.setImageResource(R.drawable.user_head_img_passeger);
			}
			
			mPhoneNum.setText(Tool.getProtectedMobile(mBookingPeerItem.getPhone()));
			mStartAddress.setText(mBookingPeerItem.getStartName());
			mEndAddress.setText(mBookingPeerItem.getEndName());
			
			// With no cycle description, the create date string is parsed as epoch milliseconds
			// and formatted as month, day and time; otherwise the cycle text is shown after
			// Tool.ToDBC.
			if(TextUtils.isEmpty(mBookingPeerItem.getCycleDes())){
				SimpleDateFormat df = new SimpleDateFormat("MM月dd号  HH:mm");
				mTravelTime.setText(df.format(Long.valueOf(mBookingPeerItem.getCreate_date())));
			}else{
				mTravelTime.setText(Tool.ToDBC(mBookingPeerItem.getCycleDes()));
			}
			
			// A cost of -1 selects the pay_type_other string; any other value is shown with the
			// currency suffix, so 25 becomes "25元".
			if(mBookingPeerItem.getCost() == -1){
				mMoney.setText(R.string.pay_type_other);
			}else{
				mMoney.setText(mBookingPeerItem.getCost()+"元");
			}
			
			// An empty remark hides the view; otherwise the remark is shown after a label prefix.
			if(TextUtils.isEmpty(mBookingPeerItem.getRemark())){
				mRemark.setVisibility(View.GONE);
			}else{
				mRemark.setText("备注："+mBookingPeerItem.getRemark());
			}
			
			// The plate appears only for drivers that have one, masked by Tool.getProtectedCarNum.
			if(mBookingPeerItem.getRole().equals("driver")&&!TextUtils.isEmpty(mBookingPeerItem.getCarNo())){
				mCarNo.setText(Tool.getProtectedCarNum(mBookingPeerItem.getCarNo()));
			}
			
		}else{
			// The progress dialog stays up until SearchPeerDetailHandler calls cancle, whatever
			// the outcome.
			show(this, "努力加载中...");
			HttpClient httpClient = new HttpClient();
			// A missing "id" extra reads as 0 through Bundle.getInt.
			httpClient.bookingDetail(jobCallback, getIntent().getExtras().getInt("id"), Contant.BOOKING_DETAIL);
		}
	}
	
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.cancel_auth:
			mAuthDialog.dismiss();
			break;
		case R.id.sure_auth:
			mAuthDialog.dismiss();
			Intent userCenterIntent = new Intent();
			userCenterIntent.setClass(this, UserCenterActivity.class);
			startActivity(userCenterIntent);
			break;
		case R.id.call_phone:
			// 详情没取到时没有号码可拨
			if (mBookingPeerItem == null) {
				break;
			}
			// 没有拨打电话的权限时打开拨号界面
			Intent intent = new Intent(checkCallingOrSelfPermission("android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED
					? "android.intent.action.CALL" : "android.intent.action.DIAL", Uri
					.parse("tel:" + mBookingPeerItem.getPhone()));
			startActivity(intent);
			break;
		case R.id.order:
			Intent orderIntent = new Intent();
			orderIntent.setClass(this, PlaceOrderActivity.class);
			// Passes the current item, loaded by either path, to PlaceOrderActivity under the key
			// "booking".
			orderIntent.putExtra("booking", mBookingPeerItem);
			startActivity(orderIntent);
			break;
		default:
			break;
		}
		
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		mBack = (ImageView)findViewById(R.id.back);
		mBack.setImageResource(R.drawable.back);
		mTitle = (TextView)findViewById(R.id.title);
		mTitle.setText("详情");
		
		mHeadImg = (ImageView)findViewById(R.id.head_img);
		mPhoneNum = (TextView)findViewById(R.id.phone_num);
		
		mStartAddress = (TextView)findViewById(R.id.start_address);
		mEndAddress = (TextView)findViewById(R.id.end_address);
		
		mTravelTime = (TextView)findViewById(R.id.tranvel_time);
		mTakeNum = (TextView)findViewById(R.id.take_num);
		mMoney = (TextView)findViewById(R.id.money);
		mRemark = (TextView)findViewById(R.id.remark);
		mCallPhone = (RelativeLayout)findViewById(R.id.call_phone);
		mTakeNumTitle = (TextView)findViewById(R.id.take_num_title);
		mMoneyTitle = (TextView)findViewById(R.id.money_title);
		mCarNo = (TextView)findViewById(R.id.car_num);
		mOrderLayout = (RelativeLayout)findViewById(R.id.order);
		
		// The dialog's content view is set in its own onCreate, which Dialog runs on first show;
		// only the window size is fixed here.
		mAuthDialog = new AuthDialog(this, R.style.MyDialog);
        mAuthDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
		mBack.setOnClickListener(this);
		mCallPhone.setOnClickListener(this);
		mOrderLayout.setOnClickListener(this);
	}
	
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
            leaveOne.setOnClickListener(SearchPeerDetailActivity.this);
            leaveTwo.setOnClickListener(SearchPeerDetailActivity.this);
        }
    }
	
    /**
     * Runs when the job finishes; an empty response becomes what -1, and any text becomes what 1
     * carrying the raw JSON, handed to mHandler rather than touching views from here.
     */
    private JobCallback jobCallback = new JobCallback() {
		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg = new Message();
			if(TextUtils.isEmpty(job.jsonString)){
				msg.what = -1;
			}else{
				msg.what = 1;
				msg.obj = job.jsonString;
			}
			mHandler.sendMessage(msg);
		}
	};
	
	private class SearchPeerDetailHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismisses the progress dialog first, so every outcome, including errors, clears it.
			cancle(SearchPeerDetailActivity.this);
			switch (msg.what) {
			case -1:
				Toast.makeText(SearchPeerDetailActivity.this, R.string.connect_erro, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				try{
					JSONObject object = Tool.parseFromJson((String)msg.obj);
					// Without an "appint" object nothing is filled, and any parse or view error in
					// this block is swallowed, leaving the screen as it was.
					if(object.has("appint")){
						UserInfo userInfo = PeerDBHelper.getInstance(SearchPeerDetailActivity.this).selectUserInfo();
						mBookingPeerItem = new Gson().fromJson(object.getJSONObject("appint").toString(), BookingPeerLog.BookingPeerItem.class);
						if(mBookingPeerItem.getRole().equals("driver")){
							mHeadImg.setImageResource(R.drawable.user_head_img_driver);
							mTakeNumTitle.setText("提供座位");
							mMoneyTitle.setText("每人分摊");
							mTakeNum.setText(mBookingPeerItem.getSeat()+"个");
							if(userInfo.getType().equals("passenger")){
								mOrderLayout.setVisibility(View.VISIBLE);
							}else{
								mOrderLayout.setVisibility(View.GONE);
							}
						}else{
							// For non-driver items this path hides the order row explicitly; the
							// rest mirrors how onCreate fills the same fields.
							mOrderLayout.setVisibility(View.GONE);
							mTakeNumTitle.setText("乘坐人数");
							mMoneyTitle.setText("愿意分摊");
							mTakeNum.setText(mBookingPeerItem.getSeat()+"人");
							mHeadImg.setImageResource(R.drawable.user_head_img_passeger);
						}
						
						mPhoneNum.setText(Tool.getProtectedMobile(mBookingPeerItem.getPhone()));
						mStartAddress.setText(mBookingPeerItem.getStartName());
						mEndAddress.setText(mBookingPeerItem.getEndName());
						
						if(TextUtils.isEmpty(mBookingPeerItem.getCycleDes())){
							SimpleDateFormat df = new SimpleDateFormat("MM月dd号  HH:mm");
							mTravelTime.setText(df.format(Long.valueOf(mBookingPeerItem.getCreate_date())));
						}else{
							mTravelTime.setText(Tool.ToDBC(mBookingPeerItem.getCycleDes()));
						}
						
						if(mBookingPeerItem.getCost() == -1){
							mMoney.setText(R.string.pay_type_other);
						}else{
							mMoney.setText(mBookingPeerItem.getCost()+"元");
						}
						
						if(TextUtils.isEmpty(mBookingPeerItem.getRemark())){
							mRemark.setVisibility(View.GONE);
						}else{
							mRemark.setText("备注："+mBookingPeerItem.getRemark());
						}
						
						if(mBookingPeerItem.getRole().equals("driver")&&!TextUtils.isEmpty(mBookingPeerItem.getCarNo())){
							mCarNo.setText(Tool.getProtectedCarNum(mBookingPeerItem.getCarNo()));
						}
					}
				}catch (Exception e) {
				}
				break;
			default:
				break;
			}
		}
	}
}
