/*
 * Shows the signed-in user's paged order list and keeps it current. onCreate reads the stored
 * user, picks the passenger or driver view from its type and asks HttpClient for page 1.
 * Pull-to-refresh, load-more and matching broadcasts send further page requests through the same
 * jobCallback. Every callback only turns its response into a Message for MyBookingHandler, which
 * hides the loading dialog, replaces or extends mAllList and hands that list to ListAdapter. The
 * dialog's buttons route back into onClick, which sends delete or agreement requests whose
 * callbacks report through the same handler.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.BookingPeerLog;
import com.zenvenor.peer.bean.MyOrderBean;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.myview.DragListView;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.Tool;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MyOrderActivity extends BaseActivity{
	private ImageView mBack;
	private TextView mTitle;
	private DragListView mDragListView;
	private LinearLayout mEmptyLayout;
	private UserInfo userInfo;
	/**
	 * Shared by refresh, load-more, the receiver and the handler: the handler treats pageNo 1 as a
	 * replacement of the list and any other value as an append, so pageNo must be set before the
	 * request it describes is sent.
	 */
	private int pageNo=1;
	private int pageSize=10;
	private MyBookingHandler mHandler=new MyBookingHandler();
	private BookingPeerLog.BookingPeerItem mBookingPeerItem;
	private Receiver mReceiver;
	/**listView的adapter*/
	private ListAdapter mListAdapter;
	private ManagerBookingDialog mDialog;
	/**
	 * Orders collected across all loaded pages; after each successful load the adapter's vector
	 * points at this same list, so changes here show on the next notify.
	 */
	private ArrayList<MyOrderBean.Order> mAllList=new ArrayList<MyOrderBean.Order>();
	private int type=0;//0=乘客，1=车主

	private static final int  GET_LOG_SUCCESS=1;//列表获取成功
	private static final int  GET_LOG_FAIL=2;//列表获取失败
	private static final int  DELECT_SUCCESS=3;
	private static final int  CONCLUDE_SUCCESS=4;
	//订单列表异步回调结果
	private JobCallback jobCallback=new JobCallback(){
		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg=new Message();
			// Only builds a Message and posts it to mHandler, so all list and view changes happen
			// in handleMessage rather than in the job's callback.
			if (TextUtils.isEmpty(job.jsonString)) {
				msg.what=GET_LOG_FAIL;
			}else{
				msg.what=GET_LOG_SUCCESS;
				JSONObject object=Tool.parseFromJson(job.jsonString);
				// An empty body means failure; otherwise the reply's "page" object is mapped onto
				// MyOrderBean with Gson, and any parse error, such as a missing "page" key,
				// downgrades the message to GET_LOG_FAIL.
				try {
					JSONObject page=object.getJSONObject("page");
					MyOrderBean bookingPeerLog=new Gson().fromJson(page.toString(), MyOrderBean.class);
					msg.obj=bookingPeerLog;
				} catch (Exception e) {
					msg.what=GET_LOG_FAIL;
				}
			}
			mHandler.sendMessage(msg);
		}
	};
	//删除订单异步回调结果
		private JobCallback delectCallback=new JobCallback(){
			@Override
			public void asyncJobForResult(BaseJob job) {
				Message msg=new Message();
				// Any non-empty reply counts as success; the body is never read.
				if (TextUtils.isEmpty(job.jsonString)) {
					msg.what=GET_LOG_FAIL;
				}else{
					msg.what=DELECT_SUCCESS;
					}
				mHandler.sendMessage(msg);
			}
		};
		
		//达成协议异步回调结果
		private JobCallback concludeCallback=new JobCallback(){
			@Override
			public void asyncJobForResult(BaseJob job) {
				Message msg=new Message();
				// As with deletion, any non-empty reply counts as success and the body is not
				// read.
				if (TextUtils.isEmpty(job.jsonString)) {
					msg.what=GET_LOG_FAIL;
				}else{
					msg.what=CONCLUDE_SUCCESS;
				}
				mHandler.sendMessage(msg);
			}
		};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_order);
		findViewById();
		// The handler dismisses this dialog on every message, success or failure, so it never
		// outlives the first reply.
		show(MyOrderActivity.this, getString(R.string.loading));
		// Starts with an empty list so the view can be bound before any data arrives; the handler
		// swaps in real data later.
		mListAdapter=new ListAdapter(MyOrderActivity.this, new ArrayList<MyOrderBean.Order>());
		mDragListView.setAdapter(mListAdapter);
		userInfo=PeerDBHelper.getInstance(MyOrderActivity.this).selectUserInfo();
		// Any account type other than "driver" counts as passenger; type is sent with every order
		// request.
		if (userInfo.getType().equals("driver")) {
			type=1;//车主
		}else{
			type=0;//乘客
		}
		HttpClient httpClient=new HttpClient();
		httpClient.myOrder(jobCallback, userInfo.getId(), pageNo, type, Contant.MY_ORDER);
		mDragListView.setOnRefreshListener(new DragListView.OnRefreshLoadingMoreListener() {
			@Override
			public void onRefresh() {
				// Reset to page 1 so the handler replaces mAllList instead of appending to it.
				pageNo=1;
				HttpClient httpClient=new HttpClient();
				httpClient.myOrder(jobCallback, userInfo.getId(), pageNo, type, Contant.MY_ORDER);
			}
			@Override
			public void onLoadMore() {
				// Incremented before the request; for example, after pages 1 and 2 this asks for
				// page 3, and the handler appends it.
				pageNo++;
				HttpClient httpClient=new HttpClient();
				httpClient.myOrder(jobCallback, userInfo.getId(), pageNo, type, Contant.MY_ORDER);
			}
		});
		mReceiver=new Receiver();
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
		case R.id.delect://删除
			mDialog.dismiss();
			HttpClient deleteClient=new HttpClient();
			// Both dialog actions use the appoint id of mBookingPeerItem.
			deleteClient.delectBooking(delectCallback, mBookingPeerItem.getAppointId(), Contant.DELECT_BOOKING);
			break;
		case R.id.to_reach_an_agreement://达成协议
			mDialog.dismiss();
			HttpClient concludeClient=new HttpClient();
			// The same delectBooking call is reused; only the callback and the Contant endpoint
			// differ from deletion.
			concludeClient.delectBooking(concludeCallback, mBookingPeerItem.getAppointId(), Contant.CONCLUDE);
			break;
		}
	}
	private class ListAdapter extends BaseAdapter{
		/**
		 * Keeps the first view handed out for each position; later views for a position already
		 * present are not stored.
		 */
		HashMap<Integer,View> hashMap=new HashMap<Integer, View>();
		private Context context;
		/** 视图容器 */
		private LayoutInflater listContainer;
		private ArrayList<MyOrderBean.Order> vector;
		private ListItemView listItemView;
		/**
		 * 实例化Adapter
		 * 
		 * @param context
		 * @param vector
		 */
		public ListAdapter(Context context, ArrayList<MyOrderBean.Order> vector) {
			this.context = context;
			listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
			this.vector = vector;
		}
		public HashMap<Integer, View> getHashMap() {
			return hashMap;
		}

		public void setHashMap(HashMap<Integer, View> hashMap) {
			this.hashMap = hashMap;
		}

		@Override
		public int getCount() {
			return vector.size();
		}

		@Override
		public Object getItem(int arg0) {
			return vector.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh holder is made on every call, but when a recycled view arrives its tagged
			// holder replaces it.
			listItemView = new ListItemView();
			if (convertView == null) {
				convertView = listContainer.inflate(R.layout.orderlist_item,
						null);
				listItemView.startAddress = (TextView) convertView
						.findViewById(R.id.start_address);
				listItemView.endAddress = (TextView) convertView
						.findViewById(R.id.end_address);
				listItemView.time = (TextView) convertView
						.findViewById(R.id.time);
				listItemView.status = (TextView) convertView
						.findViewById(R.id.status);
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}
			final MyOrderBean.Order bookingPeerItem=vector.get(position);
			listItemView.startAddress.setText(bookingPeerItem.getStartName());
			listItemView.endAddress.setText(bookingPeerItem.getEndName());
			// Status text and colour depend on the account type and orderStatus "0" to "3"; "0" is
			// shown in red and the rest in the action bar colour, and any other value sets nothing
			// here.
			if (userInfo.getType().equals("driver")) {
				if (bookingPeerItem.getOrderStatus().equals("0")) {
					listItemView.status.setText("等待您接单");
					listItemView.status.setTextColor(getResources().getColor(R.color.red));
				}else if (bookingPeerItem.getOrderStatus().equals("1")) {
					listItemView.status.setText("您已接单");
					listItemView.status.setTextColor(getResources().getColor(R.color.actionbar_bg_color));
				}else if (bookingPeerItem.getOrderStatus().equals("2")) {
					listItemView.status.setText("您已拒绝");
					listItemView.status.setTextColor(getResources().getColor(R.color.actionbar_bg_color));
				}else if (bookingPeerItem.getOrderStatus().equals("3")) {
					listItemView.status.setText("已被抢单");
					listItemView.status.setTextColor(getResources().getColor(R.color.actionbar_bg_color));
				}
			} else {
				if (bookingPeerItem.getOrderStatus().equals("0")) {
					listItemView.status.setText("等待车主接单");
					listItemView.status.setTextColor(getResources().getColor(R.color.red));
				}else if (bookingPeerItem.getOrderStatus().equals("1")) {
					listItemView.status.setText("车主已接单");
					listItemView.status.setTextColor(getResources().getColor(R.color.actionbar_bg_color));
				}else if (bookingPeerItem.getOrderStatus().equals("2")) {
					listItemView.status.setText("车主已拒绝");
					listItemView.status.setTextColor(getResources().getColor(R.color.actionbar_bg_color));
				}else if (bookingPeerItem.getOrderStatus().equals("3")) {
				}
			}
			// A non-empty cycle description takes the place of the start time.
			if (TextUtils.isEmpty(bookingPeerItem.getCycleDes())) {
				listItemView.time.setText(bookingPeerItem.getStartTime());
			}else{
				listItemView.time.setText(bookingPeerItem.getCycleDes());
			}
			
			// Reassigned on every bind so the listener captures the current position and opens
			// OrderDetailActivity with that order's id.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent=new Intent();
					intent.setClass(MyOrderActivity.this, OrderDetailActivity.class);
					intent.putExtra("id", vector.get(position).getId());
					startActivity(intent);
				}
			});
			if (!this.hashMap.containsKey(position)) {
				this.hashMap.put(position, convertView);
			}
			return convertView;
		}
		public class ListItemView { // 自定义控件集合
			private TextView startAddress;
			private TextView endAddress;
			private TextView time;
			private TextView status;
		}
	}
	protected void findViewById(){
		super.findViewById();
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setImageResource(R.drawable.back);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.my_order);
		mDragListView=(DragListView) findViewById(R.id.dragListView1);
		mEmptyLayout=(LinearLayout) findViewById(R.id.empty_layout);
		// The dialog is built here but its content and button listeners are only set in its
		// onCreate, when it is first shown.
		mDialog = new ManagerBookingDialog(MyOrderActivity.this,R.style.MyDialog);
		// Makes the dialog window span the full screen width while its height wraps the content.
		mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		mBack.setOnClickListener(this);
	}
	private class MyBookingHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message, whatever its type, closes the loading dialog and ends the refresh
			// animation.
			cancle(MyOrderActivity.this);
			mDragListView.onRefreshComplete();
			switch (msg.what) {
			//数据请求成功
			case GET_LOG_SUCCESS:
				MyOrderBean bookingPeerLog=(MyOrderBean) msg.obj;
				//页面数据为空，显示空布局
				if (bookingPeerLog==null || bookingPeerLog.getResults()==null
						|| bookingPeerLog.getResults().size() <= 0) {
					mEmptyLayout.setVisibility(View.VISIBLE);
					mDragListView.setVisibility(View.GONE);
					// Any empty page, including a later one, hides the list and empties the
					// adapter; mAllList itself is left unchanged.
					mListAdapter.vector=new ArrayList<MyOrderBean.Order>();
					mListAdapter.notifyDataSetInvalidated();
					break;
				}
				mEmptyLayout.setVisibility(View.GONE);
				mDragListView.setVisibility(View.VISIBLE);
				// Page 1 takes the returned list object itself; later pages are appended, for
				// example 10 plus 10 gives 20 entries.
				if (pageNo==1) {
					mAllList=bookingPeerLog.getResults();
				}else{
					mAllList.addAll(bookingPeerLog.getResults());
				}
				
				// For example, with totalCount 23, pages of 10, 10 and 3 bring mAllList to 23, so
				// the footer shows the end text and load-more closes; while the sizes differ
				// load-more stays open.
				if (bookingPeerLog.getTotalCount()==mAllList.size()) {
					//已经加载完毕
					mDragListView.setFootText("没有更多订单了");
					mDragListView.onLoadMoreComplete(true);
				}else{
					mDragListView.onLoadMoreComplete(false);
					
				}
				//小于10条也不显示更多
				if (mAllList.size() >= 10) {
					mDragListView.setFooterViewVisible();
				}
				
					mListAdapter.vector=mAllList;
					mListAdapter.notifyDataSetChanged();
				
				break;
				//数据删除，刷新
			case DELECT_SUCCESS:
				// The entry is removed locally and the adapter refreshed, without reloading from
				// the server.
				mAllList.remove(mBookingPeerItem);
				mListAdapter.vector=mAllList;
				mListAdapter.notifyDataSetChanged();
				break;
				//连接失败
			case GET_LOG_FAIL:
				// Empty replies from any of the three callbacks and parse errors end here; only a
				// toast is shown and the list stays as it was.
				Toast.makeText(MyOrderActivity.this, R.string.connect_erro, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Inflates the booking management layout on first show and routes the delete and agreement
	 * buttons to the activity's onClick; the other two views are looked up but get no listener.
	 */
	private class ManagerBookingDialog extends Dialog{
		Context context;

		public ManagerBookingDialog(Context context) {
			super(context);
			this.context=context;
		}
		
		public ManagerBookingDialog(Context context, int theme) {
			super(context, theme);
			this.context=context;
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.manager_booking_pop);
			TextView leaveOne=(TextView) findViewById(R.id.delect);
			TextView leaveTwo=(TextView) findViewById(R.id.to_reach_an_agreement);
			TextView leaveThree=(TextView) findViewById(R.id.three_num);
			TextView leaveOther=(TextView) findViewById(R.id.other_num);
			leaveOne.setOnClickListener(MyOrderActivity.this);
			leaveTwo.setOnClickListener(MyOrderActivity.this);
		}
	}
	
	private class Receiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Heartbeat broadcasts are ignored; for any other action the "receiverString" extra
			// decides, and only "cancelOrder" or "updateOrderList" trigger a reload.
			if (!intent.getAction().equals("org.feng.heart_beat_ACTION")) {
				String receiverString=intent.getExtras().getString("receiverString");
				if ("cancelOrder".equals(receiverString) || ("updateOrderList".equals(receiverString))) {
					//推送取消订单或更新订单列表时重新加载第一页
					pageNo=1;
					HttpClient httpClient=new HttpClient();
					httpClient.myOrder(jobCallback, userInfo.getId(), pageNo, type, Contant.MY_ORDER);
				}
			}
		}
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so the receiver does not outlive the activity.
		unregisterReceiver(mReceiver);
	}
}
