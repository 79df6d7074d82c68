// Stand-in for the Baidu Navigation SDK (com.baidu.navisdk): the served SDK is native Android code that does not load on the JVM; no route guidance runs here.
package com.baidu.navisdk.comapi.mapcontrol;

/**
 * 导航地图控制：只记下图层模式
 */
public class BNMapController {
	private static BNMapController sInstance;
	private int mLayerMode;

	public static synchronized BNMapController getInstance() {
		if (sInstance == null) {
			sInstance = new BNMapController();
		}
		return sInstance;
	}

	public void setLayerMode(int layerMode) {
		mLayerMode = layerMode;
	}
}
