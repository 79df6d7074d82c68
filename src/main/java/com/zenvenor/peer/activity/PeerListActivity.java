/*
 * Shows a paged, pull-to-refresh list of the peers of one booking item, which arrives in the
 * launching intent under "item". onCreate wires up the views and sends the first request. A
 * refresh resets pageNo to 1 and a load-more increments it before calling request. jobCallback
 * turns each server reply into a Message for PeerListHandler, which updates the list and footer.
 * pageNo is shared by the listeners, request and the handler: the handler uses it to decide
 * whether to replace or append rows, and steps it back when a load-more fails. ListAdapter draws
 * each row and opens a detail screen when a row is tapped.
 */
package com.zenvenor.peer.activity;

import android.content.Context;
import android.content.Intent;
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
import com.zenvenor.peer.bean.BookingPeerLog.BookingPeerItem;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.myview.DragListView;
import com.zenvenor.peer.myview.DragListView.OnRefreshLoadingMoreListener;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.Tool;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 
 *  同行列表
 */
public class PeerListActivity extends BaseActivity
{

	/**
	 * The item whose appointId picks the peers to fetch and whose role picks the title and empty
	 * texts.
	 */
	private BookingPeerItem mBookingPeerItem;
	private DragListView mDragListView;
	private ImageView mBack;
	private TextView mTitle;
	/**
	 * Rows collected across pages. Page 1 replaces this with the result list itself and later
	 * pages append to that same list, so after any success it is the same object as the adapter's
	 * vector.
	 */
	private ArrayList<BookingPeerItem> mAllList = new ArrayList<BookingPeerItem>();
	private ListAdapter mListAdapter;
	/**
	 * The 1-based page being requested; the listeners change it before the request is sent, not
	 * after the reply arrives.
	 */
	private int pageNo = 1;
	private int pageSize = 10;
	private LinearLayout mEmptyLayout;
	private TextView mEmptyTextView;
	private PeerListHandler mHandler = new PeerListHandler();
	private static final int GET_LOG_SUCCESS = 1;
	private static final int GET_LOG_FAIL = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.peer_list);
		// Must run before findViewById below, which reads this item's role to set the titles.
		mBookingPeerItem = (BookingPeerItem) getIntent().getExtras().get("item");
		findViewById();
		show(this, getString(R.string.loading));
		mListAdapter = new ListAdapter(this, new ArrayList<BookingPeerItem>());
		mDragListView.setAdapter(mListAdapter);
		// The footer stays hidden until at least 10 rows are loaded, when the handler shows it.
		mDragListView.hintFooterView();
		
		request();
		
		mDragListView.setOnRefreshListener(new OnRefreshLoadingMoreListener()
		{
			@Override
			public void onRefresh()
			{
				// Going back to page 1 makes the handler replace the rows instead of appending to
				// them.
				pageNo = 1;
				request();
			}
			
			
			@Override
			public void onLoadMore()
			{
				// Incremented optimistically; a failed reply decrements it again in the handler.
				pageNo++;
				request();
			}
		});
	}
	
	
	/**
	 * Reads the stored user on every call and sends the appointId, user id, pageNo and pageSize;
	 * the reply comes back through jobCallback.
	 */
	private void request()
	{
		HttpClient httpClient = new HttpClient();
		UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
		httpClient.viewPeerList(jobCallback, mBookingPeerItem.getAppointId(), userInfo.getId(), pageNo, pageSize, Contant.VIEW_PEER_LIST);
	}
	
	private JobCallback jobCallback = new JobCallback()
	{
		@Override
		public void asyncJobForResult( BaseJob job )
		{
			// An empty reply becomes GET_LOG_FAIL. Any other reply becomes GET_LOG_SUCCESS even if
			// reading "body" or the Gson conversion throws; in that case msg.obj stays null and
			// the handler treats it like an empty result.
			Message msg = new Message();
			if (TextUtils.isEmpty(job.jsonString))
			{
				msg.what = GET_LOG_FAIL;
			}
			else
			{
				msg.what = GET_LOG_SUCCESS;
				JSONObject object = Tool.parseFromJson(job.jsonString);
				try
				{
					JSONObject body = object.getJSONObject("body");
					BookingPeerLog bookingPeerLog = new Gson().fromJson(body.toString(), BookingPeerLog.class);
					msg.obj = bookingPeerLog;
				}
				catch (Exception e)
				{
				}
				
			}
			mHandler.sendMessage(msg);
		}
	};

	@Override
	public void onClick( View v )
	{
		super.onClick(v);
		switch (v.getId())
		{
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void findViewById()
	{
		super.findViewById();
		
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setImageResource(R.drawable.back);
		
		mTitle = (TextView) findViewById(R.id.title);
		mEmptyTextView = (TextView) findViewById(R.id.empty_text);
		mEmptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
		mDragListView = (DragListView) findViewById(R.id.dragListView1);
		
		PeerDBHelper.getInstance(this).selectUserInfo();
		
		// A driver's booking lists fellow passengers, while any other role lists fellow vehicles,
		// for both the title and the empty text.
		if (mBookingPeerItem.getRole().equals("driver"))
		{
			mTitle.setText("同行乘客");
			mEmptyTextView.setText("暂无同行乘客");
		}
		else
		{
			mTitle.setText("同行车辆");
			mEmptyTextView.setText("暂无同行车辆");
		}
		
		mBack.setOnClickListener(this);
	}
	
	
	private class PeerListHandler extends Handler
	{
		@Override
		public void handleMessage( Message msg )
		{
			super.handleMessage(msg);
			// Runs for every message, success or failure, so the loading dialog and the refresh
			// indicator always end.
			cancle(PeerListActivity.this);
			mDragListView.onRefreshComplete();
			
			switch (msg.what)
			{
			case GET_LOG_SUCCESS:
				BookingPeerLog bookingPeerLog = (BookingPeerLog) msg.obj;
				// A null log, a null result or an empty result shows the empty layout and clears
				// the adapter on the first page; an empty later page keeps the rows already loaded.
				if (bookingPeerLog == null || bookingPeerLog.getResult() == null || bookingPeerLog.getResult().size() <= 0)
				{
					if (pageNo > 1)
					{
						// Passes the same flag used when the last page is reached.
						mDragListView.onLoadMoreComplete(true);
						break;
					}
					mEmptyLayout.setVisibility(View.VISIBLE);
					mDragListView.setVisibility(View.GONE);
					mListAdapter.vector = new ArrayList<BookingPeerItem>();
					mListAdapter.notifyDataSetInvalidated();
				}
				else
				{
					mEmptyLayout.setVisibility(View.GONE);
					mDragListView.setVisibility(View.VISIBLE);
					if (pageNo == 1)
					{
						mAllList = bookingPeerLog.getResult();
					}
					else
					{
						mAllList.addAll(bookingPeerLog.getResult());
					}
					
					// Exact match against the page count: with totalPage 3, pages 1 and 2 pass
					// false and page 3 passes true.
					if (bookingPeerLog.getTotalPage() == pageNo)
					{
						mDragListView.onLoadMoreComplete(true);
					}
					else
					{
						mDragListView.onLoadMoreComplete(false);
					}
					
					// Ten rows equals one full page at pageSize 10. Nothing in this handler hides
					// the footer again once it is shown.
					if(mAllList.size()>=10)
					{
						mDragListView.setFooterViewVisible();
					}
					
					mListAdapter.vector = mAllList;
					mListAdapter.notifyDataSetChanged();
				}
				break;
			case GET_LOG_FAIL:
				// 加载更多失败：页码退回，底部恢复可点，下次仍加载这一页
				if (pageNo > 1)
				{
					pageNo--;
					mDragListView.onLoadMoreComplete(false);
				}
				// Shown for first-page failures too; rows already displayed stay as they are.
				Toast.makeText(PeerListActivity.this, R.string.connect_erro, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
		
	}
	
	private class ListAdapter extends BaseAdapter
	{
		
		/**
		 * The handler assigns this reference directly, and getCount and getView read whatever list
		 * it currently points to.
		 */
		private ArrayList<BookingPeerItem> vector;
		
		private LayoutInflater listContainer; // 视图容器
		
		public class ListItemView
		{ // 自定义控件集合
			private TextView startAddress;
			private TextView endAddress;
			private TextView time;
			private TextView takeNumber;
			private TextView pay;
			private TextView remark;
			private ImageView mHeadImg;
			private ImageView agreePeerIcon;
			
		}
		
		/**
		 * Keeps the first view returned for each position. Entries are not replaced when the list
		 * recycles a view for a different position.
		 */
		HashMap<Integer, View> hashMap = new HashMap<Integer, View>();
		
		private Context context;
		
		public ListAdapter(Context context, ArrayList<BookingPeerItem> vector)
		{
			this.context = context;
			listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
			this.vector = vector;
			
		}
		
		
		public HashMap<Integer, View> getHashMap()
		{
			return hashMap;
		}
		
		
		public void setHashMap( HashMap<Integer, View> hashMap )
		{
			this.hashMap = hashMap;
		}
		
		
		public int getCount()
		{
			return vector.size(); // 返回数组的长度
		}
		
		
		public Object getItem( int arg0 )
		{
			return vector.get(arg0);
		}
		
		
		public long getItemId( int arg0 )
		{
			return arg0;
		}
		
		
		/**
		 * A newly inflated row gets a fresh ListItemView stored as its tag, while a recycled row
		 * reuses its tag. Every field is then rebound from vector so that no old data remains.
		 */
		public View getView( final int position, View convertView, ViewGroup parent )
		{
			// 自定义视图
			ListItemView listItemView = new ListItemView();
			
			if (convertView == null)
			{
				convertView = listContainer.inflate(R.layout.search_peer_item, null);
				listItemView.startAddress = (TextView) convertView.findViewById(R.id.start_address);
				listItemView.endAddress = (TextView) convertView.findViewById(R.id.end_address);
				listItemView.agreePeerIcon = (ImageView) convertView.findViewById(R.id.agree_peer_icon);
				listItemView.time = (TextView) convertView.findViewById(R.id.time);
				listItemView.takeNumber = (TextView) convertView.findViewById(R.id.take_number);
				listItemView.pay = (TextView) convertView.findViewById(R.id.pay);
				listItemView.remark = (TextView) convertView.findViewById(R.id.remark);
				
				listItemView.mHeadImg = (ImageView) convertView.findViewById(R.id.head_img);
				
				// 设置控件集到convertView
				convertView.setTag(listItemView);
				
			}
			else
			{
				listItemView = (ListItemView) convertView.getTag();
			}
			
			BookingPeerItem bookingPeerItem = vector.get(position);
			
			listItemView.startAddress.setText(bookingPeerItem.getStartName());
			listItemView.endAddress.setText(bookingPeerItem.getEndName());
			SimpleDateFormat df;
			df = new SimpleDateFormat("MM月dd号  HH:mm");
			// With no cycle description, create_date is parsed with Long.valueOf and formatted as
			// epoch milliseconds in month, day, hour and minute form. Otherwise the cycle
			// description is shown after passing through Tool.ToDBC.
			if (TextUtils.isEmpty(bookingPeerItem.getCycleDes()))
			{
				listItemView.time.setText("出发时间:" + df.format(Long.valueOf(bookingPeerItem.getCreate_date())));
			}
			else
			{
				
				listItemView.time.setText(Tool.ToDBC("出发时间:" + bookingPeerItem.getCycleDes()));
			}
			
			if (!TextUtils.isEmpty(bookingPeerItem.getRemark()))
			{
				listItemView.remark.setText("备注：" + bookingPeerItem.getRemark());
			}
			else
			{
				// 复用的视图需清除上一条的备注
				listItemView.remark.setText("");
			}
			// A driver row shows the seats offered, and any other role shows the seats taken, each
			// with its own head image.
			if (bookingPeerItem.getRole().equals("driver"))
			{
				listItemView.mHeadImg.setImageResource(R.drawable.heand_img_driver);
				listItemView.takeNumber.setText(getString(R.string.provide_seat3, bookingPeerItem.getSeat()));
			}
			else
			{
				listItemView.takeNumber.setText(getString(R.string.take_number2, bookingPeerItem.getSeat()));
				listItemView.mHeadImg.setImageResource(R.drawable.head_img_passenger);
			}
			
			// A cost of -1 shows the other payment type text instead of an amount.
			if (bookingPeerItem.getCost() == -1)
			{
				listItemView.pay.setText(R.string.pay_type_other);
			}
			else
			{
				listItemView.pay.setText(getString(R.string.pay2, bookingPeerItem.getCost()));
			}
			
			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick( View arg0 )
				{
					Intent intent = new Intent();
					intent.setClass(PeerListActivity.this, SearchPeerDetailActivity.class);
					// Reads vector when the row is clicked, so it opens whatever item sits at this
					// position in the list current at that moment.
					intent.putExtra("obj", vector.get(position));
					startActivity(intent);
				}
			});
			
			
			if (!hashMap.containsKey(position))
			{
				hashMap.put(position, convertView);
			}
			return convertView;
		}
	}
	
}
