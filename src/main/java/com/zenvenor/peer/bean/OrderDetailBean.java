/*
 * Gson target for one order's details: status, passenger id, headcount, creation and operation
 * times, route names, note, and both driver and passenger phones.
 */
package com.zenvenor.peer.bean;

/**
 * 订单详情，由返回的 info 经 Gson 解析。
 */
public class OrderDetailBean {
	private int orderStatus;
	private int passengerId;
	/**
	 * Its getter is getpNo, following the field name as written.
	 */
	private int pNo;// 人数
	private long createDate;
	/**
	 * 0 also results when the key is absent, so a missing time and "not yet operated" look the
	 * same.
	 */
	private long operateDate;// 接单或拒绝的时间，没有为0
	private String startName;
	private String endName;
	private String note;// 备注
	private String phone;// 车主电话
	private String carNo;
	private String passengerPhone;

	public int getOrderStatus() {
		return orderStatus;
	}

	public int getPassengerId() {
		return passengerId;
	}

	public int getpNo() {
		return pNo;
	}

	public long getCreateDate() {
		return createDate;
	}

	public long getOperateDate() {
		return operateDate;
	}

	public String getStartName() {
		return startName;
	}

	public String getEndName() {
		return endName;
	}

	public String getNote() {
		return note;
	}

	public String getPhone() {
		return phone;
	}

	public String getCarNo() {
		return carNo;
	}

	public String getPassengerPhone() {
		return passengerPhone;
	}
}
