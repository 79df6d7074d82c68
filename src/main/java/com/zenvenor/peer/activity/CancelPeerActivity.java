/*
 * Lets a user give a reason for leaving a shared trip and sends a cancel request over the app's
 * socket. Two tappable reasons toggle checked1 and checked2. On commit, the checked reasons are
 * joined with the trimmed free text into one "content" string. The request also carries method
 * "13", the user's id and role, and trip ids from the SearchCarBean passed in as "obj". The reply
 * comes back as a "com.zenvenor.peer" broadcast, and only a matching "cancelPeer" result stores
 * the status and closes the screen.
 */
package com.zenvenor.peer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.bean.ResultData;
import com.zenvenor.peer.bean.SearchCarBean;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.util.SocketUtils;

import org.json.JSONObject;

public class CancelPeerActivity extends BaseActivity {

	private ImageView mBack;
	private TextView mText1;
	private TextView mText2;
	private EditText mEditText;
	private Button mCommit;
	private boolean checked1,checked2;
	private SearchCarBean searchCarBean;
	private TextView mTitle;
	private Receiver mReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cancel_peer);
		rock = false;
		findViewById();
		UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
		// Drivers see a different second reason, while other roles keep the layout's text. The
		// commit handler reads mText2's text, so this swapped label is what a driver sends.
		if(userInfo.getType().equals("driver"))
			mText2.setText("堵车难行");
		
		// getExtras() is read with no null check, so the screen must be started with an "obj"
		// extra holding a SearchCarBean. The commit handler reads this bean again to get the trip
		// ids.
		searchCarBean = (SearchCarBean) getIntent().getExtras().get("obj");
		mTitle.setText(R.string.cancel_reason);
		
		// Registered here and unregistered in onDestroy, so the cancel reply that follows a commit
		// can still arrive while the screen is open.
		mReceiver = new Receiver();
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
		case R.id.commit:
			String reason1 = mText1.getText().toString();
			String reason2 = mText2.getText().toString();
			String ediString = mEditText.getText().toString().trim();
			String commitString = "";
			// A request needs at least one checked reason or non-blank free text; otherwise only a
			// toast is shown and nothing is sent.
			if(TextUtils.isEmpty(ediString) && !checked1 && !checked2)
				Toast.makeText(this, "请设置取消原因", Toast.LENGTH_SHORT).show();
			else{
				show(this, "取消同行...");
				// Exactly one of the four checks matches. With reason1 "A" checked, reason2
				// unchecked and text "x", the content is "A,x". With no free text it is "A,",
				// because a comma always follows a checked reason.
				if(checked1 && checked2)
					commitString = reason1+","+reason2+","+ediString;
				if(checked1 && !checked2)
					commitString = reason1+","+ediString;
				if(!checked1 && checked2)
					commitString = reason2+","+ediString;
				if(!checked1 && !checked2)
					commitString = ediString;
				
				JSONObject object = new JSONObject();
				UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
				try {
					object.put("method", "13");
					object.put("userId", userInfo.getId());
					object.put("role", userInfo.getType());
					object.put("content", commitString);
					// Drivers send their own ids and groupTripId "-1". A passenger's ids come from
					// the list entry whose userId equals the user's id; if none matches, tripId,
					// groupId and groupTripId are left out.
					if(userInfo.getType().equals("driver")){
						object.put("groupId", searchCarBean.getDriver().getGroupId());
						object.put("groupTripId", "-1");
						object.put("tripId", searchCarBean.getDriver().getTripId());
					}else{
						for (int i = 0; i < searchCarBean.getPassengers().size(); i++) {
							if(searchCarBean.getPassengers().get(i).getUserId() == userInfo.getId()){
								object.put("tripId", searchCarBean.getPassengers().get(i).getTripId());
								object.put("groupId", searchCarBean.getPassengers().get(i).getGroupId());
								object.put("groupTripId", searchCarBean.getPassengers().get(i).getGroupTripId());
							}
						}
					}
					
					// Only a failed send is handled here; on success the screen waits for the
					// "cancelPeer" broadcast.
					boolean sent = SocketUtils.getInstance(this).sendMessage(object.toString());
					if(!sent){
						cancle(this);
						Toast.makeText(this, R.string.connect_erro, Toast.LENGTH_SHORT).show();	
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			break;
		case R.id.text1:
			// The right mark is chosen from the state before the flip: unchecked shows duihao2 and
			// becomes checked, and checked shows duihao3 and becomes unchecked. setBounds is
			// needed because setCompoundDrawables uses the bounds as set.
			Drawable drawable = getResources().getDrawable(R.drawable.cancel_peer_icon);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			if(!checked1){
				Drawable nav_up = getResources().getDrawable(R.drawable.duihao2);
				nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight()); 
				mText1.setCompoundDrawables(drawable, null, nav_up, null);
			}else {
				Drawable nav_up = getResources().getDrawable(R.drawable.duihao3);
				nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight()); 
				mText1.setCompoundDrawables(drawable, null, nav_up, null);
			}
			checked1 = !checked1;
			break;
		case R.id.text2:
			Drawable d = getResources().getDrawable(R.drawable.cancel_peer_icon);
			d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
			if(!checked2){
				Drawable nav_up = getResources().getDrawable(R.drawable.duihao2);
				nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight()); 
				mText2.setCompoundDrawables(d, null, nav_up, null);
			}else{
				Drawable down = getResources().getDrawable(R.drawable.duihao3);
				down.setBounds(0, 0, down.getMinimumWidth(), down.getMinimumHeight()); 
				mText2.setCompoundDrawables(d, null, down, null);
			}
			checked2 = !checked2;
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
		mText1 = (TextView) findViewById(R.id.text1);
		mText2 = (TextView) findViewById(R.id.text2);
		mEditText = (EditText) findViewById(R.id.editText1);
		mCommit = (Button) findViewById(R.id.commit);
		
		mBack.setOnClickListener(this);
		mText1.setOnClickListener(this);
		mText2.setOnClickListener(this);
		mCommit.setOnClickListener(this);
	}
	
	private class Receiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Heartbeat broadcasts return before the extras are read.
			if(intent.getAction().equals("org.feng.heart_beat_ACTION"))
				return ;
			Bundle extras = intent.getExtras();
			String receiverString = extras.getString("receiverString");
			if("backMain".equals(receiverString))
				finish();
			if("socketFailed".equals(receiverString))
				cancle(CancelPeerActivity.this);
			// Only a reply whose data equals this user's id and whose result is 0 stores status 0
			// through updateStatus2 and closes the screen. Any other reply leaves it open after
			// cancle runs.
			if("cancelPeer".equals(receiverString)){
				cancle(CancelPeerActivity.this);
				ResultData resultData = (ResultData) intent.getExtras().get("result");
				UserInfo userInfo = PeerDBHelper.getInstance(CancelPeerActivity.this).selectUserInfo();
				if(userInfo.getId() == resultData.getData() && resultData.getResult() == 0){				
					PeerDBHelper.getInstance(CancelPeerActivity.this).updateStatus2(0);
					finish();
				}
					
			}
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(mReceiver);
	}
}
