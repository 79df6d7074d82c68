/*
 * Lists the user's bookings with pull-to-refresh and paging, and lets the user delete a booking or
 * mark it concluded from a dialog opened by a long press. Each of the three requests has its own
 * callback that posts a message code to MyBookingHandler. The list callback parses the reply into
 * a BookingPeerLog before posting it, and the handler then updates mAllList and the adapter.
 * mBookingPeerItem links the steps: the long press sets it, the dialog buttons send its appointId,
 * and the handler finds it again in mAllList. A broadcast carrying "updateMyBookingList" reloads
 * page 1.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.BookingPeerLog;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.myview.DragListView;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.Tool;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MyBookingActivity extends BaseActivity{
	
	private ImageView mBack;
	private TextView mTitle;
	private DragListView mDragListView;
	private ListAdapter mListAdapter;
	/**
	 * Handler message codes; GET_LOG_FAIL is shared by failures of the list, delete and conclude
	 * requests and only shows a toast.
	 */
	private final static int GET_LOG_SUCCESS = 1;
	private final static int GET_LOG_FAIL = 2;
	private final static int DELECT_SUCCESS =3;
	private final static int CONCLUDE_SUCCESS = 4;
	/**
	 * One-based page sent with list requests; onRefresh and the receiver reset it to 1, and
	 * onLoadMore raises it first.
	 */
	private int pageNo = 1;
	private int pageSize = 10;
	private MyBookingHandler mHandler = new MyBookingHandler();
	private  ArrayList<BookingPeerLog.BookingPeerItem> mAllList = new ArrayList<BookingPeerLog.BookingPeerItem>();
	private UserInfo userInfo;
	private LinearLayout mEmptyLayout;
	private ManagerBookingDialog mDialog;
	/**
	 * The booking picked by the last long press; delete and conclude act on it and the handler
	 * locates it in mAllList with remove/indexOf.
	 */
	private BookingPeerLog.BookingPeerItem mBookingPeerItem;
	private Receiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_booking);
		findViewById();
		// The loading indicator is closed by the handler on the first message of any kind.
		show(MyBookingActivity.this, getString(R.string.loading));
		mListAdapter = new ListAdapter(this, new ArrayList<BookingPeerLog.BookingPeerItem>());
		mDragListView.setAdapter(mListAdapter);
		// The footer stays hidden until at least one full page of bookings has been loaded.
		mDragListView.hintFooterView();
		// Read once and kept, because refresh, load-more and the receiver all need the user id.
		userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
		HttpClient httpClient = new HttpClient();
		httpClient.getPeerLog(jobCallback, userInfo.getId(), pageNo, pageSize, Contant.BOOKING_LOG);
		mDragListView.setOnRefreshListener(new DragListView.OnRefreshLoadingMoreListener() {
			
			@Override
			public void onRefresh() {
				pageNo =1;
				HttpClient httpClient = new HttpClient();
				httpClient.getPeerLog(jobCallback, userInfo.getId(), pageNo, pageSize, Contant.BOOKING_LOG);				
			}
			
			@Override
			public void onLoadMore() {
				pageNo ++;
				HttpClient httpClient = new HttpClient();
				httpClient.getPeerLog(jobCallback, userInfo.getId(), pageNo, pageSize, Contant.BOOKING_LOG);
			}
		});
		
		mDragListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the list header, so list position 1 maps to mAllList index 0.
				mBookingPeerItem = mAllList.get(position-1);
				// The dialog is offered only for bookings not yet concluded; returning false does
				// not consume the event.
				if (!mBookingPeerItem.isConclude()) {
					mDialog.show();
				}
				return false;
			}
			
		});
		
		mReceiver = new Receiver();
		// Only this action is delivered; onReceive then also filters on the action and on an
		// extra.
		IntentFilter intentFilter = new IntentFilter("com.zenvenor.peer");
		// The receiver is registered here and unregistered in onDestroy; the two calls must stay
		// paired.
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
		// Closes the dialog and sends the selected booking's appointId to be deleted;
		// delectCallback reports the result.
		case R.id.delect:
			mDialog.dismiss();
			HttpClient httpClient = new HttpClient();
			httpClient.delectBooking(delectCallback, mBookingPeerItem.getAppointId(), Contant.DELECT_BOOKING);
			break;
		case R.id.to_reach_an_agreement:
			mDialog.dismiss();
			HttpClient concludeClient = new HttpClient();
			// Concluding uses the same client call with the CONCLUDE constant and reports through
			// concludeCallback.
			concludeClient.delectBooking(concludeCallback, mBookingPeerItem.getAppointId(), Contant.CONCLUDE);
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
		mTitle.setText(R.string.my_booking);
		mDragListView = (DragListView) findViewById(R.id.dragListView1);
		mEmptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
		// Created once here and stretched to full width; its buttons call back into this
		// activity's onClick.
		mDialog = new ManagerBookingDialog(this, R.style.MyDialog);
		mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		mBack.setOnClickListener(this);
	}
	
	
	private JobCallback jobCallback = new JobCallback() {

		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg =new Message();
			if(TextUtils.isEmpty(job.jsonString)){
				msg.what = GET_LOG_FAIL;
			}else{
				msg.what = GET_LOG_SUCCESS;
				// Parsing happens before the post; if "body" is missing or Gson fails, msg.obj
				// stays null and the handler treats it as an empty result.
				JSONObject mJsonObject = Tool.parseFromJson(job.jsonString);
				try {
					JSONObject body = mJsonObject.getJSONObject("body");
					BookingPeerLog bookingPeerLog = new Gson().fromJson(body.toString(),  BookingPeerLog.class);
					msg.obj = bookingPeerLog;
				} catch (Exception e) {
				}
			}
			mHandler.sendMessage(msg);
		}
	};

	private JobCallback delectCallback = new JobCallback() {

		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg =new Message();
			// Any non-empty reply counts as success; its contents are not checked.
			if(TextUtils.isEmpty(job.jsonString)){
				msg.what = GET_LOG_FAIL;
			}else{
				msg.what = DELECT_SUCCESS;
			}
			mHandler.sendMessage(msg);
		}
	};
	
	private JobCallback concludeCallback = new JobCallback() {

		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg =new Message();
			if(TextUtils.isEmpty(job.jsonString)){
				msg.what = GET_LOG_FAIL;
			}else{
				msg.what = CONCLUDE_SUCCESS;
			}
			mHandler.sendMessage(msg);
		}
	};
	
	private class MyBookingHandler extends Handler{
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message closes the loading indicator and resets the refresh header.
			cancle(MyBookingActivity.this);
			mDragListView.onRefreshComplete();
			switch (msg.what) {
			case GET_LOG_SUCCESS:
				BookingPeerLog bookingPeerLog = (BookingPeerLog) msg.obj;
				if(bookingPeerLog != null && bookingPeerLog.getResult() != null &&
				   bookingPeerLog.getResult().size() > 0){
					mEmptyLayout.setVisibility(View.GONE);
					mDragListView.setVisibility(View.VISIBLE);
					if(pageNo == 1){
						mAllList = bookingPeerLog.getResult();
					}else{
						mAllList.addAll(bookingPeerLog.getResult());
					}
					// Load-more stops when this page is the last one, e.g. totalPage 2 and pageNo
					// 2.
					if(bookingPeerLog.getTotalPage() == pageNo){
						mDragListView.onLoadMoreComplete(true);
					}else{
						mDragListView.onLoadMoreComplete(false);
					}
					// The footer appears only once a full page is loaded; e.g. 7 bookings with
					// pageSize 10 leave it hidden.
					if(mAllList.size() >= pageSize){
						mDragListView.setFooterViewVisible();
					}
					mListAdapter.vector = mAllList;
					mListAdapter.notifyDataSetChanged();
				}else if(pageNo > 1){
					// 后面的页是空的：已加载的预约留着，不再加载
					mDragListView.onLoadMoreComplete(true);
				}else{
					mEmptyLayout.setVisibility(View.VISIBLE);
					mDragListView.setVisibility(View.GONE);
					// An empty first page shows the empty layout and gives the adapter a fresh
					// empty list; mAllList itself is not replaced.
					mListAdapter.vector = new ArrayList<BookingPeerLog.BookingPeerItem>();
					mListAdapter.notifyDataSetInvalidated();
				}
				break;
			case DELECT_SUCCESS:
				// The row is removed locally after the server answers, without reloading the list.
				mAllList.remove(mBookingPeerItem);
				mListAdapter.vector = mAllList;
				mListAdapter.notifyDataSetChanged();
				break;
			case CONCLUDE_SUCCESS:
				// Marking the booking concluded stops later long presses from opening the dialog
				// for it.
				mAllList.get(mAllList.indexOf(mBookingPeerItem)).setConclude(true);
				mListAdapter.vector = mAllList;
				mListAdapter.notifyDataSetInvalidated();
				break;
			case GET_LOG_FAIL:
				Toast.makeText(MyBookingActivity.this, R.string.connect_erro, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}
	
	private class ListAdapter extends BaseAdapter {

		
		/**
		 * Records the first view returned for each position; the adapter itself does not read it
		 * back.
		 */
		HashMap<Integer, View> hashMap = new HashMap<Integer, View>();
		private LayoutInflater listContainer;

		public HashMap<Integer, View> getHashMap() {
			return hashMap;
		}

		public void setHashMap(HashMap<Integer, View> hashMap) {
			this.hashMap = hashMap;
		}

		private ArrayList<BookingPeerLog.BookingPeerItem> vector;
		private Context context;

		public ListAdapter(Context context, ArrayList<BookingPeerLog.BookingPeerItem> objects) {
			this.context = context;
			listContainer = LayoutInflater.from(context);
			vector = objects;
		}

		public int getCount() {
			return vector.size();
		}

		public Object getItem(int arg0) {
			return vector.get(arg0);
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		private ListItemView listItemView;
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// One holder field is reused across calls and, on the recycled path, is replaced by
			// the view's tag.
			listItemView = new ListItemView(); // 创建一个更新对象
			// Views are looked up only when a row is first inflated; recycled rows reuse the
			// holder stored as their tag.
			if(convertView==null){
				
				// 获取booking_log_item布局文件的视图
				convertView = listContainer.inflate(R.layout.booking_log_item, null);
	
				// 获取控件对象
				listItemView.startAddress = (TextView) convertView.findViewById(R.id.start_address);
				listItemView.endAddress =  (TextView) convertView.findViewById(R.id.end_address);
				listItemView.time =  (TextView) convertView.findViewById(R.id.time);
				listItemView.takeNumber =  (TextView) convertView.findViewById(R.id.take_number);
				listItemView.pay = (TextView) convertView.findViewById(R.id.pay);
				listItemView.personNum = (TextView) convertView.findViewById(R.id.person_num);
				listItemView.add = (ImageView) convertView.findViewById(R.id.add);
				listItemView.min = (ImageView) convertView.findViewById(R.id.min);
				
				listItemView.mHeadImg = (ImageView) convertView.findViewById(R.id.head_img);
				listItemView.mUserType = (TextView) convertView.findViewById(R.id.user_type);
				
				convertView.setTag(listItemView);// 为控件集附加上一个tag标签，来与view绑定
			}else{
				listItemView = (ListItemView) convertView.getTag();
			}
			
			// Data is bound on every call because a recycled row may still show another booking.
			BookingPeerLog.BookingPeerItem item = vector.get(position);
			listItemView.startAddress.setText(item.getStartName());
			listItemView.endAddress.setText(item.getEndName());
			listItemView.personNum.setText(item.getSeat()+"");
			// Only the role "driver" gets the driver label and image; any other role is shown as a
			// passenger.
			if(item.getRole().equals("driver")){
				listItemView.mUserType.setText("车主身份");
				listItemView.mHeadImg.setImageResource(R.drawable.heand_img_driver);
			}else{
				listItemView.mUserType.setText("乘客身份");
				listItemView.mHeadImg.setImageResource(R.drawable.head_img_passenger);
			}
			SimpleDateFormat df = new SimpleDateFormat("MM月dd号  HH:mm");
			// A non-empty cycle description is shown instead of the formatted start time, after
			// passing through Tool.ToDBC.
			if(!TextUtils.isEmpty(item.getCycleDes())){
				listItemView.time.setText(Tool.ToDBC("出发时间:"+item.getCycleDes()));
			}else{
				listItemView.time.setText("出发时间:"+df.format(item.getStartTime()));
			}
			
			if(item.getRole().equals("driver")){
				listItemView.takeNumber.setText(getString(R.string.provide_seat2, item.getSeat()));
			}else{
				listItemView.takeNumber.setText(getString(R.string.take_number2, item.getSeat()));
			}
			
			// A cost of -1 shows the "other" pay type text instead of an amount.
			if(item.getCost() == -1){
				listItemView.pay.setText(getString(R.string.pay_type_other));
			}else{
				listItemView.pay.setText(getString(R.string.pay2, item.getCost()));
			}
			// Tapping a row opens the detail screen with that booking passed as the "obj" extra.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(MyBookingActivity.this, MyBookingPeerDetailActivity.class);
					intent.putExtra("obj",vector.get(position));
					startActivity(intent);
				}
			});
			// 行自己接了点击，列表收不到长按：长按转给列表的长按监听（列表位置多一个表头）
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Position 0 becomes 1 here and goes back to mAllList index 0 in the
					// long-click listener.
					mDragListView.getOnItemLongClickListener().onItemLongClick(mDragListView, v, position + 1, position);
					return true;
				}
			});
			
			if (!hashMap.containsKey(position)) {
				hashMap.put(position,convertView);
			}

			return convertView;
		}

		public class ListItemView { // 自定义控件集合
			private TextView startAddress;
			private TextView endAddress;
			private TextView time;
			private TextView takeNumber;
			private TextView pay;
			private TextView personNum;
			private ImageView add;
			private ImageView min;
			private ImageView mHeadImg;
			private TextView mUserType;
		}

	}
	
	/**
	 * Dialog built from manager_booking_pop; only its delete and conclude buttons are wired, and
	 * both go to the activity's onClick.
	 */
	private class ManagerBookingDialog extends Dialog{
		Context context;
		public ManagerBookingDialog(Context context) {
			super(context);
			this.context = context;
		}

		public ManagerBookingDialog(Context context, int theme) {
			super(context, theme);
			this.context = context;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.manager_booking_pop);
			
			TextView leaveOne, leaveTwo, threeNum, otherNum;
			leaveOne = (TextView) findViewById(R.id.delect);
			leaveTwo = (TextView) findViewById(R.id.to_reach_an_agreement);
			threeNum = (TextView) findViewById(R.id.three_num);
			otherNum = (TextView) findViewById(R.id.other_num);
			
			leaveOne.setOnClickListener(MyBookingActivity.this);
			leaveTwo.setOnClickListener(MyBookingActivity.this);
		}	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}
	
	private class Receiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// The heart-beat action is ignored; other broadcasts are expected to carry a
			// "receiverString" extra.
			if(!intent.getAction().equals("org.feng.heart_beat_ACTION")){
				String receiverString = intent.getExtras().getString("receiverString");
				// On "updateMyBookingList" the list reloads from page 1, which replaces every row
				// loaded so far.
				if("updateMyBookingList".equals(receiverString)){
					pageNo =1;
					HttpClient httpClient = new HttpClient();
					httpClient.getPeerLog(jobCallback, userInfo.getId(), pageNo, pageSize, Contant.BOOKING_LOG);
				}
			}
		}
	}
}
