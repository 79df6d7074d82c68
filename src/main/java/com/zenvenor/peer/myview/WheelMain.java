package com.zenvenor.peer.myview;

import android.view.View;

import com.zenvenor.peer.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 预约时间选择器（布局 timepicker）：日期（今天起 7 天）、时、分三个滚轮。
 */
public class WheelMain {

	private View view;
	private WheelView wv_day;
	private WheelView wv_hours;
	private WheelView wv_mins;
	public int screenheight;
	private boolean hasSelectTime;

	public WheelMain(View view, boolean hasSelectTime) {
		this.view = view;
		this.hasSelectTime = hasSelectTime;
	}

	/**
	 * 选中给定的日期和时间；month 从 0 起（Calendar.MONTH），日期超出 7 天时停在两端
	 */
	public void initDateTimePicker(int year, int month, int day, int h, int m) {
		Calendar now = Calendar.getInstance();
		Calendar date = Calendar.getInstance();
		date.set(year, month, day);
		int dayIndex = (int) Math.round((date.getTimeInMillis() - now.getTimeInMillis())
				/ (24 * 60 * 60 * 1000.0));

		wv_day = (WheelView) view.findViewById(R.id.day);
		wv_day.setAdapter(new StringWheelAdapter());
		wv_day.setCurrentItem(dayIndex);

		wv_hours = (WheelView) view.findViewById(R.id.hour);
		wv_mins = (WheelView) view.findViewById(R.id.min);
		initClock(wv_hours, wv_mins, h, m, hasSelectTime, screenheight);
		wv_day.setTextSize((screenheight / 100) * 3);
	}

	/**
	 * 时、分两个循环滚轮；字体大小按屏幕高度定
	 */
	static void initClock(WheelView hours, WheelView mins, int h, int m, boolean hasSelectTime, int screenheight) {
		hours.setAdapter(new NumericWheelAdapter(0, 23, "%02d时"));
		hours.setCyclic(true);
		hours.setCurrentItem(h);
		mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d分"));
		mins.setCyclic(true);
		mins.setCurrentItem(m);
		if (!hasSelectTime) {
			hours.setVisibility(View.GONE);
			mins.setVisibility(View.GONE);
		}
		int textSize = (screenheight / 100) * 3;
		hours.setTextSize(textSize);
		mins.setTextSize(textSize);
	}

	/**
	 * 显示用，如 "5号周三 08:30"
	 */
	public String getTime2() {
		return wv_day.getAdapter().getItem(wv_day.getCurrentItem())[0] + " "
				+ String.format("%02d:%02d", wv_hours.getCurrentItem(), wv_mins.getCurrentItem());
	}

	/**
	 * 选中的时间（毫秒）
	 */
	public long getTime3() throws ParseException {
		String date = wv_day.getAdapter().getItem(wv_day.getCurrentItem())[1];
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return df.parse(date + " "
				+ String.format("%02d:%02d", wv_hours.getCurrentItem(), wv_mins.getCurrentItem()))
				.getTime();
	}
}
