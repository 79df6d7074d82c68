/*
 * Static confirmation screen shown after an order is cancelled; it sets the header icon and title,
 * and the back view finishes it.
 */
package com.zenvenor.peer.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvenor.peer.R;

/**
 * 订单取消成功
 */
public class CancelOrderSuccessActivity extends BaseActivity {

	private ImageView mBack;
	private TextView mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cancel_order_success);
		findViewById();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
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
		// The title text is set here rather than taken from the layout.
		mTitle.setText("取消订单");
		mBack.setOnClickListener(this);
	}
}
