/*
 * Static helpers with no shared state except one lazily created DownloadImage that every image
 * request is queued on. They cover validation, masking, parsing, bitmaps and storage paths.
 * getRootFilePath creates the app folder as it runs, and ImageFileCache builds its paths on top of
 * it.
 */
package com.zenvenor.peer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.ImageView;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * 工具类
 */
public class Tool {

	/**
	 * 网络是否可用
	 */
	public static boolean getNetworkState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 是否为大陆手机号码
	 */
	public static boolean isPhoneNO(String mobiles) {
		// Eleven digits in total, starting with 1 and then a digit from 3 to 9; "13911110003"
		// matches.
		return mobiles != null && Pattern.matches("^1[3-9]\\d{9}$", mobiles);
	}

	/**
	 * 字符串转为JSONObject，失败返回null
	 */
	public static JSONObject parseFromJson(String json) {
		try {
			return new JSONObject(json);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 域名解析为IP，失败时返回原字符串
	 */
	public static String getIP(String host) {
		try {
			return InetAddress.getByName(host).getHostAddress();
		} catch (Exception e) {
			return host;
		}
	}

	/**
	 * 按宽度等比缩放图片
	 */
	public static Bitmap zoomImg(Bitmap bm, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		// One width-based factor is applied to both axes, so the ratio is kept: a 200×300 bitmap
		// with newWidth 100 gets 0.5 and becomes 100×150.
		float scale = ((float) newWidth) / width;
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
	}

	/**
	 * 异步加载网络图片
	 */
	public static void getImage(ImageView view, String url, DownloadImage.ImageCallback callback) {
		getImageForWith(view, url, 0, callback);
	}

	private static DownloadImage downloadImage;

	public static void getImageForWith(ImageView view, String url, int width, DownloadImage.ImageCallback callback) {
		// Created on first use and reused by every later call, so tasks from all callers go to the
		// same instance.
		if (downloadImage == null) {
			downloadImage = new DownloadImage();
		}
		downloadImage.addTask(url, view, callback);
		downloadImage.doTask(width, 0);
	}

	/**
	 * 全角转半角
	 */
	public static String ToDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// 12288 becomes a plain space. Characters strictly between 65280 and 65375 move down
			// by 65248, so 65313 becomes 65, which is 'A'. All others are unchanged.
			if (c[i] == 12288) {
				c[i] = ' ';
			} else if (c[i] > 65280 && c[i] < 65375) {
				c[i] = (char) (c[i] - 65248);
			}
		}
		return new String(c);
	}

	/**
	 * 手机号中间四位隐藏
	 */
	public static String getProtectedMobile(String phone) {
		// A null or shorter input comes back unmasked; otherwise characters 4 to 7 are replaced,
		// so "13911110003" becomes "139****0003".
		if (phone == null || phone.length() < 11) {
			return phone;
		}
		return phone.substring(0, 3) + "****" + phone.substring(7);
	}

	/**
	 * 车牌号中间隐藏
	 */
	public static String getProtectedCarNum(String carNo) {
		// Keeps the first two and last two characters, so "AB12345" becomes "AB***45"; below five
		// characters nothing is masked.
		if (carNo == null || carNo.length() < 5) {
			return carNo;
		}
		return carNo.substring(0, 2) + "***" + carNo.substring(carNo.length() - 2);
	}

	/**
	 * 是否为大陆身份证号（18位校验码或15位）
	 */
	public static boolean Is_Identification(String id) {
		if (id == null) {
			return false;
		}
		// A 15-digit number passes on format alone, with no check digit.
		if (Pattern.matches("^[1-9]\\d{14}$", id)) {
			return true;
		}
		if (!Pattern.matches("^[1-9]\\d{16}[0-9Xx]$", id)) {
			return false;
		}
		int[] w = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			// Weighted sum of the first 17 digits; its remainder mod 11 picks the expected last
			// character, so remainder 2 expects 'X'. The last character is uppercased, so 'x' also
			// matches.
			sum += (id.charAt(i) - '0') * w[i];
		}
		return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
	}

	/**
	 * 是否为车牌号
	 */
	public static boolean isCarNo(String carNo) {
		// Uppercasing first lets lowercase letters pass: one Chinese character, one letter, then
		// five or six letters or digits.
		return carNo != null && Pattern.matches("^[\u4e00-\u9fa5][A-Z][A-Z0-9]{5,6}$", carNo.toUpperCase());
	}

	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 应用文件根目录，以"/"结尾
	 */
	public static String getRootFilePath() {
		File dir = new File(Environment.getExternalStorageDirectory(), "peer");
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	/**
	 * 保存图片到指定目录
	 */
	public static void saveBitmap(String dirPath, Bitmap bm, String name) {
		try {
			File dir = new File(dirPath);
			dir.mkdirs();
			// Exceptions from opening or writing are only printed, so callers get no sign of
			// failure.
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 日期是星期几
	 */
	public static String getWeekOfDate(Date date) {
		String[] weekDays = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes the array
		// from 星期日.
		return weekDays[cal.get(Calendar.DAY_OF_WEEK) - 1];
	}
}
