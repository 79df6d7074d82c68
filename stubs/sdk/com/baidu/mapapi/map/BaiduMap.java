// Stand-in for the Baidu Map SDK (com.baidu.mapapi): the served SDK is native Android code that does not load on the JVM; this keeps the map state and draws no tiles.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图控制器：保存地图状态、覆盖物、信息窗和监听
 */
public class BaiduMap {
	private final MapView mMapView;
	MapStatus mMapStatus = new MapStatus(new LatLng(39.915, 116.404), 12f);
	final List<Overlay> mOverlays = new ArrayList<Overlay>();
	InfoWindow mInfoWindow;
	private final UiSettings mUiSettings = new UiSettings();
	private boolean mMyLocationEnabled;
	private OnMapStatusChangeListener mStatusChangeListener;
	private OnMapClickListener mMapClickListener;
	private OnMapLongClickListener mMapLongClickListener;
	private OnMarkerClickListener mMarkerClickListener;

	BaiduMap(MapView mapView) {
		mMapView = mapView;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	/**
	 * Only stored in this stub; Baidu's map then shows its my-location layer.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public Projection getProjection() {
		return new Projection(mMapStatus, mMapView.getWidth(), mMapView.getHeight());
	}

	public void setMapStatus(MapStatusUpdate update) {
		changeStatus(update);
	}

	/**
	 * 没有动画可放：直接到达新状态，监听照样收到开始、变化、结束
	 */
	public void animateMapStatus(MapStatusUpdate update) {
		changeStatus(update);
	}

	private void changeStatus(MapStatusUpdate update) {
		changeStart();
		LatLng target = update.mTarget != null ? update.mTarget : mMapStatus.target;
		float zoom = Float.isNaN(update.mZoom) ? mMapStatus.zoom : update.mZoom;
		moveTo(new MapStatus(target, zoom));
		changeFinish();
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.getOverlay();
		overlay.mBaiduMap = this;
		mOverlays.add(overlay);
		mMapView.invalidate();
		return overlay;
	}

	void removeOverlay(Overlay overlay) {
		mOverlays.remove(overlay);
		mMapView.invalidate();
	}

	/**
	 * 清除所有覆盖物和信息窗
	 */
	public void clear() {
		for (Overlay overlay : mOverlays) {
			overlay.mBaiduMap = null;
		}
		mOverlays.clear();
		hideInfoWindow();
		mMapView.invalidate();
	}

	public void showInfoWindow(InfoWindow infoWindow) {
		hideInfoWindow();
		mInfoWindow = infoWindow;
		mMapView.addView(infoWindow.mView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	public void hideInfoWindow() {
		if (mInfoWindow != null) {
			mMapView.removeView(mInfoWindow.mView);
			mInfoWindow = null;
		}
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		mStatusChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mMapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mMapLongClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	/**
	 * 点到的最上层 Marker 交给 Marker 监听，否则交给地图点击监听
	 */
	void tap(float x, float y) {
		Projection projection = getProjection();
		for (int i = mOverlays.size() - 1; i >= 0; i--) {
			Overlay overlay = mOverlays.get(i);
			if (overlay instanceof Marker
					&& ((Marker) overlay).contains(projection, mMapView.getResources(), x, y)) {
				if (mMarkerClickListener != null) {
					mMarkerClickListener.onMarkerClick((Marker) overlay);
				}
				return;
			}
		}
		// onMapPoiClick is never called here, as this stub has no POIs; Baidu's map calls it when
		// a POI is tapped.
		if (mMapClickListener != null) {
			mMapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
		}
	}

	void longPress(float x, float y) {
		if (mMapLongClickListener != null) {
			mMapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
		}
	}

	void changeStart() {
		if (mStatusChangeListener != null) {
			mStatusChangeListener.onMapStatusChangeStart(mMapStatus);
		}
	}

	/**
	 * 拖动时地图中心跟着手指反向移动
	 */
	void dragBy(float distanceX, float distanceY) {
		Projection projection = getProjection();
		Point center = projection.toScreenLocation(mMapStatus.target);
		LatLng target = projection.fromScreenLocation(
				new Point(Math.round(center.x + distanceX), Math.round(center.y + distanceY)));
		moveTo(new MapStatus(target, mMapStatus.zoom));
	}

	void changeFinish() {
		if (mStatusChangeListener != null) {
			mStatusChangeListener.onMapStatusChangeFinish(mMapStatus);
		}
	}

	private void moveTo(MapStatus status) {
		mMapStatus = status;
		if (mStatusChangeListener != null) {
			mStatusChangeListener.onMapStatusChange(mMapStatus);
		}
		mMapView.requestLayout();
		mMapView.invalidate();
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}
}
