/*
 * Mutable record for one safety contact: its own id, the owning user id, whether it is enabled,
 * the phone number and a note. Every field has a setter, so it can be filled by hand as well as
 * parsed.
 */
package com.zenvenor.peer.bean;

import java.io.Serializable;

/**
 * 安全号码
 */
public class SafeUser implements Serializable {
	private int safeId;
	private int userId;
	private boolean enabled;
	private String phone;
	private String tab;// 备注

	public int getSafeId() {
		return safeId;
	}

	public void setSafeId(int safeId) {
		this.safeId = safeId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getTab() {
		return tab;
	}

	public void setTab(String tab) {
		this.tab = tab;
	}
}
