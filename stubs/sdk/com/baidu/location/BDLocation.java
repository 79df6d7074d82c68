// Stand-in for the Baidu Location SDK (com.baidu.location): the served SDK is native Android code that does not load on the JVM; the device position comes from a setting.
package com.baidu.location;

import java.io.Serializable;

/**
 * 一次定位的结果：坐标和地址（在 Intent 里传递）
 */
public class BDLocation implements Serializable {
	/**
	 * Serializable here, whereas Baidu's BDLocation is Parcelable; either can be put in an Intent
	 * extra.
	 */
	private static final long serialVersionUID = 1L;
	double mLatitude;
	double mLongitude;
	String mAddrStr;
	String mProvince;
	String mCity;

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	public String getAddrStr() {
		return mAddrStr;
	}

	public String getProvince() {
		return mProvince;
	}

	public String getCity() {
		return mCity;
	}
}
