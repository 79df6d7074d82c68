/*
 * Gson target for one page of trip records: totalPage for paging and result for the page's items,
 * each with its trip id, time, role and route names.
 */
package com.zenvenor.peer.bean;

import java.util.ArrayList;

/**
 * 一页行程记录，由返回的 body 经 Gson 解析。
 */
public class PeerLogBean {
	private int totalPage;
	private ArrayList<PeerLogItem> result = new ArrayList<PeerLogItem>();

	public ArrayList<PeerLogItem> getResult() {
		return result;
	}

	public int getTotalPage() {
		return totalPage;
	}

	/**
	 * 一条行程
	 */
	public static class PeerLogItem {
		private int tripId;
		/**
		 * Milliseconds as a string; parse it to a number before formatting it as a date.
		 */
		private String create_date;// 毫秒数
		private String role;
		private String startName;
		private String endName;

		public int getTripId() {
			return tripId;
		}

		public String getCreate_date() {
			return create_date;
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
	}
}
