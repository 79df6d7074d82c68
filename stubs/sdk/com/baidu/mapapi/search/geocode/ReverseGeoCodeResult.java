// Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search): the served SDK is native Android code that does not load on the JVM; answers are computed over the places data file.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

/**
 * 逆地理编码结果：所查的坐标、最近地点的地址、周边兴趣点
 */
public class ReverseGeoCodeResult extends SearchResult {
	LatLng mLocation;
	String mAddress;
	AddressComponent mAddressDetail;
	List<PoiInfo> mPoiList;

	public LatLng getLocation() {
		return mLocation;
	}

	public String getAddress() {
		return mAddress;
	}

	public AddressComponent getAddressDetail() {
		return mAddressDetail;
	}

	public List<PoiInfo> getPoiList() {
		return mPoiList;
	}

	/**
	 * Only province and city are given, while the SDK's AddressComponent also has district, street
	 * and streetNumber.
	 */
	public static class AddressComponent {
		public String province;
		public String city;
	}
}
