/*
 * Shows a start and an end point taken from the intent extras. It builds a layout in code with a
 * straight-line distance label above a full-size MapView, puts a car marker at the start and a
 * user marker at the end, joins them with a polyline and centres the map on the start.
 */
package com.zenvenor.peer.activity;

import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvenor.peer.R;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 导航界面：导航SDK在 onJumpToNavigator 交来的参数（起点、终点）画在地图上
 */
public class BNavigatorActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing coordinate keys read as 0.0, the getDouble default; an intent with no extras at
		// all gives null here.
		Bundle params = getIntent().getExtras();
		LatLng start = new LatLng(params.getDouble("start_lat"), params.getDouble("start_lng"));
		LatLng end = new LatLng(params.getDouble("end_lat"), params.getDouble("end_lng"));

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(this);
		text.setPadding(20, 20, 20, 20);
		// DistanceUtil gives metres, so dividing by 1000 gives kilometres shown to one decimal,
		// e.g. 12345 m becomes "12.3".
		text.setText(String.format("导航去接乘客，直线距离%.1f公里", DistanceUtil.getDistance(start, end) / 1000));
		layout.addView(text);
		MapView mapView = new MapView(this);
		layout.addView(mapView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setContentView(layout);

		BaiduMap map = mapView.getMap();
		map.addOverlay(new MarkerOptions().position(start).icon(BitmapDescriptorFactory.fromResource(R.drawable.car_icon)));
		map.addOverlay(new MarkerOptions().position(end).icon(BitmapDescriptorFactory.fromResource(R.drawable.user_ponit)));
		// Only two points, so the line is straight from start to end, not a route.
		List<LatLng> points = new ArrayList<LatLng>();
		points.add(start);
		points.add(end);
		map.addOverlay(new PolylineOptions().points(points));
		// Moves the centre only; the zoom level is left unchanged.
		map.setMapStatus(MapStatusUpdateFactory.newLatLng(start));
	}
}
