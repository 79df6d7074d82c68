// Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search): the served SDK is native Android code that does not load on the JVM; answers are computed over the places data file.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.PlaceBook;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 地理编码（地址→坐标）与逆地理编码（坐标→地址），结果在主线程交给监听；destroy 之后不再回调
 */
public class GeoCoder {
	private OnGetGeoCoderResultListener mListener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		mListener = listener;
	}

	public boolean geocode(GeoCodeOption option) {
		final GeoCodeResult result = new GeoCodeResult();
		PlaceBook.Place place = PlaceBook.find(option.mAddress, option.mCity);
		if (place == null) {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		} else {
			result.mAddress = option.mAddress;
			result.mLocation = place.location;
		}
		PlaceBook.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetGeoCodeResult(result);
				}
			}
		});
		// This is always true here, while the SDK returns false when the request cannot be sent.
		return true;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
		PlaceBook.Place place = PlaceBook.nearest(option.mLocation);
		if (place == null) {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		} else {
			result.mLocation = option.mLocation;
			result.mAddress = place.address();
			result.mAddressDetail = new ReverseGeoCodeResult.AddressComponent();
			result.mAddressDetail.province = place.province;
			result.mAddressDetail.city = place.city;
			List<PoiInfo> pois = new ArrayList<PoiInfo>();
			for (PlaceBook.Place p : PlaceBook.around(option.mLocation)) {
				PoiInfo poi = new PoiInfo();
				poi.name = p.name;
				pois.add(poi);
			}
			result.mPoiList = pois;
		}
		PlaceBook.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetReverseGeoCodeResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		mListener = null;
	}
}
