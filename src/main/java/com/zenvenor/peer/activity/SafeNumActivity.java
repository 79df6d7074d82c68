/*
 * Shows the safe numbers stored in the local database in a swipe list, where the user can switch a
 * number's enabled state, delete it or open the add screen. Rows always come from
 * PeerDBHelper.selectSafeUser. A toggle or delete sends an HttpClient request. Its JobCallback
 * turns the reply into a Message, and RockHandler then closes the progress dialog and, on success,
 * writes the change to the database and rebuilds the adapter. The fields safeUser and dSafeUser
 * carry the affected row from the tap to the handler. The Add button is hidden once three numbers
 * are stored.
 */
package com.zenvenor.peer.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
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
import com.zenvenor.peer.bean.SafeUser;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.swipemenulistview.SwipeMenu;
import com.zenvenor.peer.swipemenulistview.SwipeMenuCreator;
import com.zenvenor.peer.swipemenulistview.SwipeMenuItem;
import com.zenvenor.peer.swipemenulistview.SwipeMenuListView;
import com.zenvenor.peer.util.Contant;
import com.baidu.location.BDLocation;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 安全号码列表：启用、删除、添加安全号码
 * 
 */
public class SafeNumActivity extends BaseActivity {

	private SwipeMenuListView listView; // 滑动控件
	private BDLocation mLocation; // 定位信息
	private ImageView mBack;
	private TextView mTitle;
	private TextView mAdd;
	private ListAdapter listAdapter;
	private LinearLayout mEmptyLayout;
	/**
	 * Message codes passed in msg.what from the job callbacks to RockHandler.
	 */
	private static final int CONNECT_ERROR = 1;
	private static final int GET_LIST_SUCCESS = 2;
	private static final int CHANGE_SUCCESS = 3;
	private static final int DEL_SUCCESS = 4;
	/**
	 * Row whose toggle was tapped last; its flag is flipped before the request, flipped back by
	 * changeCallback on an empty reply, and written to the database by RockHandler on success.
	 */
	private SafeUser safeUser;
	/**
	 * Row whose delete was tapped last, kept so the handler removes it locally only after the
	 * server answers.
	 */
	private SafeUser dSafeUser;
	private ArrayList<SafeUser> safeUsers;
	private TextView mTextView;
	/**
	 * A no-argument Handler binds to the Looper of the thread that creates the activity, so
	 * handleMessage runs on the UI thread whichever thread the jobs call back on.
	 */
	private RockHandler handler = new RockHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.safe_num);

		findViewById();
		// A location may arrive under the "obj" extra.
		if (getIntent().getExtras() != null) {
			mLocation = (BDLocation) getIntent().getExtras().get("obj");
		}
		// The empty layout is hidden only when the database returns at least one row.
		safeUsers = PeerDBHelper.getInstance(this).selectSafeUser();
		if (safeUsers.size() != 0) {
			mEmptyLayout.setVisibility(View.GONE);
		}
		// At most three numbers are allowed, e.g. with 3 rows Add is hidden and with 2 it is
		// shown.
		if (safeUsers.size() >= 3) {
			mAdd.setVisibility(View.GONE);
		} else {
			mAdd.setVisibility(View.VISIBLE);
		}
		listAdapter = new ListAdapter(SafeNumActivity.this, safeUsers);
		listView.setAdapter(listAdapter);
		listView.setMenuCreator(creator);
		// The creator adds only one item, so index 0 is the delete button.
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				// click事件
				switch (index) {
				case 0:
					// 刪除
					try {
						SafeNumActivity.this.show(SafeNumActivity.this, "删除中...");
						// The row is remembered before the request because the local delete waits
						// for the DEL_SUCCESS message.
						dSafeUser = safeUsers.get(position);
						HttpClient httpClient = new HttpClient();
						httpClient
								.delSafeNum(
										delCallback,
										safeUsers.get(position).getSafeId(),
										Contant.DEL_SAFE_NUM);
					} catch (Exception e) {

					}
					break;
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Rereading here makes numbers added in AddSafeNumActivity appear on return; the existing
		// adapter gets the new list in place instead of being replaced.
		safeUsers = PeerDBHelper.getInstance(this).selectSafeUser();
		listAdapter.vector = safeUsers;
		listAdapter.notifyDataSetChanged();
		if (safeUsers.size() > 0) {
			mEmptyLayout.setVisibility(View.GONE);
		} else {
			mEmptyLayout.setVisibility(View.VISIBLE);
		}
		if (safeUsers.size() < 3) {
			mAdd.setVisibility(View.VISIBLE);
		} else {
			mAdd.setVisibility(View.GONE);
		}
	}

	private JobCallback delCallback = new JobCallback() {

		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg = new Message();
			// TextUtils.isEmpty is true for null or length 0, so no reply body means a connection
			// error and any non-empty body counts as success without being parsed.
			if (TextUtils.isEmpty(job.jsonString)) {
				msg.what = CONNECT_ERROR;
			} else {
				msg.what = DEL_SUCCESS;
			}
			handler.sendMessage(msg);
		}

	};

	/**
	 * Every row gets the same single red delete item, 90 dp wide.
	 */
	SwipeMenuCreator creator = new SwipeMenuCreator() {

		@Override
		public void create(SwipeMenu menu) {
			// create "delete" item
			SwipeMenuItem deleteItem = new SwipeMenuItem(
					getApplicationContext());
			// set item background
			deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
					0x25)));
			// set item width
			deleteItem.setWidth(dp2px(90));
			// set title and icon
			deleteItem.setTitle(R.string.delect);
			deleteItem.setIcon(R.drawable.delect_bg);
			// add to menu
			menu.addMenuItem(deleteItem);
		}
	};

	/**
	 * Scales dp by screen density, e.g. 90 dp at density 2.0 gives 180 px; the int cast drops any
	 * fraction.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	/**
	 * Handler 来处理返回的信息，和其他错误情况
	 * 
	 */
	private class RockHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The progress dialog is closed for every message, error or success.
			SafeNumActivity.this.cancle(SafeNumActivity.this);
			switch (msg.what) {
			case CONNECT_ERROR:
				Toast.makeText(SafeNumActivity.this, R.string.connect_erro,
						Toast.LENGTH_SHORT).show();
				break;
			case CHANGE_SUCCESS:
				// The toggled row's new flag is stored, then every other row is set false, so at
				// most one number stays enabled; e.g. with A on, enabling B writes B true and then
				// A false.
				PeerDBHelper.getInstance(SafeNumActivity.this)
						.updateSafeNumEnable(safeUser.getSafeId(),
								safeUser.isEnabled());
				safeUsers = PeerDBHelper.getInstance(SafeNumActivity.this)
						.selectSafeUser();
				// 只保留当前号码的启用状态
				for (int i = 0; i < safeUsers.size(); i++) {
					SafeUser safeUser = safeUsers.get(i);
					if (safeUser.getSafeId() != SafeNumActivity.this.safeUser
							.getSafeId()) {
						PeerDBHelper.getInstance(SafeNumActivity.this)
								.updateSafeNumEnable(safeUser.getSafeId(),
										false);
					}
				}
				ArrayList<SafeUser> users = PeerDBHelper
						.getInstance(SafeNumActivity.this).selectSafeUser();
				// A fresh adapter is built from the updated rows, which also starts its
				// position-to-view map empty.
				listAdapter = new ListAdapter(SafeNumActivity.this, users);
				listView.setAdapter(listAdapter);
				break;
			case DEL_SUCCESS:
				// The local row is removed only after the server reply was non-empty.
				PeerDBHelper.getInstance(SafeNumActivity.this).delSafeNum(
						dSafeUser.getSafeId());
				safeUsers = PeerDBHelper.getInstance(SafeNumActivity.this)
						.selectSafeUser();
				listAdapter = new ListAdapter(SafeNumActivity.this, safeUsers);
				listView.setAdapter(listAdapter);
				// A deletion leaves fewer than three rows, so Add can be shown again.
				if(safeUsers.size()<3){
					mAdd.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.top_right: {
			Intent intent = new Intent();
			// The list is refreshed by onResume when this screen returns.
			intent.setClass(this, AddSafeNumActivity.class);
			startActivity(intent);
		}
			break;
		default:
			break;
		}
	}

	@Override
	protected void findViewById() {

		// Called by onCreate right after setContentView; Add starts hidden and onCreate and
		// onResume decide its visibility from the row count.
		super.findViewById();
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setImageResource(R.drawable.back);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.safe_num);
		mAdd = (TextView) findViewById(R.id.top_right);
		mTextView = (TextView) findViewById(R.id.textView1);
		listView = (SwipeMenuListView) findViewById(R.id.listView);
		mEmptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
		mAdd.setText(R.string.add);
		mAdd.setVisibility(View.GONE);
		mAdd.setOnClickListener(SafeNumActivity.this);
		mBack.setOnClickListener(SafeNumActivity.this);
	}

	private class ListAdapter extends BaseAdapter {
		private ArrayList<SafeUser> vector;
		private LayoutInflater listContainer;
		/**
		 * Keeps the first view returned for each position; later getView calls for the same
		 * position do not overwrite it.
		 */
		HashMap<Integer, View> hashMap = new HashMap<Integer, View>();
		private Context context;

		public HashMap<Integer, View> getHashMap() {
			return hashMap;
		}

		public void setHashMap(HashMap<Integer, View> hashMap) {
			this.hashMap = hashMap;
		}

		public ListAdapter(Context context, ArrayList<SafeUser> vector) {
			this.context = context;
			listContainer = LayoutInflater.from(context);

			this.vector = vector;
		}

		@Override
		public int getCount() {
			return vector.size();
		}

		@Override
		public SafeUser getItem(int position) {
			return vector.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Inflates only when no recycled view is offered; otherwise the holder stored as the
			// view's tag is reused.
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(),
						R.layout.rock_item, null);
				// ViewHolder 构造时会把自己设为 tag
				new ViewHolder(convertView);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();

			final SafeUser item = getItem(position);
			holder.endAddress.setText(item.getPhone());
			if (item.isEnabled()) {
				holder.toggleButton.setImageResource(R.drawable.toggle_me_on);
			} else {
				holder.toggleButton.setImageResource(R.drawable.toggle_me_off);
			}
			holder.remark.setText(item.getTab());
			// The listener is set again on each getView so the captured position matches the row
			// the view now shows.
			holder.toggleButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The flag is flipped at once and the request sends the new state;
					// changeCallback undoes the flip if the reply is empty.
					safeUser = getItem(position);
					show(SafeNumActivity.this, "更改中...");
					HttpClient httpClient = new HttpClient();
					if (safeUser.isEnabled()) {
						safeUser.setEnabled(false);
						httpClient
								.safeNumEnable(
										changeCallback,
										item.getSafeId(),
										false,
										item.getUserId(),
										Contant.SAFE_NUM_ENABLE);
					} else {
						safeUser.setEnabled(true);
						httpClient
								.safeNumEnable(
										changeCallback,
										item.getSafeId(),
										true,
										item.getUserId(),
										Contant.SAFE_NUM_ENABLE);
					}
				}
			});
			if (!hashMap.containsKey(position)) {
				hashMap.put(position, convertView);

			}
			return convertView;
		}

		/**
		 * Caches the row's child views so getView does not search for them on each call.
		 */
		class ViewHolder {
			TextView endAddress;
			ImageView toggleButton;
			TextView remark;

			public ViewHolder(View view) {
				endAddress = (TextView) view.findViewById(R.id.textView1);
				toggleButton = (ImageView) view
						.findViewById(R.id.toggleButton1);
				remark = (TextView) view.findViewById(R.id.textView2);
				view.setTag(this);
			}
		}

	}

	private JobCallback changeCallback = new JobCallback() {

		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg = new Message();
			// Undoing the flip keeps the in-memory row equal to the database, which was never
			// changed.
			if (TextUtils.isEmpty(job.jsonString)) {
				msg.what = CONNECT_ERROR;
				// 没有改成：点击时翻转的状态改回来
				safeUser.setEnabled(!safeUser.isEnabled());
			} else {
				// RockHandler stores the flipped state of safeUser when it gets this code.
				msg.what = CHANGE_SUCCESS;
			}
			handler.sendMessage(msg);
		}
	};
}
