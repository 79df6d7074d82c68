/*
 * One page of withdrawal records, built by hand from a JSONObject rather than by Gson.
 * parseFromJson reads totalPage and each entry of result, copies only the keys that are present,
 * and returns a fresh bean.
 */
package com.zenvenor.peer.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一页提现记录，由 parseFromJson 从返回的 body 解析。
 */
public class WithdrawLogBean {
	private int totalPage;
	private ArrayList<WithdrawItem> result = new ArrayList<WithdrawItem>();

	/**
	 * 返回一个新的 WithdrawLogBean，不改动本对象。没有的键保持默认值。
	 */
	public WithdrawLogBean parseFromJson(JSONObject body) {
		WithdrawLogBean bean = new WithdrawLogBean();
		try {
			if (body.has("totalPage")) {
				bean.totalPage = body.getInt("totalPage");
			}
			if (body.has("result")) {
				JSONArray array = body.getJSONArray("result");
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					WithdrawItem item = new WithdrawItem();
					if (o.has("cardNo")) {
						item.cardNo = o.getString("cardNo");
					}
					if (o.has("create_date")) {
						item.create_date = o.getString("create_date");
					}
					if (o.has("amount")) {
						item.amount = o.getString("amount");
					}
					if (o.has("audit")) {
						// getInt accepts numbers and numeric strings; anything else throws and
						// ends parsing.
						item.audit = o.getInt("audit");
					}
					// Added only after all its fields are read, so an item that throws partway is
					// dropped. Example: if the third entry's audit is not a number, the bean keeps
					// the first two items and the totalPage already read.
					bean.result.add(item);
				}
			}
		} catch (JSONException e) {
		}
		// Returned even after an exception, holding whatever was parsed before it.
		return bean;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public ArrayList<WithdrawItem> getResult() {
		return result;
	}

	/**
	 * 一条提现记录
	 */
	public static class WithdrawItem {
		private String cardNo;
		private String create_date;// 毫秒数
		private String amount;
		private int audit;// 0 处理中，1 已到账，其他 未通过

		public String getCardNo() {
			return cardNo;
		}

		public String getCreate_date() {
			return create_date;
		}

		public String getAmount() {
			return amount;
		}

		public int getAudit() {
			return audit;
		}
	}
}
