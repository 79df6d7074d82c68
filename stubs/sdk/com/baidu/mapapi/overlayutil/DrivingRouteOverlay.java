// Stand-in for the Baidu Map SDK overlay helpers (com.baidu.mapapi.overlayutil, shipped as source with the SDK demo): the SDK does not run on the JVM; these draw through the map stand-in.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.DrivingRouteLine;

import java.util.ArrayList;
import java.util.List;

/**
 * 驾车路线：一条折线加起点、终点标注
 */
public class DrivingRouteOverlay extends OverlayManager {
	private DrivingRouteLine mRouteLine;

	public DrivingRouteOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}

	public void setData(DrivingRouteLine line) {
		mRouteLine = line;
	}

	@Override
	public List<OverlayOptions> getOverlayOptions() {
		List<OverlayOptions> list = new ArrayList<OverlayOptions>();
		if (mRouteLine == null) {
			return list;
		}
		List<LatLng> points = new ArrayList<LatLng>();
		// No marker is added for each step, unlike the SDK demo's overlay.
		for (DrivingRouteLine.DrivingStep step : mRouteLine.getAllStep()) {
			points.add(step.getEntrace().getLocation());
		}
		points.add(mRouteLine.getTerminal().getLocation());
		list.add(new PolylineOptions().points(points));
		list.add(new MarkerOptions().position(mRouteLine.getStarting().getLocation()).icon(getStartMarker()));
		list.add(new MarkerOptions().position(mRouteLine.getTerminal().getLocation()).icon(getTerminalMarker()));
		return list;
	}

	/**
	 * 起点图标；null 时画默认圆点
	 */
	public BitmapDescriptor getStartMarker() {
		// Null gives a plain dot here, while the SDK demo falls back to its bundled start icon.
		return null;
	}

	/**
	 * 终点图标；null 时画默认圆点
	 */
	public BitmapDescriptor getTerminalMarker() {
		return null;
	}
}
