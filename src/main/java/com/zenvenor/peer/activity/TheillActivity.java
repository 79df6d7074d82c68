/*
 * Shows the user's lottery draw records in two paged pull-to-refresh lists, one fetched with
 * Contant.MY_LOTTERY and one with Contant.MYREFERRAL_LOTTERY, switched by a radio group. request()
 * and request2() call HttpClient.myLottery with the stored user id and pageNo. Their callbacks
 * turn the reply into a Message for TheillHandler, which parses it on the main thread and replaces
 * or extends the matching adapter's list. Both lists share pageNo, mAllItems and the one handler,
 * so refresh, load-more and tab switches all move the same page counter. onCreate must load
 * mUserInfo before the first request, since both requests read its id.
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
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.TheillBean;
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

/**
 * 我的摇奖
 */
public class TheillActivity extends BaseActivity
{
	/**
	 * Page to ask the server for next; shared by both lists, reset to 1 on refresh or tab switch,
	 * raised on load-more and lowered again when a load-more fails.
	 */
	private int pageNo = 1;

	private ImageView mBack;
	private TextView mTitle;
	private DragListView mDragListView;
	private DragListView mDragListView2;
	private ListAdapter mListAdapter;
	private ListAdapter2 mListAdapter2;
	private RadioGroup mRadioGroup;
	private TextView mTextView;
	private UserInfo mUserInfo;

	public static final int REQUEST_SUCCESS2 = 2;
	/**
	 * Built during field initialisation on the main thread, so handleMessage runs there and may
	 * touch the views.
	 */
	private TheillHandler mHandler = new TheillHandler();

