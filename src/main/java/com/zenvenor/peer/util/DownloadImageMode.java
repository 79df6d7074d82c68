/*
 * Holds one image download request: the address to fetch and the callback to notify, set through
 * plain getters and setters with no checks.
 */
package com.zenvenor.peer.util;

/**
 * 一次带回调的图片下载：地址和回调
 */
public class DownloadImageMode {
	private String imageUrl;
	private DownloadImage.ImageCallback callback;

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public DownloadImage.ImageCallback getCallback() {
		return callback;
	}

	public void setCallback(DownloadImage.ImageCallback callback) {
		this.callback = callback;
	}
}
