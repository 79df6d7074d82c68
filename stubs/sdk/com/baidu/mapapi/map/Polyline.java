// Stand-in for the Baidu Map SDK (com.baidu.mapapi): the served SDK is native Android code that does not load on the JVM.
package com.baidu.mapapi.map;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

/**
 * 折线（路线）
 */
public final class Polyline extends Overlay {
	private static final int COLOR = 0xAA3385FF;
	private final List<LatLng> mPoints;

	Polyline(List<LatLng> points) {
		mPoints = points;
	}

	@Override
	void draw(Canvas canvas, Projection projection, Resources resources) {
		Path path = new Path();
		for (int i = 0; i < mPoints.size(); i++) {
			Point p = projection.toScreenLocation(mPoints.get(i));
			if (i == 0) {
				path.moveTo(p.x, p.y);
			} else {
				path.lineTo(p.x, p.y);
			}
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		// Width and color are fixed here, while the SDK's PolylineOptions lets them be set with
		// width() and color().
		paint.setStrokeWidth(8);
		paint.setColor(COLOR);
		canvas.drawPath(path, paint);
	}
}
