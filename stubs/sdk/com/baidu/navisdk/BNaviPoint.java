// Stand-in for the Baidu Navigation SDK (com.baidu.navisdk): the served SDK is native Android code that does not load on the JVM; no route guidance runs here.
package com.baidu.navisdk;

/**
 * 导航用的点：经度在前，纬度在后
 */
public class BNaviPoint {
	private final double mLongitude;
	private final double mLatitude;
	private final String mName;
	private final CoordinateType mCoordinateType;

	public enum CoordinateType {
		GCJ02
	}

	public BNaviPoint(double longitude, double latitude, String name, CoordinateType coordinateType) {
		mLongitude = longitude;
		mLatitude = latitude;
		mName = name;
		mCoordinateType = coordinateType;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public String getName() {
		return mName;
	}
}
