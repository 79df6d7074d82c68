/*
 * Gson target for one passenger in a live carpool group: ids linking them to their trip and group,
 * headcount, fare, status, phone, start and end names, and start position.
 */
package com.zenvenor.peer.bean;

import java.io.Serializable;

/**
 * 实时拼车中的一位乘客
 */
public class passengers implements Serializable {
	private int userId;
	private int tripId;
	private int groupId;
	private int groupTripId;
	private int seat;// 人数
	private int cost;// 费用，-1为其他
	/**
	 * Defaults to 0 when absent, so a missing status cannot be told apart from 0.
	 */
	private int status;
	private String phone;
	private String paStart;// 起点
	private String paEnd;// 终点
	private double startLat;
	private double startLng;
	/**
	 * An Integer so a missing waitTime stays null; unboxing it to int without a check throws.
	 */
	private Integer waitTime;// 等待时间，可能没有

	public int getUserId() {
		return userId;
	}

	public int getTripId() {
		return tripId;
	}

	public int getGroupId() {
		return groupId;
	}

	public int getGroupTripId() {
		return groupTripId;
	}

	public int getSeat() {
		return seat;
	}

	public int getCost() {
		return cost;
	}

	public int getStatus() {
		return status;
	}

	public String getPhone() {
		return phone;
	}

	public String getPaStart() {
		return paStart;
	}

	public String getPaEnd() {
		return paEnd;
	}

	public double getStartLat() {
		return startLat;
	}

	public double getStartLng() {
		return startLng;
	}

	public Integer getWaitTime() {
		return waitTime;
	}
}