	/**
	 * Working list for the page just parsed; on page 1 it becomes the reply's results, on later
	 * pages it points to the shown adapter's own list and grows in place.
	 */
	private ArrayList<TheillBean.TheillItem> mAllItems = new ArrayList<TheillBean.TheillItem>();// 所有的数据
	/**
	 * True while the second list is shown; the failure branch uses it to pick which list gets its
	 * load-more footer reset.
	 */
	private boolean isMyFriend;// 是不是我的朋友

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.the_ill);
		findViewById();
		show(this, "努力加载中...");
		
		mListAdapter = new ListAdapter(this,new ArrayList<TheillBean.TheillItem>());
		mDragListView.setAdapter(mListAdapter);
		mDragListView.hintFooterView();
		
		mListAdapter2 = new ListAdapter2(this,new ArrayList<TheillBean.TheillItem>());
		mDragListView2.setAdapter(mListAdapter2);
		mDragListView2.hintFooterView();
		mDragListView.setVisibility(View.VISIBLE);
		
		// Must be read before request() and request2(), which both pass mUserInfo.getId().
		mUserInfo = PeerDBHelper.getInstance(this).selectUserInfo();
		// Both lists are fetched at once; the first reply to arrive closes the loading dialog
		// shown above, since the handler closes it on every message.
		request();
		request2();
		mDragListView.setOnRefreshListener(new DragListView.OnRefreshLoadingMoreListener()
		{
			@Override
			public void onRefresh()
			{
				pageNo = 1;
				request();
			}

			@Override
			public void onLoadMore()
			{
				// If this request brings back no text, the handler steps pageNo back so the same
				// page is asked for next time.
				pageNo++;
				request();
			}
		});
		
		mDragListView2.setOnRefreshListener(new DragListView.OnRefreshLoadingMoreListener()
		{
			@Override
			public void onRefresh()
			{
				// Uses the shared pageNo, so refreshing this list also resets the page count used
				// by the other.
				pageNo = 1;
				request2();
			}

			@Override
			public void onLoadMore()
			{
				pageNo++;
				request2();
			}
		});

	}

	/**
	 * An empty reply becomes what = -1 and any other text becomes what = 1 carrying the raw JSON,
	 * so all parsing happens in TheillHandler.
	 */
	private JobCallback jobCallback = new JobCallback()
	{
		@Override
		public void asyncJobForResult(BaseJob job)
		{
			Message msg = new Message();
			if (TextUtils.isEmpty(job.jsonString))
			{
				msg.what = -1;
			}
			else
			{
				msg.what = 1;
				msg.obj = job.jsonString;
			}
			mHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Same as jobCallback but tags success with REQUEST_SUCCESS2 so the handler fills the second
	 * list.
	 */
	private JobCallback jobCallback2 = new JobCallback()
	{
		@Override
		public void asyncJobForResult(BaseJob job)
		{
			Message msg = new Message();
			if (TextUtils.isEmpty(job.jsonString))
			{
				msg.what = -1;
			}
			else
			{
				msg.what = REQUEST_SUCCESS2;
				msg.obj = job.jsonString;
			}
			mHandler.sendMessage(msg);
		}
	};

	/**
	 * Fetches page pageNo for the first list; the result comes back through jobCallback.
	 */
	private void request()
	{
		HttpClient httpClient = new HttpClient();
		httpClient.myLottery(jobCallback, mUserInfo.getId(), pageNo,
				Contant.MY_LOTTERY);
	}
	
	
	/**
	 * Fetches page pageNo for the second list; the result comes back through jobCallback2.
	 */
	private void request2()
	{
		HttpClient httpClient = new HttpClient();
		httpClient.myLottery(jobCallback2, mUserInfo.getId(), pageNo,
				Contant.MYREFERRAL_LOTTERY);
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		switch (v.getId())
		{
			case R.id.back:
				finish();
				break;
		}
	}

	protected void findViewById()
	{
		super.findViewById();
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setImageResource(R.drawable.back);
		mTitle = (TextView) findViewById(R.id.title);
		mDragListView = (DragListView) findViewById(R.id.listView1);
		mDragListView2 = (DragListView) findViewById(R.id.listView2);
		mRadioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		mTitle.setText("摇奖记录");
		mTextView = (TextView) findViewById(R.id.textView1);
		mBack.setOnClickListener(this);
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				switch (checkedId)
				{
					case R.id.radio_button1:
						show(TheillActivity.this, "努力加载中...");
						mDragListView.setVisibility(View.VISIBLE);
						mDragListView2.setVisibility(View.GONE);
						isMyFriend = false;
						mTextView.setVisibility(View.GONE);
						// The list is emptied and reloaded from page 1 on every switch, so the old
						// page count does not carry over between tabs.
						mListAdapter.vector = new ArrayList<TheillBean.TheillItem>();
						mListAdapter.notifyDataSetChanged();
						pageNo = 1;
						request();
						break;
					case R.id.radio_button2:
						show(TheillActivity.this, "努力加载中...");
						mDragListView2.setVisibility(View.VISIBLE);
						mDragListView.setVisibility(View.GONE);
						isMyFriend = true;
						mTextView.setVisibility(View.VISIBLE);
						mListAdapter2.vector = new ArrayList<TheillBean.TheillItem>();
						mListAdapter2.notifyDataSetChanged();
						pageNo = 1;
						request2();
						break;
				}
			}
		});
	}

	/**
	 * Every message closes the loading dialog and ends the refresh state on both lists before the
	 * reply is looked at, so neither list stays stuck refreshing whatever the outcome.
	 */
	private class TheillHandler extends Handler
	{
		public void handleMessage(android.os.Message msg)
		{
			super.handleMessage(msg);
			cancle(TheillActivity.this);
			mDragListView.onRefreshComplete();
			mDragListView2.onRefreshComplete();
			switch (msg.what)
			{
				case -1:
					// 加载更多失败：页码退回，显示中的列表底部恢复可点，下次仍加载这一页
					if (pageNo > 1)
					{
						pageNo--;
						(isMyFriend ? mDragListView2 : mDragListView).onLoadMoreComplete(false);
					}
					Toast.makeText(TheillActivity.this, R.string.connect_erro, Toast.LENGTH_SHORT).show();
					break;
				case 1:
					try
					{
						JSONObject object = Tool.parseFromJson((String) msg.obj);
						// Only a reply with success == 1 is used; its "page" object is mapped by
						// Gson onto TheillBean, and any parse exception is swallowed below,
						// leaving the list as it was.
						if (object.getInt("success") == 1)
						{
							TheillBean bean = new Gson().fromJson(object.getJSONObject("page").toString(), TheillBean.class);
							if(bean!=null)
							{
								// An empty page changes nothing: the list keeps what it showed,
								// even on a refresh.
								if ((bean.getResults().size()) > 0)
								{
									if (pageNo == 1)
									{
										mAllItems = bean.getResults();
									}
									else
									{
										// Later pages append to the adapter's own list object
										// rather than a copy.
										mAllItems = mListAdapter.vector;
										mAllItems.addAll(bean.getResults());
									}
									// Example: with totalCount 25 and pages of 10, 10 and 5 items,
									// sizes go 10, 20, 25 and only the third reply marks loading
									// as finished; a size that never equals the total exactly
									// keeps load-more active.
									if (mAllItems.size() == bean.getTotalCount())
									{
										// 数据加载完毕
										mDragListView.onLoadMoreComplete(true);
									}
									else
									{
										mDragListView.onLoadMoreComplete(false);
									}

									// The footer is made visible only once at least 10 rows exist,
									// so a short list shows no load-more footer.
									if (mAllItems.size() >= 10)
									{
										mDragListView.setFooterViewVisible();
									}
									mListAdapter.vector = mAllItems;
									mListAdapter.notifyDataSetChanged();
								}
							}									
						}
					}
					catch (Exception e)
					{
						
					}
					break;
				// Same steps as case 1, applied to the second list, its adapter and its footer.
				case REQUEST_SUCCESS2:
					try
					{
						JSONObject object = Tool.parseFromJson((String) msg.obj);
						if (object.getInt("success") == 1)
						{
							TheillBean bean = new Gson().fromJson(object.getJSONObject("page").toString(), TheillBean.class);
							if(bean!=null)
							{
								if ((bean.getResults().size()) > 0)
								{
									if (pageNo == 1)
									{
										mAllItems = bean.getResults();
									}
									else
									{
										mAllItems = mListAdapter2.vector;
										mAllItems.addAll(bean.getResults());
									}
									if (mAllItems.size() == bean.getTotalCount())
									{
										// 数据加载完毕
										mDragListView2.onLoadMoreComplete(true);
									}
									else
									{
										mDragListView2.onLoadMoreComplete(false);
									}

									if (mAllItems.size() >= 10)
									{
										mDragListView2.setFooterViewVisible();
									}
									mListAdapter2.vector = mAllItems;
									mListAdapter2.notifyDataSetChanged();
								}
							}									
						}
					}
					catch (Exception e)
					{
						
					}
					break;
			}
		};
	}

	/**
	 * Binds TheillItem records to the_ill_item rows for the first list; the activity swaps vector
	 * before each notifyDataSetChanged.
	 */
	private class ListAdapter extends BaseAdapter
	{
		/**
		 * Keeps the first view inflated for each position; a position already present is not
		 * overwritten.
		 */
		HashMap<Integer, View> hashMap = new HashMap<Integer, View>();
		private LayoutInflater listContainer;
		private ArrayList<TheillBean.TheillItem> vector;

		public HashMap<Integer, View> getHashMap()
		{
			return hashMap;
		}

		public void setHashMap(HashMap<Integer, View> hashMap)
		{
			this.hashMap = hashMap;
		}

		public ListAdapter(Context context, ArrayList<TheillBean.TheillItem> vector)
		{
			listContainer = LayoutInflater.from(context);
			this.vector = vector;
		}

		public int getCount()
		{
			return vector.size();
		}

		public Object getItem(int position)
		{
			return vector.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A fresh holder is built each call but kept only when a row is inflated; reused rows
			// take theirs from the view tag.
			ListItemView listItemView = new ListItemView();
			View view = null;
			if (convertView == null)
			{
				view = listContainer.inflate(R.layout.the_ill_item, null);
				listItemView.code = (TextView) view.findViewById(R.id.code);
				listItemView.status = (TextView) view.findViewById(R.id.status);
				listItemView.time = (TextView) view.findViewById(R.id.time);
				view.setTag(listItemView);
				
				if (!hashMap.containsKey(position))
				{
					hashMap.put(position, view);
				}
			}
			else
			{
				view = convertView;
				listItemView = (ListItemView) convertView.getTag();
			}
			// 重用的视图也要绑定当前位置的数据
			TheillBean.TheillItem mTheillItem = vector.get(position);
			listItemView.code.setText(mTheillItem.getLottery());
			// An empty QxPeriod means no draw yet: status reads "not drawn" and the period line is
			// hidden. Otherwise win == 1 shows "won" in red, any other value "not won", and the
			// period line shows "Seven Star lottery, period N".
			if(TextUtils.isEmpty(mTheillItem.getQxPeriod()))
			{
				listItemView.status.setText("未开奖");
				listItemView.time.setVisibility(View.GONE);
				listItemView.status.setTextColor(getResources().getColor(R.color.actionbar_bg_color));
			}
			else
			{
				if (mTheillItem.getWin() == 1)
				{
					listItemView.status.setText("中奖");
					listItemView.status.setTextColor(TheillActivity.this.getResources().getColor(R.color.red));
				}
				else
				{
					listItemView.status.setText("未中奖");
					listItemView.status.setTextColor(TheillActivity.this.getResources().getColor(R.color.default_text_color2));
				}
				listItemView.time.setVisibility(View.VISIBLE);
				listItemView.time.setText("七星彩第" + mTheillItem.getPeriod() + "期");
			}
			return view;
		}

		/**
		 * Kept as the row's tag so a reused row skips the three findViewById lookups.
		 */
		public class ListItemView
		{
			private TextView code;
			private TextView status;
			private TextView time;
		}

	}
	
	/**
	 * Same row binding as ListAdapter, used by the second list.
	 */
	private class ListAdapter2 extends BaseAdapter
	{
		HashMap<Integer, View> hashMap = new HashMap<Integer, View>();
		private LayoutInflater listContainer;
		private ArrayList<TheillBean.TheillItem> vector;

		public HashMap<Integer, View> getHashMap()
		{
			return hashMap;
		}

		public void setHashMap(HashMap<Integer, View> hashMap)
		{
			this.hashMap = hashMap;
		}

		public ListAdapter2(Context context, ArrayList<TheillBean.TheillItem> vector)
		{
			listContainer = LayoutInflater.from(context);
			this.vector = vector;
		}

		public int getCount()
		{
			return vector.size();
		}

		public Object getItem(int position)
		{
			return vector.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ListItemView listItemView = new ListItemView();
			View view = null;
			if (convertView == null)
			{
				view = listContainer.inflate(R.layout.the_ill_item, null);
				listItemView.code = (TextView) view.findViewById(R.id.code);
				listItemView.status = (TextView) view.findViewById(R.id.status);
				listItemView.time = (TextView) view.findViewById(R.id.time);
				view.setTag(listItemView);
				
				if (!hashMap.containsKey(position))
				{
					hashMap.put(position, view);
				}
			}
			else
			{
				view = convertView;
				listItemView = (ListItemView) convertView.getTag();
			}
			// 重用的视图也要绑定当前位置的数据
			TheillBean.TheillItem mTheillItem = vector.get(position);
			listItemView.code.setText(mTheillItem.getLottery());
			if(TextUtils.isEmpty(mTheillItem.getQxPeriod()))
			{
				listItemView.status.setText("未开奖");
				listItemView.time.setVisibility(View.GONE);
				listItemView.status.setTextColor(getResources().getColor(R.color.actionbar_bg_color));
			}
			else
			{
				if (mTheillItem.getWin() == 1)
				{
					listItemView.status.setText("中奖");
					listItemView.status.setTextColor(TheillActivity.this.getResources().getColor(R.color.red));
				}
				else
				{
					listItemView.status.setText("未中奖");
					listItemView.status.setTextColor(TheillActivity.this.getResources().getColor(R.color.default_text_color2));
				}
				listItemView.time.setVisibility(View.VISIBLE);
				listItemView.time.setText("七星彩第" + mTheillItem.getPeriod() + "期");
			}
			return view;
		}

		public class ListItemView
		{
			private TextView code;
			private TextView status;
			private TextView time;
		}

	}
}
