/*
 * Lets the user pick a place by typing, choosing a suggestion or reusing a past search, and
 * returns it to the caller as a City. Non-empty text sends a nationwide suggestion search whose
 * results fill the first list, while empty text shows the saved history list or the empty layout.
 * Tapping a suggestion or a history entry, or pressing the top-right button, starts a forward
 * geocode. Its callback fills the shared mCity and chains a reverse geocode, whose callback adds
 * the city, records the address in history and finishes with result code 1. History is one
 * comma-separated string in private preferences, and both search objects are released in
 * onDestroy.
 */
package com.zenvenor.peer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.peer.R;
import com.zenvenor.peer.bean.City;
import com.zenvenor.peer.util.Tool;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchAddressActivity extends BaseActivity {
	private ImageView mBack, mCommit;
	private EditText mEditText;
	private ListView mListView,mListView2;
	private LinearLayout mEmptyLayout;
	private ListAdapter mAdapter;
	private SuggestionSearch mSuggestionSearch;
	/**
	 * Latest suggestion list; each result replaces it rather than adding to it.
	 */
	private List<SuggestionResult.SuggestionInfo> list = new ArrayList<SuggestionResult.SuggestionInfo>();
	/**
	 * One City reused across lookups: the forward geocode sets lat, lon and address, a suggestion
	 * tap also sets province, and the reverse geocode adds the city before it is returned; fields
	 * a later lookup does not overwrite keep their earlier values.
	 */
	private City mCity = new City();
	

	private GeoCoder mGeoCoder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_address);

		// Must run first, because it creates the views, adapters, SuggestionSearch and GeoCoder
		// that the rest of onCreate and the listeners use.
		findViewById();
		
		//获取搜索记录宿主
		SharedPreferences sp = getSharedPreferences("search_history2", MODE_PRIVATE);
		String texts = sp.getString("history2", "");
		if(!TextUtils.isEmpty(texts)){
			texts+="清空历史记录";
			mListView2.setVisibility(View.VISIBLE);
			mEmptyLayout.setVisibility(View.GONE);
		}
		// Saved entries each end with a comma, so the appended label becomes its own last element,
		// e.g. "A,B," gives ["A","B","清空历史记录"]; ListAdapter2 treats that last row as the clear
		// action.
		String[] vector = texts.split(",");
		mListView2.setAdapter(new ListAdapter2(this, vector));
		
		// Type 1 only changes the hint; the lookup flow is the same.
		if(getIntent().getExtras() != null && getIntent().getExtras().getInt("type") == 1){
			mEditText.setHint("请输入起点");
		}

		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				// Each non-empty change sends a new request, and results arrive asynchronously in
				// suggestionListener.
				if (!TextUtils.isEmpty(s.toString())) {
					mListView.setVisibility(View.VISIBLE);
					mListView2.setVisibility(View.GONE);
					mEmptyLayout.setVisibility(View.GONE);
					mSuggestionSearch.requestSuggestion((new SuggestionSearchOption()).keyword(s.toString()).city("全国"));
				} else {
					// History is re-read only to choose between the history list and the empty
					// layout; the history adapter's rows are not rebuilt here.
					SharedPreferences sp = getSharedPreferences("search_history2", MODE_PRIVATE);
					String texts = sp.getString("history2", "");
					mListView.setVisibility(View.GONE);
					if(!TextUtils.isEmpty(texts)){
						mListView2.setVisibility(View.VISIBLE);
						mEmptyLayout.setVisibility(View.GONE);
					}else{
						mListView2.setVisibility(View.GONE);
						mEmptyLayout.setVisibility(View.VISIBLE);
					}
					// Empties the suggestion adapter so old suggestions are not kept once the
					// field is cleared.
					if(mAdapter != null){
						mAdapter.vector = new ArrayList<SuggestionResult.SuggestionInfo>();
						mAdapter.notifyDataSetChanged();
					}else{
						mAdapter = new ListAdapter(SearchAddressActivity.this, new ArrayList<SuggestionResult.SuggestionInfo>());
						mListView.setAdapter(mAdapter);
					}
					
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		// Returning false hides the keyboard without consuming the touch, so scrolling and row
		// taps still reach the list.
		mListView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//隐藏软件盘
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
				return false;
			}
		});
		// Setting the passed address fires the TextWatcher, so a suggestion search starts at once
		// when that address is non-empty.
		if(getIntent().getExtras() != null && getIntent().getExtras().get("obj") != null){
			City city = (City) getIntent().getExtras().get("obj");
			mEditText.setText(city.getAddress());
		}

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Ids other than these two are handled only by super.onClick.
		switch (v.getId()) {
		case R.id.top_back:
			//隐藏软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
			this.finish();
			break;
		case R.id.top_right_img:
			// Offline shows a toast; online with blank trimmed text does nothing.
			if(Tool.getNetworkState(this)){
				String address = mEditText.getText().toString().trim();
				if(!TextUtils.isEmpty(address)){
					show(this, "正在获取位置信息...");
					mGeoCoder.geocode(new GeoCodeOption().city("全国").address(address));
				}
			}else{
				Toast.makeText(this, R.string.connect_erro, Toast.LENGTH_SHORT).show();
			}
			break;
		}

	}
	
	
	/**
	 *存储搜索记录
	 */
	public void save(String address){
		SharedPreferences mysp = getSharedPreferences("search_history2", MODE_PRIVATE);
		String old_text = mysp.getString("history2", "");
		StringBuilder builder = new StringBuilder(old_text);
		builder.append(address + ",");

		//判断是否已经存在该搜索记录
		if (!old_text.contains(address + ",")) {
			SharedPreferences.Editor myeditor = mysp.edit();
			myeditor.putString("history2", builder.toString());
			myeditor.commit();
		}
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		mBack = (ImageView) findViewById(R.id.top_back);
		mEditText = (EditText) findViewById(R.id.top_title);
		mCommit = (ImageView) findViewById(R.id.top_right_img);
		mListView2 = (ListView) findViewById(R.id.listView2);
		mEditText.setHorizontallyScrolling(true);
		mSuggestionSearch = SuggestionSearch.newInstance();

		mListView = (ListView) findViewById(R.id.listView1);
		mEmptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
		// The adapter starts on the list field; later results swap its vector directly.
		mAdapter = new ListAdapter(this, list);
		mListView.setAdapter(mAdapter);

		mBack.setOnClickListener(this);
		mCommit.setOnClickListener(this);

		// Both listeners are instance fields set at construction, so they already exist when this
		// runs.
		mSuggestionSearch.setOnGetSuggestionResultListener(suggestionListener);
		mGeoCoder = GeoCoder.newInstance();
		mGeoCoder.setOnGetGeoCodeResultListener(geoCoderListener);
	}

	OnGetSuggestionResultListener suggestionListener = new OnGetSuggestionResultListener() {

		@Override
		public void onGetSuggestionResult(SuggestionResult res) {
			// A null result or null suggestion list empties the rows instead of keeping the
			// previous ones.
			if (res == null || res.getAllSuggestions() == null) {
				if(mAdapter != null){
					mAdapter.vector = new ArrayList<SuggestionResult.SuggestionInfo>();
					mAdapter.notifyDataSetChanged();
				}else{
					mAdapter = new ListAdapter(SearchAddressActivity.this, new ArrayList<SuggestionResult.SuggestionInfo>());
					mListView.setAdapter(mAdapter);
				}
				return;
			} else {
				list = res.getAllSuggestions();
				if (mAdapter != null) {
					mAdapter.vector = list;
					mAdapter.notifyDataSetChanged();
				} else {
					mAdapter = new ListAdapter(SearchAddressActivity.this, new ArrayList<SuggestionResult.SuggestionInfo>());
					mListView.setAdapter(mAdapter);
				}
			}

		}
	};

	OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener() {

		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			// Pairs with the show call made before the geocode chain started.
			cancle(SearchAddressActivity.this);
			if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
				Toast.makeText(SearchAddressActivity.this, "抱歉，未能找到结果",
						Toast.LENGTH_LONG).show();
				return;
			}
			// Only a non-empty city completes the pick: mCity gets the city, its address from the
			// forward step goes to history, and mCity is returned under the "city" extra with
			// result code 1.
			if(result.getAddressDetail() != null && !TextUtils.isEmpty(result.getAddressDetail().city)){
				mCity.setCity(result.getAddressDetail().city);
				save(mCity.getAddress());
				Intent intent = new Intent();
				intent.putExtra("city", mCity);
				setResult(1, intent);
				finish();
			}else{
				Toast.makeText(SearchAddressActivity.this, "地理位置获取失败", Toast.LENGTH_SHORT).show();
			}
			
		}

		@Override
		public void onGetGeoCodeResult(GeoCodeResult result) {
			SearchAddressActivity.this.cancle(SearchAddressActivity.this);
			if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
				Toast.makeText(SearchAddressActivity.this, "抱歉，未能找到结果",
						Toast.LENGTH_LONG).show();
				return;
			} else {
				// The forward result supplies coordinates and address; the city comes only from
				// the reverse lookup, which starts here with the same location.
				mCity.setLat(result.getLocation().latitude);
				mCity.setLon(result.getLocation().longitude);
				mCity.setAddress(result.getAddress());
				mGeoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(result.getLocation()));
			}
		}
	};

	/**
	 * Rows for suggestion results; the activity replaces vector and calls notifyDataSetChanged to
	 * refresh them.
	 */
	private class ListAdapter extends BaseAdapter {
		HashMap<Integer, View> hashMap = new HashMap<Integer, View>();
		private Context context;// 运行上下文
		private List<SuggestionResult.SuggestionInfo> vector;
		private LayoutInflater listContainer; // 视图容器

		public HashMap<Integer, View> getHashMap() {
			return hashMap;
		}

		public void setHashMap(HashMap<Integer, View> hashMap) {
			this.hashMap = hashMap;
		}

		public ListAdapter(Context context,
				List<SuggestionResult.SuggestionInfo> vector) {
			this.context = context;
			listContainer = LayoutInflater.from(context);
			this.vector = vector;
		}

		@Override
		public int getCount() {
			return vector.size();
		}

		@Override
		public Object getItem(int position) {
			return vector.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public class ListItemView { // 自定义控件集合
			private TextView name;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row stores its holder in the tag, and a recycled row reads it back, so
			// findViewById runs once per inflated view.
			ListItemView listItemView = new ListItemView();
			if (convertView == null) {
				convertView = listContainer.inflate(R.layout.item, null);
				listItemView.name = (TextView) convertView.findViewById(R.id.items);
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}
			final SuggestionResult.SuggestionInfo suggestionInfo = vector.get(position);
			// The row shows city plus key, and a tap geocodes that same combined text.
			listItemView.name.setText(suggestionInfo.city + suggestionInfo.key);
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					show(SearchAddressActivity.this, "正在获取位置信息...");
					// The suggestion's city is stored as the province, which later steps do not
					// overwrite.
					mCity.setProvince(suggestionInfo.city);
					mGeoCoder.geocode(new GeoCodeOption().city("全国").address(suggestionInfo.city+suggestionInfo.key));
				}
			});

			if (!hashMap.containsKey(position)) {
				hashMap.put(position, convertView);
			}
			return convertView;
		}
	}
	
	/**
	 * Rows for the history array built in onCreate, whose last element is the clear-history label.
	 */
	private class ListAdapter2 extends BaseAdapter {
		HashMap<Integer, View> hashMap = new HashMap<Integer, View>();
		private Context context;// 运行上下文
		private String[] vector;
		private LayoutInflater listContainer; // 视图容器

		public HashMap<Integer, View> getHashMap() {
			return hashMap;
		}

		public void setHashMap(HashMap<Integer, View> hashMap) {
			this.hashMap = hashMap;
		}

		public ListAdapter2(Context context,
				String[] vector) {
			this.context = context;
			listContainer = LayoutInflater.from(context);
			this.vector = vector;
		}

		@Override
		public int getCount() {
			return vector.length;
		}

		@Override
		public Object getItem(int position) {
			return vector[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public class ListItemView { // 自定义控件集合
			private TextView name;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ListItemView listItemView = new ListItemView();
			if (convertView == null) {
				convertView = listContainer.inflate(R.layout.item, null);
				listItemView.name = (TextView) convertView.findViewById(R.id.items);
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}
			listItemView.name.setText(vector[position]);
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 最后一项为“清空历史记录”
					if(position == vector.length-1){
						mEditText.setText("");
						SharedPreferences sp = getSharedPreferences("search_history2", MODE_PRIVATE);
						SharedPreferences.Editor edit = sp.edit();
						// Removes every key in this preferences file. The empty array then makes
						// getCount return 0, and the list is swapped for the empty layout.
						edit.clear();
						edit.commit();
						vector = new String[0];
						notifyDataSetInvalidated();
						mListView2.setVisibility(View.GONE);
						mEmptyLayout.setVisibility(View.VISIBLE);
					}else{
						
						show(SearchAddressActivity.this, "正在获取位置信息...");
						// A history entry is geocoded nationwide, just like typed text.
						mGeoCoder.geocode(new GeoCodeOption().city("全国").address(vector[position]));
					}
				}
			});

			if (!hashMap.containsKey(position)) {
				hashMap.put(position, convertView);
			}
			return convertView;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees both search objects created in findViewById.
		mSuggestionSearch.destroy();
		mGeoCoder.destroy();
	}

}
