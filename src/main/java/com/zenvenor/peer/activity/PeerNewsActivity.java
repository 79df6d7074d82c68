/*
 * Shows a paged news list and opens a detail screen for a tapped item. onCreate requests page 1
 * through getData, and the DragListView listener resets or advances pageNo before requesting
 * again. jobCallback reads the reply's "body" into PeerNewsBean and posts it to PeerNewHandler,
 * which replaces or extends mAllList and points ListAdapter at it. Each row built in getView is
 * wired to launch PeerNewsDetailActivity with that item's id.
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
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.PeerNewsBean;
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
 * 资讯列表
 */
public class PeerNewsActivity extends BaseActivity {

	private ImageView mBack;
	private TextView mTitle;

	private DragListView mDragListView;
	private ListAdapter mListAdapter;
	private ArrayList<PeerNewsBean.PeerNewsItem> mAllList = new ArrayList<PeerNewsBean.PeerNewsItem>();

	/**
	 * Page requested next, starting at 1; the handler compares it with the reply's total page
	 * count.
	 */
	private int pageNo = 1;
	private int pageSize = 10;
	private static final int CONNECT_ERROR = 1;
	private static final int GET_PEERNEWS_SUCCESS = 2;

	/**
	 * Field-initialized, so it binds to the looper of the thread building the activity;
	 * handleMessage is where the list and views change.
	 */
	private PeerNewHandler mHandler = new PeerNewHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.peer_news);
		findViewById();
		show(this, getString(R.string.loading));
		// The first request goes out before the refresh listener is attached; its reply still goes
		// through the handler like later ones.
		getData();

		mDragListView.setOnRefreshListener(new DragListView.OnRefreshLoadingMoreListener() {

			@Override
			public void onRefresh() {
				pageNo = 1;
				getData();
			}

			@Override
			public void onLoadMore() {
				pageNo += 1;
				getData();
			}
		});

		// Footer hidden until the first successful reply, which makes it visible.
		mDragListView.hintFooterView();
	}

	private void getData() {
		HttpClient httpClient = new HttpClient();
		httpClient.getPeerNews(jobCallback, pageNo, pageSize,
				Contant.PEER_NEWS);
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
		mBack = (ImageView) this.findViewById(R.id.back);
		mBack.setImageResource(R.drawable.back);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.peer_news);

		mDragListView = (DragListView) this.findViewById(R.id.dragListView1);
		mListAdapter = new ListAdapter(this, new ArrayList<PeerNewsBean.PeerNewsItem>());
		mDragListView.setAdapter(mListAdapter);
		mBack.setOnClickListener(this);
	}

	private class PeerNewHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message first clears the loading indicator and ends the refresh state.
			cancle(PeerNewsActivity.this);
			mDragListView.onRefreshComplete();
			switch (msg.what) {
			case CONNECT_ERROR:
				Toast.makeText(PeerNewsActivity.this, R.string.connect_erro,
						Toast.LENGTH_SHORT).show();
				break;
			// 获取资讯列表
			case GET_PEERNEWS_SUCCESS:
				PeerNewsBean peerNewsBean = (PeerNewsBean) msg.obj;

				// Only a non-empty result changes mAllList: page 1 replaces it, later pages
				// append. A null bean or empty result keeps the current rows and still redraws
				// them.
				if (peerNewsBean != null && peerNewsBean.getResult() != null
						&& peerNewsBean.getResult().size() > 0) {

					if (pageNo == 1) {
						mAllList = peerNewsBean.getResult();
					} else {
						mAllList.addAll(peerNewsBean.getResult());
					}

					// Example: with totalPage 2, the second page marks load-more finished while
					// the first leaves it enabled.
					if (peerNewsBean.getTotalPage() == pageNo) {
						mDragListView.onLoadMoreComplete(true);
					} else {
						mDragListView.onLoadMoreComplete(false);
					}
				}

				// Shown after every success, and the adapter is pointed at mAllList, which after
				// page 1 is the reply's own list.
				mDragListView.setFooterViewVisible();
				mListAdapter.vector = mAllList;
				mListAdapter.notifyDataSetChanged();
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
			// An empty reply or a parse exception becomes CONNECT_ERROR and a toast; a reply
			// without "body" stays GET_PEERNEWS_SUCCESS with a null obj, so the handler only
			// redraws existing rows.
			if (TextUtils.isEmpty(job.jsonString)) {
				msg.what = CONNECT_ERROR;
			} else {
				msg.what = GET_PEERNEWS_SUCCESS;
				try {
					JSONObject object = Tool.parseFromJson(job.jsonString);
					if (object.has("body")) {
						JSONObject body = object.getJSONObject("body");
						PeerNewsBean peerNewsBean = new Gson().fromJson(
								body.toString(), PeerNewsBean.class);
						msg.obj = peerNewsBean;
					}
				} catch (Exception e) {
					msg.what = CONNECT_ERROR;
				}
			}
			mHandler.sendMessage(msg);
		}
	};

	private class ListAdapter extends BaseAdapter {

		private LayoutInflater listContainer; // 视图容器
		private ArrayList<PeerNewsBean.PeerNewsItem> vector;
		private Context context;

		HashMap<Integer, View> hashMap = new HashMap<Integer, View>();

		public HashMap<Integer, View> getHashMap() {
			return hashMap;
		}

		public void setHashMap(HashMap<Integer, View> hashMap) {
			this.hashMap = hashMap;
		}

		public final class ListItemView {
			private TextView title;
			private TextView content;
			private ImageView imageView;
			private ImageView type;
			private TextView time;
		}

		public ListAdapter(Context context, ArrayList<PeerNewsBean.PeerNewsItem> vector) {
			this.context = context;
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// This fresh holder is used only for a newly inflated row; a recycled row swaps in the
			// holder stored in its tag.
			ListItemView listItemView = new ListItemView();
			// 自定义视图
			if (convertView == null) {
				// 获取peer_news_item布局文件的视图
				convertView = listContainer.inflate(R.layout.peer_news_item,
						null);
				listItemView.title = (TextView) convertView
						.findViewById(R.id.list_title);
				listItemView.content = (TextView) convertView
						.findViewById(R.id.content_textView);
				listItemView.imageView = (ImageView) convertView
						.findViewById(R.id.list_imageView);
				listItemView.time = (TextView) convertView
						.findViewById(R.id.time);
				listItemView.type = (ImageView) convertView
						.findViewById(R.id.list_type);
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}

			final PeerNewsBean.PeerNewsItem peerNewsItem = vector.get(position);
			listItemView.title.setText(peerNewsItem.getTitle());
			listItemView.content.setText(peerNewsItem.getContent());

			// The image address is Contant.IMG_URL followed by the item's imgUrl, loaded into this
			// row's ImageView by Tool.getImage.
			Tool.getImage(listItemView.imageView, Contant.IMG_URL + peerNewsItem.getImgUrl(), null);
			SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd");
			// create_date is parsed with Long.valueOf and formatted as epoch milliseconds in
			// year.month.day form.
			listItemView.time.setText(df.format(Long.valueOf(peerNewsItem.getCreate_date())));
			// Type "1" picks the xinwen icon, "2" the huodong icon, and any other value the youhui
			// icon.
			if (peerNewsItem.getType().equals("1")) {
				listItemView.type.setImageResource(R.drawable.xinwen);
			} else if (peerNewsItem.getType().equals("2")) {
				listItemView.type.setImageResource(R.drawable.huodong);
			} else {
				listItemView.type.setImageResource(R.drawable.youhui);
			}
			
			// The listener is set on every bind, so a recycled row opens the item it currently
			// shows, passing its id under the "id" extra.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("id", peerNewsItem.getId());
					intent.setClass(PeerNewsActivity.this, PeerNewsDetailActivity.class);
					startActivity(intent);
				}
			});

			if (!hashMap.containsKey(position)) {
				hashMap.put(position, convertView);
			}
			return convertView;
		}

	}
}
