/*
 * Plans a driving route between a start and an end point passed in the launching intent, and draws
 * it on a Baidu map. Long-pressing the map adds a pass-by point, and tapping that point's marker
 * offers a delete button. Each change rebuilds the pass-by list and runs a new driving search.
 * Results arrive asynchronously in the route listener, which redraws the map and records the
 * entrance point of every route step. On back, the step points and the user's pass-by points go
 * back to the caller with result code 2. A guide animation is shown until the user taps it once,
 * tracked by a flag in shared preferences.
 */
package com.zenvenor.peer.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.bean.City;
import com.zenvenor.peer.bean.MyPlanNode;
import com.zenvenor.peer.bean.PassByNode;
import com.zenvenor.peer.bean.PassByNote;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.baidu.mapapi.search.route.WalkingRouteResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 行驶路线
 */
public class RoutPlanActivity extends BaseActivity {
	private BaiduMap mBaiduMap;
	private MapView mMapView = null;
	/**
	 * Its results are delivered to the listener field, not returned from the search calls.
	 */
	private RoutePlanSearch mRoutePlanSearch;// 路线规划
	private ImageView mBack;// 返回
	private TextView mTitle;// 头部标题
	private PlanNode mStartPlanNode;// 开始坐标
	private PlanNode mEndPlanNode;// 结束坐标
	private GeoCoder mSearch;// 反地址编码
	private ImageView mImageView;
	private TextView mAddress;
	private BDLocation mLocation;// 定位
	private City mCity;// 城市
	private ImageView mYDImageView;// 引导动画
	private AnimationDrawable animationDrawable;
	/**
	 * Nothing in this class assigns it, so it stays false and both marker getters in
	 * MyDrivingRouteOverlay return null.
	 */
	boolean useDefaultIcon = false;
	/**
	 * Null until a driving search succeeds; the back handlers return data only once it is set.
	 */
	private PassByNote mPassByNote;// 传递的点
	/**
	 * Rebuilt from mAllPassNode before each search so the pass-by option matches the points the
	 * user has placed.
	 */
	private List<PlanNode> mAllPassBy;
	int nodeIndex = -1;
	RouteLine route = null;
	OverlayManager routeOverlay = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rout_plan);
		findViewById();
		// The map and views are bound in findViewById() first, because the map calls below need
		// mBaiduMap.
		mAllPassBy = new ArrayList<PlanNode>();
		mRoutePlanSearch = RoutePlanSearch.newInstance();
		// The listener field is set by its initializer before onCreate runs, so it is non-null
		// here.
		mRoutePlanSearch.setOnGetRoutePlanResultListener(listener);
		// 从上个页面获得值
		PassByNode mPassByNode = (PassByNode) getIntent().getExtras()
				.get("obj");
		// The "obj" extra must hold at least two plan nodes: index 0 is the start and index 1 is
		// the end.
		mStartPlanNode = PlanNode.withLocation(new LatLng(mPassByNode
				.getPlanNodes().get(0).getLat(), mPassByNode.getPlanNodes()
				.get(0).getLon()));
		mEndPlanNode = PlanNode.withLocation(new LatLng(mPassByNode
				.getPlanNodes().get(1).getLat(), mPassByNode.getPlanNodes()
				.get(1).getLon()));
		// Centres the map on the start point while the route search is still running.
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(new LatLng(
				mPassByNode.getPlanNodes().get(0).getLat(), mPassByNode
						.getPlanNodes().get(0).getLon()));
		mBaiduMap.animateMapStatus(u);
		// A "node" extra is built by the back handlers below, so a caller can pass the pass-by
		// points it got back into a new launch. Each point is added to mAllPassNode, which later
		// long-presses and deletions build on.
		if(getIntent().getExtras().get("node") != null){
			PassByNote passByNote = (PassByNote) getIntent().getExtras().get("node");
			List<PlanNode> mAllPassBy = new ArrayList<PlanNode>();
			for(int i=0;i<passByNote.getList().size();i++){
				mAllPassNode.add(new LatLng(passByNote.getList().get(i).getLat(), passByNote.getList().get(i).getLon()));
				mAllPassBy.add(PlanNode.withLocation(new LatLng(passByNote.getList().get(i).getLat(), passByNote.getList().get(i).getLon())));
			}
			mRoutePlanSearch.drivingSearch((new DrivingRoutePlanOption())
					.passBy(mAllPassBy).from(mStartPlanNode).to(mEndPlanNode));
		}else{
			mRoutePlanSearch.drivingSearch((new DrivingRoutePlanOption())
					.from(mStartPlanNode).to(mEndPlanNode));
		}

		// A long-press appends the point and searches again with every stored point. With two
		// points already stored, the new search carries three pass-by nodes.
		mBaiduMap.setOnMapLongClickListener(new BaiduMap.OnMapLongClickListener() {

			@Override
			public void onMapLongClick(LatLng arg0) {
				// 添加中间点
				mAllPassNode.add(arg0);
				mAllPassBy.clear();
				for (int i = 0; i < mAllPassNode.size(); i++) {
					PlanNode passNode = PlanNode.withLocation(mAllPassNode
							.get(i));
					mAllPassBy.add(passNode);
				}
				mRoutePlanSearch.drivingSearch((new DrivingRoutePlanOption())
						.passBy(mAllPassBy).from(mStartPlanNode)
						.to(mEndPlanNode));
			}
		});
		// Ends enabled, because this runs after findViewById() switches the compass off.
		mBaiduMap.getUiSettings().setCompassEnabled(true);
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

			@Override
			public boolean onMapPoiClick(MapPoi arg0) {
				return false;
			}

			@Override
			public void onMapClick(LatLng arg0) {
				mBaiduMap.hideInfoWindow();
			}
		});

		// The delete window appears only for markers whose position is found in mAllPassNode.
		// Returning true consumes every marker click.
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(final Marker marker) {
				if (mAllPassNode != null) {
					if (mAllPassNode.contains(marker.getPosition())) {
						// 初始化信息窗，弹出“删除”
						Button button = new Button(getApplicationContext());
						button.setBackgroundResource(R.drawable.map_pop_bg);
						// The tag holds the marker position so the click handler can remove the
						// matching entry from mAllPassNode.
						button.setTag(marker.getPosition());
						button.setText("删除");
						button.setTextColor(getResources().getColor(
								R.color.default_text_color));
						InfoWindow mInfoWindow = new InfoWindow(button,
								marker.getPosition(), -47);
						// 显示信息窗
						mBaiduMap.showInfoWindow(mInfoWindow);
						// 添加点击事件
						button.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								mAllPassNode.remove(v.getTag());
								mAllPassBy.clear();
								// Once the last pass-by point is removed, the search runs straight
								// from start to end with no pass-by option.
								if (mAllPassNode.size() > 0) {
									for (int i = 0; i < mAllPassNode.size(); i++) {
										PlanNode passNode = PlanNode
												.withLocation(mAllPassNode
														.get(i));
										mAllPassBy.add(passNode);
									}
									mRoutePlanSearch
											.drivingSearch((new DrivingRoutePlanOption())
													.passBy(mAllPassBy)
													.from(mStartPlanNode)
													.to(mEndPlanNode));
								} else {
									for (int i = 0; i < mAllPassNode.size(); i++) {
										PlanNode passNode = PlanNode
												.withLocation(mAllPassNode
														.get(i));
										mAllPassBy.add(passNode);
									}
									mRoutePlanSearch
											.drivingSearch((new DrivingRoutePlanOption())
													.from(mStartPlanNode).to(
															mEndPlanNode));
								}

							}
						});
					}
				}
				return true;
			}
		});
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setImageResource(R.drawable.back);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText("行驶路线");
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		mImageView = (ImageView) findViewById(R.id.imageView1);
		mAddress = (TextView) findViewById(R.id.address);
		mYDImageView = (ImageView) findViewById(R.id.yd_view);
		mBaiduMap.getUiSettings().setCompassEnabled(false);
		mBaiduMap.setMyLocationEnabled(true);
		mBack.setOnClickListener(this);
		mYDImageView.setOnClickListener(this);
		SharedPreferences sharedPreferences = getSharedPreferences(
				"first_pref", MODE_PRIVATE);
		// The flag defaults to false, so the guide animation plays on first use until a tap on
		// yd_view stores true.
		boolean isFirstIn = sharedPreferences.getBoolean("is_first_use", false);
		if (isFirstIn == false) {
			// The image in yd_view has to be an AnimationDrawable, or this cast throws.
			animationDrawable = (AnimationDrawable) mYDImageView.getDrawable();
			animationDrawable.start();
		} else {
			mYDImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Points the user placed, in the order they were added; onCreate, the map listeners and the
	 * back handlers all share this list.
	 */
	private List<LatLng> mAllPassNode = new ArrayList<LatLng>();// 存放点的集合

	OnGetRoutePlanResultListener listener = new OnGetRoutePlanResultListener() {

		@Override
		public void onGetWalkingRouteResult(WalkingRouteResult arg0) {
		}

		@Override
		public void onGetTransitRouteResult(TransitRouteResult arg0) {
		}

		@Override
		public void onGetDrivingRouteResult(DrivingRouteResult result) {
			// A null result or any error code ends with a toast, and the map is left as it was.
			if (result == null
					|| result.error != SearchResult.ERRORNO.NO_ERROR) {
				Toast.makeText(RoutPlanActivity.this, "抱歉，未找到结果",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
				// 起终点或途经点地址有岐义
				return;
			}
			if (result.error == SearchResult.ERRORNO.NO_ERROR) {
				// Clearing removes the old route and all markers, which is why the pass-by markers
				// are added again below.
				mBaiduMap.clear();
				DrivingRouteOverlay overlay = null;
				nodeIndex = -1;
				// Only the first route line is used for drawing and for the step points.
				route = result.getRouteLines().get(0);
				overlay = new MyDrivingRouteOverlay(mBaiduMap);
				routeOverlay = overlay;
				overlay.setData(result.getRouteLines().get(0));
				overlay.addToMap();

				// Each stored pass-by point gets a plannode marker, and these markers are the ones
				// the marker-click handler can delete.
				for (int i = 0; i < mAllPassNode.size(); i++) {
					BitmapDescriptor bitmap = BitmapDescriptorFactory
							.fromResource(R.drawable.plannode);
					OverlayOptions option = new MarkerOptions()
							.position(mAllPassNode.get(i)).icon(bitmap);
					mBaiduMap.addOverlay(option);
				}
				LatLng latlng = null;
				// Collects the entrance location of each route step, in route order, into
				// mPassByNote. That list becomes the "passby" extra.
				ArrayList<MyPlanNode> mPlanNodes = new ArrayList<MyPlanNode>();
				for (int i = 0; i < route.getAllStep().size(); i++) {
					Object indexObject = route.getAllStep().get(i);
					if (indexObject instanceof DrivingRouteLine.DrivingStep) {
						// 驾车
						latlng = ((DrivingRouteLine.DrivingStep) indexObject)
								.getEntrace().getLocation();
						((DrivingRouteLine.DrivingStep) indexObject)
								.getInstructions();

					} else if (indexObject instanceof WalkingRouteLine.WalkingStep) {
						// 步行
						latlng = ((WalkingRouteLine.WalkingStep) indexObject)
								.getEntrace().getLocation();
						((WalkingRouteLine.WalkingStep) indexObject)
								.getInstructions();

					} else if (indexObject instanceof TransitRouteLine.TransitStep) {
						// 公交
						latlng = ((TransitRouteLine.TransitStep) indexObject)
								.getEntrace().getLocation();
						((TransitRouteLine.TransitStep) indexObject)
								.getInstructions();

					}
					MyPlanNode mPlanNode = new MyPlanNode();
					mPlanNode.setLat(latlng.latitude);
					mPlanNode.setLon(latlng.longitude);
					mPlanNodes.add(mPlanNode);
				}
				mPassByNote = new PassByNote();
				mPassByNote.setList(mPlanNodes);
			}
		}
	};

	/**
	 * Draws the driving route line and supplies the icons used for its start and terminal markers.
	 */
	private class MyDrivingRouteOverlay extends DrivingRouteOverlay {

		public MyDrivingRouteOverlay(BaiduMap arg0) {
			super(arg0);
		}

		@Override
		public BitmapDescriptor getStartMarker() {
			if (useDefaultIcon) {
				return BitmapDescriptorFactory.fromResource(R.drawable.icon_st);
			}
			return null;
		}

		@Override
		public BitmapDescriptor getTerminalMarker() {
			if (useDefaultIcon) {
				return BitmapDescriptorFactory.fromResource(R.drawable.icon_en);
			}
			return null;
		}
	}

	/**
	 * Stops the route search and turns off the location layer before destroying the MapView, and
	 * only then calls the superclass.
	 */
	@Override
	protected void onDestroy() {
		// 释放路线规划、定位图层和地图
		mRoutePlanSearch.destroy();
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			// Both extras are sent only after a successful search. "passby" holds the route step
			// points, and "node" holds the user's pass-by points in the format onCreate reads
			// back.
			if (mPassByNote != null) {
				Intent data = new Intent();
				data.putExtra("passby", mPassByNote);
				ArrayList<MyPlanNode> planNodes = new ArrayList<MyPlanNode>();
				for (int i = 0; i < mAllPassNode.size(); i++) {
					MyPlanNode node = new MyPlanNode();
					node.setLat(mAllPassNode.get(i).latitude);
					node.setLon(mAllPassNode.get(i).longitude);
					planNodes.add(node);
				}
				PassByNote note = new PassByNote();
				note.setList(planNodes);
				data.putExtra("node", note);
				// Result code 2 lets the caller tell this result apart from others. If no route
				// was found, no result is set before finishing.
				setResult(2, data);
			}
			RoutPlanActivity.this.finish();
			break;
		case R.id.yd_view:
			// Hides the guide and stores true, so later launches hide yd_view right away in
			// findViewById().
			mYDImageView.setVisibility(View.GONE);
			SharedPreferences sharedPreferences = getSharedPreferences(
					"first_pref", MODE_PRIVATE);
			SharedPreferences.Editor edit = sharedPreferences.edit();
			edit.putBoolean("is_first_use", true);
			edit.commit();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key repeats the back button's work, so the caller gets the same extras
		// either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mPassByNote != null) {
				Intent data = new Intent();
				data.putExtra("passby", mPassByNote);
				ArrayList<MyPlanNode> planNodes = new ArrayList<MyPlanNode>();
				for (int i = 0; i < mAllPassNode.size(); i++) {
					MyPlanNode node = new MyPlanNode();
					node.setLat(mAllPassNode.get(i).latitude);
					node.setLon(mAllPassNode.get(i).longitude);
					planNodes.add(node);
				}
				PassByNote note = new PassByNote();
				note.setList(planNodes);
				data.putExtra("node", note);
				setResult(2, data);
			}
			RoutPlanActivity.this.finish();
		}
		return false;
	}
}
