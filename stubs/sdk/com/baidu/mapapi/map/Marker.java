// Stand-in for the Baidu Map SDK (com.baidu.mapapi): the served SDK is native Android code that does not load on the JVM.
package com.baidu.mapapi.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.baidu.mapapi.model.LatLng;

/**
 * 标注：图标底边中点落在它的坐标上；没有图标时画一个圆点
 */
public final class Marker extends Overlay {
	private static final float DOT_RADIUS = 16;
	private final LatLng mPosition;
	private final BitmapDescriptor mIcon;

	Marker(LatLng position, BitmapDescriptor icon) {
		mPosition = position;
		mIcon = icon;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	private RectF bounds(Projection projection, Resources resources) {
		Point p = projection.toScreenLocation(mPosition);
		Bitmap bitmap = mIcon != null ? mIcon.getBitmap(resources) : null;
		// With no icon this stub draws a 16-pixel red dot centred on the point, whereas the Baidu
		// SDK throws IllegalStateException when a marker has no icon.
		if (bitmap == null) {
			return new RectF(p.x - DOT_RADIUS, p.y - DOT_RADIUS, p.x + DOT_RADIUS, p.y + DOT_RADIUS);
		}
		return new RectF(p.x - bitmap.getWidth() / 2f, p.y - bitmap.getHeight(),
				p.x + bitmap.getWidth() / 2f, p.y);
	}

	boolean contains(Projection projection, Resources resources, float x, float y) {
		return bounds(projection, resources).contains(x, y);
	}

	@Override
	void draw(Canvas canvas, Projection projection, Resources resources) {
		RectF r = bounds(projection, resources);
		Bitmap bitmap = mIcon != null ? mIcon.getBitmap(resources) : null;
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, r.left, r.top, null);
		} else {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(0xFFE53935);
			canvas.drawCircle(r.centerX(), r.centerY(), DOT_RADIUS, paint);
		}
	}
}
