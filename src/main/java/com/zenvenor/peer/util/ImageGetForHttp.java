/*
 * Fetches one image over HTTP and decodes it to a bitmap, turning every failure into null.
 */
package com.zenvenor.peer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 从网络下载图片
 */
public class ImageGetForHttp {

	/**
	 * 下载失败返回null
	 */
	public static Bitmap downloadBitmap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connect and read each give up after 15 seconds, and the resulting exception is
			// caught below as null.
			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(15 * 1000);
			// Any status other than 200 returns null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		} finally {
			// Runs on every exit path, including the early null returns.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
