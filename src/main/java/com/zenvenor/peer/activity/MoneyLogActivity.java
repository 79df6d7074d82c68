/*
 * Shows the signed-in user's money log in a pull-to-refresh list that loads more pages as the user
 * scrolls. getLog requests page pageNo of pageSize rows, and jobCallback turns the reply into a
 * Message for GetLogHandler, where all list updates happen. The handler parses the reply's "body"
 * into a MoneyBean, replaces the rows for page 1 or appends them for later pages, and tells the
 * list whether more pages remain. pageNo is shared by all three: refresh resets it to 1, load-more
 * raises it before the request, and a failed load-more lowers it again.
 */
package com.zenvenor.peer.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.MoneyBean;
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

public class MoneyLogActivity extends BaseActivity {

	private ImageView mBack;
	private TextView mTitle;
	private DragListView mListView;
	private ListAdapter mListAdapter;
	/**
	 * Message codes that jobCallback sends to GetLogHandler; an empty reply maps to CONNECT_ERROR.
	 */
	private final static int CONNECT_ERROR = 1;
	private final static int GET_LOG_SUCCESS = 2;
	/**
	 * One-based page number sent with every request, so it must already hold the wanted page when
	 * getLog runs.
	 */
	private int pageNo = 1;
	private int pageSize = 10;
	/**
	 * Built during field setup, so it is bound to the looper of the thread creating the activity,
	 * and handleMessage runs there.
	 */
	private GetLogHandler mHandler =new GetLogHandler();
	/**
	 * All rows loaded so far; page 1 replaces the list and later pages are appended to it.
	 */
	private  ArrayList<MoneyBean.MoneyItem> mAllList = new ArrayList<MoneyBean.MoneyItem>();;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.money_log);
		findViewById();
		// The adapter starts empty and gets its rows only from the handler.
		mListAdapter = new ListAdapter(this, new ArrayList<MoneyBean.MoneyItem>());
		mListView.setAdapter(mListAdapter);
		mListView.setOnRefreshListener(new DragListView.OnRefreshLoadingMoreListener() {
			@Override
			public void onRefresh() {
				pageNo = 1;
				getLog();
			}
			@Override
			public void onLoadMore() {
				// Raised before the request so getLog asks for the next page; if page 2 fails, the
				// handler sets it back to 1.
				pageNo++;
				getLog();
			}
		});
		getLog();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;

			default:
				break;
		}
	}
	
	@Override
	protected void findViewById() {
		super.findViewById();
		mBack = (ImageView) findViewById(R.id.back);
		mTitle = (TextView) findViewById(R.id.title);
		mBack.setImageResource(R.drawable.back);
		mTitle.setText(R.string.money_log);
		mListView = (DragListView) findViewById(R.id.listView1);
		mBack.setOnClickListener(this);
	}
	
	private JobCallback jobCallback = new JobCallback() {

		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg =new Message();
			// A null or empty reply is treated as a connection failure, with no payload.
			if(TextUtils.isEmpty(job.jsonString)){
				msg.what = CONNECT_ERROR;
			}else{
				msg.what = GET_LOG_SUCCESS;
				msg.obj = job.jsonString;
			}
			mHandler.sendMessage(msg);
		}
	};

	private void getLog() {
		// The stored user is read again on every request, and its id selects whose log is fetched.
		UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
		HttpClient httpClient = new HttpClient();
		httpClient.moneyLog(jobCallback, userInfo.getId(), pageNo, pageSize,Contant.MONEY_LOG);
	}
	
	private class GetLogHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The refresh header is reset for every message, whether it reports success or
			// failure.
			mListView.onRefreshComplete();
			switch (msg.what) {
			case CONNECT_ERROR:
				// 加载更多失败：退回页码，下次仍取这一页
				if(pageNo > 1){
					pageNo--;
					mListView.onLoadMoreComplete(false);
				}
				Toast.makeText(MoneyLogActivity.this, R.string.connect_erro, Toast.LENGTH_SHORT).show();
				break;
			case GET_LOG_SUCCESS:
				try {
					JSONObject mJsonObject = Tool.parseFromJson((String)msg.obj);
					if(mJsonObject.has("body")){
						JSONObject body = mJsonObject.getJSONObject("body");
						MoneyBean bean = new Gson().fromJson(body.toString(), MoneyBean.class);
						// Paging ends once the page just loaded is the last one, e.g. totalPage 3
						// and pageNo 3 give onLoadMoreComplete(true).
						if(bean.getTotalPage() == pageNo){
							mListView.onLoadMoreComplete(true);
						}else{
							mListView.onLoadMoreComplete(false);
						}
						// Loading page 1 (first load or pull-to-refresh) drops earlier pages
						// instead of appending to them.
						if(pageNo ==1){
							mAllList = bean.getResult();
						}else{
							mAllList.addAll(bean.getResult());
						}
						// getView serves rows from this position cache, so it is cleared here, or
						// rows would keep showing the old list's data.
						mListAdapter.getHashMap().clear();
						// The adapter and the activity now hold the same list object.
						mListAdapter.vector = mAllList;
						mListAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
				}
			default:
				break;
			}
		}
	}
	
	private class ListAdapter extends BaseAdapter {
		
		/**
		 * Holds the row's text views; it is attached to the row as its tag.
		 */
		public class ListItemView { // 自定义控件集合
			TextView cardNo;
			TextView date;
			TextView money;
			TextView status;
		}

		private LayoutInflater listContainer;
		/**
		 * Caches each row view by list position; cleared by the handler whenever the data changes.
		 */
		HashMap<Integer, View> hashMap = new HashMap<Integer, View>();

		public HashMap<Integer, View> getHashMap() {
			return hashMap;
		}

		public void setHashMap(HashMap<Integer, View> hashMap) {
			this.hashMap = hashMap;
		}

		private ArrayList<MoneyBean.MoneyItem> vector;
		private Context context;

		public ListAdapter(Context context, ArrayList<MoneyBean.MoneyItem> objects) {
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

		public View getView(final int position, View convertView, final ViewGroup parent) {
			// Looks up the cached view by position instead of using convertView, and fills in a
			// row only when it is first inflated for that position.
			View v=hashMap.get(position);
			ListItemView listItemView = new ListItemView();
			if (v == null) {
				v = listContainer.inflate(R.layout.money_log_item, null);
				
				listItemView.cardNo = (TextView) v.findViewById(R.id.card_num);
				listItemView.date = (TextView) v.findViewById(R.id.date);
				listItemView.money = (TextView) v.findViewById(R.id.money);
				v.setTag(listItemView);
				
				MoneyBean.MoneyItem item = vector.get(position);
				listItemView.cardNo.setText(item.getPhone());
				SimpleDateFormat df = new SimpleDateFormat("yyy-MM-dd");
				listItemView.date.setText(df.format(item.getCreate_date()));
				// The amount is shown with 元 appended, e.g. 50 becomes "50元".
				listItemView.money.setText(item.getAmount()+"元");
				
				if (!hashMap.containsKey(position)) {
					hashMap.put(position, v);
				}
			} else {
				listItemView = (ListItemView) v.getTag();
			}
			
				
			return v;
		}

	}
}
