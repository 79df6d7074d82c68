/*
 * Keeps decoded bitmaps in memory keyed by address, evicting the least recently used ones once
 * their total bytes pass an eighth of the heap limit.
 */
package com.zenvenor.peer.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片内存缓存
 */
public class ImageMemoryCache {
	private LruCache<String, Bitmap> mLruCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {

		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Counts bytes so the size matches the byte budget; a bitmap 100 rows high with
			// 400-byte rows counts 40000.
			return value.getRowBytes() * value.getHeight();
		}
	};

	public Bitmap getBitmapFromCache(String url) {
		return mLruCache.get(url);
	}

	public void addBitmapToCache(String url, Bitmap bitmap) {
		// A null address or bitmap is skipped silently.
		if (url != null && bitmap != null) {
			mLruCache.put(url, bitmap);
		}
	}

	public void deleteBitmapFromCache(String url) {
		mLruCache.remove(url);
	}
}
