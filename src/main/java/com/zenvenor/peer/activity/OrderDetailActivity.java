/*
 * Shows one order, fetched by its id, and lets either side act on it: a passenger can cancel it,
 * and a driver can accept or refuse it while it is pending. Network replies arrive through three
 * JobCallback objects. Each wraps its outcome in a Message whose what code is -1 for failure, 1
 * for details, 5 for accept or 6 for refuse, and posts it to OrderDetailHandler, so all view
 * updates run on the handler's thread. Every click, including clicks inside the three dialogs, is
 * handled in onClick. A successful accept or refuse sends a broadcast that this activity's own
 * Receiver also hears, and that finishes the screen.
 */
package com.zenvenor.peer.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.OrderDetailBean;
import com.zenvenor.peer.bean.ResultData;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.Tool;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity{
	
	/**
	 * Message.what codes for the accept and refuse replies. They must stay distinct from -1 and 1,
	 * which the handler uses for a failed request and for loaded order details.
	 */
	private static final int AGREE_SUCCESS = 5;
	private static final int REFUSED_SUCCESS = 6;
	/**
	 * Constructed while the activity is built on the main thread, so handleMessage can touch views
	 * even when the callbacks run on another thread.
	 */
	private OrderDetailHandler mHandler = new OrderDetailHandler();
	private TextView mTitle;
	private TextView mCancelOrder;
	private TextView mStartAddress;
	private TextView mEndAddress;
	/** 联系手机号，乘客查看订单时显示车主手机号，车主查看订单时显示乘客手机号*/
	private TextView mPhone;
	/** 车牌号 */
	private TextView mCarNo;
	/** 用户头像 */
	private ImageView mHeadImg;
	/** 乘车人数 */
	private TextView mTakeNum;
	/**拨打电话*/
	private ImageView mCallPhone;
	/** 备注 */
	private TextView mRemark;
	/**
	 * Order id read from the launching intent. It is sent with every request and passed on to
	 * CancelOrderActivity.
	 */
	private int id;
	/**
	 * Loaded once in onCreate and used for the driver-role checks on the accept and refuse
	 * buttons.
	 */
	private UserInfo mUserInfo;
	private CancelDialog mCancelDialog;
	private LinearLayout mButtomLayout;
	private TextView mStatus1;
	private TextView mStatus2;
	private Button mRefused;
	private Button mOrder;
	private AgreeDialog mAgreeDialog;
	private RefusedDialog mRefusedDialog;
	private TextView mStatusTime1;
	private TextView mStatusTime2;
	private View mPortLine;	//手机端订单详情显示联系方式的横线
	/**
	 * Null until the first detail message arrives, and it stays null if the detail JSON could not
	 * be parsed.
	 */
	private OrderDetailBean orderDetailBean;
	private ImageView mBack;
	private Receiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail);
		findViewById();
		
		// The caller must supply extras holding an int named id; Bundle.getInt returns 0 when that
		// key is absent.
		id = getIntent().getExtras().getInt("id");
		mUserInfo = PeerDBHelper.getInstance(this).selectUserInfo();
		// handleMessage calls cancle first for every message kind, including the accept and refuse
		// replies.
		show(this, getString(R.string.loading));
		HttpClient httpClient = new HttpClient();
		// The reply comes back through jobCallback, which posts what 1 or -1 to mHandler.
		httpClient.orderDetail(jobCallback, id, Contant.ORDER_DETAIL);
		
		// Registered here and unregistered in onDestroy, so the two calls must stay paired.
		mReceiver = new Receiver();
		IntentFilter intentFilter = new IntentFilter("com.zenvenor.peer");
		// 只收本应用发的广播
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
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
		case R.id.top_right:
			// The top-right button only becomes visible in the passenger branch of the handler, so
			// a loaded bean exists by the time it can be tapped. For status 1 the dialog offers a
			// call or a cancel; any other status goes straight to the cancel screen.
			if(orderDetailBean.getOrderStatus() == 1) {	/**如果订单已处于接单状态，则显示电话回拨提示框*/
				mCancelDialog.show();
			}else {
				Intent intent = new Intent();
				intent.putExtra("id", id);
				intent.setClass(this, CancelOrderActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.call_phone_pop:	//拨打电话
			if(orderDetailBean != null) {
				// Dials the bean's phone, which is the number the passenger branch shows in
				// mPhone.
				Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + orderDetailBean.getPhone()));
				startActivity(phoneIntent);
			}
			break;
		case R.id.cancel_order_pop:	//取消订单
			// Closes the dialog before leaving, then opens the same cancel screen as the direct
			// path above.
			mCancelDialog.cancel();
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(this, CancelOrderActivity.class);
			startActivity(intent);
			break;
		case R.id.cancel_agree:
			mAgreeDialog.dismiss();
			break;
		case R.id.sure_agree:
			mAgreeDialog.dismiss();
			// The user is read from the database again here rather than taken from mUserInfo. Its
			// id is sent together with the order id.
			UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
			HttpClient httpClient = new HttpClient();
			httpClient.driverAgree(agreeCallback, id, userInfo.getId(), Contant.DRIVER_AGREE_URL);
			break;
		case R.id.sure_refused:
			mRefusedDialog.dismiss();
			UserInfo driverInfo = PeerDBHelper.getInstance(this).selectUserInfo();
			HttpClient refuseClient = new HttpClient();
			// Uses the same driverAgree request as accepting, but with the refuse URL and
			// refusedCallback, so the reply is handled under REFUSED_SUCCESS.
			refuseClient.driverAgree(refusedCallback, id, driverInfo.getId(), Contant.DRIVER_REFUSE);
			break;
		case R.id.cancel_refused:
			mRefusedDialog.dismiss();
			break;
		case R.id.call_phone:
			// Dials whatever number the handler placed in mPhone: the bean's phone for a
			// passenger, or the passenger phone for the other side.
			Intent callIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + mPhone.getText().toString().trim()));
			startActivity(callIntent);
			break;
		case R.id.refused:
			// Only a user whose type is exactly driver may open the refuse dialog; anyone else
			// gets a toast. The order button below applies the same check.
			if(mUserInfo.getType().equals("driver")) {
				mRefusedDialog.show();
			}else {
				Toast.makeText(this, "\u8bf7\u5207\u6362\u6210\u8f66\u4e3b\u8eab\u4efd\uff0c\u5904\u7406\u8ba2\u5355", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.order:
			if(mUserInfo.getType().equals("driver")) {
				mAgreeDialog.show();
			}else {
				Toast.makeText(this, "\u8bf7\u5207\u6362\u6210\u8f66\u4e3b\u8eab\u4efd\uff0c\u5904\u7406\u8ba2\u5355", Toast.LENGTH_SHORT).show();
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
		mBack.setImageResource(R.drawable.back);
		mBack.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.title);
		mStartAddress = (TextView) findViewById(R.id.start_address);
		mEndAddress = (TextView) findViewById(R.id.end_address);
		mTitle.setText("\u8ba2\u5355\u8be6\u60c5");
		mCancelOrder = (TextView) findViewById(R.id.top_right);
		mCancelOrder.setText("\u53d6\u6d88\u8ba2\u5355");
		// Dialogs are built once and reused. Each dialog's onCreate sets its content and wires its
		// buttons when it is first shown, and setLayout makes the window span the full width.
		mCancelDialog = new CancelDialog(this, R.style.MyDialog);
		mCancelDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mCancelOrder.setOnClickListener(this);
		mButtomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
		mStatus1 = (TextView) findViewById(R.id.status1);
		mStatus2 = (TextView) findViewById(R.id.status2);
		mPortLine = findViewById(R.id.port_line);
		// Hidden by default; only the passenger branch of the handler makes it visible again.
		mCancelOrder.setVisibility(View.GONE);
		
		mRefused = (Button) findViewById(R.id.refused);
		mOrder = (Button) findViewById(R.id.order);
		mAgreeDialog = new AgreeDialog(this, R.style.MyDialog);
		mAgreeDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mRefusedDialog = new RefusedDialog(this, R.style.MyDialog);
		mRefusedDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		mPhone = (TextView) findViewById(R.id.phone);
		mCarNo = (TextView)findViewById(R.id.carno);
		mHeadImg = (ImageView) findViewById(R.id.head_img);
		mTakeNum = (TextView) findViewById(R.id.take_num);
		mRemark = (TextView) findViewById(R.id.remark);
		mCallPhone = (ImageView) findViewById(R.id.call_phone);
		mStatusTime1 = (TextView) findViewById(R.id.status_time1);
		mStatusTime2 = (TextView) findViewById(R.id.status_time2);
		
		mRefused.setOnClickListener(this);
		mOrder.setOnClickListener(this);
		// Dialog buttons are not wired here because their views only exist after each dialog has
		// been created.
		mCallPhone.setOnClickListener(this);
	}
	
	/**
	 * Handles every result on the main thread. For what 1 it decides the viewer's role by
	 * comparing the order's passengerId with the stored user's id. A match gets the passenger
	 * layout and returns early, so the accept/refuse bar is never shown to the passenger; any
	 * other viewer gets the driver layout.
	 */
	private class OrderDetailHandler extends Handler {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			cancle(OrderDetailActivity.this);
			switch (msg.what) {
			case -1:
				Toast.makeText(OrderDetailActivity.this, R.string.connect_erro, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				UserInfo userInfo = PeerDBHelper.getInstance(OrderDetailActivity.this).selectUserInfo();
				// Replaces any earlier bean. If parsing failed in jobCallback, obj is null and the
				// fields below are left unfilled.
				orderDetailBean = (OrderDetailBean) msg.obj;
				if(orderDetailBean != null) {
					// SimpleDateFormat.format accepts a Date or a Number of epoch milliseconds,
					// and renders it as year-month-day hour:minute.
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					mStartAddress.setText(orderDetailBean.getStartName());
					mEndAddress.setText(orderDetailBean.getEndName());
					mTakeNum.setText(orderDetailBean.getpNo() + "\u4eba");
					mStatusTime1.setText(df.format(orderDetailBean.getCreateDate()));
					// An operate date of 0 is treated as "not handled yet", so the second time
					// line stays empty.
					if(orderDetailBean.getOperateDate() != 0) {
						mStatusTime2.setText(df.format(orderDetailBean.getOperateDate()));
					}
					// The remark view is made visible only when a note exists; nothing here hides
					// it again.
					if(!TextUtils.isEmpty(orderDetailBean.getNote())) {
						mRemark.setText("\u5907\u6ce8\uff1a" +
								orderDetailBean.getNote());
						mRemark.setVisibility(View.VISIBLE);
					}
					// Passenger view: shows the cancel button, the bean's phone and the car
					// number.
					if(orderDetailBean.getPassengerId() == userInfo.getId()) {
						mCancelOrder.setVisibility(View.VISIBLE);
						mHeadImg.setImageResource(R.drawable.heand_img_driver);
						mPhone.setText(orderDetailBean.getPhone());
						mCarNo.setText(orderDetailBean.getCarNo());
						// Passenger statuses 0, 1 and 2 are covered; any other status leaves the
						// status texts as laid out. Statuses 1 and 2 also get the green icon and
						// the highlight color.
						switch (orderDetailBean.getOrderStatus()) {
						case 0:
							mStatus1.setText("\u4e0b\u5355\u6210\u529f");
							mStatus2.setText("\u7b49\u5f85\u8f66\u4e3b\u63a5\u5355");
							break;
						case 1:
							mStatus1.setText("\u4e0b\u5355\u6210\u529f");
							mStatus2.setText("\u8f66\u4e3b\u5df2\u63a5\u5355");
							Drawable img_on = getResources().getDrawable(R.drawable.order_statuse_green); 
							img_on.setBounds(0, 0, img_on.getMinimumWidth(), img_on.getMinimumHeight());
							mStatus2.setCompoundDrawables(img_on, null, null, null);
							mStatus2.setTextColor(getResources().getColor(R.color.actionbar_bg_color));
							break;
						case 2:
							mStatus1.setText("\u4e0b\u5355\u6210\u529f");
							mStatus2.setText("\u8f66\u4e3b\u5df2\u62d2\u7edd");
							Drawable img_on2 = getResources().getDrawable(R.drawable.order_statuse_green); 
							img_on2.setBounds(0, 0, img_on2.getMinimumWidth(), img_on2.getMinimumHeight());
							mStatus2.setCompoundDrawables(img_on2, null, null, null);
							mStatus2.setTextColor(getResources().getColor(R.color.actionbar_bg_color));
							break;
						default:
							break;
						}
						// Returning here skips the driver-side bar and the status table below.
						return;
					}else {
						mHeadImg.setImageResource(R.drawable.head_img_passenger);
						mPhone.setText(orderDetailBean.getPassengerPhone());
					}
					if(orderDetailBean.getOrderStatus() == 0) {	
						/**订单还等待车主接单时，如果是车主查看订单详情则显示确认按钮，如果是乘客查看订单详情则不显示*/ 
						mButtomLayout.setVisibility(View.VISIBLE);
					}
					// Driver-side statuses 0 to 3; status 3 appears only in this branch. The
					// accept/refuse bar was made visible above only for status 0.
					switch (orderDetailBean.getOrderStatus()) {
					case 0:
						mStatus1.setText("\u4e58\u5ba2\u5df2\u5411\u60a8\u4e0b\u5355");
						mStatus2.setText("\u7b49\u5f85\u60a8\u63a5\u5355");
						break;
					case 1:
						mStatus1.setText("\u4e58\u5ba2\u5df2\u5411\u60a8\u4e0b\u5355");
						mStatus2.setText("\u60a8\u5df2\u63a5\u5355");
						Drawable img_on = getResources().getDrawable(R.drawable.order_statuse_green); 
						img_on.setBounds(0, 0, img_on.getMinimumWidth(), img_on.getMinimumHeight());
						mStatus2.setCompoundDrawables(img_on, null, null, null);
						mStatus2.setTextColor(getResources().getColor(R.color.actionbar_bg_color));
						break;
					case 2:
						mStatus1.setText("\u4e58\u5ba2\u5df2\u5411\u60a8\u4e0b\u5355");
						mStatus2.setText("\u60a8\u5df2\u62d2\u7edd\u6b64\u8ba2\u5355");
						Drawable img_on1 = getResources().getDrawable(R.drawable.order_statuse_green); 
						img_on1.setBounds(0, 0, img_on1.getMinimumWidth(), img_on1.getMinimumHeight());
						mStatus2.setCompoundDrawables(img_on1, null, null, null);
						mStatus2.setTextColor(getResources().getColor(R.color.actionbar_bg_color));
						break;
					case 3:
						mStatus1.setText("\u4e58\u5ba2\u5df2\u5411\u60a8\u4e0b\u5355");
						mStatus2.setText("\u6b64\u8ba2\u5355\u5df2\u88ab\u522b\u7684\u8f66\u4e3b\u62a2\u8d70");
						Drawable img_on3 = getResources().getDrawable(R.drawable.order_statuse_green); 
						img_on3.setBounds(0, 0, img_on3.getMinimumWidth(), img_on3.getMinimumHeight());
						mStatus2.setCompoundDrawables(img_on3, null, null, null);
						mStatus2.setTextColor(getResources().getColor(R.color.actionbar_bg_color));
						break;
					default:
						break;
					}
				}
				break;
			// The payload is the raw reply JSON. A result of 0 counts as success: the broadcast
			// goes out, the bar is hidden and the status text is updated locally without reloading
			// the order. Any server message is toasted whether or not the call succeeded.
			case AGREE_SUCCESS:
				/**发出广播，通知订单已处理*/
				Intent intent = new Intent();
				intent.setAction("com.zenvenor.peer");
				intent.putExtra("receiverString", "cancelOrder");
				ResultData resultData = new Gson().fromJson((String)msg.obj, ResultData.class);
				if(resultData.getResult() == 0) {
					// This activity's own Receiver matches this action and the cancelOrder extra,
					// so sending it also finishes this screen and notifies any other registered
					// listener.
					sendBroadcast(intent);
					mButtomLayout.setVisibility(View.GONE);
					mStatus2.setText("\u60a8\u5df2\u63a5\u5355");
					mStatus2.setTextColor(getResources().getColor(R.color.actionbar_bg_color));
				}
				if(!TextUtils.isEmpty(resultData.getMessage())) {
					Toast.makeText(OrderDetailActivity.this, resultData.getMessage(), Toast.LENGTH_SHORT).show();
				}
				break;
			// Same flow as AGREE_SUCCESS; only the status text shown on success differs.
			case REFUSED_SUCCESS:
				/**发出广播，通知订单已处理*/
				Intent refusedIntent = new Intent();
				refusedIntent.setAction("com.zenvenor.peer");
				refusedIntent.putExtra("receiverString", "cancelOrder");
				ResultData refusedResult = new Gson().fromJson((String)msg.obj, ResultData.class);
				if(refusedResult.getResult() == 0) {
					sendBroadcast(refusedIntent);
					mButtomLayout.setVisibility(View.GONE);
					mStatus2.setText("\u60a8\u5df2\u62d2\u7edd\u6b64\u8ba2\u5355");
					mStatus2.setTextColor(getResources().getColor(R.color.actionbar_bg_color));
				}
				if(!TextUtils.isEmpty(refusedResult.getMessage())) {
					Toast.makeText(OrderDetailActivity.this, refusedResult.getMessage(), Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Opened only for an accepted order's cancel request. Its two options reach onClick as
	 * call_phone_pop and cancel_order_pop.
	 */
	private class CancelDialog extends Dialog {

		Context context;
		
		public CancelDialog(Context context) {
			super(context); 
			this.context = context;
		}  
		  
		public CancelDialog(Context context, int theme) {
			super(context, theme);
			this.context=context; 
		}
		  
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.cancel_order_pop);
			TextView leaveOne = (TextView) findViewById(R.id.call_phone_pop); 
			TextView leaveTwo = (TextView) findViewById(R.id.cancel_order_pop);
			leaveOne.setOnClickListener(OrderDetailActivity.this);
			leaveTwo.setOnClickListener(OrderDetailActivity.this);
		}
	}
	
	/**
	 * Confirmation for accepting: sure_agree sends the request, and cancel_agree only dismisses
	 * the dialog.
	 */
	private class AgreeDialog extends Dialog {

		public AgreeDialog(Context context) {
			super(context); 
		}  
		  
		public AgreeDialog(Context context, int theme) {
			super(context, theme);
		}
		  
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.driver_agree_pop);
			TextView leaveOne = (TextView) findViewById(R.id.sure_agree); 
			TextView leaveTwo = (TextView) findViewById(R.id.cancel_agree);
			leaveOne.setOnClickListener(OrderDetailActivity.this);
			leaveTwo.setOnClickListener(OrderDetailActivity.this);
		}
	}
	
	/**
	 * Confirmation for refusing: sure_refused sends the request, and cancel_refused only dismisses
	 * the dialog.
	 */
	private class RefusedDialog extends Dialog {

		public RefusedDialog(Context context) {
			super(context); 
		}  
		  
		public RefusedDialog(Context context, int theme) {
			super(context, theme);
		}
		  
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.driver_refused_pop);
			TextView leaveOne = (TextView) findViewById(R.id.sure_refused); 
			TextView leaveTwo = (TextView) findViewById(R.id.cancel_refused);
			leaveOne.setOnClickListener(OrderDetailActivity.this);
			leaveTwo.setOnClickListener(OrderDetailActivity.this);
		}
	}
	
	/**
	 * Turns the detail reply into a Message. An empty reply becomes what -1. Otherwise the info
	 * object is parsed into an OrderDetailBean; if that throws, the exception is printed and obj
	 * stays null, yet what is still 1, so the handler receives a null bean.
	 */
	private JobCallback jobCallback = new JobCallback() {

		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg = new Message();
			if(TextUtils.isEmpty(job.jsonString)) {
				msg.what = -1;
			}else {
				JSONObject object = Tool.parseFromJson(job.jsonString);
				try {
					JSONObject info = object.getJSONObject("info");
					OrderDetailBean detail = new Gson().fromJson(info.toString(), OrderDetailBean.class);
					msg.obj = detail;
				} catch (Exception e) {
					e.printStackTrace();
				}
				msg.what = 1;
			}
			mHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Passes the reply on without decoding it; parsing into ResultData happens in the handler on
	 * the main thread.
	 */
	private JobCallback agreeCallback = new JobCallback() {
		
		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg = new Message();
			if(TextUtils.isEmpty(job.jsonString)) {
				msg.what = -1;
			} else {
				msg.obj = job.jsonString;
				msg.what = AGREE_SUCCESS;
			}
			mHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Same shape as agreeCallback, but tags a non-empty reply as REFUSED_SUCCESS.
	 */
	private JobCallback refusedCallback = new JobCallback() {
		
		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg = new Message();
			if(TextUtils.isEmpty(job.jsonString)) {
				msg.what = -1;
			} else {
				msg.obj = job.jsonString;
				msg.what = REFUSED_SUCCESS;
			}
			mHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Ignores the heartbeat action. For any other action that passes the filter, it finishes the
	 * screen when the receiverString extra is cancelOrder, whichever sender broadcast it.
	 */
	private class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!action.equals("org.feng.heart_beat_ACTION")) {
				Bundle bundle = intent.getExtras();
				String receiverString = bundle.getString("receiverString");
				if ("cancelOrder".equals(receiverString)) {
					finish();
				}
			}
		}
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the registration made in onCreate so the receiver does not outlive the
		// activity.
		unregisterReceiver(mReceiver);
	}
}
