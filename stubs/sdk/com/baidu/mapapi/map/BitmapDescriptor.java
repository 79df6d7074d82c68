// Stand-in for the Baidu Map SDK (com.baidu.mapapi): the served SDK is native Android code that does not load on the JVM.
package com.baidu.mapapi.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 标注图标：一个 drawable 资源，画的时候才解码
 */
public final class BitmapDescriptor {
	private final int mResourceId;
	private Bitmap mBitmap;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}

	Bitmap getBitmap(Resources resources) {
		if (mBitmap == null) {
			// Decoding waits for the first draw or hit test and uses the view's Resources, while
			// the SDK's factory loads the bitmap when fromResource is called.
			mBitmap = BitmapFactory.decodeResource(resources, mResourceId);
		}
		return mBitmap;
	}
}
