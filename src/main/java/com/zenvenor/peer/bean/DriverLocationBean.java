/*
 * Gson target holding one driver position as lat and lng; it exposes no accessors.
 */
package com.zenvenor.peer.bean;

import java.io.Serializable;

/**
 * 车主当前位置：socket 方法16 的 data 由 Gson 解析而来。
 */
public class DriverLocationBean implements Serializable {
	private double lat;
	private double lng;
}
