// Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search): the served SDK is native Android code that does not load on the JVM; answers are computed over the places data file.
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

/**
 * 联想结果；未找到时列表为 null
 */
public class SuggestionResult extends SearchResult {
	List<SuggestionInfo> mSuggestions;

	public List<SuggestionInfo> getAllSuggestions() {
		return mSuggestions;
	}

	public static class SuggestionInfo {
		public String key;
		public String city;
	}
}
