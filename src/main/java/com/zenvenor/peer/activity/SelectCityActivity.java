/*
 * Lets the user pick a city in two steps, first a province list and then the cities under the
 * tapped province, and returns the choice to the caller. Province and city rows come from
 * PeerDBHelper, and readRegion supplies rows from the bundled region.csv asset for insertProvince.
 * The flag isProvince records which list the single ListAdapter shows. Item clicks and the back
 * button move between the two lists by swapping the adapter's list and notifying it.
 */
package com.zenvenor.peer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvenor.peer.R;
import com.zenvenor.peer.bean.City;
import com.zenvenor.peer.db.PeerDBHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SelectCityActivity extends BaseActivity{
	private TextView mTitle;
	private ListView mListView;
	private ImageView mBack;
	private ArrayList<City> mProvinceList;
	private ArrayList<City> mCityList;
	private ListAdapter listAdapter;
	/**
	 * True while provinces are listed; a tap on a province sets it false, and back sets it true
	 * again.
	 */
	private boolean isProvince = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_city);
		
		findViewById();
		
		// 省市表还空着时，先填入随包的地区数据
		if (!PeerDBHelper.getInstance(this).isTableNull("province")) {
			PeerDBHelper.getInstance(this).insertProvince(readRegion());
		}
		mProvinceList = PeerDBHelper.getInstance(this).selectProvince();
		
		listAdapter = new ListAdapter(this, mProvinceList);
		mListView.setAdapter(listAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(isProvince){
					isProvince = false;
					// The first two digits of the province code select its cities, so code 123456
					// passes "12" to selectCity; codes need at least two digits for the substring.
					String codeString = String.valueOf(mProvinceList.get(position).getCityCode());
					mCityList = PeerDBHelper.getInstance(SelectCityActivity.this).selectCity(codeString.substring(0, 2));
					listAdapter.vector = mCityList;
					listAdapter.notifyDataSetChanged();
				}else{
					Intent intent = new Intent();
					intent.putExtra("city", mCityList.get(position));
					// The caller receives result code 1 with the chosen City under "city".
					SelectCityActivity.this.setResult(1, intent);
					finish();
				}
			}
		});
	}
	
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			if(!isProvince){
				isProvince = true;
				listAdapter.vector = mProvinceList;
				listAdapter.notifyDataSetChanged();
			}else{
				finish();
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * 随包的地区数据 assets/region.csv，每行：代码,名称,纬度,经度
	 */
	private ArrayList<City> readRegion() {
		ArrayList<City> list = new ArrayList<City>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("region.csv"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// split drops trailing empty fields, so a line such as "a,b,c," yields three parts
				// and is skipped like any line without exactly four fields.
				String[] parts = line.split(",");
				if (parts.length == 4) {
					City city = new City();
					city.setCityCode(Long.parseLong(parts[0]));
					city.setCity(parts[1]);
					city.setLat(Double.parseDouble(parts[2]));
					city.setLon(Double.parseDouble(parts[3]));
					list.add(city);
				}
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		mBack = (ImageView) findViewById(R.id.back);
		mTitle = (TextView) findViewById(R.id.title);
		mListView = (ListView) findViewById(R.id.listView1);
		mTitle.setText(R.string.select_city);
		mBack.setImageResource(R.drawable.back);
		
		mBack.setOnClickListener(this);
	}

	/**
	 * 列表数据适配器
	 * 
	 */
	private class ListAdapter extends BaseAdapter {
		private LayoutInflater listContainer;
		/**
		 * Swapped by the activity between mProvinceList and mCityList; getCount and getView read
		 * whichever list is current.
		 */
		private ArrayList<City> vector;
		private Context context;

		public ListAdapter(Context context, ArrayList<City> vector) {
			this.context = context;
			listContainer = LayoutInflater.from(context);
			this.vector = vector;
		}

		public int getCount() {
			return vector.size();
		}

		public Object getItem(int position) {
			return vector.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ListItemView listItemView = new ListItemView();
			// Rows are inflated once and keep their TextView as the tag, so recycled rows skip the
			// lookup.
			if (convertView == null) {
				convertView = listContainer
						.inflate(R.layout.city_list_item, null);
				listItemView.title = (TextView) convertView
						.findViewById(R.id.item);
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView)convertView.getTag();
			}
			
			City city = vector.get(position);
			listItemView.title.setText(city.getCity());
					
			return convertView;
		}

		public class ListItemView {
			private TextView title;
		}
	}
	
	
}
