/*
 * Gson target for one page of money records: totalPage for paging, and result with each record's
 * phone, time and amount.
 */
package com.zenvenor.peer.bean;

import java.util.ArrayList;

/**
 * 一页资金记录，由返回的 body 经 Gson 解析。
 */
public class MoneyBean {
	private int totalPage;
	private ArrayList<MoneyItem> result = new ArrayList<MoneyItem>();

	public int getTotalPage() {
		return totalPage;
	}

	public ArrayList<MoneyItem> getResult() {
		return result;
	}

	/**
	 * 一条资金记录
	 */
	public static class MoneyItem {
		private String phone;
		/**
		 * A long of milliseconds here, while the other record beans keep create_date as a string.
		 */
		private long create_date;// 毫秒数
		private String amount;

		public String getPhone() {
			return phone;
		}

		public long getCreate_date() {
			return create_date;
		}

		public String getAmount() {
			return amount;
		}
	}
}
