/*
 * Lets the user pick a place by moving a Baidu map under a fixed pin. When an "obj" BDLocation is
 * passed in, the map zooms to 15, centres on it and reverse geocodes it. Each time a drag ends,
 * the screen point kept by the MyIcon overlay is projected to a LatLng and reverse geocoded. The
 * result listener shows the address and builds mCity. Confirming returns mCity under the "city"
 * extra with result code 1, and is refused while mCity is still null.
 */
package com.zenvenor.peer.activity;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.bean.City;
import com.zenvenor.peer.myview.MyIcon;
import com.zenvenor.peer.util.Tool;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

/**
 * 点地图
 */
public class DotMapActivity extends BaseActivity {
	private MapView mMapView = null;
	private BaiduMap mBaiduMap;
	private ImageView mImageView;
	private ImageView mBack;
	private TextView mTitle;
	private ImageView mCommit;
	private TextView mAddress;
	private BDLocation mLocation;
	private City mCity;
	private GeoCoder mSearch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dot_map);
		
		findViewById();
		
		// The listener field is built by a field initializer, which runs before onCreate, so it is
		// in place before the first reverseGeoCode call.
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(listener);
		if(getIntent().getExtras() != null){
			mLocation = (BDLocation) getIntent().getExtras().get("obj");
			if(mLocation != null){
				mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(15).build()));
				
				LatLng ll = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mSearch.reverseGeoCode(new ReverseGeoCodeOption()
						.location(ll));
				mBaiduMap.animateMapStatus(u);
			}
		}
		
		// ABSOLUTE values are pixels, so the pin rises 50 px over 200 ms when a drag starts.
		// fillAfter keeps it raised until animationDown brings it from -50 back to 0 when the drag
		// ends.
		final TranslateAnimation animation = new TranslateAnimation(
				TranslateAnimation.ABSOLUTE, 0f,
				TranslateAnimation.ABSOLUTE, 0f,
				TranslateAnimation.ABSOLUTE, 0f,
				TranslateAnimation.ABSOLUTE, -50);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(200);
		animation.setRepeatCount(0);
		animation.setFillAfter(true);
		final TranslateAnimation animationDown = new TranslateAnimation(
				TranslateAnimation.ABSOLUTE, 0f,
				TranslateAnimation.ABSOLUTE, 0f,
				TranslateAnimation.ABSOLUTE, -50f,
				TranslateAnimation.ABSOLUTE, 0);
		animationDown.setInterpolator(new LinearInterpolator());
		animationDown.setDuration(200);
		animationDown.setRepeatCount(0);
		animationDown.setFillAfter(true);
		final MyIcon mi = new MyIcon(this);
		// This overlay is added over the whole window. Its bitmapLeft and bitmapTop fields give the
		// screen point that is looked up after each move.
		getWindow().addContentView(mi,
				new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,
						WindowManager.LayoutParams.FILL_PARENT));
		mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			public void onMapStatusChangeStart(MapStatus arg0) {
				mImageView.startAnimation(animation);
			}

			// The label shows the locating text until the geocode result arrives. mCity is not
			// cleared here, so a confirm before that result returns the previous spot.
			public void onMapStatusChangeFinish(MapStatus arg0) {
				mAddress.setText("定位中...");
				mImageView.startAnimation(animationDown);
				Point point = new Point();
				point.x = mi.bitmapLeft;
				point.y = mi.bitmapTop;
				LatLng location = mBaiduMap.getProjection()
						.fromScreenLocation(point);
				mSearch.reverseGeoCode(new ReverseGeoCodeOption()
						.location(location));
			}
			public void onMapStatusChange(MapStatus arg0) {
			}
		});
		
		// Overrides the setCompassEnabled(false) made in findViewById, which runs earlier in
		// onCreate, so the compass ends up shown.
		mBaiduMap.getUiSettings().setCompassEnabled(true);
	}
	
	OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
		public void onGetGeoCodeResult(GeoCodeResult result) {
			if (result != null && result.error != SearchResult.ERRORNO.NO_ERROR) {
			}
		}
		
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			// cancle runs for every reverse geocode reply, error or not. On an error or a null
			// result, mCity keeps its earlier value and the label keeps what it showed.
			cancle(DotMapActivity.this);
			if (result == null    ||result.error != SearchResult.ERRORNO.NO_ERROR) {
			} else {
				String address = result.getAddress();
				mAddress.setText(result.getAddress());
				// With POIs, the label shows the full address with the first POI name on a second
				// line. The stored address becomes the city joined to that name, e.g. city "C" and
				// POI "P" give "CP". Without POIs, the full address is used.
				if(result.getPoiList() != null && result.getPoiList().size() > 0){
					mAddress.setText(result.getAddress()+"\n"+result.getPoiList().get(0).name);
					address = result.getAddressDetail().city+result.getPoiList().get(0).name;
				}
				mCity = new City();
				mCity.setAddress(address);
				mCity.setLat(result.getLocation().latitude);
				mCity.setLon(result.getLocation().longitude);
				mCity.setCity(result.getAddressDetail().city);
				mCity.setProvince(result.getAddressDetail().province);
			}
		}
	};

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.top_right_img:
			// Network is checked before mCity, so when offline the network toast shows even if a
			// place is already picked.
			if(!Tool.getNetworkState(this)){
				Toast.makeText(this, "网络连接中断", Toast.LENGTH_SHORT).show();
				return;
			}
			if(mCity == null){
				Toast.makeText(this, "定位中...", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("city", mCity);
			setResult(1, intent);
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void findViewById() {
		super.findViewById();
		
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setImageResource(R.drawable.back);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.dot_map);
		mCommit = (ImageView) findViewById(R.id.top_right_img);
		mCommit.setImageResource(R.drawable.sure);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		mImageView = (ImageView) findViewById(R.id.imageView1);
		mAddress = (TextView) findViewById(R.id.address);
		mBaiduMap.getUiSettings().setCompassEnabled(false);
		mBaiduMap.setMyLocationEnabled(true);
		
		mBack.setOnClickListener(this);
		mCommit.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 离开页面：释放逆地理编码和地图
		mSearch.destroy();
		mMapView.onDestroy();
	}
}
