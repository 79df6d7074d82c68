/*
 * Gson target for the list of pinned places, each with an id, destination name, note and an
 * enabled flag.
 */
package com.zenvenor.peer.bean;

import java.util.ArrayList;

/**
 * 常显地点列表，由返回的 body 经 Gson 解析。
 */
public class RockBean {
	private ArrayList<RockItem> result = new ArrayList<RockItem>();

	public ArrayList<RockItem> getResult() {
		return result;
	}

	/**
	 * 一个常显地点
	 */
	public static class RockItem {
		private int id;
		private String endName;
		private String tab;// 备注
		private boolean enabled;

		public int getId() {
			return id;
		}

		public String getEndName() {
			return endName;
		}

		public String getTab() {
			return tab;
		}

		public boolean isEnabled() {
			return enabled;
		}

		/**
		 * enabled is the only mutable field, so a toggle can be recorded on the item in place.
		 */
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}
}
