/*
 * Plain location holder filled through setters: address, city and province names, latitude and
 * longitude, and a numeric cityCode.
 */
package com.zenvenor.peer.bean;

import java.io.Serializable;

/**
 * 一个地点（地址、所在城市、经纬度），也用作省市表的一行（cityCode）。
 */
public class City implements Serializable {
	private String address;
	private String city;
	private String province;
	/**
	 * Both coordinates stay 0.0 until set, which cannot be told apart from a real point at 0,0.
	 */
	private double lat;
	private double lon;
	private long cityCode;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public long getCityCode() {
		return cityCode;
	}

	public void setCityCode(long cityCode) {
		this.cityCode = cityCode;
	}
}
