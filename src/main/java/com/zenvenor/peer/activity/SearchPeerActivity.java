/*
 * Shows a paged, pull-to-refresh list of peer trip postings, found either by a keyword or by an
 * advanced search that AdvancedSearchActivity runs and hands back. onCreate and the user actions
 * set the shared state (pageNo, searchBy, isAdvancedSearch, isNeedClear) and then call getData.
 * getData sends the request through HttpClient with jobCallback. The callback parses the reply
 * into a BookingPeerLog and posts it to SearchPeerHandler, which updates mAllList and the
 * ListAdapter on the UI thread. Keyword searches are also saved as a comma-separated history in
 * SharedPreferences, and that history feeds the autocomplete dropdown.
 */
package com.zenvenor.peer.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.BookingPeerLog;
import com.zenvenor.peer.bean.BookingPeerLog.BookingPeerItem;
import com.zenvenor.peer.bean.City;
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

/**
 * 搜索同行
 */
public class SearchPeerActivity extends BaseActivity {
	/**
	 * These two codes are the only values jobCallback sends to SearchPeerHandler. Any other value
	 * falls through to the handler's default branch.
	 */
	private static final int GET_LOG_SUCCESS = 1;// 获得同行log成功
	private static final int GET_LOG_FAIL = 2;// 获得同行log失败
	private ImageView mSearchImg;// 搜索标签
	private ImageView mBack;// 返回标签
	private TextView mTitle;// title
	private SearchPeerHandler mHandler = new SearchPeerHandler();
	/**
	 * pageNo is 1-based and is shared by refresh, load-more, keyword search and advanced search.
	 * Every new search sets it to 1 before calling getData. The handler reads it to decide whether
	 * a reply replaces the list or extends it.
	 */
	private int pageNo = 1;// 页码
	/**
	 * pageSize is sent only with keyword searches. It is also used to recompute pageNo after a
	 * failed request.
	 */
	private int pageSize = 10;// 页面大小
	/**
	 * After each reply, this is the list the adapter shows. On page 1 it becomes the reply's own
	 * result list; on later pages the reply's items are appended to it.
	 */
	private ArrayList<BookingPeerItem> mAllList = new ArrayList<BookingPeerItem>();// 全部同行的数据
	private DragListView mDragListView;// 下拉列表
	private ListAdapter mListAdapter;// 列表适配器
	/**
	 * An empty searchBy makes getData send an unfiltered keyword search.
	 */
	private String searchBy = "";
	private boolean isAdvancedSearch;// 是否是高级搜索
	private String mSearchTime;// 查询的时间
	private City mStartCity;// 起始城市
	private City mEndCity;// 终点城市
	private RelativeLayout mSearchLayout;// 输入框的布局
	private ImageView mSearchImageView;// 搜索按钮
	private AutoCompleteTextView mEditText;// 输入框
	private ArrayAdapter<String> arr_adapter;

	/**
	 * This is set when the text box is emptied. The next successful reply clears mAllList before
	 * using its items, then resets the flag.
	 */
	private boolean isNeedClear = false;// 是否需要清空列表

