// Stand-in for the Baidu Location SDK (com.baidu.location): the served SDK is native Android code that does not load on the JVM; the device position comes from a setting.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PlaceBook;

import java.util.ArrayList;
import java.util.List;

/**
 * 定位客户端：start() 和 requestLocation() 各在主线程给已注册的监听送一次定位；参数的 scanSpan
 * 不小于 1000 毫秒时，start() 之后每隔 scanSpan 再送一次，直到 stop()。
 * 坐标取自系统属性 peer.lat、peer.lng（默认杭州武林广场）；地址取自 peer.province、
 * peer.city、peer.address，没有设置时取地点表里离坐标最近的地点。
 */
public class LocationClient {
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption;
	private boolean mStarted;

	/**
	 * The context is ignored here; Baidu's LocationClient uses it to reach its location service.
	 */
	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		mStarted = true;
		deliver(true);
	}

	public void stop() {
		mStarted = false;
	}

	public boolean isStarted() {
		return mStarted;
	}

	/**
	 * @return 0 已发起，1 还没有 start
	 */
	public int requestLocation() {
		// Only 0 and 1 here; Baidu's client also returns other codes, for instance when no
		// listener is registered.
		if (!mStarted) {
			return 1;
		}
		deliver(false);
		return 0;
	}

	private void deliver(final boolean repeat) {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!mStarted) {
					return;
				}
				BDLocation location = new BDLocation();
				location.mLatitude = Double.parseDouble(System.getProperty("peer.lat", "30.2780"));
				location.mLongitude = Double.parseDouble(System.getProperty("peer.lng", "120.1700"));
				PlaceBook.Place place = PlaceBook.nearest(new LatLng(location.mLatitude, location.mLongitude));
				location.mProvince = System.getProperty("peer.province", place != null ? place.province : null);
				location.mCity = System.getProperty("peer.city", place != null ? place.city : null);
				location.mAddrStr = System.getProperty("peer.address", place != null ? place.address() : null);
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
					listener.onReceiveLocation(location);
				}
				if (repeat && mOption != null && mOption.mScanSpan >= 1000) {
					handler.postDelayed(this, mOption.mScanSpan);
				}
			}
		});
	}
}
