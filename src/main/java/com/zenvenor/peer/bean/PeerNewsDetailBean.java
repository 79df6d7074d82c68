/*
 * Gson target for a single news item's title, time (milliseconds as a string), content and image
 * address.
 */
package com.zenvenor.peer.bean;

/**
 * 搭伴动态详情，由返回的 body.result 经 Gson 解析。
 */
public class PeerNewsDetailBean {
	private String title;
	private String create_date;// 毫秒数
	private String content;
	private String imgUrl;

	public String getTitle() {
		return title;
	}

	public String getCreate_date() {
		return create_date;
	}

	public String getContent() {
		return content;
	}

	public String getImgUrl() {
		return imgUrl;
	}
}
