/*
 * Takes the keyboard entry for a withdrawal and submits the request. The amount and card arrive as
 * the "money" and "obj" extras. When KeyboardUtil reports the entry finished, a progress indicator
 * is shown and HttpClient.withDraw is called with the stored user id, the card fields and the
 * amount; its reply reaches WithdrawalHandler as a message. The handler hides the progress, and
 * when head.result is 0 it lowers the local balance and finishes; otherwise it shows the server's
 * errmsg. A top-right popup menu leads to the modify-password and forget-password screens.
 */
package com.zenvenor.peer.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.CardBean;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.myview.KeyboardUtil;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.Tool;

import org.json.JSONObject;

/**
 * 提现验证密码
 * 
 */
public class WithdrawalValidationActivity extends BaseActivity {
	private String mPassword;
	private LinearLayout layout_input;
	private int mDialgoWidth;
	private ImageView mMoreIcon;
	private ImageView mBack;
	private TextView mTitle;
	private WithdrawalHandler mHandler = new WithdrawalHandler();
	private PopupWindow mPopupWindow = null;
	private RelativeLayout mTitleLayout = null;
	private static final int CONNECT_ERROR = 1;
	private static final int WITHDRAW_SUCCESS = 2;
	private double money;
	private CardBean.CardItem mCardItem ;
	/**
	 * Any non-empty reply is tagged WITHDRAW_SUCCESS, even a rejection; the handler tells them
	 * apart by head.result.
	 */
	private JobCallback jobCallback = new JobCallback() {
		@Override
		public void asyncJobForResult(BaseJob job) {
			Message message = new Message();
			if (TextUtils.isEmpty(job.jsonString)) {
				message.what = CONNECT_ERROR;
			} else {
				message.what = WITHDRAW_SUCCESS;
				message.obj = job.jsonString;
			}
			mHandler.sendMessage(message);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.withdrawal_validation);
		findViewById();
		// Bundle.getDouble gives 0.0 if the extra is missing.
		money = getIntent().getExtras().getDouble("money");
		mCardItem = (CardBean.CardItem) getIntent().getExtras().get("obj");
		// Typing happens in layout_input; inputHasOver is the only place that starts the
		// submission.
		final KeyboardUtil keyBoard = new KeyboardUtil(this, this, layout_input,
				new KeyboardUtil.InputFinishListener() {

					@Override
					public void inputting() {
					}

					@Override
					public void inputHasOver(String szPassword) {
						// show is paired with cancle at the top of the handler, which runs for
						// both error and success messages, so the indicator is always removed.
						show(WithdrawalValidationActivity.this, "正在提交您的请求...");
						mPassword = szPassword;
						UserInfo userInfo = PeerDBHelper.getInstance(
								WithdrawalValidationActivity.this)
								.selectUserInfo();
						HttpClient httpClient = new HttpClient();
						httpClient.withDraw(jobCallback, userInfo.getId(),mCardItem.getId(),mCardItem.getCardNo(),mCardItem.getName(),money,Contant.WITHDRAW);
					}
				}, 2);
		// Every touch on the input area shows the keyboard again; returning false lets the touch
		// go on to other handlers.
		layout_input.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				keyBoard.showKeyboard();
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.top_right_img:
			// Places the menu near the right edge: its x is the screen width minus mDialgoWidth
			// minus 20, and its y is the title bar height plus mBar.
			mPopupWindow.showAtLocation(v, Gravity.NO_GRAVITY, mScreenWith
					- mDialgoWidth - 20, mTitleLayout.getHeight() + mBar);
			break;
		case R.id.modity_password:
			// Each menu entry dismisses the popup before starting the next screen, so it is not
			// still showing on return.
			mPopupWindow.dismiss();
			Intent intent = new Intent();
			intent.setClass(this, ModifyPasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.forget_password:
			mPopupWindow.dismiss();
			Intent forgetIntent = new Intent();
			forgetIntent.setClass(this, ForgetPasswordActivity.class);
			startActivity(forgetIntent);
			break;
		}
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		mBack = (ImageView) findViewById(R.id.back);
		mTitle = (TextView) findViewById(R.id.title);
		mBack.setImageResource(R.drawable.back);
		mTitle.setText(R.string.withdrawal_validation);
		layout_input = (LinearLayout) findViewById(R.id.layout_input);
		mMoreIcon = (ImageView) findViewById(R.id.top_right_img);
		mMoreIcon.setImageResource(R.drawable.more_icon);
		mTitleLayout = (RelativeLayout) findViewById(R.id.title_layout);

		View view = getLayoutInflater().inflate(R.layout.more_menu, null,
				false);
		TextView modifyPassword = (TextView) view
				.findViewById(R.id.modity_password);
		TextView forgetPassword = (TextView) view
				.findViewById(R.id.forget_password);
		mPopupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);
		// Paired with setOutsideTouchable so that a touch outside the menu closes it.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		// Read once here, before the popup has ever been shown.
		mDialgoWidth = mPopupWindow.getWidth();
		mBack.setOnClickListener(this);
		mMoreIcon.setOnClickListener(this);
		modifyPassword.setOnClickListener(this);
		forgetPassword.setOnClickListener(this);
	}

	private class WithdrawalHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			cancle(WithdrawalValidationActivity.this);
			switch (msg.what) {
			case CONNECT_ERROR:
				Toast.makeText(WithdrawalValidationActivity.this,
						R.string.connect_erro, Toast.LENGTH_SHORT).show();
				break;
			case WITHDRAW_SUCCESS:
				try {
					JSONObject json = Tool.parseFromJson((String) msg.obj);

					if (json.has("head")) {
						JSONObject head = json.getJSONObject("head");
						// A result of 0 means the withdrawal was accepted.
						if (head.getInt("result") == 0) {
							UserInfo userInfo = PeerDBHelper.getInstance(WithdrawalValidationActivity.this).selectUserInfo();
							// Only the locally stored balance is lowered: a balance of 500.0 and
							// an amount of 120.5 store 379.5, which WithDrawalActivity then shows
							// in onResume.
							PeerDBHelper.getInstance(WithdrawalValidationActivity.this).updateMoney(userInfo.getBalance()-money);
							Toast.makeText(WithdrawalValidationActivity.this, "您的提现申请已提交", Toast.LENGTH_SHORT).show();
							finish();
						}else{
							// On rejection the screen stays open, so the user can enter it again.
							Toast.makeText(WithdrawalValidationActivity.this, head.getString("errmsg"), Toast.LENGTH_SHORT).show();
						}

					}

				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
		}

	}
}
