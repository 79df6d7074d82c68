/*
 * Caches bitmaps as files named by the MD5 hex of their address, in the imagecache folder under
 * Tool's root path. Reads decode the file if it exists, and writes happen only when external
 * storage is mounted.
 */
package com.zenvenor.peer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * 图片文件缓存，文件名为地址的MD5
 */
public class ImageFileCache {

	private File getFile(String url) {
		// getRootFilePath ends in "/", so the folder becomes ".../peer/imagecache".
		return new File(Tool.getRootFilePath() + "imagecache", MD5.getMessageDigest(url.getBytes()));
	}

	public Bitmap getImage(String url) {
		File file = getFile(url);
		return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	public void saveBmpToSd(Bitmap bm, String url) {
		if (Tool.hasSDCard()) {
			File file = getFile(url);
			Tool.saveBitmap(file.getParent(), bm, file.getName());
		}
	}

	public void deleteImage(String url) {
		getFile(url).delete();
	}
}
