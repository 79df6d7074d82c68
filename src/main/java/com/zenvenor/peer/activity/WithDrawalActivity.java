/*
 * Collects a withdrawal amount for the card passed in as the "obj" extra, showing the stored
 * balance and the card's last four digits. On confirmation it forwards the card and the parsed
 * amount to WithdrawalValidationActivity. Balance and card text are filled in onResume, so
 * returning from validation shows the balance that screen wrote to the database.
 */
package com.zenvenor.peer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.bean.CardBean;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;

/**
 * 提现
 * 
 */
public class WithDrawalActivity extends BaseActivity {
	private ImageView mBack;
	private TextView mTitle;
	private Button mSure;
	private TextView mYuMoney;
	private TextView mCardNum;
	private EditText mMoney;
	private CardBean.CardItem mCardItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.withdrawal);
		findViewById();
		// The starting intent must carry a CardBean.CardItem under "obj"; onResume reads it on
		// every resume.
		mCardItem = (CardBean.CardItem) getIntent().getExtras().get("obj");
	}

	@Override
	protected void onResume() {
		super.onResume();
		UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
		// The balance comes from the local user record, not the server.
		mYuMoney.setText(userInfo.getBalance() + "");
		mCardNum.setText("尾号:"+mCardItem.getCardNo().substring(mCardItem.getCardNo().length()-4));
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.sure:
			String money = mMoney.getText().toString().trim();
			// Empty input and malformed input get different messages: the pattern accepts "12",
			// "12.5", ".5" and "12." but rejects "." and "1.2"; "0.00" matches the pattern but
			// fails the greater-than-zero check.
			if (TextUtils.isEmpty(money)) {
				Toast.makeText(WithDrawalActivity.this, "请输入提现金额",
						Toast.LENGTH_SHORT).show();
			} else if (!money.matches("\\d*\\.?\\d+|\\d+\\.") || Double.parseDouble(money) <= 0) {
				// 只有小数点等读不出的金额，或金额为0
				Toast.makeText(WithDrawalActivity.this, "请输入正确的提现金额",
						Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent();
				intent.putExtra("obj", mCardItem);
				// Sent as a double under "money", which the validation screen reads with
				// getDouble.
				intent.putExtra("money", Double.parseDouble(money));
				intent.setClass(this, WithdrawalValidationActivity.class);
				startActivity(intent);
			}

			break;
		}
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		mBack = (ImageView) findViewById(R.id.back);
		mTitle = (TextView) findViewById(R.id.title);
		mBack.setImageResource(R.drawable.back);
		mTitle.setText(R.string.withdrawal);
		mSure = (Button) findViewById(R.id.sure);
		mYuMoney = (TextView) findViewById(R.id.yu_money);
		mCardNum = (TextView) findViewById(R.id.car_num);
		mMoney = (EditText) findViewById(R.id.money);
		mBack.setOnClickListener(this);
		mSure.setOnClickListener(this);
	}
}
