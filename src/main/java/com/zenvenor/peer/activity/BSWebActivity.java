/*
 * Opens the partner site's login page in a WebView for the locally stored user. The query carries
 * the mobile number, an optional refer value, a fixed union_id, a timestamp in seconds and a sign.
 * The sign is the MD5 digest of the username, that same timestamp and two fixed strings,
 * concatenated in that order, so the time parameter matches the signed value. The back view only
 * finishes the screen.
 */
package com.zenvenor.peer.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvenor.peer.R;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.MD5;

/**
 * 合作网站：在WebView里用和侧滑菜单一样的联合登录参数打开它
 */
public class BSWebActivity extends BaseActivity {

	private ImageView mBack;
	private TextView mTitle;
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baoshui_web);
		findViewById();

		UserInfo info = PeerDBHelper.getInstance(this).selectUserInfo();
		// Seconds, not milliseconds, e.g. 12345678 ms becomes 12345; the same value is signed and
		// sent as time.
		long timestamp = System.currentTimeMillis() / 1000;
		// The digest covers the exact concatenation, so the order and content of the four parts
		// must not change.
		StringBuilder checkcode = new StringBuilder(String.valueOf(info.getUsername())).append(timestamp).append("YOUR_SIGN_SECRET").append("txb");
		String sign = MD5.getMessageDigest(checkcode.toString().getBytes());
		// A null bsgiaddr is sent as an empty refer parameter, and each value is URL-encoded by
		// appendQueryParameter.
		String url = Uri.parse(Contant.BS_LOGIN).buildUpon()
				.appendQueryParameter("mobile", info.getUsername())
				.appendQueryParameter("refer", info.getBsgiaddr() == null ? "" : info.getBsgiaddr())
				.appendQueryParameter("sign", sign)
				.appendQueryParameter("union_id", "txb")
				.appendQueryParameter("time", timestamp + "")
				.appendQueryParameter("jump", "1")
				.build().toString();
		mWebView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to another app.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl(url);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setImageResource(R.drawable.back);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.baoshui);
		mWebView = (WebView) findViewById(R.id.webView1);
		mBack.setOnClickListener(this);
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
}
