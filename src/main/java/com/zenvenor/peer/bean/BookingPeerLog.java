/*
 * Gson target for one page of booking records. totalPage tells the caller how many pages exist,
 * and result holds this page's items, each with its trip details, contact details and whether it
 * was concluded. Both the page and its items are Serializable.
 */
package com.zenvenor.peer.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 一页预约（搭伴）记录，由返回的 body 经 Gson 解析。
 */
public class BookingPeerLog implements Serializable {
	private int totalPage;
	/**
	 * Starts as an empty list, so a body with no result key still yields a non-null list.
	 */
	private ArrayList<BookingPeerItem> result = new ArrayList<BookingPeerItem>();

	public ArrayList<BookingPeerItem> getResult() {
		return result;
	}

	public int getTotalPage() {
		return totalPage;
	}

	/**
	 * 一条预约
	 */
	public static class BookingPeerItem implements Serializable {
		private int id;
		private int appointId;
		private int seat;// 座位数（车主）或人数（乘客）
		private int cost;// 费用，-1为其他
		private String role;// driver 或 passenger
		private String startName;
		private String endName;
		private String cycleDes;// 周期出发时间的描述
		private String remark;
		private String phone;
		private String carNo;
		private long startTime;
		/**
		 * Milliseconds held as a string, unlike startTime, which is a long.
		 */
		private String create_date;// 毫秒数
		private boolean conclude;// 是否已达成

		public int getId() {
			return id;
		}

		public int getAppointId() {
			return appointId;
		}

		public int getSeat() {
			return seat;
		}

		/**
		 * seat and conclude are the only fields with setters, so they are the only values that can
		 * change after parsing.
		 */
		public void setSeat(int seat) {
			this.seat = seat;
		}

		public int getCost() {
			return cost;
		}

		public String getRole() {
			return role;
		}

		public String getStartName() {
			return startName;
		}

		public String getEndName() {
			return endName;
		}

		public String getCycleDes() {
			return cycleDes;
		}

		public String getRemark() {
			return remark;
		}

		public String getPhone() {
			return phone;
		}

		public String getCarNo() {
			return carNo;
		}

		public long getStartTime() {
			return startTime;
		}

		public String getCreate_date() {
			return create_date;
		}

		public boolean isConclude() {
			return conclude;
		}

		public void setConclude(boolean conclude) {
			this.conclude = conclude;
		}
	}
}
