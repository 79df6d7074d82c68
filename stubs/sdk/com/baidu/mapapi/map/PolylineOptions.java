// Stand-in for the Baidu Map SDK (com.baidu.mapapi): the served SDK is native Android code that does not load on the JVM.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions extends OverlayOptions {
	private List<LatLng> mPoints = new ArrayList<LatLng>();

	public PolylineOptions points(List<LatLng> points) {
		// The list is taken with no check, while the SDK throws for a null list or fewer than two
		// points.
		mPoints = points;
		return this;
	}

	@Override
	Overlay getOverlay() {
		return new Polyline(mPoints);
	}
}
