/*
 * One route point as latitude and longitude, with setters for building it by hand and Serializable
 * so a list of points can travel whole.
 */
package com.zenvenor.peer.bean;

import java.io.Serializable;

/**
 * 路线上的一个点
 */
public class MyPlanNode implements Serializable {
	private double lat;
	private double lon;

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
}
