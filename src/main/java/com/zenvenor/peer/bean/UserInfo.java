/*
 * Holds one user's profile, account and vehicle values plus a list of SafeUser entries, and fills
 * them from a server JSON reply through parseFromJson. The parser reads a few counters from the
 * top-level object, most profile values from its nested "user" object, and SafeUser records from
 * the "result" array. Any key that is absent leaves its field at the Java default (0, false or
 * null). Apart from the parser, the class is plain getters and setters over private fields, with
 * no validation.
 */
package com.zenvenor.peer.bean;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because the class implements Serializable, every field type must also be serializable, including
 * SafeUser inside result, or serializing an instance fails at runtime.
 */
public class UserInfo implements Serializable {

	private int refund;
	private int worth;// 价值
	private int payWay;
	private int lotteryCount;// 抽奖次数
	private double balance;
	private String license;
	private String carNo;
	private int role;
	private String age;
	private String remark;// 个性签名
	private String sex;
	private String carType;
	private String carColor;// 车的颜色
	private int tripId;
	private long createDate;
	private int id;
	private String idNo;
	private boolean isOnline;
	private long lastLoginTime;// 最后登录时间
	private double lat;
	private double lng;
	private int level;
	private long modifyDate;
	private boolean moving;
	private String name;
	private int onlineTime;
	private String type;
	private int status;
	/**
	 * status2 and status3, like tripId and travelTime, are never filled by parseFromJson and stay
	 * 0 unless set through their setters.
	 */
	private int status2;
	private int status3;
	private String username;
	private long travelTime;
	/**
	 * Read from the top-level object's "bsgjaddr" key, not from the nested user object; its
	 * accessors are getBsgiaddr and setBsgiaddr.
	 */
	private String bsgjaddr;
	private String uniqueCode;
	private String bankpsd;// 银行卡密码
	private String trajectoryOn;
	private boolean ndoShow;
	private boolean isSign;// 签到
	// safe
	private ArrayList<SafeUser> result = new ArrayList<SafeUser>();

