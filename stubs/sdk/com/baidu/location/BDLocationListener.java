// Stand-in for the Baidu Location SDK (com.baidu.location): the served SDK is native Android code that does not load on the JVM; the device position comes from a setting.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
