// Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search): the served SDK is native Android code that does not load on the JVM.
package com.baidu.mapapi.search.core;

/**
 * 兴趣点
 */
public class PoiInfo {
	/**
	 * Only name is filled, while the SDK's PoiInfo also carries fields such as address and
	 * location.
	 */
	public String name;
}
