/*
 * Lets the user cancel an order. A radio choice and an optional remark of up to 70 characters are
 * joined into one reason, a confirmation dialog is shown, and on confirm HttpClient.cancelOrder is
 * sent with the order id. The reply travels from jobCallback as a Message to CancelOrderHandler.
 * On success it opens CancelOrderSuccessActivity, broadcasts the cancellation and closes. Clicks
 * from the activity's views and from the dialog's buttons all land in onClick.
 */
package com.zenvenor.peer.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.ResultData;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.util.Contant;
import com.google.gson.Gson;

public class CancelOrderActivity extends BaseActivity {
	
	private ImageView mBack;
	private TextView mTitle;
	private Button mCommit;
	private CancelDialog mCancelDialog;
	/**
	 * Text of the checked radio button. It stays null until one is chosen and is never reset.
	 */
	private String reasonString;
	// 选中的原因加上备注，提交时使用
	private String cancelReason;
	private int id;
	private EditText mRemark;
	private TextView mTextNum;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cancel_order);
		// The launching intent must carry extras. A missing "id" reads as 0, and 0 is then sent to
		// the server.
		id = getIntent().getExtras().getInt("id");
		findViewById();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.commit:
			// A null choice becomes empty, so either part alone is enough. With no radio checked
			// and an empty remark, the reason is empty and only a toast appears.
			String reason = (reasonString == null ? "" : reasonString) + mRemark.getText().toString();
			if(TextUtils.isEmpty(reason)){
				Toast.makeText(this, "请设置取消原因", Toast.LENGTH_SHORT).show();
			}else {
				// Frozen here, so remark edits made while the dialog is open are not submitted
				// unless commit is pressed again.
				cancelReason = reason;
				mCancelDialog.show();
			}
			break;
		case R.id.cancel_pop:
			mCancelDialog.dismiss();
			break;
		// The dialog's buttons reach this switch because CancelDialog sets this activity as their
		// click listener.
		case R.id.sure_pop://取消订单
			mCancelDialog.dismiss();
			HttpClient httpClient = new HttpClient();
			// Sends the intent's order id together with the frozen reason. The result comes back
			// through jobCallback.
			httpClient.cancelOrder(jobCallback, id, cancelReason,Contant.CANCEL_ORDER);
			break;
		default:
			break;
		}
	}
	
	@SuppressWarnings("deprecation")@Override
	protected void findViewById() {
		super.findViewById();
		mBack = (ImageView)findViewById(R.id.back);
		mTitle = (TextView)findViewById(R.id.title);
		mTitle.setText("取消原因");
		mBack.setImageResource(R.drawable.back);
		mCommit = (Button)findViewById(R.id.commit);
		// The window layout is set before the first show so the dialog spans the screen width. The
		// dialog's buttons are only wired when the first show triggers its onCreate.
		mCancelDialog = new CancelDialog(this, R.style.MyDialog);
		mCancelDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radioGroup1);
		mRemark = (EditText)findViewById(R.id.remark);
		//输入框值改变时更新输入字数的textview
		mTextNum = (TextView)findViewById(R.id.text_num);
		//设置点击事件
		mBack.setOnClickListener(this);
		mCommit.setOnClickListener(this);
		mRemark.addTextChangedListener(mTextWatcher);
		//添加事件监听
		radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@SuppressWarnings("unused")
			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
				// Ids other than the four radios leave the previous reason unchanged.
				switch (arg1) {
				case R.id.radio0:
					reasonString = "我要改变行程了";
					break;
				case R.id.radio1:
					reasonString = "我下错单了";
					break;
				case R.id.radio2:
					reasonString = "车主无法按时到达";
					break;
				case R.id.radio3:
					reasonString = "临时有事";
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Confirmation dialog whose confirm and cancel TextViews forward their clicks to the
	 * activity's onClick instead of handling them itself.
	 */
	private class CancelDialog extends Dialog{
		Context context;

		public CancelDialog(Context context) {
			super(context);
			this.context = context;
		}
		
		public CancelDialog(Context context, int theme) {
			super(context, theme);
			this.context = context;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.sure_cancel_order_pop);
			TextView leaveOne = (TextView)findViewById(R.id.sure_pop);
			TextView leaveTwo = (TextView)findViewById(R.id.cancel_pop);
			leaveOne.setOnClickListener(CancelOrderActivity.this);
			leaveTwo.setOnClickListener(CancelOrderActivity.this);
		}
	}
	private class CancelOrderHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case -1:
				Toast.makeText(CancelOrderActivity.this,R.string.connect_erro, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Gson gson = new Gson();
				ResultData resultData = gson.fromJson(((String)msg.obj), ResultData.class);
				
				// Only result 1 counts as success. Any other value shows the server's message and
				// keeps this screen open so the user can retry.
				if (resultData.getResult() == 1) {
					Intent intent = new Intent();
					intent.setClass(CancelOrderActivity.this, CancelOrderSuccessActivity.class);
					startActivity(intent);
					//发送广播
					Intent cancelBroadcast = new Intent();
					// Tells any receiver registered for this action which event happened, through
					// the receiverString extra. finish then removes this screen behind the success
					// page.
					cancelBroadcast.setAction("com.zenvenor.peer");
					cancelBroadcast.putExtra("receiverString", "cancelOrder");
					sendBroadcast(cancelBroadcast);
					finish();
				}else {
					Toast.makeText(CancelOrderActivity.this, resultData.getMessage(), Toast.LENGTH_SHORT).show();
				}
				
				break;

			default:
				break;
			}
		}
	}
	private CancelOrderHandler mHandler = new CancelOrderHandler();
	
	private JobCallback jobCallback = new JobCallback() {
		@Override
		public void asyncJobForResult(BaseJob job) {
			Message msg = new Message();
			// Null or empty text becomes code -1, the connection error. Anything else is forwarded
			// as code 1 for parsing.
			if (TextUtils.isEmpty(job.jsonString)) {
				msg.what = -1;
			}else{
				msg.what = 1;
				msg.obj = job.jsonString;
			}
			mHandler.sendMessage(msg);
		}
	};	
	
	TextWatcher mTextWatcher = new TextWatcher() {
		private CharSequence temp;
		private int editStart ;  
		private int editEnd ;
		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			// Shows the current length against the 70-character limit, for example "12/70".
			mTextNum.setText(s.length()+"/70");
		}

		@Override
		public void beforeTextChanged(CharSequence s, int arg1, int arg2,
				int arg3) {
			// Kept so afterTextChanged can compare the length with the 70-character limit.
			temp = s;  
		}

		@Override
		public void afterTextChanged(Editable s) {
			  // setText below re-enters this watcher. Any exception or StackOverflowError raised
			  // while trimming is swallowed, and the edit stays as it is.
			  try {
				editStart  =mRemark.getSelectionStart();  
				  editEnd  = mRemark.getSelectionEnd();  
				  // With 71 characters and the cursor after the last one, editStart is 71 and
				  // delete(70, 71) drops the character just typed, leaving 70. The trimmed text is
				  // then written back and the cursor restored.
				  if (temp.length() > 70) {  
				   s.delete(editStart-1, editEnd);  
				   int tempSelection = editStart;  
				   mRemark.setText(s);  
				   mRemark.setSelection(tempSelection);  
				  }
			} catch (Exception e) {
			}
			catch (StackOverflowError e) {
			}
			 
		}
	};
}
