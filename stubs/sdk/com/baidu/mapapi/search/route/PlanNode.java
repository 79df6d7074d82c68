// Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search): the served SDK is native Android code that does not load on the JVM; answers are computed over the places data file.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

/**
 * 路线规划的点：一个坐标，或城市加地名
 */
public class PlanNode {
	LatLng mLocation;
	String mCity;
	String mPlaceName;

	public static PlanNode withLocation(LatLng location) {
		PlanNode node = new PlanNode();
		node.mLocation = location;
		return node;
	}

	public static PlanNode withCityNameAndPlaceName(String city, String placeName) {
		PlanNode node = new PlanNode();
		node.mCity = city;
		node.mPlaceName = placeName;
		return node;
	}
}
