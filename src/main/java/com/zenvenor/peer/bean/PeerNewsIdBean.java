/*
 * Carries an int suc value and an ids string, each exposed through a getter and setter.
 */
package com.zenvenor.peer.bean;

public class PeerNewsIdBean {
	private int suc;
	private String ids;
	public int getSuc() {
		return suc;
	}
	public void setSuc(int suc) {
		this.suc = suc;
	}

	public String getIds() {
		return ids;
	}

	public void setIds(String ids) {
		this.ids = ids;
	}
}
