// Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search): the served SDK is native Android code that does not load on the JVM.
package com.baidu.mapapi.search.core;

/**
 * 路线中的一段：入口和说明
 */
public abstract class RouteStep {
	protected RouteNode mEntrance;
	protected String mInstructions;

	public RouteNode getEntrace() {
		return mEntrance;
	}

	public String getInstructions() {
		return mInstructions;
	}
}
