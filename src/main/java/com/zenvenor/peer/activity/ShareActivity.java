/*
 * Share screen that shows the logged-in user's username as a referral code and sends it through
 * the system share chooser. onCreate reads the stored user from PeerDBHelper after the views are
 * found, and onClick builds an ACTION_SEND intent whose text embeds that code.
 */
package com.zenvenor.peer.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvenor.peer.R;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;

import java.io.File;

/**
 * 分享应用：带上推荐码（自己的手机号，新用户登录时填写）和缓存的分享图标
 */
public class ShareActivity extends BaseActivity {

	private ImageView mBack;
	private TextView mTitle;
	private TextView mShareCode;
	private Button mShare;
	private String mCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		findViewById();
		// The result is used without a null check, so this screen expects a user to be stored
		// already.
		UserInfo userInfo = PeerDBHelper.getInstance(this).selectUserInfo();
		mCode = userInfo.getUsername();
		mShareCode.setText(mCode);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setImageResource(R.drawable.back);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.share);
		mShareCode = (TextView) findViewById(R.id.share_code);
		mShare = (Button) findViewById(R.id.share);
		mBack.setOnClickListener(this);
		mShare.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.share:
			Intent intent = new Intent(Intent.ACTION_SEND);
			// PeerApplication启动时保存的分享图标
			File icon = new File(Environment.getExternalStorageDirectory(), "peer/imagecache/share_icon");
			if (icon.exists()) {
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(icon));
			} else {
				intent.setType("text/plain");
			}
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			intent.putExtra(Intent.EXTRA_TEXT, "我在用" + getString(R.string.app_name) + "拼车出行，登录时填写推荐码" + mCode + "，一起同行吧！");
			// Wrapping the intent in a chooser makes the user pick the target app each time.
			startActivity(Intent.createChooser(intent, getString(R.string.share_to)));
			break;
		default:
			break;
		}
	}
}
