/*
 * Lets the user save a frequent destination with a required remark. The destination City comes
 * back through onActivityResult from either the map picker or the address search screen. The
 * confirm button sends it with the stored user's id through HttpClient.addAddress. The
 * asynchronous reply goes through jobCallback into AddAddressHandler, which shows the server's
 * outcome. An optional BDLocation from the starting intent is passed on to the map picker.
 */
package com.zenvenor.peer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.City;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.Tool;
import com.baidu.location.BDLocation;

public class AddAddressActivity extends BaseActivity {
	private static final int ADD_SUCCESS=1;
	private static final int ADD_FAIL = 2;
	private ImageView mBack;
	private TextView mTitle,mCommit;
	private EditText mRemark;
	private TextView mEndAddressTextView;
	private LinearLayout mEndAddressLayout;
	private City mEndAddress;
	private AddAddressHandler  mHandler = new AddAddressHandler();
	private BDLocation mLocation;
	/**
	 * Turns the raw reply into a message. Empty or null text becomes ADD_FAIL, and any other text
	 * becomes ADD_SUCCESS carrying that text. ADD_SUCCESS only means a reply arrived; the server's
	 * verdict is checked later in the handler.
	 */
	private JobCallback jobCallback = new JobCallback() {
		public void asyncJobForResult(BaseJob baseJob) {
			Message message  = new Message();
			if (TextUtils.isEmpty(baseJob.jsonString)) {
				message.what=ADD_FAIL;
			}else {
				message.what=ADD_SUCCESS;
				message.obj = baseJob.jsonString;
			}
			mHandler.sendMessage(message);
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_address);
		
		findViewById();
		// Extras are optional; without them mLocation stays null and the map picker opens with no
		// starting location.
		if (getIntent().getExtras()!=null) {
			mLocation = (BDLocation) getIntent().getExtras().get("obj");
		}
	}

	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.top_right:
			// Nothing is sent until a destination has come back from a picker and the trimmed
			// remark is non-empty; otherwise a toast says what is missing.
			if(mEndAddress!=null){
				String remark = mRemark.getText().toString().trim();
				if (TextUtils.isEmpty(remark)) {
					Toast.makeText(AddAddressActivity.this, "常用地点备注不能为空", Toast.LENGTH_SHORT).show();
					return;
				}else{
					show(this, "添加中...");
					// The user id is read from the locally stored user record, so a user row must
					// already exist.
					UserInfo userInfo  = PeerDBHelper.getInstance(this).selectUserInfo();
					HttpClient httpClient  = new HttpClient();
					httpClient.addAddress(jobCallback, userInfo.getId(), mEndAddress.getLon(), mEndAddress.getLat()
							, mEndAddress.getAddress(), mEndAddress.getCity(), remark
							, Contant.ADD_ADDRESS);
				}
			}else{
				Toast.makeText(AddAddressActivity.this, "请先设置终点", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.icon_layout:
			Intent mapIntent = new Intent();
			if (mLocation!=null) {
				mapIntent.putExtra("obj", mLocation);
			}
			mapIntent.setClass(this, DotMapActivity.class);
			// Both pickers use request code 1, so onActivityResult handles their results the same
			// way.
			startActivityForResult(mapIntent, 1);
			break;
		case R.id.edit_end_address:
			Intent intent  = new Intent();
			intent.setClass(this, SearchAddressActivity.class);
			startActivityForResult(intent, 1);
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
		mCommit = (TextView) findViewById(R.id.top_right);
		mBack.setImageResource(R.drawable.back);
		mTitle.setText(R.string.add_address);
		mCommit.setText("确认");
		mEndAddressTextView = (TextView) findViewById(R.id.edit_end_address);
		mEndAddressLayout = (LinearLayout) findViewById(R.id.icon_layout);
		mRemark = (EditText) findViewById(R.id.editText2);
		mBack.setOnClickListener(this);
		mCommit.setOnClickListener(this);
		mEndAddressTextView.setOnClickListener(this);
		mEndAddressLayout.setOnClickListener(this);


	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 with a city extra replaces the destination; any other result leaves
		// the previous choice, or null, in place.
		if (requestCode==1) {
			if (resultCode==1) {
				mEndAddress = (City) data.getExtras().get("city");
				mEndAddressTextView.setText(mEndAddress.getAddress());
			}
		}
	}
	
	/**
	 * The handler is created as a field of the activity, so it is bound to the thread that builds
	 * the activity, and its toasts and finish run there.
	 */
	private class AddAddressHandler extends Handler{
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs for every outcome, matching the show call made before the request.
			cancle(AddAddressActivity.this);
			switch (msg.what) {
			case ADD_SUCCESS:
				try {				
					org.json.JSONObject response  = Tool.parseFromJson((String) msg.obj);
					// A reply without a head object is ignored and shows nothing. Inside head,
					// result 0 means success and closes the screen, and any other value shows
					// errmsg. Malformed JSON or a missing key falls into the catch and shows the
					// connection error.
					if (response.has("head")) {
						org.json.JSONObject object  =  response.getJSONObject("head");
						int result = object.getInt("result");
						if(result==0){
							Toast.makeText(AddAddressActivity.this, "添加成功", Toast.LENGTH_SHORT).show();	
							AddAddressActivity.this.finish();
						}else{
							String errmsg = object.getString("errmsg");
							Toast.makeText(AddAddressActivity.this, errmsg, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(AddAddressActivity.this, R.string.connect_erro, Toast.LENGTH_SHORT).show();
				}
				
				break;
			case ADD_FAIL:
				Toast.makeText(AddAddressActivity.this, R.string.connect_erro, Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	}
}
