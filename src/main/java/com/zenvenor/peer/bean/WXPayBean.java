/*
 * Gson target for a WeChat prepay reply: app and partner ids, prepay id, nonce, timestamp and
 * signature, read-only after parsing.
 */
package com.zenvenor.peer.bean;

/**
 * 微信预支付的返回，由整条返回经 Gson 解析。
 */
public class WXPayBean {
	private String appid;
	private String partnerid;
	private String prepayid;
	private String noncestr;
	/**
	 * A long while every other field is a string; convert it if a consumer needs text.
	 */
	private long timestamp;
	private String sign;

	public String getAppid() {
		return appid;
	}

	public String getPartnerid() {
		return partnerid;
	}

	public String getPrepayid() {
		return prepayid;
	}

	public String getNoncestr() {
		return noncestr;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getSign() {
		return sign;
	}
}
