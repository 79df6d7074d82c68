/*
 * Collects up to 70 characters of feedback and posts it through HttpClient.feedBack with the
 * user's id and Contant.FEEDBACK. A text watcher enables the commit button only for non-blank
 * text, shows the count and trims input past 70. The job callback turns the response string into a
 * Message for FeedBackHandler. That handler parses it and closes the screen on a head result of 0.
 */
package com.zenvenor.peer.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.Tool;

import org.json.JSONObject;

public class FeadbackActivity extends BaseActivity {

	private ImageView mBack;
	private TextView mTitle;
	private EditText mContent;
	private Button mCommit;
	private TextView mTextNum;
	
	private static final int REQUEST_SUCCESS = 1;
	private static final int CONNECT_ERROR = 2;
	
	/**
	 * Built with the activity, so it handles messages on the main thread that created it, and the
	 * callback can post to it from any thread.
	 */
	private FeedBackHandler mHandler = new FeedBackHandler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		
		findViewById();
		
		mContent.setLongClickable(false);
		mContent.addTextChangedListener(mTextWatcher);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.commit:

			show(this, "正在提交...");
			UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
			HttpClient httpClient = new HttpClient();
			// The text is trimmed before sending, and the id is turned into a string by
			// concatenation.
			httpClient.feedBack(feedBackCallback, userInfo.getId()+"", mContent.getText().toString().trim(), Contant.FEEDBACK);

			break;
		default:
			break;
		}
	}
	
	@Override
	protected void findViewById() {
		super.findViewById();
		
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setImageResource(R.drawable.back);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.feedback);
		mContent = (EditText) findViewById(R.id.content);
		mCommit = (Button) findViewById(R.id.commit);
		mTextNum = (TextView) findViewById(R.id.text_num);
		
		mBack.setOnClickListener(this);
		mCommit.setOnClickListener(this);
	}
	
	@SuppressLint("HandlerLeak")
	private class FeedBackHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// cancle runs for every message before it is read.
			cancle(FeadbackActivity.this);
			switch (msg.what) {
			case REQUEST_SUCCESS:
				try {
					JSONObject response = Tool.parseFromJson((String) msg.obj);
					if(response.has("head")){
						JSONObject headObject = response.getJSONObject("head");
						// Only a head result of 0 gives a toast and closes the screen. Other
						// results, a missing head or a parse exception end silently with the
						// screen open.
						if(headObject.has("result") && headObject.getInt("result")==0){
							Toast.makeText(FeadbackActivity.this, "恭喜您，提交成功", Toast.LENGTH_SHORT).show();
							finish();
						}
					}
				} catch (Exception e) {
				}
				break;
			case CONNECT_ERROR:
				Toast.makeText(FeadbackActivity.this, R.string.connect_erro, Toast.LENGTH_SHORT).show();	
				break;
			default:
				break;
			}
		}
		
	}
	
	private JobCallback feedBackCallback = new JobCallback() {

		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg = new Message();
			// A null or empty response string counts as a connection error.
			if(!TextUtils.isEmpty(job.jsonString)){
				msg.what = REQUEST_SUCCESS;
				msg.obj = job.jsonString;
			}else
				msg.what = CONNECT_ERROR;
			mHandler.sendMessage(msg);		
		}
	};
	
	TextWatcher mTextWatcher = new TextWatcher() {
        private CharSequence temp;//监听前的文本
        private int editStart;//光标开始位置
        private int editEnd;//光标结束位置
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	// The button follows the trimmed text, but the counter uses the raw length, so "ab "
        	// enables commit and shows 3/70.
        	if(!TextUtils.isEmpty(s.toString().trim()))
        		mCommit.setEnabled(true);
        	else
        		mCommit.setEnabled(false);
            mTextNum.setText(s.length() + "/70");
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            temp = s;
        }

        @Override
        public void afterTextChanged(Editable s) throws IndexOutOfBoundsException {
            try {
                editStart = mContent.getSelectionStart();
                editEnd = mContent.getSelectionEnd();
                // Past 70, the range from one before the cursor to the selection end is deleted.
                // Typing a 71st character at the end, with the cursor at 71, deletes range 70..71.
                // setText then runs this watcher again, and errors from the delete, the selection
                // or that re-entry are caught and dropped.
                if (temp.length() > 70) {
                    s.delete(editStart - 1, editEnd);
                    int tempSelection = editStart;
                    mContent.setText(s);
                    mContent.setSelection(tempSelection);
                }
            } catch (StackOverflowError e) {
            } catch (IndexOutOfBoundsException e) {
            } catch (Exception e) {
            }
        }
    };
}
