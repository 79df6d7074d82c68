// Stand-in for the Baidu Map SDK (com.baidu.mapapi): the served SDK is native Android code that does not load on the JVM.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/**
 * 屏幕坐标与经纬度互换（墨卡托投影，地图中心在控件中心，每级缩放比例翻倍）
 */
public class Projection {
	private final MapStatus mStatus;
	private final int mWidth;
	private final int mHeight;

	Projection(MapStatus status, int width, int height) {
		mStatus = status;
		mWidth = width;
		mHeight = height;
	}

	private double worldSize() {
		return 256 * Math.pow(2, mStatus.zoom);
	}

	private double worldX(LatLng ll) {
		return (ll.longitude + 180) / 360 * worldSize();
	}

	private double worldY(LatLng ll) {
		double sin = Math.sin(Math.toRadians(ll.latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
	}

	public LatLng fromScreenLocation(Point point) {
		double x = worldX(mStatus.target) + point.x - mWidth / 2.0;
		double y = worldY(mStatus.target) + point.y - mHeight / 2.0;
		double lng = x / worldSize() * 360 - 180;
		double n = Math.PI - 2 * Math.PI * y / worldSize();
		double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
		return new LatLng(lat, lng);
	}

	public Point toScreenLocation(LatLng location) {
		double x = worldX(location) - worldX(mStatus.target) + mWidth / 2.0;
		double y = worldY(location) - worldY(mStatus.target) + mHeight / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}
}