	private JobCallback jobCallback = new JobCallback() {

		@Override
		public void asyncJobForResult(BaseJob job) {
			// The job reply reaches the UI only through mHandler. An empty reply, or one that fails
			// to parse, is reported as GET_LOG_FAIL.
			Message msg = new Message();
			if (TextUtils.isEmpty(job.jsonString)) {
				msg.what = GET_LOG_FAIL;
			} else {
				msg.what = GET_LOG_SUCCESS;
				JSONObject object = Tool.parseFromJson(job.jsonString);
				JSONObject body;
				try {
					// The items sit under the "body" key. A missing key or a Gson failure lands in
					// the catch and is reported as GET_LOG_FAIL.
					body = object.getJSONObject("body");
					BookingPeerLog bookingPeerLog = new Gson().fromJson(
							body.toString(), BookingPeerLog.class);
					msg.obj = bookingPeerLog;
				} catch (Exception e) {
					msg.what = GET_LOG_FAIL;
				}

			}
			mHandler.sendMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_peer);
		findViewById();

		mListAdapter = new ListAdapter(this, new ArrayList<BookingPeerItem>());
		mDragListView.setAdapter(mListAdapter);
		// The footer stays hidden until a reply fills the list with at least 10 items.
		mDragListView.hintFooterView();
		// The handler closes this dialog when any reply arrives, success or failure.
		show(SearchPeerActivity.this, "搜索中...");
		getData();

		// Refresh restarts at page 1 and load-more asks for the next page. Both repeat whichever
		// mode, keyword or advanced, getData currently selects.
		mDragListView.setOnRefreshListener(new DragListView.OnRefreshLoadingMoreListener() {

			@Override
			public void onRefresh() {
				pageNo = 1;
				getData();
			}

			@Override
			public void onLoadMore() {
				pageNo++;
				getData();
			}
		});

		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Clearing the box drops the keyword and fetches the unfiltered list from page 1.
				if (TextUtils.isEmpty(s.toString().trim())) {
					searchBy = "";
					pageNo = 1;
					if (mAllList != null) {
						isNeedClear = true;
					}
					getData();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		SharedPreferences sharedPreferences = this.getSharedPreferences(
				"search_history", Context.MODE_PRIVATE);
		String pre_history = sharedPreferences.getString("history",
				"");
		// The history string is written by save(). Splitting it gives the dropdown entries in the
		// order they were saved.
		String[] history_arr = pre_history.split(",");

		arr_adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, history_arr);
		// 历史记录最多显示50条
		if(history_arr.length > 50){
			String[] newArrays = new String[50];
			System.arraycopy(history_arr, 0, newArrays, 0, 50);
			arr_adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_dropdown_item_1line, newArrays);
		}
		mEditText.setAdapter(arr_adapter);
		mEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			@SuppressLint("NewApi")
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(arg1.getWindowToken(), 0);

