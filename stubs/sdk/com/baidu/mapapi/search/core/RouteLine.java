// Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search): the served SDK is native Android code that does not load on the JVM.
package com.baidu.mapapi.search.core;

import java.util.ArrayList;
import java.util.List;

/**
 * 一条路线：起点、终点、各段，总距离（米）和耗时（秒）
 */
public class RouteLine<T extends RouteStep> {
	private RouteNode mStarting;
	private RouteNode mTerminal;
	private List<T> mSteps = new ArrayList<T>();
	private int mDistance;
	private int mDuration;

	public RouteNode getStarting() {
		return mStarting;
	}

	public void setStarting(RouteNode starting) {
		mStarting = starting;
	}

	public RouteNode getTerminal() {
		return mTerminal;
	}

	public void setTerminal(RouteNode terminal) {
		mTerminal = terminal;
	}

	public List<T> getAllStep() {
		return mSteps;
	}

	public void setSteps(List<T> steps) {
		mSteps = steps;
	}

	public int getDistance() {
		return mDistance;
	}

	public void setDistance(int distance) {
		mDistance = distance;
	}

	public int getDuration() {
		return mDuration;
	}

	public void setDuration(int duration) {
		mDuration = duration;
	}
}
