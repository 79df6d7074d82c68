/*
 * Gson target for a reply's status fields: a result code, two message strings, an integer data
 * value, the sucess flag and an optional lottery number.
 */
package com.zenvenor.peer.bean;

import java.io.Serializable;

/**
 * 服务器整条返回（或其 head）由 Gson 解析得到。sucess 的拼写与服务器的键一致。
 */
public class ResultData implements Serializable {
	private int result;
	private String errmsg;
	private String message;
	private int data;
	/**
	 * An int, not a boolean, so a missing key reads as 0.
	 */
	private int sucess;
	private String lottery;// 抽奖号码

	public int getResult() {
		return result;
	}

	public String getErrmsg() {
		return errmsg;
	}

	public String getMessage() {
		return message;
	}

	public int getData() {
		return data;
	}

	public int getSucess() {
		return sucess;
	}

	public String getLottery() {
		return lottery;
	}
}
