// Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search): the served SDK is native Android code that does not load on the JVM.
package com.baidu.mapapi.search.core;

/**
 * 检索结果的基类
 */
public class SearchResult {
	public ERRORNO error = ERRORNO.NO_ERROR;

	public enum ERRORNO {
		/**
		 * There are only three codes here, while the SDK enum has more, such as NETWORK_ERROR.
		 */
		NO_ERROR, RESULT_NOT_FOUND, AMBIGUOUS_ROURE_ADDR
	}
}
