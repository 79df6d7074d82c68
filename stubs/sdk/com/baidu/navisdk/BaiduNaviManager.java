// Stand-in for the Baidu Navigation SDK (com.baidu.navisdk): the served SDK is native Android code that does not load on the JVM; no route guidance runs here.
package com.baidu.navisdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.lbsapi.auth.LBSAuthManagerListener;

/**
 * 导航管理：引擎初始化总是成功；发起导航时在主线程把一份参数 Bundle 交给
 * onJumpToNavigator，键为 start_lat、start_lng、start_name、end_lat、end_lng、end_name
 * （坐标按调用方给的原样）、preference、real_gps、strategy
 */
public class BaiduNaviManager {
	private static BaiduNaviManager sInstance;

	public static synchronized BaiduNaviManager getInstance() {
		if (sInstance == null) {
			sInstance = new BaiduNaviManager();
		}
		return sInstance;
	}

	/**
	 * The real SDK starts its native engine and checks the key, but here the activity, path and
	 * key are ignored and both listeners are called at once, on the caller's thread, with auth
	 * result 0.
	 */
	public void initEngine(Activity activity, String sdcardRootPath,
			BNaviEngineManager.NaviEngineInitListener listener, String key,
			LBSAuthManagerListener authListener) {
		if (authListener != null) {
			authListener.onAuthResult(0, "");
		}
		if (listener != null) {
			listener.engineInitStart();
			listener.engineInitSuccess();
		}
	}

	public void launchNavigator(Activity activity, BNaviPoint startPoint, BNaviPoint endPoint,
			int preference, boolean realGps, int strategy, final OnStartNavigationListener listener) {
		final Bundle bundle = new Bundle();
		bundle.putDouble("start_lat", startPoint.getLatitude());
		bundle.putDouble("start_lng", startPoint.getLongitude());
		bundle.putString("start_name", startPoint.getName());
		bundle.putDouble("end_lat", endPoint.getLatitude());
		bundle.putDouble("end_lng", endPoint.getLongitude());
		bundle.putString("end_name", endPoint.getName());
		bundle.putInt("preference", preference);
		bundle.putBoolean("real_gps", realGps);
		bundle.putInt("strategy", strategy);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onJumpToNavigator(bundle);
			}
		});
	}

	public interface OnStartNavigationListener {
		void onJumpToNavigator(Bundle configParams);

		void onJumpToDownloader();
	}
}
