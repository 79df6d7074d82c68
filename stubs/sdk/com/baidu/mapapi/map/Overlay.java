// Stand-in for the Baidu Map SDK (com.baidu.mapapi): the served SDK is native Android code that does not load on the JVM.
package com.baidu.mapapi.map;

import android.content.res.Resources;
import android.graphics.Canvas;

/**
 * 地图上的覆盖物
 */
public abstract class Overlay {
	BaiduMap mBaiduMap;

	public void remove() {
		if (mBaiduMap != null) {
			mBaiduMap.removeOverlay(this);
			mBaiduMap = null;
		}
	}

	abstract void draw(Canvas canvas, Projection projection, Resources resources);
}
