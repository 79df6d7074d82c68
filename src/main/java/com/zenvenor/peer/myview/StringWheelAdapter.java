package com.zenvenor.peer.myview;

import com.zenvenor.peer.util.Tool;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A wheel of seven dates starting today; minValue and maxValue are accepted but not stored.
 */
public class StringWheelAdapter implements WheelAdapter{
	
	/** The default max value */
	public static final int DEFAULT_MAX_VALUE = 9;
	
	/** The default min value */
	private static final int DEFAULT_MIN_VALUE = 0;
	
	private String format;	// format
	
	/**
	 * Default constructor
	 */
	public StringWheelAdapter() {
		this(DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE);
	}
	
	/**
	 * Constructor
	 * @param minValue the wheel min value
	 * @param maxValue the wheel max value
	 */
	public StringWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null);
	}
	
	/**
	 * Constructor
	 * @param minValue the wheel min value
	 * @param maxValue the wheel max value
	 * @param format the format string
	 */
	public StringWheelAdapter(int minValue, int maxValue, String format) {
		
		this.format = format;
	}

	@Override
	public String[] getItem(int index) {
		// The index counts days from now: index 1 adds 86,400,000 ms. The product is int
		// arithmetic, so it stays in range only while index is below 25.
		long curData = System.currentTimeMillis()+ index * 24 * 60 * 60 * 1000;
		SimpleDateFormat df = new SimpleDateFormat("dd");
		SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
		String[] s = new String[2];
		Date d = new Date(curData);
		// parseInt drops the leading zero, so "05" shows as 5号.
		s[0] = (Integer.parseInt(df.format(curData))+"号"+Tool.getWeekOfDate(d));
		s[1] = (df2.format(curData));
		
		return s;
	}

	@Override
	public int getItemsCount() {
		return 7;
	}

	@Override
	public int getMaximumLength() {
		return 7;
	}
}
