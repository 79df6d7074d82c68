package com.zenvenor.peer.myview;

/**
 * Wheel changed listener interface.
 */
public interface OnWheelChangedListener {
	/**
	 * Called after the wheel's value changes, with the old and new values.
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