				show(SearchPeerActivity.this, "搜索中...");
				// Picking a history entry runs the same keyword search as the search button. It
				// does not call save(), because the entry already comes from the stored history.
				searchBy = arr_adapter.getItem(arg2);
				isAdvancedSearch = false;
				pageNo = 1;
				getData();
			}
		});

	}
    
	/**
	 * Appends the box text plus a comma to the stored history. For example, "上海,北京," with the text
	 * "广州" becomes "上海,北京,广州,". Nothing is written if the old string already contains the text
	 * followed by a comma. The text is not trimmed here.
	 */
	public void save()
	{
		String text=mEditText.getText().toString();
		SharedPreferences mysp=getSharedPreferences("search_history", MODE_PRIVATE);
		String old_text=mysp.getString("history", "");
		StringBuilder builder=new StringBuilder(old_text);
		builder.append(text+",");
		//利用我们保存下来的历史纪录和新输入的文本,然后用StringBuilder拼接成新的字符串"输入过的文本1,输入过的文本2,"
		if(!old_text.contains(text+","))
		{
			//把上面的字符串保存成"历史"文件
			//利用mysp继续得到历史文件的编辑器对象
			SharedPreferences.Editor myeditor=mysp.edit();
			myeditor.putString("history", builder.toString());
			//最后一定一定要提交,之前都是弄好数据
			myeditor.commit();
		}
	}

	private void getData() {
		// A request is sent only when a user row exists. The user's type goes to the server with
		// either kind of search.
		UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
		if (userInfo != null) {
			HttpClient httpClient = new HttpClient();
			// Once an advanced search has returned, this stays true until a keyword search. Refresh
			// and load-more then repeat the advanced query at pageNo. mStartCity and mEndCity must
			// already have been set by onActivityResult.
			if (isAdvancedSearch) {
				httpClient.advancedSearch(
						jobCallback,
						mStartCity.getLat(),
						mStartCity.getLon(),
						mEndCity.getLat(),
						mEndCity.getLon(),
						pageNo,
						mSearchTime,
						userInfo.getType(),
						mStartCity.getAddress(),
						mEndCity.getAddress(),
						Contant.ADVANCED_SEARCH);
			} else {
				httpClient
						.searchPeer(
								jobCallback,
								searchBy,
								pageNo,
								pageSize,
								mLocation.getCity(),
								mLocation.getLongitude(),
								mLocation.getLatitude(),
								userInfo.getType(),
								Contant.SEARCH_PEER);
			}

		}
	}

	/**
	 * The top-right image opens AdvancedSearchActivity with request code 1, which onActivityResult
	 * checks. The search button needs non-empty trimmed text before it starts a keyword search
	 * from page 1.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.top_right_img:
			Intent intent = new Intent();
			intent.setClass(this, AdvancedSearchActivity.class);
			startActivityForResult(intent, 1);

			break;
		case R.id.search:
			String string = mEditText.getText().toString().trim();
			if (TextUtils.isEmpty(string)) {
				Toast.makeText(this, "请输入终点", Toast.LENGTH_SHORT).show();
			} else {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

				show(SearchPeerActivity.this, "搜索中...");
				searchBy = string;
				isAdvancedSearch = false;
				pageNo = 1;
				getData();
				// save() runs after the request has been started, and it stores the untrimmed box
				// text.
				save();
			}
			break;
		}

	}

	@Override
	protected void findViewById() {
		super.findViewById();
		mBack = (ImageView) findViewById(R.id.back);
		mTitle = (TextView) findViewById(R.id.title);
		mBack.setImageResource(R.drawable.back);
		mSearchImg = (ImageView) findViewById(R.id.top_right_img);
		mSearchImg.setImageResource(R.drawable.search_bt);
		UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
		if (userInfo.getType().equals("driver")) {
			mTitle.setText("找乘客");
		} else {
			mTitle.setText("找车主");
		}
		mSearchLayout = (RelativeLayout) findViewById(R.id.search_layout);
		mDragListView = (DragListView) findViewById(R.id.dragListView1);
		mSearchImageView = (ImageView) findViewById(R.id.search);
		mEditText = (AutoCompleteTextView) findViewById(R.id.editText1);

		mBack.setOnClickListener(this);
		mSearchImageView.setOnClickListener(this);
		mSearchImg.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 for request 1 is handled. The advanced search screen passes its first
		// page as "obj", plus the two cities and the time, which getData reuses for refresh and
		// load-more. The list is shown here directly, without going through the handler.
		if (requestCode == 1 && resultCode == 1) {
			isAdvancedSearch = true;
			BookingPeerLog bookingPeerLog = (BookingPeerLog) data.getExtras()
					.get("obj");
			mStartCity = (City) data.getExtras().get("startCity");
			mEndCity = (City) data.getExtras().get("endCity");
			mSearchTime = data.getExtras().getString("time");
			// 高级搜索的结果是第1页，加载更多接在它后面
			pageNo = 1;
			mAllList = bookingPeerLog.getResult();
			mListAdapter = new ListAdapter(SearchPeerActivity.this, mAllList);
			mDragListView.setAdapter(mListAdapter);
			// With fewer than 10 items, for example 7, the load-more footer is hidden.
			if (bookingPeerLog.getResult().size() < 10) {
				mDragListView.hintFooterView();
			}
		}
	}

	private class SearchPeerHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// This runs before the switch, so every reply, failures included, ends the load-more
			// and refresh states and closes the "搜索中..." dialog.
			mDragListView.onLoadMoreComplete(false);
			mDragListView.onRefreshComplete();
			cancle(SearchPeerActivity.this);
			switch (msg.what) {
			case GET_LOG_SUCCESS:
				if (isNeedClear) {
					isNeedClear = !isNeedClear;
					mAllList.clear();
				}
				BookingPeerLog bookingPeerLog = (BookingPeerLog) msg.obj;
				// An empty reply on page 2 or later only marks load-more as finished and keeps the
				// rows already shown. On page 1 it shows a toast and installs an empty adapter.
				if (bookingPeerLog == null || bookingPeerLog.getResult() == null
						|| bookingPeerLog.getResult().size() <= 0) {
					// 加载更多没有更多了：已显示的列表保留
					if (pageNo > 1) {
						mDragListView.onLoadMoreComplete(true);
						break;
					}
					// 没有同行信息
					Toast.makeText(SearchPeerActivity.this, "没有同行信息",
							Toast.LENGTH_SHORT).show();
					mListAdapter = new ListAdapter(SearchPeerActivity.this,
							new ArrayList<BookingPeerItem>());
					mDragListView.setAdapter(mListAdapter);
					mDragListView.hintFooterView();
					return;
				}
				// Page 1 replaces the list and installs a new adapter. Later pages append to
				// mAllList and refresh the existing adapter in place.
				if (pageNo == 1) {
					mAllList = bookingPeerLog.getResult();
				} else {
					mAllList.addAll(bookingPeerLog.getResult());
				}
				if (pageNo == 1) {
					mListAdapter = new ListAdapter(SearchPeerActivity.this,
							mAllList);
					mDragListView.setAdapter(mListAdapter);// 画列表
				} else {
					// 刷新列表
					mListAdapter.vector = mAllList;

					mListAdapter.notifyDataSetChanged();
				}
				// When the page just loaded equals totalPage (for example, page 3 of 3), load-more
				// is marked finished; otherwise it stays open.
				if (bookingPeerLog.getTotalPage() == pageNo) {
					mDragListView.onLoadMoreComplete(true);
				} else {
					mDragListView.onLoadMoreComplete(false);
				}
				mDragListView.onRefreshComplete();

				// The footer is shown only once at least 10 items are listed, which matches the
				// hidden footer set in onCreate.
				if (mAllList.size() >= 10) {
					mDragListView.setFooterViewVisible();
				}
				break;
			case GET_LOG_FAIL:
				// 网络连接错误：页码回到已显示的页数，下次加载更多接着请求下一页
				pageNo = Math.max(1, (mAllList.size() + pageSize - 1) / pageSize);
				Toast.makeText(SearchPeerActivity.this, R.string.connect_erro,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Builds one row per BookingPeerItem. The handler swaps the vector field directly and then
	 * calls notifyDataSetChanged.
	 */
	private class ListAdapter extends BaseAdapter {
		private LayoutInflater listContainer; // 视图容器
		private ArrayList<BookingPeerItem> vector; // 列表数据
		/**
		 * Holds the first view returned for each position. Later calls for the same position leave
		 * the entry unchanged.
		 */
		HashMap<Integer, View> hashMap = new HashMap<Integer, View>();
		private Context context;// 运行上下文

		public HashMap<Integer, View> getHashMap() {
			return hashMap;
		}

		public void setHashMap(HashMap<Integer, View> hashMap) {
			this.hashMap = hashMap;
		}

		// 实例化一个构造方法
		public ListAdapter(Context context, ArrayList<BookingPeerItem> vector) {
			this.context = context;
			listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
			this.vector = vector;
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

		// 得到一个视图
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated and tagged with its ListItemView. A recycled row reuses the
			// tagged holder, so findViewById runs only once per row.
			ListItemView listItemView = new ListItemView();
			if (convertView == null) {
				convertView = listContainer.inflate(R.layout.search_peer_item, null);

				listItemView.startAddress = (TextView) convertView
						.findViewById(R.id.start_address);
				listItemView.endAddress = (TextView) convertView
						.findViewById(R.id.end_address);
				listItemView.agreePeerIcon = (ImageView) convertView
						.findViewById(R.id.agree_peer_icon);
				listItemView.time = (TextView) convertView.findViewById(R.id.time);
				listItemView.takeNumber = (TextView) convertView
						.findViewById(R.id.take_number);
				listItemView.pay = (TextView) convertView.findViewById(R.id.pay);
				listItemView.remark = (TextView) convertView
						.findViewById(R.id.remark);
				listItemView.mHeadImg = (ImageView) convertView
						.findViewById(R.id.head_img);
				listItemView.mPrice = (TextView) convertView
						.findViewById(R.id.price);

				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}
			BookingPeerItem bookingPeerItem = vector.get(position);
			listItemView.startAddress.setText(bookingPeerItem.getStartName());
			listItemView.endAddress.setText(bookingPeerItem.getEndName());

			// 随后得到时间
			SimpleDateFormat df = new SimpleDateFormat("MM月dd号  HH:mm");
			// Without a cycle description, create_date is parsed as a millisecond timestamp and
			// formatted as month, day and time. Otherwise the cycle text is shown after passing
			// through Tool.ToDBC.
			if (TextUtils.isEmpty(bookingPeerItem.getCycleDes())) {
				listItemView.time.setText("出发时间:"
						+ df.format(Long.valueOf(bookingPeerItem.getCreate_date())));
			} else {

				listItemView.time.setText(Tool.ToDBC("出发时间:" + bookingPeerItem.getCycleDes()));
			}

			if (!TextUtils.isEmpty(bookingPeerItem.getRemark())) {
				listItemView.remark.setText("备注：" + bookingPeerItem.getRemark());
			} else {
				listItemView.remark.setText("");
			}
			// 随后得到乘客人数
			if (bookingPeerItem.getRole().equals("driver")) {
				listItemView.mHeadImg.setImageResource(R.drawable.heand_img_driver);
				listItemView.takeNumber.setText(getString(R.string.provide_seat3,
						Integer.valueOf(bookingPeerItem.getSeat())));
			} else {
				listItemView.takeNumber.setText(getString(R.string.take_number2,
						Integer.valueOf(bookingPeerItem.getSeat())));
				listItemView.mHeadImg
						.setImageResource(R.drawable.head_img_passenger);
			}

			// 随后得到支付方式
			if (bookingPeerItem.getCost() == -1) {
				listItemView.pay.setText(R.string.pay_type_other);
				listItemView.mPrice.setVisibility(View.GONE);
			} else if (bookingPeerItem.getCost() == 0
					&& bookingPeerItem.getRole().equals("driver")) {
				// 车主返点
				listItemView.pay.setText("");
				listItemView.mPrice.setVisibility(View.VISIBLE);
			} else {
				listItemView.mPrice.setVisibility(View.GONE);
				listItemView.pay.setText(getString(R.string.pay2,
						Double.valueOf(bookingPeerItem.getCost())));
			}
			// The listener is set on every call because a recycled row may now show a different
			// position, and the listener captures that position.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(SearchPeerActivity.this,
							SearchPeerDetailActivity.class);
					// The item is passed as a Serializable extra under "obj".
					intent.putExtra("obj", vector.get(position));
					startActivity(intent);
				}
			});

			if (!hashMap.containsKey(position)) {
				hashMap.put(position, convertView);
			}

			return convertView;
		}

		/**
		 * Holds the child views of one row, looked up once when the row is inflated.
		 */
		public class ListItemView { // 自定义控件集合
			private TextView startAddress;// 起始地址
			private TextView endAddress;// 结束地址
			private ImageView agreePeerIcon;// 同行图标
			private TextView time;// 出发时间
			private TextView takeNumber;// 乘客人数
			private TextView pay;// 支付类型
			private TextView remark;// 备注
			private ImageView mHeadImg;// 车主标识
			private TextView mPrice;// 返点标识

		}

	}
}
