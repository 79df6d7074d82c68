/*
 * Base for the app's screens. onCreate records the screen width and status bar height, and on
 * first use starts one app-wide Baidu location client that writes every fix into the static
 * mLocation. The static fields are shared state read and written by many screens. show and cancle
 * manage one progress dialog per activity instance.
 */
package com.zenvenor.peer.activity;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.os.Bundle;
import android.view.View;

import com.zenvenor.peer.myview.CustomProgressDialog;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 所有页面的基类：加载框、屏幕宽度、状态栏高度、当前位置
 */
public class BaseActivity extends Activity implements View.OnClickListener {

	// 摇一摇是否可用，全应用共用
	public static boolean rock = true;
	// 当前位置，由定位持续更新
	public static BDLocation mLocation;
	// 开着的行程页面（发布、找到车主、找到乘客），匹配结果由它处理
	public static Activity mTripScreen;
	/**
	 * Static, so only the first activity creation sets up and starts the client; later creations
	 * skip that block.
	 */
	private static LocationClient mLocClient;

	protected int mScreenWith;
	protected int mBar;
	private CustomProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mScreenWith = getResources().getDisplayMetrics().widthPixels;
		// Looks up the system dimension by name; if it is absent the id is 0 and mBar stays 0.
		int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resId > 0) {
			mBar = getResources().getDimensionPixelSize(resId);
		}
		if (mLocClient == null) {
			mLocClient = new LocationClient(getApplicationContext());
			mLocClient.registerLocationListener(new BDLocationListener() {

				@Override
				public void onReceiveLocation(BDLocation location) {
					// Null results are ignored, so mLocation keeps the last good fix.
					if (location != null) {
						mLocation = location;
					}
				}
			});
			LocationClientOption option = new LocationClientOption();
			// Requests a new fix every 30 seconds.
			option.setScanSpan(30 * 1000);
			mLocClient.setLocOption(option);
			mLocClient.start();
		}
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Hook for subclasses to bind their views; the base does nothing.
	 */
	protected void findViewById() {
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void show(Context context, String mes) {
		try {
			// Showing a dialog for an activity that is finishing can throw, so that case is
			// skipped.
			if (context instanceof Activity && ((Activity) context).isFinishing()) {
				return;
			}
			// The dialog is built once with the first message; later calls reuse it and its text
			// until cancle clears it.
			if (mProgressDialog == null) {
				mProgressDialog = new CustomProgressDialog(context, mes);
			}
			if (!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancle(Context context) {
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// Cleared so the next show builds a fresh dialog with its own context and message.
			mProgressDialog = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
