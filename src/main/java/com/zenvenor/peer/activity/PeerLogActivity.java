/*
 * Shows the stored user's paged trip log and lets the user delete entries. onCreate sends the
 * first request through getLog, and each pull-to-refresh or load-more resets or advances pageNo
 * before calling getLog again. The JSON reply is parsed in jobCallback and posted to
 * PeerLogHandler, which replaces or extends mAllList and points ListAdapter at it. Deleting is a
 * chain: a long-press or a row's delete icon stores the row in mBookingPeerItem and opens
 * ManagerPeerLogDialog, whose button routes back to onClick to send the delete request, and
 * DELECT_SUCCESS removes that same item. The isDel flag, toggled by the title-bar button, decides
 * whether rows show their delete icon.
 */
package com.zenvenor.peer.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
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
import com.zenvenor.peer.bean.PeerLogBean;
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
 * 搭伴日志
 */
public class PeerLogActivity extends BaseActivity {

	private LinearLayout mEmptyLayout;
	private ImageView mBack;
	private TextView mTitle;

	private DragListView mDragListView;
	/**
	 * Page requested next, starting at 1; onRefresh resets it and onLoadMore adds 1, and the
	 * handler uses it both to choose replace or append and to detect the last page.
	 */
	private int pageNo = 1;
	private int pageSize = 10;
	/**
	 * GET_LOG_FAIL is also posted by delCallback; the handler does nothing for it beyond ending
	 * the loading and refresh state.
	 */
	private static final int GET_LOG_SUCCESS = 1;
	private static final int GET_LOG_FAIL = 2;
	private static final int DELECT_SUCCESS = 3;
	/**
	 * Created as a field initializer, so the no-argument Handler binds to the looper of the thread
	 * building the activity; both callbacks post through it so every list and view change happens
	 * in handleMessage.
	 */
	private PeerLogHandler mHandler = new PeerLogHandler();
	private ManagerPeerLogDialog mDialog;
	/**
	 * Row chosen for deletion; set before the dialog opens, its trip id goes into the delete
	 * request and DELECT_SUCCESS removes it from mAllList by equality.
	 */
	private PeerLogBean.PeerLogItem mBookingPeerItem;
	private ImageView mDelect;
	private ListAdapter mListAdapter;
	/**
	 * On page 1 this is replaced by the reply's own list, and the handler then hands that same
	 * list object to the adapter as its vector.
	 */
	private ArrayList<PeerLogBean.PeerLogItem> mAllList = new ArrayList<PeerLogBean.PeerLogItem>();
	private boolean isDel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.peer_log);
		findViewById();
		// Dismissed by the handler when any message arrives.
		show(this, getString(R.string.loading));

		mDragListView.setOnRefreshListener(new DragListView.OnRefreshLoadingMoreListener() {

			@Override
			public void onRefresh() {
				pageNo = 1;
				getLog();
			}

			@Override
			public void onLoadMore() {
				pageNo += 1;
				getLog();
			}
		});

		// 长按删除
		mDragListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// position - 1 is the mAllList index, so a long-press at position 3
						// selects mAllList.get(2).
						mBookingPeerItem = mAllList.get(position - 1);
						mDialog.show();
						return false;
					}
				});
		// Footer stays hidden until a reply holds at least ten rows.
		mDragListView.hintFooterView();
		getLog();
	}

	private void getLog() {
		// The user id is read from the local database on every request, so each page is asked for
		// the currently stored user.
		UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
		HttpClient httpClient = new HttpClient();
		httpClient.getPeerLog(jobCallback, userInfo.getId(), pageNo, pageSize,
				Contant.GET_PEER_LOG);

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// Swaps the title-bar icon, flips isDel, then redraws rows so getView shows or hides each
		// row's delete icon.
		case R.id.top_right_img:
			if (isDel) {
				mDelect.setImageResource(R.drawable.top_delect);
			} else {
				mDelect.setImageResource(R.drawable.finish);
			}
			isDel = !isDel;
			mListAdapter.notifyDataSetChanged();
			break;
		// Reached from the dialog's delete button, wired in ManagerPeerLogDialog.onCreate; sends
		// the delete for the trip held in mBookingPeerItem.
		case R.id.delect:
			mDialog.dismiss();
			show(this, "删除中...");
			HttpClient httpClient = new HttpClient();
			httpClient.delPeerLog(delCallback, mBookingPeerItem.getTripId(),
					Contant.DEL_PEER_LOG);
			break;

		default:
			break;
		}

	}

	@Override
	protected void findViewById() {
		super.findViewById();
		mBack = (ImageView) this.findViewById(R.id.back);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.peer_log);
		mBack.setOnClickListener(this);
		mBack.setImageResource(R.drawable.back);
		mEmptyLayout = (LinearLayout) this.findViewById(R.id.empty_layout);
		mDragListView = (DragListView) this.findViewById(R.id.dragListView1);

		mDelect = (ImageView) findViewById(R.id.top_right_img);
		mDelect.setImageResource(R.drawable.top_delect);
		// The delete toggle stays hidden until a reply with at least one row arrives.
		mDelect.setVisibility(View.GONE);

		// The adapter starts on an empty list so it already exists when replies arrive; the
		// handler then swaps its vector instead of building a new one.
		mListAdapter = new ListAdapter(this, new ArrayList<PeerLogBean.PeerLogItem>());
		mDragListView.setAdapter(mListAdapter);
		// The window is sized to full width here; the dialog's content and button listener are set
		// in its onCreate.
		mDialog = new ManagerPeerLogDialog(this, R.style.MyDialog);
		mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mDelect.setOnClickListener(this);
	}

	@SuppressLint("HandlerLeak")
	private class PeerLogHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message, success or failure, first clears the loading indicator and ends the
			// pull-to-refresh state.
			cancle(PeerLogActivity.this);
			mDragListView.onRefreshComplete();
			switch (msg.what) {
			// 获取历史日志
			case GET_LOG_SUCCESS:
				PeerLogBean bean = (PeerLogBean) msg.obj;
				// A reply with rows shows the list and the delete toggle; a null bean or empty
				// result takes the else branch and shows the empty layout.
				if (bean != null && bean.getResult().size() > 0) {
					mEmptyLayout.setVisibility(View.GONE);
					mDragListView.setVisibility(View.VISIBLE);
					mDelect.setVisibility(View.VISIBLE);
					if (pageNo == 1) {
						mAllList = bean.getResult();
					} else {
						mAllList.addAll(bean.getResult());
					}

					// Example: with totalPage 3, after the third page pageNo equals 3, so
					// load-more is marked finished and the footer says no more records; pages 1
					// and 2 leave load-more enabled.
					if (bean.getTotalPage() == pageNo) {
						mDragListView.onLoadMoreComplete(true);
						mDragListView.setFootText("没有更多记录了");
					} else {
						mDragListView.onLoadMoreComplete(false);
					}
					if (mListAdapter == null) {
						mListAdapter = new ListAdapter(PeerLogActivity.this,
								mAllList);
						mDragListView.setAdapter(mListAdapter);
					} else {
						mListAdapter.vector = mAllList;
						mListAdapter.notifyDataSetChanged();
					}

					// Footer visibility follows the held row count: a first page of 7 rows hides
					// it, 10 rows show it.
					if (mAllList.size() >= 10) {
						mDragListView.setFooterViewVisible();
					} else {
						mDragListView.hintFooterView();
					}

				} else {
					mEmptyLayout.setVisibility(View.VISIBLE);
					mDragListView.setVisibility(View.GONE);
					mDelect.setVisibility(View.GONE);
				}

				break;
			case GET_LOG_FAIL:

				break;
			// 删除日志
			case DELECT_SUCCESS:
				// Removes the stored row by equality and rebuilds the adapter on the same list;
				// footer and empty state are recomputed from the new size, so deleting the only
				// row shows the empty layout.
				mAllList.remove(mBookingPeerItem);
				mListAdapter = new ListAdapter(PeerLogActivity.this, mAllList);
				mDragListView.setAdapter(mListAdapter);
				if (mAllList.size() >= 10) {
					mDragListView.setFooterViewVisible();
				} else {
					mDragListView.hintFooterView();
				}
				if (mAllList.size() == 0) {
					mEmptyLayout.setVisibility(View.VISIBLE);
					mDragListView.setVisibility(View.GONE);
					mDelect.setVisibility(View.GONE);
				}
				Toast.makeText(PeerLogActivity.this, "已删除", Toast.LENGTH_SHORT)
						.show();

				break;

			default:
				break;
			}
		}
	}

	private JobCallback jobCallback = new JobCallback() {
		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg = new Message();
			// An empty reply or any failure reading "body" into PeerLogBean becomes GET_LOG_FAIL;
			// on success the bean travels in msg.obj.
			if (!TextUtils.isEmpty(job.jsonString)) {
				msg.what = GET_LOG_SUCCESS;
				JSONObject object = Tool.parseFromJson(job.jsonString);
				try {
					JSONObject body = object.getJSONObject("body");
					PeerLogBean bean = new Gson().fromJson(body.toString(),
							PeerLogBean.class);
					msg.obj = bean;
				} catch (Exception e) {
					msg.what = GET_LOG_FAIL;
				}
			} else {
				msg.what = GET_LOG_FAIL;
			}
			mHandler.sendMessage(msg);
		}
	};

	private JobCallback delCallback = new JobCallback() {
		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg = new Message();
			// Any non-empty reply counts as a successful delete; its content is not parsed.
			if (TextUtils.isEmpty(job.jsonString)) {
				msg.what = GET_LOG_FAIL;
			} else {
				msg.what = DELECT_SUCCESS;
			}
			mHandler.sendMessage(msg);
		}
	};

	private class ManagerPeerLogDialog extends Dialog {
		public ManagerPeerLogDialog(Context context) {
			super(context);
		}

		public ManagerPeerLogDialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.manager_peer_log);
			TextView leaveOne = (TextView) findViewById(R.id.delect);
			// The button click goes to the activity's onClick, which handles R.id.delect.
			leaveOne.setOnClickListener(PeerLogActivity.this);
		}
	}

	/**
	 * Renders rows from vector, which the handler replaces directly; each row view carries its
	 * ListItemView holder in its tag for reuse.
	 */
	private class ListAdapter extends BaseAdapter {

		private LayoutInflater listContainer; // 视图容器
		private ArrayList<PeerLogBean.PeerLogItem> vector;

		@SuppressLint("UseSparseArrays")
		HashMap<Integer, View> hashMap = new HashMap<Integer, View>();

		public HashMap<Integer, View> getHashMap() {
			return hashMap;
		}

		public void setHashMap(HashMap<Integer, View> hashMap) {
			this.hashMap = hashMap;
		}

		public final class ListItemView {
			private TextView time;
			private TextView type;
			private TextView startAddress;
			private TextView endAddress;
			private ImageView mDelect;
		}

		public ListAdapter(Context context,
				ArrayList<PeerLogBean.PeerLogItem> vector) {
			listContainer = LayoutInflater.from(context);
			this.vector = vector;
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

		@SuppressLint("SimpleDateFormat")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// This fresh holder is used only for a newly inflated row; a recycled row swaps in the
			// holder stored in its tag.
			ListItemView listItemView = new ListItemView();
			// 自定义视图
			if (convertView == null) {
				// 获取peer_log_item布局文件的视图
				convertView = listContainer.inflate(R.layout.peer_log_item,
						null);
				listItemView.time = (TextView) convertView
						.findViewById(R.id.time);
				listItemView.type = (TextView) convertView
						.findViewById(R.id.type);
				listItemView.startAddress = (TextView) convertView
						.findViewById(R.id.start_address);
				listItemView.endAddress = (TextView) convertView
						.findViewById(R.id.end_address);
				listItemView.mDelect = (ImageView) convertView
						.findViewById(R.id.delect_log);
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}

			final PeerLogBean.PeerLogItem item = vector.get(position);
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// create_date is parsed with Long.valueOf and formatted as epoch milliseconds in
			// year-month-day hour:minute form.
			listItemView.time.setText(df.format(Long.valueOf(item.getCreate_date())));
			// Role "driver" gets the driver label in orange; any other role gets the passenger
			// label.
			if (item.getRole().equals("driver")) {
				listItemView.type.setText("车主身份");
				listItemView.type.setTextColor(getResources().getColor(
						R.color.orange));
			} else {
				listItemView.type.setText("乘客身份");
				listItemView.type.setTextColor(getResources().getColor(
						R.color.actionbar_bg_color));
			}
			listItemView.startAddress.setText(item.getStartName());
			listItemView.endAddress.setText(item.getEndName());

			// The end address line is hidden when the end name is empty.
			if (!TextUtils.isEmpty(item.getEndName())) {
				listItemView.endAddress.setVisibility(View.VISIBLE);
			} else {
				listItemView.endAddress.setVisibility(View.GONE);
			}
			// Icon visibility follows isDel on every bind, so notifyDataSetChanged after a toggle
			// updates all visible rows.
			if (isDel) {
				listItemView.mDelect.setVisibility(View.VISIBLE);
			} else {
				listItemView.mDelect.setVisibility(View.GONE);
			}

			listItemView.mDelect.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Uses position directly as the vector index, then opens the same confirmation
					// dialog as a long-press.
					mBookingPeerItem = vector.get(position);
					mDialog.show();
				}
			});

			if (!hashMap.containsKey(position)) {
				hashMap.put(position, convertView);
			}
			return convertView;
		}

	}
}
