/*
 * Sets the user's password with a custom on-screen keyboard and sends it to the server.
 * KeyboardUtil reports entry progress: finished input stores the text in mPassword and enables the
 * finish button, and further typing disables it again. A finish click sends the stored user id and
 * mPassword through HttpClient.setPassword. jobCallback turns the reply into one of three message
 * codes for SetPasswordHandler, which dismisses the progress dialog and then either saves the
 * password locally and closes, or shows a toast.
 */
package com.zenvenor.peer.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.myview.KeyboardUtil;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.Tool;

import org.json.JSONObject;

public class SetPasswordActivity extends BaseActivity{
	private TextView mTitle;
	private ImageView mBack;
	private Button mFinishButton;
	private SetPasswordHandler mHandler = new SetPasswordHandler();
	/**
	 * Local message codes passed from jobCallback to the handler; only their distinctness matters.
	 */
	private static final int CONNECT_ERROR = 1;
	private static final int SET_SUCCESS = 2;
	private static final int SET_FAIL = 3;
	private String mPassword;
	private LinearLayout layout_input;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_password);
		
		findViewById();
		
		final KeyboardUtil keyBoard = new KeyboardUtil(this, this,layout_input,
                new KeyboardUtil.InputFinishListener() {
                    @Override
                    public void inputHasOver(String text) {
                        mPassword = text;
                        mFinishButton.setEnabled(true);
                    }

					@Override
					public void inputting() {
						mFinishButton.setEnabled(false);
					}
                },1);
		
        layout_input.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false so the view still handles the touch itself after the keyboard
                // opens.
                keyBoard.showKeyboard();
                return false;
            }
        });
	}
	
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.finish:
			show(this, "设置中...");
			// Relies on a stored user row; its id identifies whose password is set.
			UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
			HttpClient httpClient = new HttpClient();
			httpClient.setPassword(jobCallback, userInfo.getId(), mPassword, Contant.SET_PASSWORD);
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
		mTitle.setText(R.string.set_password);
		layout_input = (LinearLayout) findViewById(R.id.layout_input);
		mFinishButton = (Button) findViewById(R.id.finish);
		
		mBack.setOnClickListener(this);
		mFinishButton.setOnClickListener(this);
	}
	
	private JobCallback jobCallback = new JobCallback() {
		public void asyncJobForResult(BaseJob job) {
			Message msg = new Message();
			if(TextUtils.isEmpty(job.jsonString)){
				msg.what = CONNECT_ERROR;
			}else{
				// 服务器拒绝（head.result 不为0）时带回它的原因
				JSONObject jsonObject = Tool.parseFromJson(job.jsonString);
				JSONObject head = jsonObject == null ? null : jsonObject.optJSONObject("head");
				// Success needs head.result equal to 0; a missing head, or a missing result that
				// defaults to -1, counts as failure, so {"head":{"result":2,"errmsg":"x"}} gives
				// SET_FAIL carrying "x".
				if (head != null && head.optInt("result", -1) == 0) {
					msg.what = SET_SUCCESS;
				} else {
					msg.what = SET_FAIL;
					msg.obj = head == null ? null : head.optString("errmsg", null);
				}
			}
			mHandler.sendMessage(msg);
		}
	};
	
	private class SetPasswordHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			cancle(SetPasswordActivity.this);
			switch (msg.what) {
			case CONNECT_ERROR:
				Toast.makeText(SetPasswordActivity.this, R.string.connect_erro, Toast.LENGTH_SHORT).show();
				break;
			case SET_SUCCESS:
				// The local copy is written only after the server accepted the same mPassword.
				PeerDBHelper.getInstance(SetPasswordActivity.this).updateBankpsd(mPassword);
				SetPasswordActivity.this.finish();
				break;
			case SET_FAIL:
				String errmsg = (String) msg.obj;
				// Falls back to a generic message when the server gave no errmsg.
				Toast.makeText(SetPasswordActivity.this, TextUtils.isEmpty(errmsg) ? "密码设置失败" : errmsg, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}
}
