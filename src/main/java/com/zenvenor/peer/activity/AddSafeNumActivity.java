/*
 * Adds a safety phone number with a required remark. The number must pass Tool.isPhoneNO and must
 * not already appear in the safeUsers list read from the local database in onCreate. jobCallback
 * parses the reply and stores the returned safety users in the database before it hands a status
 * to AddSafeNumHandler. So the database has already changed by the time the screen shows success
 * and closes.
 */
package com.zenvenor.peer.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.SafeUser;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.Tool;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddSafeNumActivity extends BaseActivity {

	private ImageView mBack;
	private TextView mTitle;
	private TextView mSure;
	private static final int CONNECT_ERRO = 1;
	private static final int ADD_SUCCESS = 2;
	private static final int ADD_FAIL = 3;
	private EditText mEditText, mEditText2;
	/**
	 * A snapshot loaded once in onCreate and used only for the duplicate check. It is never
	 * reloaded, because the screen closes on success.
	 */
	private ArrayList<SafeUser> safeUsers;

	private AddSafeNumHandler mHandler = new AddSafeNumHandler();
	/**
	 * Parses the whole reply inside the callback before anything reaches the handler. For example,
	 * result 0 with body.result holding two objects inserts two SafeUser rows, then sends
	 * ADD_SUCCESS.
	 */
	private JobCallback jobCallback = new JobCallback() {
		public void asyncJobForResult(BaseJob baseJob) {
			Message message = new Message();
			if (TextUtils.isEmpty(baseJob.jsonString)) {
				message.what = CONNECT_ERRO;
			} else {
				// Set before parsing, so a zero result still counts as success when body or
				// body.result is missing; in that case the database is not touched.
				message.what = ADD_SUCCESS;
				try {
					JSONObject object = Tool.parseFromJson(baseJob.jsonString);
					JSONObject head = object.getJSONObject("head");
					// 服务器拒绝：显示它给的原因
					if (head.getInt("result") != 0) {
						message.what = ADD_FAIL;
						// optString gives an empty string when errmsg is absent, and that text is
						// what the toast shows.
						message.obj = head.optString("errmsg");
					} else if (object.has("body")) {
						JSONObject body = object.getJSONObject("body");
						ArrayList<SafeUser> users = new ArrayList<SafeUser>();
						if (body.has("result")) {
							JSONArray array = body.getJSONArray("result");
							for (int i = 0; i < array.length(); i++) {
								// If any element fails to convert, the exception skips the insert
								// entirely and the message becomes CONNECT_ERRO.
								SafeUser user = new Gson().fromJson(
										array.getJSONObject(i).toString(),
										SafeUser.class);
								users.add(user);
							}
							// The full converted list goes to insertSafeUser in a single call.
							PeerDBHelper.getInstance(AddSafeNumActivity.this)
									.insertSafeUser(users);
						}
					}
				} catch (Exception e) {
					// 回复无法解析
					message.what = CONNECT_ERRO;
				}
			}
			mHandler.sendMessage(message);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_safe_num);
		findViewById();
		safeUsers = PeerDBHelper.getInstance(this).selectSafeUser();
	}

	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.top_right:
			String phone = mEditText.getText().toString().trim();
			String reamark = mEditText2.getText().toString().trim();
			// Checks run in order (empty number, invalid format, empty remark, duplicate), and
			// each stops with its own toast.
			if (TextUtils.isEmpty(phone)) {
				Toast.makeText(this, R.string.please_input_phone_number,
						Toast.LENGTH_SHORT).show();
				return;
			} else if (!Tool.isPhoneNO(phone)) {
				Toast.makeText(this, R.string.phone_number_no,
						Toast.LENGTH_SHORT).show();
				return;
			} else if (TextUtils.isEmpty(reamark)) {
				Toast.makeText(this, "请填写备注。", Toast.LENGTH_SHORT).show();
				return;
			} else if (isContains(phone)) {
				Toast.makeText(getApplicationContext(), "该号码已经是你的安全号码，请勿重复添加。",
						Toast.LENGTH_SHORT).show();
				return;
			}else {
				show(this, "添加中...");
				UserInfo userInfo = PeerDBHelper.getInstance(this)
						.selectUserInfo();
				HttpClient httpClient = new HttpClient();
				httpClient.addSafeNum(jobCallback, userInfo.getId(), phone,
						reamark, Contant.ADD_SAFE_NUM);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Linear scan of the snapshot with exact string equality on the trimmed input.
	 */
	private boolean isContains(String phone) {
		for (int i = 0; i < safeUsers.size(); i++) {
			if (safeUsers.get(i).getPhone().equals(phone)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setImageResource(R.drawable.back);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText("添加号码");
		mSure = (TextView) findViewById(R.id.top_right);
		mSure.setText(R.string.sure);
		mEditText = (EditText) findViewById(R.id.editText1);
		mEditText2 = (EditText) findViewById(R.id.editText2);
		mSure.setOnClickListener(this);
		mBack.setOnClickListener(this);
	}

	private class AddSafeNumHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs for every outcome, matching the show call made before the request.
			cancle(AddSafeNumActivity.this);
			switch (msg.what) {
			case CONNECT_ERRO:
				Toast.makeText(AddSafeNumActivity.this, R.string.connect_erro,
						Toast.LENGTH_SHORT).show();
				break;
			// Success only closes the screen, because the returned safety users were already
			// inserted inside jobCallback.
			case ADD_SUCCESS:
				Toast.makeText(AddSafeNumActivity.this, R.string.add_success,
						Toast.LENGTH_SHORT).show();
				AddSafeNumActivity.this.finish();
				break;
			case ADD_FAIL:
				Toast.makeText(AddSafeNumActivity.this, (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	}
}
