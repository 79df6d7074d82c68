// Stand-in for the Baidu Map SDK (com.baidu.mapapi): the served SDK is native Android code that does not load on the JVM.
package com.baidu.mapapi;

import android.content.Context;

/**
 * 地图SDK初始化。这里没有要加载的引擎，所以什么也不做。
 */
public class SDKInitializer {

	public static void initialize(Context context) {
	}
}
