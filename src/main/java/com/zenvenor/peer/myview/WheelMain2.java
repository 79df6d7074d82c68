package com.zenvenor.peer.myview;

import android.view.View;

import com.zenvenor.peer.R;

/**
 * 周期预约的时间选择器（布局 timepicker2）：时、分两个滚轮，日期是 initDateTimePicker 给的那天。
 */
public class WheelMain2 {

	private View view;
	private WheelView2 wv_hours;
	private WheelView2 wv_mins;
	public int screenheight;
	private boolean hasSelectTime;
	private int year;
	private int month;
	private int day;

	public WheelMain2(View view, boolean hasSelectTime) {
		this.view = view;
		this.hasSelectTime = hasSelectTime;
	}

	/**
	 * month 从 0 起（Calendar.MONTH）
	 */
	public void initDateTimePicker(int year, int month, int day, int h, int m) {
		this.year = year;
		this.month = month;
		this.day = day;

		wv_hours = (WheelView2) view.findViewById(R.id.hour);
		wv_mins = (WheelView2) view.findViewById(R.id.min);
		WheelMain.initClock(wv_hours, wv_mins, h, m, hasSelectTime, screenheight);
	}

	/**
	 * 时刻，如 "08:30"
	 */
	public String getTime() {
		return String.format("%02d:%02d", wv_hours.getCurrentItem(), wv_mins.getCurrentItem());
	}

	/**
	 * 那天的这个时刻，如 "2015-06-01 08:30"
	 */
	public String getTime2() {
		return String.format("%d-%02d-%02d ", year, month + 1, day) + getTime();
	}
}
