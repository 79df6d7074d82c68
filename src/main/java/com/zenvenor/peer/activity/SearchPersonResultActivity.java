/*
 * Driver's trip screen after a shake match: it shows the passengers in the SearchCarBean passed as
 * "obj" and acts on them over the socket. On creation it turns off shaking (rock), registers
 * itself as mTripScreen so MainActivity does not open another trip screen, and sets status3 to 1.
 * Socket commands go out as JSON: method 10 agrees to the waiting passengers and method 12
 * finishes the trip. The replies arrive as broadcasts that replace the bean, remove a passenger or
 * end the trip through over. update recomputes the view from the passenger list after every
 * change.
 */
package com.zenvenor.peer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.bean.ResultData;
import com.zenvenor.peer.bean.SearchCarBean;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.bean.passengers;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.util.SocketUtils;
import com.zenvenor.peer.util.Tool;

import java.util.List;

import org.json.JSONObject;

/**
 * 车主摇一摇的结果：已匹配的乘客列表，同意捎带、完成或取消行程
 */
public class SearchPersonResultActivity extends BaseActivity {

	private TextView mTitle;
	private TextView mTopRight;
	private TextView mEndAddress;
	private TextView mWaitDec;
	private ListView mListView;
	private Button mAgree;
	private ListAdapter mListAdapter;
	private SearchCarBean searchCarBean;
	private Receiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_person_result);
		// Shared static flag, so shaking stays off for every screen while this one is active.
		rock = false;
		// Static reference checked by MainActivity together with isFinishing.
		mTripScreen = this;
		// Paired with updateStatus3(0) in over.
		PeerDBHelper.getInstance(this).updateStatus3(1);
		findViewById();
		// The starting intent must carry the bean under "obj"; the adapter and update read it from
		// here.
		searchCarBean = (SearchCarBean) getIntent().getExtras().get("obj");
		mListAdapter = new ListAdapter(this);
		mListView.setAdapter(mListAdapter);
		// Runs after the adapter is set because it calls notifyDataSetChanged.
		update();

		mReceiver = new Receiver();
		IntentFilter intentFilter = new IntentFilter("com.zenvenor.peer");
		// 只收本应用发的广播
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From API 33 the flag makes the receiver ignore broadcasts from other apps.
			registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, intentFilter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.search_person);
		mTopRight = (TextView) findViewById(R.id.top_right);
		mEndAddress = (TextView) findViewById(R.id.end_address);
		mWaitDec = (TextView) findViewById(R.id.search_wait_dec);
		mListView = (ListView) findViewById(R.id.listView);
		mAgree = (Button) findViewById(R.id.driver_agree);
		mTopRight.setOnClickListener(this);
		mAgree.setOnClickListener(this);
		// The position indexes straight into the passenger list, the same order the adapter uses.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(SearchPersonResultActivity.this, PassengersDetailActivity.class);
				intent.putExtra("passenger", searchCarBean.getPassengers().get(position));
				intent.putExtra("driver", searchCarBean.getDriver());
				intent.putExtra("searchCarBean", searchCarBean);
				startActivity(intent);
			}
		});
	}

	/**
	 * 按当前的乘客列表刷新界面：有待同意的乘客才显示同意按钮，已同意后右上角为完成
	 */
	private void update() {
		// Status 2 means agreed; e.g. statuses [2, 1] set both flags, so the agree button shows
		// and the top right reads finish, while an empty list shows the wait text, hides agree and
		// offers cancel_peer.
		List<passengers> list = searchCarBean.getPassengers();
		boolean waiting = false;
		boolean agreed = false;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getStatus() == 2) {
				agreed = true;
			} else {
				waiting = true;
			}
		}
		// With no driver in the bean, the end address keeps whatever it showed before.
		if (searchCarBean.getDriver() != null) {
			mEndAddress.setText(getString(R.string.end_address, searchCarBean.getDriver().getEndName()));
		}
		mWaitDec.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
		mAgree.setVisibility(waiting ? View.VISIBLE : View.GONE);
		mTopRight.setText(agreed ? R.string.finish : R.string.cancel_peer);
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
		switch (v.getId()) {
		// Sends method 10 with the user, trip and group ids; the screen changes only when the
		// resulting broadcast arrives.
		case R.id.driver_agree:
			try {
				JSONObject object = new JSONObject();
				object.put("method", "10");
				object.put("userId", userInfo.getId());
				object.put("tripId", searchCarBean.getDriver().getTripId());
				object.put("groupId", searchCarBean.getDriver().getGroupId());
				// A failed send shows a toast and is not retried.
				if (!SocketUtils.getInstance(this).sendMessage(object.toString())) {
					Toast.makeText(this, R.string.connect_erro, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.top_right:
			// The mode is chosen from the text update put on the view, so the finish string must
			// match exactly.
			if (mTopRight.getText().toString().equals(getString(R.string.finish))) {
				try {
					JSONObject object = new JSONObject();
					object.put("method", "12");
					object.put("tripId", searchCarBean.getDriver().getTripId());
					object.put("groupId", searchCarBean.getDriver().getGroupId());
					object.put("userId", userInfo.getId());
					object.put("role", userInfo.getType());
					if (!SocketUtils.getInstance(this).sendMessage(object.toString())) {
						Toast.makeText(this, R.string.connect_erro, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Otherwise the cancellation is handled on CancelPeerActivity, which gets the
				// whole bean.
				Intent intent = new Intent();
				intent.setClass(this, CancelPeerActivity.class);
				intent.putExtra("obj", searchCarBean);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Walks backwards so that a removal does not skip the item shifted into index i; every entry
	 * with that id goes, e.g. ids [5, 7, 5] without 5 become [7].
	 */
	private void removePassenger(int userId) {
		List<passengers> list = searchCarBean.getPassengers();
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).getUserId() == userId) {
				list.remove(i);
			}
		}
		update();
	}

	/**
	 * Resets both stored statuses before closing the screen.
	 */
	private void over() {
		PeerDBHelper.getInstance(this).updateStatus(0);
		PeerDBHelper.getInstance(this).updateStatus3(0);
		finish();
	}

	/**
	 * Reads searchCarBean on every call, so a bean replaced by a broadcast shows once
	 * notifyDataSetChanged runs.
	 */
	private class ListAdapter extends BaseAdapter {
		private LayoutInflater listContainer;

		public ListAdapter(Context context) {
			listContainer = LayoutInflater.from(context);
		}

		public int getCount() {
			return searchCarBean.getPassengers().size();
		}

		public Object getItem(int position) {
			return searchCarBean.getPassengers().get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Recycled rows are reused, and every field below is rewritten so no old values
				// remain.
				convertView = listContainer.inflate(R.layout.person_list_item, null);
			}
			passengers pa = searchCarBean.getPassengers().get(position);
			TextView phone = (TextView) convertView.findViewById(R.id.phone_text);
			TextView address = (TextView) convertView.findViewById(R.id.address_text);
			TextView status = (TextView) convertView.findViewById(R.id.status);
			// Masked phone number followed by the seat count, e.g. "... 2人".
			phone.setText(Tool.getProtectedMobile(pa.getPhone()) + "  " + pa.getSeat() + "人");
			address.setText(pa.getPaStart() + " → " + pa.getPaEnd());
			if (pa.getStatus() == 2) {
				status.setText("已同意");
				status.setTextColor(getResources().getColor(R.color.actionbar_bg_color));
			} else {
				status.setText("待同意");
				status.setTextColor(getResources().getColor(R.color.orange));
			}
			return convertView;
		}
	}

	private class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("org.feng.heart_beat_ACTION")) {
				return;
			}
			// The checks below are independent ifs; each applies when its message type matches.
			Bundle bundle = intent.getExtras();
			String receiverString = bundle.getString("receiverString");
			UserInfo userInfo = PeerDBHelper.getInstance(context).selectUserInfo();
			if ("backMain".equals(receiverString)) {
				finish();
			}
			if ("socketFailed".equals(receiverString)) {
				cancle(SearchPersonResultActivity.this);
			}
			// 新乘客加入或行程状态变化：换成服务器给的整组
			if ("addPerson".equals(receiverString) || "updateDate".equals(receiverString)) {
				// Replaces the whole bean, including the driver, so later trip and group ids come
				// from the server's copy.
				searchCarBean = (SearchCarBean) bundle.get("obj");
				update();
			}
			if ("isFull".equals(receiverString)) {
				Toast.makeText(context, "座位已满", Toast.LENGTH_SHORT).show();
			}
			if ("delectPerson".equals(receiverString)) {
				// The result data holds the id of the passenger to drop.
				removePassenger(((ResultData) bundle.get("result")).getData());
			}
			if ("cancelPeer".equals(receiverString)) {
				ResultData resultData = (ResultData) bundle.get("result");
				// If the id is this user's own, the trip is over for the driver; any other id is a
				// passenger leaving.
				if (resultData.getData() == userInfo.getId()) {
					over();
				} else {
					Toast.makeText(context, "有乘客取消了同行", Toast.LENGTH_SHORT).show();
					removePassenger(resultData.getData());
				}
			}
			if ("finishPeer".equals(receiverString)) {
				ResultData resultData = (ResultData) bundle.get("result");
				// Shows the server's message, then clears the stored statuses and closes the
				// screen.
				Toast.makeText(context, resultData.getErrmsg(), Toast.LENGTH_SHORT).show();
				over();
			}
		}
	}
}
