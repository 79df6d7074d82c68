// Stand-in for the Baidu Map SDK (com.baidu.mapapi): the served SDK is native Android code that does not load on the JVM.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * 地图状态：中心点和缩放级别
 */
public final class MapStatus {
	public final LatLng target;
	public final float zoom;

	MapStatus(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	/**
	 * 没有设置的项在应用时保持地图原来的值
	 */
	public static final class Builder {
		private float mZoom = Float.NaN;

		public Builder zoom(float zoom) {
			mZoom = zoom;
			return this;
		}

		public MapStatus build() {
			// Only zoom can be set, while the SDK's builder also takes target, rotate and
			// overlook.
			return new MapStatus(null, mZoom);
		}
	}
}
