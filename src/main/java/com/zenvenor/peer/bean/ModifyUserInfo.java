/*
 * Gson target for a user's edited profile: personal fields, car details and the licence value, all
 * read-only once parsed.
 */
package com.zenvenor.peer.bean;

/**
 * 修改后的用户资料，由 user_update 返回的 body.user 经 Gson 解析。
 */
public class ModifyUserInfo {
	private String name;
	private String gender;
	/**
	 * Kept as a String, so the JSON value can be either a number or text.
	 */
	private String age;
	private String idNo;
	private String signature;// 个性签名
	private String carNo;
	private String carBrand;
	private String color;
	private String licence;// 驾照图片地址

	public String getName() {
		return name;
	}

	public String getGender() {
		return gender;
	}

	public String getAge() {
		return age;
	}

	public String getIdNo() {
		return idNo;
	}

	public String getSignature() {
		return signature;
	}

	public String getCarNo() {
		return carNo;
	}

	public String getCarBrand() {
		return carBrand;
	}

	public String getColor() {
		return color;
	}

	public String getLicence() {
		return licence;
	}
}
