package com.zenvenor.peer.myview;

import android.content.Context;
import android.util.AttributeSet;

import java.util.LinkedList;
import java.util.List;

/**
 * WheelMain2 的滚轮：同 WheelView，监听器是 OnWheelChangedListener2 / OnWheelScrollListener2。
 */
public class WheelView2 extends WheelView {

	private List<OnWheelChangedListener2> changingListeners = new LinkedList<OnWheelChangedListener2>();
	private List<OnWheelScrollListener2> scrollingListeners = new LinkedList<OnWheelScrollListener2>();

	public WheelView2(Context context) {
		super(context);
	}

	public WheelView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addChangingListener(OnWheelChangedListener2 listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener2 listener) {
		scrollingListeners.add(listener);
	}

	@Override
	protected void notifyChangingListeners(int oldValue, int newValue) {
		super.notifyChangingListeners(oldValue, newValue);
		for (OnWheelChangedListener2 listener : changingListeners) {
			listener.onChanged(this, oldValue, newValue);
		}
	}

	@Override
	protected void notifyScrollingStarted() {
		super.notifyScrollingStarted();
		for (OnWheelScrollListener2 listener : scrollingListeners) {
			listener.onScrollingStarted(this);
		}
	}

	@Override
	protected void notifyScrollingFinished() {
		super.notifyScrollingFinished();
		for (OnWheelScrollListener2 listener : scrollingListeners) {
			listener.onScrollingFinished(this);
		}
	}
}
