/*
 * Shows one booking passed in through the launching Intent and lets the user raise or lower its
 * seat count, delete it, or open the list of matching peers. After findViewById binds the views,
 * onCreate fills them from the BookingPeerItem extra, and onClick sends seat-edit or delete
 * requests through HttpClient. Each request's JobCallback turns the response into a message code
 * for MyBookingDetailHandler. The handler updates the shared mBookingPeerItem and its labels,
 * broadcasts a refresh for the booking list, and shows a toast. The item's seat count is changed
 * only when a response arrives, never when the request is sent.
 */
package com.zenvenor.peer.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.BookingPeerLog;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.Tool;

import java.text.SimpleDateFormat;

public class MyBookingPeerDetailActivity extends BaseActivity {
	/**
	 * Booking shown on this screen, read from the "obj" extra in onCreate; its seat count is kept
	 * in step with the server by the handler.
	 */
	private BookingPeerLog.BookingPeerItem mBookingPeerItem;
	private ImageView mBack, mAdd, mMin;
	private TextView mTitle, mTopRight, mUserType, mStartAddress, mEndAddress,
			mTravelTime, mTakeNum, mMoney, mPeopleNum, mRemark;
	private RelativeLayout mDriverTakeNumLayout;
	private Button mViewPeerButton;
	private DelDialog mDelDialog;
	/**
	 * Created during field initialization, so the no-argument Handler binds to the thread that
	 * builds the activity, the main thread; callbacks post here so view updates run on the UI
	 * thread.
	 */
	private MyBookingDetailHandler mHandler = new MyBookingDetailHandler();
	private TextView mTakeNumTitle;
	private TextView mMoneyTitle;
	private ImageView mHeadImg;// 用户身份头像
	/**
	 * Message codes for the handler; -1 is used separately for an empty response.
	 */
	private static final int DELECT_SUCCESS = 3;
	private static final int MIN_SUCCESS = 4;
	private static final int ADD_SUCCESS = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_booking_detail);
		// Views must be bound before the item is read, since every branch below writes to them;
		// this call also creates the delete dialog.
		findViewById();
		mBookingPeerItem = (BookingPeerLog.BookingPeerItem) getIntent()
				.getExtras().get("obj");
		// Role "driver" picks driver labels and shows the driver seat layout; any other role gets
		// passenger labels and hides it. getRole must not return null here, or equals throws.
		if (mBookingPeerItem.getRole().equals("driver")) {
			mUserType.setText("车主身份");
			mHeadImg.setImageResource(R.drawable.user_head_img_driver);
			mTakeNumTitle.setText("提供座位");
			mMoneyTitle.setText("每人分摊");
			mTakeNum.setText(mBookingPeerItem.getSeat() + "个");
			mDriverTakeNumLayout.setVisibility(View.VISIBLE);
			mViewPeerButton.setText("查看同行乘客");
		} else {
			mUserType.setText("乘客身份");
			mTakeNumTitle.setText("乘坐人数");
			mMoneyTitle.setText("愿分摊");
			mTakeNum.setText(mBookingPeerItem.getSeat() + "人");
			mHeadImg.setImageResource(R.drawable.user_head_img_passeger);
			mDriverTakeNumLayout.setVisibility(View.GONE);
			mViewPeerButton.setText("查看同行车辆");
		}

		mStartAddress.setText(mBookingPeerItem.getStartName());
		mEndAddress.setText(mBookingPeerItem.getEndName());
		// With no cycle description the one-off start time is formatted, e.g. 5 March 08:30 shows
		// as 03月05号  08:30; otherwise the cycle text is shown after Tool.ToDBC.
		if(TextUtils.isEmpty(mBookingPeerItem.getCycleDes()))
		{
			SimpleDateFormat df = new SimpleDateFormat("MM月dd号  HH:mm");
			mTravelTime.setText(df.format(mBookingPeerItem.getStartTime()));
		}else
		{
			mTravelTime.setText(Tool.ToDBC(mBookingPeerItem.getCycleDes()));
		}
		// A cost of -1 shows the pay_type_other string instead of an amount.
		if (mBookingPeerItem.getCost() == -1) {
			mMoney.setText(R.string.pay_type_other);
		} else {
			mMoney.setText(mBookingPeerItem.getCost() + "元");
		}

		if (TextUtils.isEmpty(mBookingPeerItem.getRemark())) {
			mRemark.setVisibility(View.GONE);
		} else {
			mRemark.setText("备注：" + mBookingPeerItem.getRemark());
		}
		// Same seat count as mTakeNum but without a unit; the handler updates both.
		mPeopleNum.setText(mBookingPeerItem.getSeat() + "");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.top_right:
			mDelDialog.show();
			break;
		case R.id.add:
			// An increase needs a network connection and is sent only while the count is below 4,
			// so it tops out at 4; at 4 the click does nothing. The request carries seat + 1, but
			// the item itself changes only when ADD_SUCCESS arrives.
			if (Tool.getNetworkState(MyBookingPeerDetailActivity.this)) {
				if (mBookingPeerItem.getSeat() < 4) {
					MyBookingPeerDetailActivity.this.show(
							MyBookingPeerDetailActivity.this, "修改中...");
					HttpClient httpClient = new HttpClient();
					httpClient.appointEdit(modifyAddCallback,
							mBookingPeerItem.getAppointId(),
							mBookingPeerItem.getSeat() + 1,
							Contant.APPOINT_EDIT);
				}
			} else {
				Toast.makeText(MyBookingPeerDetailActivity.this,
						R.string.connect_erro, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.min:
			if (Tool.getNetworkState(MyBookingPeerDetailActivity.this)) {

				// A decrease is sent only while the count is above 1, so this screen never takes
				// it below 1.
				if (mBookingPeerItem.getSeat() > 1) {
					MyBookingPeerDetailActivity.this.show(
							MyBookingPeerDetailActivity.this, "修改中...");
					HttpClient httpClient = new HttpClient();
					httpClient.appointEdit(modifyMinCallback,
							mBookingPeerItem.getAppointId(),
							mBookingPeerItem.getSeat() - 1,
							Contant.APPOINT_EDIT);
				}
			} else {
				Toast.makeText(MyBookingPeerDetailActivity.this,
						R.string.connect_erro, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.cancel_del:
			mDelDialog.dismiss();
			break;
		// Confirm button in the delete dialog: dismiss it, show the progress text, and request
		// deletion by appointment id; the screen finishes once DELECT_SUCCESS is handled.
		case R.id.sure_del:
			mDelDialog.dismiss();
			MyBookingPeerDetailActivity.this.show(
					MyBookingPeerDetailActivity.this, "删除中...");
			HttpClient httpClient = new HttpClient();
			httpClient.delectBooking(delectCallback,
					mBookingPeerItem.getAppointId(),
					Contant.DELECT_BOOKING);
			break;
		// Passes the whole item under "item" to PeerListActivity.
		case R.id.view_peer:
			Intent intent = new Intent();
			intent.putExtra("item", mBookingPeerItem);
			intent.setClass(MyBookingPeerDetailActivity.this,
					PeerListActivity.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * 将xml中定义的view和java类中的View关联起来。
	 */
	@Override
	protected void findViewById() {
		super.findViewById();
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setImageResource(R.drawable.back);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText("预约详情");
		mHeadImg=(ImageView) findViewById(R.id.head_img);
		mStartAddress=(TextView) findViewById(R.id.start_address);
		mEndAddress=(TextView) findViewById(R.id.end_address);
		mTravelTime=(TextView) findViewById(R.id.tranvel_time);
		mTakeNum=(TextView) findViewById(R.id.take_num);
		mMoney=(TextView) findViewById(R.id.money);
		mRemark=(TextView) findViewById(R.id.remark);
		mTakeNumTitle=(TextView) findViewById(R.id.take_num_title);
		mMoneyTitle=(TextView) findViewById(R.id.money_title);
		mUserType=(TextView) findViewById(R.id.user_type);
		mDriverTakeNumLayout=(RelativeLayout) findViewById(R.id.driver_take_num_layout);
		mPeopleNum = (TextView) findViewById(R.id.people_num);
		mAdd = (ImageView) findViewById(R.id.add);
		mMin = (ImageView) findViewById(R.id.min);
		mTopRight = (TextView) findViewById(R.id.top_right);
		mViewPeerButton = (Button) findViewById(R.id.view_peer);

		// The dialog is built here, but its own views and listeners are bound only in
		// DelDialog.onCreate, which runs when it is first shown.
		mDelDialog = new DelDialog(MyBookingPeerDetailActivity.this,
				R.style.MyDialog);
		// Width fills the screen and height wraps the content.
		mDelDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		mTopRight.setText("删除预约");
		// 设置监听
		mBack.setOnClickListener(this);
		// cancel_del and sure_del are not wired here; the dialog routes them to this activity's
		// onClick itself.
		mAdd.setOnClickListener(this);
		mMin.setOnClickListener(this);
		mTopRight.setOnClickListener(this);
		mViewPeerButton.setOnClickListener(this);

	}

	/**
	 * Confirmation dialog for deletion; its two buttons go to the activity's onClick, so every
	 * click on this screen shares one switch.
	 */
	private class DelDialog extends Dialog {
		Context context;

		public DelDialog(Context context) {
			super(context);
			this.context = context;
		}

		public DelDialog(Context context, int theme) {
			super(context, theme);
			this.context = context;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.delect_booking);
			TextView leaveOne = (TextView) findViewById(R.id.cancel_del);
			TextView leaveTwo = (TextView) findViewById(R.id.sure_del);
			leaveOne.setOnClickListener(MyBookingPeerDetailActivity.this);
			leaveTwo.setOnClickListener(MyBookingPeerDetailActivity.this);
		}
	}

	private class MyBookingDetailHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismisses progress for every message, the error case included, pairing with the show
			// call made before each request.
			MyBookingPeerDetailActivity.this.cancle(MyBookingPeerDetailActivity.this);
			switch (msg.what) {
			case -1:
				Toast.makeText(MyBookingPeerDetailActivity.this,
						R.string.connect_erro, Toast.LENGTH_SHORT).show();
				break;
			// Applies the decrement the server accepted and refreshes both seat labels. It then
			// broadcasts action com.zenvenor.peer with receiverString updateMyBookingList so the
			// list screen reloads.
			case MIN_SUCCESS:
				mBookingPeerItem
						.setSeat(mBookingPeerItem.getSeat() - 1);
				mPeopleNum.setText(mBookingPeerItem.getSeat() + "");
				mTakeNum.setText(mBookingPeerItem.getSeat() + "个");
				Intent refreshIntent = new Intent();
				refreshIntent.setAction("com.zenvenor.peer");
				refreshIntent.putExtra("receiverString", "updateMyBookingList");
				MyBookingPeerDetailActivity.this.sendBroadcast(refreshIntent);
				Toast.makeText(MyBookingPeerDetailActivity.this, "座位修改成功",
						Toast.LENGTH_SHORT).show();
				break;
			// Mirror of MIN_SUCCESS with +1; e.g. seat 2 becomes 3 and both labels show 3.
			case ADD_SUCCESS:
				mBookingPeerItem
						.setSeat(mBookingPeerItem.getSeat() + 1);
				mPeopleNum.setText(mBookingPeerItem.getSeat() + "");
				mTakeNum.setText(mBookingPeerItem.getSeat() + "个");

				Intent flashIntent = new Intent();
				flashIntent.setAction("com.zenvenor.peer");
				flashIntent.putExtra("receiverString", "updateMyBookingList");
				MyBookingPeerDetailActivity.this.sendBroadcast(flashIntent);
				Toast.makeText(MyBookingPeerDetailActivity.this, "座位修改成功",
						Toast.LENGTH_SHORT).show();
				break;
			// Broadcasts the same refresh, then finishes, since the booking no longer exists.
			case DELECT_SUCCESS:
				Intent mIntent = new Intent();
				mIntent.setAction("com.zenvenor.peer");
				mIntent.putExtra("receiverString", "updateMyBookingList");
				MyBookingPeerDetailActivity.this.sendBroadcast(mIntent);
				Toast.makeText(MyBookingPeerDetailActivity.this, "预约已删除",
						Toast.LENGTH_SHORT).show();
				MyBookingPeerDetailActivity.this.finish();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Runs when the seat-decrease job completes; a null or empty jsonString maps to -1, and any
	 * other content counts as success without being parsed.
	 */
	private JobCallback modifyMinCallback = new JobCallback() {
		public void asyncJobForResult(BaseJob job) {
			Message msg = new Message();
			if (TextUtils.isEmpty(job.jsonString)) {
				msg.what = -1;
			} else {
				msg.what = MIN_SUCCESS;
			}
			mHandler.sendMessage(msg);
		}
	};

	/**
	 * Same mapping as modifyMinCallback, reporting ADD_SUCCESS.
	 */
	private JobCallback modifyAddCallback = new JobCallback() {
		public void asyncJobForResult(BaseJob job) {
			Message msg = new Message();
			if (TextUtils.isEmpty(job.jsonString)) {
				msg.what = -1;
			} else {
				msg.what = ADD_SUCCESS;
			}
			mHandler.sendMessage(msg);
		}
	};

	/**
	 * Same mapping for deletion; sendMessage hands the result to mHandler so the UI work runs on
	 * its thread.
	 */
	private JobCallback delectCallback = new JobCallback() {
		public void asyncJobForResult(BaseJob job) {
			Message msg = new Message();
			if (TextUtils.isEmpty(job.jsonString)) {
				msg.what = -1;
			} else {
				msg.what = DELECT_SUCCESS;
			}
			mHandler.sendMessage(msg);
		}
	};
}
