package com.zenvenor.peer.myview;

/**
 * 数字滚轮（时、分）：第 index 项是 minValue + index，按 format 显示。
 */
public class NumericWheelAdapter implements WheelAdapter {
	private int minValue;
	private int maxValue;
	private String format;

	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public String[] getItem(int index) {
		return new String[] { String.format(format, minValue + index) };
	}

	@Override
	public int getMaximumLength() {
		return String.format(format, maxValue).length();
	}
}
