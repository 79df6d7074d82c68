// Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search): the served SDK is native Android code that does not load on the JVM; answers are computed over the places data file.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeOption {
	LatLng mLocation;

	public ReverseGeoCodeOption location(LatLng location) {
		mLocation = location;
		return this;
	}
}
