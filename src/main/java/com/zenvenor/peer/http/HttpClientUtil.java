/*
 * Blocking HTTP helper. post sends a UTF-8 form body, get appends the parameters to the URL in the
 * given charset, and both go through request, which opens the connection, writes any body and
 * reads the reply only on 200. Failures never throw; they show up as an empty jsonStr with the
 * error text in response. Each call blocks until it completes or times out, so it belongs off the
 * main thread.
 */
package com.zenvenor.peer.http;

import android.util.Log;

import com.zenvenor.peer.bean.ResultBean;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 同步的HTTP请求，结果放在ResultBean中；连接失败时jsonStr为空
 */
public class HttpClientUtil {
	private static final String TAG = "HttpClientUtil";
	/**
	 * 15000 ms, applied separately to connecting and to each read, so a slow reply can take longer
	 * than 15 s in total.
	 */
	private static final int TIMEOUT = 15 * 1000;

	/**
	 * UTF-8表单POST
	 */
	public ResultBean post(String url, Map<String, String> params) {
		return request(url, "POST", encode(params, "UTF-8"), "UTF-8");
	}

	public ResultBean get(String url, Map<String, String> params, String charset) {
		String query = encode(params, charset);
		// Uses & when the url already has a query. Example: a url ending in x?a=1 with params
		// {b=2} becomes x?a=1&b=2.
		if (query.length() > 0) {
			url = url + (url.contains("?") ? "&" : "?") + query;
		}
		return request(url, "GET", null, charset);
	}

	private String encode(Map<String, String> params, String charset) {
		StringBuilder sb = new StringBuilder();
		// No params gives an empty string, so GET leaves the url untouched and POST sends an empty
		// body.
		if (params == null) {
			return "";
		}
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				// Null values are skipped entirely, key and all, so they never appear as key=null.
				if (e.getValue() == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				// Keys and values are escaped separately, so = and & inside them cannot split
				// pairs.
				sb.append(URLEncoder.encode(e.getKey(), charset)).append('=').append(URLEncoder.encode(e.getValue(), charset));
			}
		} catch (Exception e) {
			// An unsupported charset or a null key lands here; the pairs built so far are still
			// returned.
			Log.d(TAG, "encode:" + e.getMessage());
		}
		return sb.toString();
	}

	private ResultBean request(String url, String method, String body, String charset) {
		ResultBean bean = new ResultBean();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(method);
			// Only post passes a body; get passes null, so no content type is sent.
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes(charset));
				os.close();
			}
			int code = conn.getResponseCode();
			bean.setResponse(code + " " + conn.getResponseMessage());
			// Any other status leaves jsonStr empty, the same as a network failure, while response
			// keeps the code and message.
			if (code == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				int n;
				while ((n = is.read(b)) != -1) {
					bo.write(b, 0, n);
				}
				is.close();
				// Decoded with the request's charset, which for post is always UTF-8.
				bean.setJsonStr(new String(bo.toByteArray(), charset));
			}
		} catch (Exception e) {
			// Catches everything, including a malformed url or a bad charset, so callers only ever
			// see an empty jsonStr.
			bean.setResponse(e.toString());
		} finally {
			if (conn != null) {
				// Released on every path, failures included.
				conn.disconnect();
			}
		}
		return bean;
	}
}
