/*
 * Gson target for one page of orders, keyed by results and totalCount rather than the result and
 * totalPage the other page beans use. Each Order carries its id, route names, status, cycle
 * description and start time.
 */
package com.zenvenor.peer.bean;

import java.util.ArrayList;

/**
 * 一页订单，由返回的 page 经 Gson 解析。
 */
public class MyOrderBean {
	/**
	 * A count of orders rather than a number of pages.
	 */
	private int totalCount;
	private ArrayList<Order> results = new ArrayList<Order>();

	public ArrayList<Order> getResults() {
		return results;
	}

	public int getTotalCount() {
		return totalCount;
	}

	/**
	 * 一个订单
	 */
	public static class Order {
		private int id;
		private String startName;
		private String endName;
		/**
		 * Kept as a string here, while OrderDetailBean holds orderStatus as an int.
		 */
		private String orderStatus;// "0"~"3"
		private String cycleDes;
		private String startTime;

		public int getId() {
			return id;
		}

		public String getStartName() {
			return startName;
		}

		public String getEndName() {
			return endName;
		}

		public String getOrderStatus() {
			return orderStatus;
		}

		public String getCycleDes() {
			return cycleDes;
		}

		public String getStartTime() {
			return startTime;
		}
	}
}
