// Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search): the served SDK is native Android code that does not load on the JVM.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

/**
 * 路线上的一个点
 */
public class RouteNode {
	private LatLng mLocation;

	public static RouteNode location(LatLng location) {
		RouteNode node = new RouteNode();
		node.mLocation = location;
		return node;
	}

	public LatLng getLocation() {
		return mLocation;
	}
}
