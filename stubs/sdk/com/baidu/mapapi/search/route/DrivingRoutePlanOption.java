// Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search): the served SDK is native Android code that does not load on the JVM; answers are computed over the places data file.
package com.baidu.mapapi.search.route;

import java.util.List;

public class DrivingRoutePlanOption {
	PlanNode mFrom;
	PlanNode mTo;
	List<PlanNode> mPassBy;

	public DrivingRoutePlanOption from(PlanNode from) {
		mFrom = from;
		return this;
	}

	public DrivingRoutePlanOption to(PlanNode to) {
		mTo = to;
		return this;
	}

	public DrivingRoutePlanOption passBy(List<PlanNode> passBy) {
		mPassBy = passBy;
		return this;
	}
}
