// Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search): the served SDK is native Android code that does not load on the JVM; answers are computed over the places data file.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PlaceBook;
import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 驾车路线规划：起点、各途经点、终点依次直线相连，距离按大圆距离，
 * 耗时按平均车速算；以地名给出的点先地理编码，找不到即“未找到”；destroy 之后不再回调
 */
public class RoutePlanSearch {
	/** 平均车速，米/秒（30 km/h） */
	private static final double AVERAGE_SPEED = 30000.0 / 3600;
	private OnGetRoutePlanResultListener mListener;

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		mListener = listener;
	}

	public boolean drivingSearch(DrivingRoutePlanOption option) {
		final DrivingRouteResult result = new DrivingRouteResult();
		List<PlanNode> nodes = new ArrayList<PlanNode>();
		nodes.add(option.mFrom);
		if (option.mPassBy != null) {
			nodes.addAll(option.mPassBy);
		}
		nodes.add(option.mTo);
		List<LatLng> points = new ArrayList<LatLng>();
		for (PlanNode node : nodes) {
			LatLng location = node.mLocation;
			if (location == null) {
				PlaceBook.Place place = PlaceBook.find(node.mPlaceName, node.mCity);
				location = place != null ? place.location : null;
			}
			if (location == null) {
				result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
				break;
			}
			points.add(location);
		}
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			List<DrivingRouteLine.DrivingStep> steps = new ArrayList<DrivingRouteLine.DrivingStep>();
			int total = 0;
			for (int i = 0; i + 1 < points.size(); i++) {
				int distance = (int) Math.round(DistanceUtil.getDistance(points.get(i), points.get(i + 1)));
				steps.add(new DrivingRouteLine.DrivingStep(RouteNode.location(points.get(i)),
						"行驶" + distance + "米"));
				total += distance;
			}
			DrivingRouteLine line = new DrivingRouteLine();
			line.setStarting(RouteNode.location(points.get(0)));
			line.setTerminal(RouteNode.location(points.get(points.size() - 1)));
			line.setSteps(steps);
			line.setDistance(total);
			// The real SDK takes the duration from its road route, but here it is the
			// straight-line distance over the fixed speed: 3000 m gives 3000 / 8.33 = 360 s.
			line.setDuration((int) Math.round(total / AVERAGE_SPEED));
			result.mRouteLines = Collections.singletonList(line);
		}
		PlaceBook.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetDrivingRouteResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		mListener = null;
	}
}
