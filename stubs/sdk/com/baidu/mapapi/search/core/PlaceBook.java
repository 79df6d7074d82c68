// Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search): not an SDK class; the places data file that the stand-in lookups compute their answers from.
package com.baidu.mapapi.search.core;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 地点表：类路径上的 places.txt，每行 名称|城市|省份|区县|街道|纬度|经度，# 开头为注释。
 * 没有这个文件时表为空，所有检索都答“未找到”。
 */
public final class PlaceBook {
	private static final String FILE = "places.txt";
	/** 逆地理编码只认这个距离（米）以内最近的地点 */
	private static final double REVERSE_RANGE = 50000;
	/** 逆地理编码的周边兴趣点范围（米） */
	private static final double POI_RANGE = 1000;
	private static final int MAX_SUGGESTIONS = 10;
	private static List<Place> sPlaces;

	public static final class Place {
		public final String name;
		public final String city;
		public final String province;
		public final String district;
		public final String street;
		public final LatLng location;

		Place(String[] f) {
			name = f[0].trim();
			city = f[1].trim();
			province = f[2].trim();
			district = f[3].trim();
			street = f[4].trim();
			location = new LatLng(Double.parseDouble(f[5].trim()), Double.parseDouble(f[6].trim()));
		}

		/** 完整地址，直辖市不重复省名 */
		public String address() {
			return (province.equals(city) ? "" : province) + city + district + street;
		}
	}

	private static synchronized List<Place> all() {
		if (sPlaces == null) {
			List<Place> places = new ArrayList<Place>();
			InputStream in = PlaceBook.class.getClassLoader().getResourceAsStream(FILE);
			if (in != null) {
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					String line;
					while ((line = reader.readLine()) != null) {
						line = line.trim();
						if (line.length() > 0 && !line.startsWith("#")) {
							places.add(new Place(line.split("\\|")));
						}
					}
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			sPlaces = places;
		}
		return sPlaces;
	}

	private static String shortCity(String city) {
		return city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
	}

	/** city 为空或“全国”时不限城市；“杭州”与“杭州市”都算同一城市 */
	private static boolean inCity(Place p, String city) {
		return city == null || city.length() == 0 || "全国".equals(city)
				|| p.city.contains(city) || city.contains(p.city);
	}

	/**
	 * 地理编码：地址里含有地点名的、或地点名/地址含有这段地址的地点中，
	 * 地址里写到它所在城市的优先，其次匹配得长的优先
	 */
	public static Place find(String address, String city) {
		if (address == null) {
			return null;
		}
		String a = address.trim();
		Place best = null;
		int bestScore = 0;
		for (Place p : all()) {
			if (!inCity(p, city)) {
				continue;
			}
			int score = 0;
			if (a.contains(p.name)) {
				score = 2 * p.name.length();
			} else if (a.length() >= 2 && (p.name.contains(a) || p.address().contains(a))) {
				score = a.length();
			}
			if (score == 0) {
				continue;
			}
			if (a.contains(shortCity(p.city))) {
				score += 100;
			}
			if (score > bestScore) {
				best = p;
				bestScore = score;
			}
		}
		return best;
	}

	/** 逆地理编码：最近的地点，远于 REVERSE_RANGE 时为 null */
	public static Place nearest(LatLng point) {
		// The Baidu reverse geocoder answers with an address for the given point itself, but this
		// stub returns the nearest listed place instead, and null beyond 50 km.
		Place best = null;
		double bestDistance = REVERSE_RANGE;
		for (Place p : all()) {
			double d = DistanceUtil.getDistance(point, p.location);
			if (d <= bestDistance) {
				best = p;
				bestDistance = d;
			}
		}
		return best;
	}

	/** 周边的地点，由近到远 */
	public static List<Place> around(final LatLng point) {
		List<Place> list = new ArrayList<Place>();
		for (Place p : all()) {
			if (DistanceUtil.getDistance(point, p.location) <= POI_RANGE) {
				list.add(p);
			}
		}
		Collections.sort(list, new Comparator<Place>() {
			@Override
			public int compare(Place p1, Place p2) {
				return Double.compare(DistanceUtil.getDistance(point, p1.location),
						DistanceUtil.getDistance(point, p2.location));
			}
		});
		return list;
	}

	/** 联想：名称（或 城市+名称）含有关键字的地点 */
	public static List<Place> suggest(String keyword, String city) {
		List<Place> list = new ArrayList<Place>();
		if (keyword == null || keyword.trim().length() == 0) {
			return list;
		}
		String k = keyword.trim();
		for (Place p : all()) {
			if (list.size() < MAX_SUGGESTIONS && inCity(p, city)
					&& (p.name.contains(k) || (shortCity(p.city) + p.name).contains(k)
							|| (p.city + p.name).contains(k))) {
				list.add(p);
			}
		}
		return list;
	}

	/** 检索结果像 SDK 一样在主线程回调 */
	public static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
