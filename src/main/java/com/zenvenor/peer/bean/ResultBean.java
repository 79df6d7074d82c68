/*
 * Result of one HTTP call as built by HttpClientUtil: response holds the status line or the
 * exception text, and jsonStr holds the body.
 */
package com.zenvenor.peer.bean;

/**
 * 一次HTTP请求的结果：jsonStr 为返回的内容（失败时为空串），response 只用于打印日志。
 */
public class ResultBean {
	private String response;
	/**
	 * Starts empty, and HttpClientUtil sets it only on a 200 reply, so callers test for emptiness
	 * to detect failure.
	 */
	private String jsonStr = "";

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public String getJsonStr() {
		return jsonStr;
	}

	public void setJsonStr(String jsonStr) {
		this.jsonStr = jsonStr;
	}
}
