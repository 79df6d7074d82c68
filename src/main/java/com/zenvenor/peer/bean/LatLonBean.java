/*
 * One position (lat, lng) that can also carry a list of further positions, supplied from outside
 * through setList.
 */
package com.zenvenor.peer.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 主地图上的位置：socket 方法3 的 data 每一项由 Gson 解析为一个 LatLonBean（lat、lng），
 * 全部再放进一个 LatLonBean 的 list 里广播出去。
 */
public class LatLonBean implements Serializable {
	private double lat;
	private double lng;
	/**
	 * Empty by default; setList replaces the reference rather than copying entries.
	 */
	private ArrayList<LatLonBean> list = new ArrayList<LatLonBean>();

	public void setList(ArrayList<LatLonBean> list) {
		this.list = list;
	}
}
