/*
 * Gson target for one live carpool group: the driver's trip ids, position, destination, plate and
 * phone, plus the matched passengers. The fields driver and passengers match the JSON keys, so
 * renaming them breaks parsing; the lowercase class names themselves do not matter to Gson.
 */
package com.zenvenor.peer.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 实时拼车的一组行程：车主 driver 和已匹配的乘客 passengers，由 socket 返回的 data 经 Gson 解析。
 */
public class SearchCarBean implements Serializable {
	private driver driver;
	/**
	 * Empty when the key is absent, so a group with no passengers still yields a list.
	 */
	private List<passengers> passengers = new ArrayList<passengers>();

	public driver getDriver() {
		return driver;
	}

	public List<passengers> getPassengers() {
		return passengers;
	}

	/**
	 * 车主
	 */
	public static class driver implements Serializable {
		private int driverId;
		private int tripId;
		/**
		 * The passengers class has a groupId field of its own, which lets each passenger be
		 * matched to this driver's group.
		 */
		private int groupId;
		private double lat;
		private double lng;
		private String endName;// 终点
		private String carNo;// 车牌号
		private String phone;

		public int getDriverId() {
			return driverId;
		}

		public int getTripId() {
			return tripId;
		}

		public int getGroupId() {
			return groupId;
		}

		public double getLat() {
			return lat;
		}

		public double getLng() {
			return lng;
		}

		public String getEndName() {
			return endName;
		}

		public String getCarNo() {
			return carNo;
		}

		public String getPhone() {
			return phone;
		}
	}
}
