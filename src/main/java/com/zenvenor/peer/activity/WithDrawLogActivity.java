/*
 * Lists withdrawal records page by page in a pull-to-refresh list. Refresh resets pageNo to 1 and
 * load-more increments it; both call getLog, whose asynchronous reply the callback turns into a
 * message for GetLogHandler. The handler parses the "body" object, tells the list whether the last
 * page was reached, replaces or extends mAllList depending on pageNo, and hands that list to the
 * adapter. The adapter builds one row per position and caches it in a map that the handler clears
 * whenever new data arrives.
 */
package com.zenvenor.peer.activity;

import android.annotation.SuppressLint;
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
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.bean.WithdrawLogBean;
import com.zenvenor.peer.bean.WithdrawLogBean.WithdrawItem;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.myview.DragListView;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.Tool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 提现明细
 * 
 */
@SuppressLint("UseSparseArrays")
public class WithDrawLogActivity extends BaseActivity {
	/**
	 * One-based page counter, shared by the listeners, getLog and the handler; a reply is
	 * interpreted against whatever value pageNo holds when it is handled.
	 */
	private int pageNo = 1;
	private int pageSize = 10;
	private DragListView mListView;
	private ImageView mBack;
	private TextView mTitle;
	private GetLogHandler mHandler = new GetLogHandler();
	private ArrayList<WithdrawItem> mAllList = new ArrayList<WithdrawItem>();
	private ListAdapter mListAdapter;
	private static final int CONNECT_ERROR = 1;
	private static final int GET_LOG_SUCCESS = 2;

	private JobCallback jobCallback = new JobCallback() {
		@Override
		public void asyncJobForResult(BaseJob job) {
			Message message = new Message();
			// A null or empty reply is reported as a connection error; any other text goes on to
			// be parsed.
			if (TextUtils.isEmpty(job.jsonString)) {
				message.what = CONNECT_ERROR;
			} else {
				message.what = GET_LOG_SUCCESS;
				message.obj = job.jsonString;
			}
			mHandler.sendMessage(message);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.money_log);
		findViewById();
		mListView
				.setOnRefreshListener(new DragListView.OnRefreshLoadingMoreListener() {

					@Override
					public void onRefresh() {
						pageNo = 1;
						getLog();
					}

					@Override
					public void onLoadMore() {
						pageNo = pageNo + 1;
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
		}
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		mBack = (ImageView) findViewById(R.id.back);
		mTitle = (TextView) findViewById(R.id.title);
		mBack.setImageResource(R.drawable.back);
		mTitle.setText(R.string.get_money_log);
		mListView = (DragListView) findViewById(R.id.listView1);
		mBack.setOnClickListener(this);

	}

	/**
	 * Requests page pageNo with a fixed page size of 10 for the stored user.
	 */
	private void getLog() {
		UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
		HttpClient httpClient = new HttpClient();
		httpClient.moneyLog(jobCallback, userInfo.getId(), pageNo, pageSize,
				Contant.WITHDRAW_LOG);
	}

	private class GetLogHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Called for every message, errors included, so the refresh indicator stops either
			// way.
			mListView.onRefreshComplete();
			switch (msg.what) {
			case CONNECT_ERROR:
				Toast.makeText(WithDrawLogActivity.this, R.string.connect_erro,
						Toast.LENGTH_SHORT).show();
				break;
			case GET_LOG_SUCCESS:
				try {
					JSONObject json = Tool.parseFromJson((String) msg.obj);

					if (json.has("body")) {
						JSONObject body = json.getJSONObject("body");
						WithdrawLogBean moneyBean = new WithdrawLogBean();
						moneyBean = moneyBean.parseFromJson(body);
						// True only when the page just loaded is the last one: with totalPage 3,
						// loading page 3 passes true and page 2 passes false.
						if (moneyBean.getTotalPage() == pageNo) {
							mListView.onLoadMoreComplete(true);
						} else {
							mListView.onLoadMoreComplete(false);
						}
						// Page 1 replaces the whole list, so a refresh drops older rows; later
						// pages append. For example, refreshing after three loaded pages leaves
						// only the first ten records.
						if (pageNo == 1) {
							mAllList = moneyBean.getResult();
						} else {
							mAllList.addAll(moneyBean.getResult());
						}
						if (mListAdapter == null) {
							mListAdapter = new ListAdapter(
									WithDrawLogActivity.this, mAllList);
							mListView.setAdapter(mListAdapter);
						} else {
							// Rows are cached by position, so the cache must be emptied before new
							// data is shown; otherwise positions would keep showing rows built
							// from the old records.
							mListAdapter.getHashMap().clear();
							mListAdapter.vector = mAllList;
							mListAdapter.notifyDataSetChanged();
						}

					}

				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
		}

	}

	private class ListAdapter extends BaseAdapter {
		/**
		 * Maps a list position to the row view built for it, and holds it for the adapter's
		 * lifetime or until the handler clears it.
		 */
		HashMap<Integer, View> hashMap = new HashMap<Integer, View>();
		private Context context;
		private ArrayList<WithdrawItem> vector;
		private LayoutInflater listContainer; // 视图容器

		public ListAdapter(Context context, ArrayList<WithdrawItem> vector) {
			this.context = context;
			listContainer = LayoutInflater.from(context);
			this.vector = vector;
		}

		public HashMap<Integer, View> getHashMap() {
			return hashMap;
		}

		public void setHashMap(HashMap<Integer, View> hashMap) {
			this.hashMap = hashMap;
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

		public View getView(int position, View convertView, ViewGroup parent) {
			// 每个位置的视图只创建一次并缓存
			View view = hashMap.get(position);
			ListItemView listItemView = new ListItemView();
			// Only a position with no cached row is inflated and filled; a cached row is returned
			// exactly as it was filled, and convertView is never used.
			if (view == null) {
				view = listContainer.inflate(R.layout.withdraw_item, null);
				listItemView.cardNo = (TextView) view
						.findViewById(R.id.card_num);
				listItemView.date = (TextView) view
						.findViewById(R.id.date);
				listItemView.money = (TextView) view
						.findViewById(R.id.money);
				listItemView.status = (TextView) view
						.findViewById(R.id.status);
				view.setTag(listItemView);
				WithdrawItem withdrawItem = vector.get(position);
				
				// Shows the last four characters of the card number, e.g. "6222000011112222"
				// becomes "尾号2222".
				listItemView.cardNo.setText("尾号"+withdrawItem.getCardNo().substring(withdrawItem.getCardNo().length()-4));
				SimpleDateFormat df = new SimpleDateFormat("MM-dd");
				// The creation time is turned into a Long and formatted as month-day, which
				// SimpleDateFormat reads as milliseconds.
				listItemView.date.setText(df.format(Long.valueOf(withdrawItem.getCreate_date())));
				listItemView.money.setText(withdrawItem.getAmount()+"元");
					// Audit 0 shows as processing and 1 as paid; every other value shows as
					// rejected.
					if(withdrawItem.getAudit()==0){
						listItemView.status.setText("处理中");
					}else if(withdrawItem.getAudit()==1){
						listItemView.status.setText("已打款");
					}else{
						listItemView.status.setText("已驳回");
					}
				if (!hashMap.containsKey(position)) {
					hashMap.put(position, view);
				}

			} else {
				listItemView = (ListItemView) view.getTag();
			}
			return view;
		}

		/**
		 * Holder for the row's text views, stored as the row's tag.
		 */
		public class ListItemView {
			TextView cardNo;
			TextView date;
			TextView money;
			TextView status;
			
		}
	}
}