	/**
	 * Builds and returns a new UserInfo rather than filling this one. The only state of this
	 * instance it touches is its result list: each parsed SafeUser is appended there, and that
	 * same list is then handed to the returned object. A null argument throws
	 * NullPointerException, which is not caught.
	 */
	public UserInfo parseFromJson(JSONObject object) {

		UserInfo userInfo = new UserInfo();
		// Only JSONException is caught, so a key of the wrong type stops parsing at that point:
		// values set earlier are kept and the rest stay at their defaults. For example, "id":"abc"
		// makes getInt throw, so idNo, lat, lng and every later key are skipped.
		try {
			if (object.has("bsgjaddr")) {
				userInfo.setBsgiaddr(object.getString("bsgjaddr"));
			}
			if (object.has("lotteryCount")) {
				userInfo.setLotteryCount(object.getInt("lotteryCount"));
			}
			if (object.has("refund")) {
				userInfo.setRefund(object.getInt("refund"));
			}
			if (object.has("worth")) {
				userInfo.setWorth(object.getInt("worth"));
			}
			// Profile fields come only from the nested "user" object; if it is absent, none of
			// them are set.
			if (object.has("user")) {
				JSONObject userobj = object.getJSONObject("user");
				if (userobj.has("balance")) {
					userInfo.setBalance(userobj.getDouble("balance"));
				}
				if (userobj.has("carNo")) {
					userInfo.setCarNo(userobj.getString("carNo"));
				}
				if (userobj.has("createDate")) {
					userInfo.setCreateDate(userobj.getLong("createDate"));
				}
				if (userobj.has("id")) {
					userInfo.setId(userobj.getInt("id"));
				}
				if (userobj.has("idNo")) {
					userInfo.setIdNo(userobj.getString("idNo"));
				}
				if (userobj.has("isOnline")) {
					userInfo.setOnline(userobj.getBoolean("isOnline"));
				}
				if (userobj.has("lastLoginTime")) {
					userInfo.setLastLoginTime(userobj.getLong("lastLoginTime"));
				}
				if (userobj.has("lat")) {
					userInfo.setLat(userobj.getDouble("lat"));
				}
				if (userobj.has("lng")) {
					userInfo.setLng(userobj.getDouble("lng"));
				}

				if (userobj.has("level")) {
					userInfo.setLevel(userobj.getInt("level"));
				}

				if (userobj.has("modifyDate")) {
					userInfo.setModifyDate(userobj.getLong("modifyDate"));
				}

				if (userobj.has("moving")) {
					userInfo.setMoving(userobj.getBoolean("moving"));
				}

				if (userobj.has("name")) {
					userInfo.setName(userobj.getString("name"));
				}

				if (userobj.has("onlineTime")) {
					userInfo.setOnlineTime(userobj.getInt("onlineTime"));
				}

				if (userobj.has("type")) {
					userInfo.setType(userobj.getString("type"));
				}

				if (userobj.has("username")) {
					userInfo.setUsername(userobj.getString("username"));
				}
				if (userobj.has("status")) {
					userInfo.setStatus(userobj.getInt("status"));
				}

				if (userobj.has("bankpsd")) {
					userInfo.setBankpsd(userobj.getString("bankpsd"));
				}
				if (userobj.has("role")) {
					userInfo.setRole(userobj.getInt("role"));
				}
				// Both "gander" and "gender" map to sex; "gender" is read later, so it wins when
				// both are present.
				if (userobj.has("gander")) {
					userInfo.setSex(userobj.getString("gander"));
				}
				if (userobj.has("age")) {
					userInfo.setAge(userobj.getString("age"));
				}
				// The server keys signature, carBrand and licence land in remark, carType and
				// license respectively.
				if (userobj.has("signature")) {
					userInfo.setRemark(userobj.getString("signature"));
				}
				if (userobj.has("carBrand")) {
					userInfo.setCarType(userobj.getString("carBrand"));
				}
				if (userobj.has("carColor")) {
					userInfo.setCarColor(userobj.getString("carColor"));
				}
				if (userobj.has("licence")) {
					userInfo.setLicense(userobj.getString("licence"));
				}
				if (userobj.has("trajectoryOn")) {
					userInfo.setTrajectoryOn(userobj.getString("trajectoryOn"));
				}
				// ndoShow and isSign are read from the top-level object, yet only when a "user"
				// object is also present.
				if (object.has("ndoShow")) {
					userInfo.setNdoShow(object.getBoolean("ndoShow"));
				}
				if (object.has("isSign")) {
					userInfo.setSign(object.getBoolean("isSign"));
				}
				if (userobj.has("uniqueCode")) {
					userInfo.setUniqueCode(userobj.getString("uniqueCode"));
				}
				if (userobj.has("gender")) {
					userInfo.setSex(userobj.getString("gender"));
				}
				if (userobj.has("payWay")) {
					userInfo.setPayWay(userobj.getInt("payWay"));
				}

			}

			// Each array element becomes one SafeUser, and its missing keys leave that entry's
			// defaults. A non-object element throws JSONException and ends the loop. The entries
			// added so far stay in this.result, but setResult is never reached, so the returned
			// object keeps its own empty list.
			if (object.has("result")) {
				JSONArray array = object.getJSONArray("result");
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					SafeUser safeUser = new SafeUser();
					if (o.has("safeId")) {
						safeUser.setSafeId(o.getInt("safeId"));
					}
					if (o.has("userId")) {
						safeUser.setUserId(o.getInt("userId"));
					}
					if (o.has("enabled")) {
						safeUser.setEnabled(o.getBoolean("enabled"));
					}
					if (o.has("phone")) {
						safeUser.setPhone(o.getString("phone"));
					}
					if (o.has("tab")) {
						safeUser.setTab(o.getString("tab"));
					}
					// Appends to this instance's list, not the new object's. Calling parseFromJson
					// twice on the same instance therefore makes the returned list hold entries
					// from both replies.
					result.add(safeUser);
				}
				userInfo.setResult(result);
			}
		} catch (JSONException e) {
		}
		// Returned even after a JSONException, so callers get a partially filled object rather
		// than null.
		return userInfo;

	}

	public int getWorth() {
		return worth;
	}

	public void setWorth(int worth) {
		this.worth = worth;
	}

	public int getRefund() {
		return refund;
	}

	public void setRefund(int refund) {
		this.refund = refund;
	}

	public int getPayWay() {
		return payWay;
	}

	public void setPayWay(int payWay) {
		this.payWay = payWay;
	}

	public int getLotteryCount() {
		return lotteryCount;
	}

	public void setLotteryCount(int lotteryCount) {
		this.lotteryCount = lotteryCount;
	}

	public String getBsgiaddr() {
		return bsgjaddr;
	}

	public void setBsgiaddr(String bsgiaddr) {
		this.bsgjaddr = bsgiaddr;
	}

	public String getUniqueCode() {
		return uniqueCode;
	}

	public void setUniqueCode(String uniqueCode) {
		this.uniqueCode = uniqueCode;
	}

	public boolean isSign() {
		return isSign;
	}

	public void setSign(boolean isSign) {
		this.isSign = isSign;
	}

	public boolean isNdoShow() {
		return ndoShow;
	}

	public void setNdoShow(boolean ndoShow) {
		this.ndoShow = ndoShow;
	}

	public long getTravelTime() {
		return travelTime;
	}

	public void setTravelTime(long travelTime) {
		this.travelTime = travelTime;
	}

	public int getStatus3() {
		return status3;
	}

	public void setStatus3(int status3) {
		this.status3 = status3;
	}

	public int getStatus2() {
		return status2;
	}

	public void setStatus2(int status2) {
		this.status2 = status2;
	}

	public String getTrajectoryOn() {
		return trajectoryOn;
	}

	public void setTrajectoryOn(String trajectoryOn) {
		this.trajectoryOn = trajectoryOn;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getCarType() {
		return carType;
	}

	public void setCarType(String carType) {
		this.carType = carType;
	}

	public String getCarColor() {
		return carColor;
	}

	public void setCarColor(String carColor) {
		this.carColor = carColor;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public int getTripId() {
		return tripId;
	}

	public void setTripId(int tripId) {
		this.tripId = tripId;
	}

	/**
	 * Returns the live list, so a caller's changes show up in this object; it may also be the same
	 * list another instance's parseFromJson appended to.
	 */
	public ArrayList<SafeUser> getResult() {
		return result;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	/**
	 * Stores the given list by reference; passing null makes getResult return null instead of the
	 * initial empty list.
	 */
	public void setResult(ArrayList<SafeUser> result) {
		this.result = result;
	}

	public String getBankpsd() {
		return bankpsd;
	}

	public void setBankpsd(String bankpsd) {
		this.bankpsd = bankpsd;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public String getCarNo() {
		return carNo;
	}

	public void setCarNo(String carNo) {
		this.carNo = carNo;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getIdNo() {
		return idNo;
	}

	public void setIdNo(String idNo) {
		this.idNo = idNo;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public long getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(long lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public long getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(long modifyDate) {
		this.modifyDate = modifyDate;
	}

	public boolean isMoving() {
		return moving;
	}

	public void setMoving(boolean moving) {
		this.moving = moving;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOnlineTime() {
		return onlineTime;
	}

	public void setOnlineTime(int onlineTime) {
		this.onlineTime = onlineTime;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
