/*
 * Shows a splash screen and, after two seconds, routes the user onward: to the guide screen when
 * the "is_first_in" preference is missing or false, otherwise to login or the main screen
 * depending on whether a stored user record exists. If the network check fails at start, a
 * non-cancelable error dialog is shown instead and no routing is ever scheduled. When online, it
 * asks the socket helper to reconnect before posting the routing runnable.
 */
package com.zenvenor.peer.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.zenvenor.peer.R;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.util.SocketUtils;
import com.zenvenor.peer.util.Tool;

public class WelcomActivity extends BaseActivity {
	/**
	 * Static, so it is shared by every instance; a runnable posted here still runs after the
	 * activity has finished unless it is removed, which onKeyDown does for the back key.
	 */
	private static Handler handler = new Handler() {
	};
	private ConnectErrorDialog mDialog;
	/**
	 * Stays null in the offline branch, because only the online branch assigns it.
	 */
	Runnable mStart = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		setContentView(R.layout.welcom);
		if (!Tool.getNetworkState(this)) {
			mDialog = new ConnectErrorDialog(this, R.style.MyDialog);
			mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			mDialog.setCancelable(false);
			mDialog.show();
		} else {
			try {
				// A failed reconnect is only printed, so routing still goes ahead.
				SocketUtils.getInstance(this).reConnectSocket();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			mStart = new Runnable() {

				@Override
				@SuppressLint("NewApi")
				public void run() {
					SharedPreferences sp = WelcomActivity.this
							.getSharedPreferences("first_pref",
									Context.MODE_PRIVATE);
					// The default of false makes a missing preference count as a first run, so a
					// fresh install always lands on the guide screen.
					boolean isFirstIn = sp.getBoolean("is_first_in", false);
					// 如果是第一次运行则跳转到引导界面，否则按登录状态跳转到登录界面或主界面
					if (!isFirstIn) {
						Intent intent = new Intent();
						intent.setClass(WelcomActivity.this,
								AppGuideActivity.class);
						startActivity(intent);
						finish();
					} else {
						UserInfo userInfo = PeerDBHelper.getInstance(
								WelcomActivity.this).selectUserInfo();
						// No stored user record is treated as not logged in.
						if (userInfo == null) {
							Intent intent = new Intent();
							intent.setClass(WelcomActivity.this,
									LoginActivity.class);
							startActivity(intent);
							finish();
						} else {
							Intent intent = new Intent();
							intent.setClass(WelcomActivity.this,
									MainActivity.class);
							startActivity(intent);
							finish();
						}

					}
				}
			};
			handler.postDelayed(mStart, 2000);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean value = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Without removing the pending runnable, the next screen would still open two seconds
			// later even though the user backed out.
			handler.removeCallbacks(mStart);
			finish();
			value = true;
		} else {
			value = super.onKeyDown(keyCode, event);
		}
		return value;
	}
	 /**
	  * Both dialog buttons close the dialog and then the activity, so the offline path always ends
	  * here.
	  */
	 @Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel_send:
				mDialog.dismiss();
				finish();
				break;

			case R.id.sure_send:
				mDialog.dismiss();
				finish();
				break;
			}
		}
	 /**
	  * Its two text views are wired to the outer activity's onClick, so the button handling lives
	  * there.
	  */
	 private class ConnectErrorDialog extends Dialog
		{
			Context context;

			public ConnectErrorDialog(Context context)
			{
				super(context);
				this.context = context;
			}

			public ConnectErrorDialog(Context context, int theme)
			{
				super(context, theme);
				this.context = context;
			}

			@Override
			protected void onCreate(Bundle savedInstanceState)
			{
				super.onCreate(savedInstanceState);
				setContentView(R.layout.connect_error_pop);
				TextView leaveOne = (TextView) findViewById(R.id.cancel_send);
				TextView leaveTwo = (TextView) findViewById(R.id.sure_send);
				leaveOne.setOnClickListener(WelcomActivity.this);
				leaveTwo.setOnClickListener(WelcomActivity.this);
			}
		}
}
