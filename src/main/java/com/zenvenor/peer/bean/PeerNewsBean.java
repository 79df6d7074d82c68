/*
 * Gson target for one page of news items; each item has an id, title, content, image address, type
 * code and creation time.
 */
package com.zenvenor.peer.bean;

import java.util.ArrayList;

/**
 * 一页搭伴动态，由返回的 body 经 Gson 解析。
 */
public class PeerNewsBean {
	private int totalPage;
	private ArrayList<PeerNewsItem> result = new ArrayList<PeerNewsItem>();

	public ArrayList<PeerNewsItem> getResult() {
		return result;
	}

	public int getTotalPage() {
		return totalPage;
	}

	/**
	 * 一条动态
	 */
	public static class PeerNewsItem {
		private int id;
		private String title;
		private String content;
		private String imgUrl;
		/**
		 * Stored as a string, so comparisons must be against "1" and "2", not the numbers.
		 */
		private String type;// "1" 新闻，"2" 活动，其他 优惠
		private String create_date;// 毫秒数

		public int getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public String getContent() {
			return content;
		}

		public String getImgUrl() {
			return imgUrl;
		}

		public String getType() {
			return type;
		}

		public String getCreate_date() {
			return create_date;
		}
	}
}
