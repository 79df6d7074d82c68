// Stand-in for the Baidu Location SDK (com.baidu.location): the served SDK is native Android code that does not load on the JVM; the device position comes from a setting.
package com.baidu.location;

/**
 * 定位参数。这里的定位只看 scanSpan：每次都给坐标和地址。
 */
public class LocationClientOption {
	private LocationMode mLocationMode;
	private boolean mOpenGps;
	private String mCoorType;
	int mScanSpan;
	private boolean mIsNeedAddress;
	private boolean mNeedDeviceDirect;

	/**
	 * Only Hight_Accuracy here; Baidu's enum also has Battery_Saving and Device_Sensors.
	 */
	public enum LocationMode {
		Hight_Accuracy
	}

	public void setLocationMode(LocationMode mode) {
		mLocationMode = mode;
	}

	public void setOpenGps(boolean openGps) {
		mOpenGps = openGps;
	}

	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		mIsNeedAddress = isNeedAddress;
	}

	public void setNeedDeviceDirect(boolean needDeviceDirect) {
		mNeedDeviceDirect = needDeviceDirect;
	}
}
