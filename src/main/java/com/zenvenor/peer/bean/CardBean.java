/*
 * Gson target for the list of withdrawal cards; each CardItem carries the card id, number and
 * holder name, and the list stays empty when result is absent.
 */
package com.zenvenor.peer.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 提现卡列表，由 Gson 解析。
 */
public class CardBean {
	private ArrayList<CardItem> result = new ArrayList<CardItem>();

	public ArrayList<CardItem> getResult() {
		return result;
	}

	/**
	 * 一张提现卡
	 */
	public static class CardItem implements Serializable {
		private int id;
		private String cardNo;
		private String name;// 持卡人

		public int getId() {
			return id;
		}

		public String getCardNo() {
			return cardNo;
		}

		public String getName() {
			return name;
		}
	}
}
