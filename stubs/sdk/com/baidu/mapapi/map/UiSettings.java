// Stand-in for the Baidu Map SDK (com.baidu.mapapi): the served SDK is native Android code that does not load on the JVM.
package com.baidu.mapapi.map;

/**
 * 地图控件开关
 */
public class UiSettings {
	private boolean mCompassEnabled = true;

	public void setCompassEnabled(boolean enabled) {
		// Only the flag is stored and no compass is ever drawn, unlike the SDK map.
		mCompassEnabled = enabled;
	}
}
