package com.zenvenor.peer.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

/**
 * 有弹性的 ScrollView：拉过顶部或底部时内容跟着手指走一半的距离，松手后弹回。
 */
public class ElasticScrollView extends ScrollView {
	private View inner;
	private float lastY;
	private boolean dragging;

	public ElasticScrollView(Context context) {
		super(context);
	}

	public ElasticScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (getChildCount() > 0) {
			inner = getChildAt(0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (inner != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				float y = ev.getY();
				if (!dragging) {
					lastY = y;
					dragging = true;
				}
				int deltaY = (int) (lastY - y);
				lastY = y;
				if (isNeedMove(deltaY)) {
					inner.setTranslationY(inner.getTranslationY() - deltaY / 2f);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				if (inner.getTranslationY() != 0) {
					// 弹回原位
					TranslateAnimation ta = new TranslateAnimation(0, 0, inner.getTranslationY(), 0);
					ta.setDuration(200);
					inner.setTranslationY(0);
					inner.startAnimation(ta);
				}
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 在顶部再往下拉，或在底部再往上拉
	 */
	private boolean isNeedMove(int deltaY) {
		int offset = inner.getMeasuredHeight() - getHeight();
		int scrollY = getScrollY();
		return (scrollY == 0 && deltaY < 0) || (scrollY >= offset && deltaY > 0);
	}
}
