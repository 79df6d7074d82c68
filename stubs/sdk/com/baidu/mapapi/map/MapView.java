// Stand-in for the Baidu Map SDK (com.baidu.mapapi): the served SDK is native Android code that does not load on the JVM; this keeps the map state and draws no tiles.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * 地图控件：一块底色，上面画出添加的覆盖物；点击、长按、拖动交给 BaiduMap 的监听。
 */
public class MapView extends FrameLayout {
	private static final int BACKGROUND = 0xFFE9E5DC;
	private final BaiduMap mBaiduMap;
	private final GestureDetector mGestureDetector;
	private boolean mDragging;
	private boolean mZoomControlsShown = true;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mBaiduMap = new BaiduMap(this);
		// Only single tap, long press and drag are handled, so pinch and double tap never change
		// the zoom as they do on the SDK's map.
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				mBaiduMap.tap(e.getX(), e.getY());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				mBaiduMap.longPress(e.getX(), e.getY());
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (!mDragging) {
					mDragging = true;
					mBaiduMap.changeStart();
				}
				mBaiduMap.dragBy(distanceX, distanceY);
				return true;
			}
		});
	}

	public BaiduMap getMap() {
		return mBaiduMap;
	}

	public void showZoomControls(boolean show) {
		// Only the flag is stored and no zoom buttons are ever drawn, while the SDK's MapView
		// shows or hides its zoom controls here.
		mZoomControlsShown = show;
	}

	/** 页面的 onResume、onPause、onDestroy 转来；这里不画瓦片，销毁时去掉覆盖物和信息窗 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		mBaiduMap.clear();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if (mDragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			mDragging = false;
			mBaiduMap.changeFinish();
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(BACKGROUND);
		Projection projection = mBaiduMap.getProjection();
		for (Overlay overlay : mBaiduMap.mOverlays) {
			overlay.draw(canvas, projection, getResources());
		}
	}

	/**
	 * 信息窗放在它的坐标上方，yOffset 为负时再往上移
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		InfoWindow window = mBaiduMap.mInfoWindow;
		if (window != null && window.mView.getParent() == this) {
			Point point = mBaiduMap.getProjection().toScreenLocation(window.mPosition);
			int w = window.mView.getMeasuredWidth();
			int h = window.mView.getMeasuredHeight();
			int l = point.x - w / 2;
			int t = point.y + window.mYOffset - h;
			window.mView.layout(l, t, l + w, t + h);
		}
	}
}
