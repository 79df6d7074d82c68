/*
 * Gson target for one page of lottery records, keyed by results and totalCount; each record has
 * the number, two period strings and a win flag.
 */
package com.zenvenor.peer.bean;

import java.util.ArrayList;

/**
 * 一页抽奖记录，由返回的 page 经 Gson 解析。
 */
public class TheillBean {
	private int totalCount;
	private ArrayList<TheillItem> results = new ArrayList<TheillItem>();

	public ArrayList<TheillItem> getResults() {
		return results;
	}

	public int getTotalCount() {
		return totalCount;
	}

	/**
	 * 一条抽奖记录
	 */
	public static class TheillItem {
		private String lottery;// 号码
		private String qxPeriod;// 七星彩期号，未开奖为空
		private String period;
		/**
		 * Any value other than 1, including the 0 left when the key is absent, means not won.
		 */
		private int win;// 1 中奖

		public String getLottery() {
			return lottery;
		}

		public String getQxPeriod() {
			return qxPeriod;
		}

		public String getPeriod() {
			return period;
		}

		public int getWin() {
			return win;
		}
	}
}
