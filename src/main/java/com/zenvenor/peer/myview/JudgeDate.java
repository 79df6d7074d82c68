/*
 * Static helpers: isDate is false for a timestamp of 0 and otherwise true when the pattern formats
 * it; isNull tests only for null, so an empty string gives false.
 */
package com.zenvenor.peer.myview;

import java.text.SimpleDateFormat;

public class JudgeDate {
	// 判断时间戳是否为一个有效的日期
	public static boolean isDate(long date, String formatString) {
		boolean convertSuccess = false;
		if (date != 0) {
			SimpleDateFormat format = new SimpleDateFormat(formatString);
			format.setLenient(false);
			try {
				format.format(date);
				convertSuccess = true;
			} catch (Exception e) {
			}
		}
		return convertSuccess;
	}

	// 判断字符串是否为空
	public static boolean isNull(String string) {
		boolean isNull = false;
		if (string == null) {
			isNull = true;
		}
		return isNull;
	}
}
