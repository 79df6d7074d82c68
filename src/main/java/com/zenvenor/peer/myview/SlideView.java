package com.zenvenor.peer.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.zenvenor.peer.R;

/**
 * 向左滑出右侧 holder（删除）的一行：内容放进 view_content，布局 slide_view_merge。
 */
public class SlideView extends LinearLayout {
	private LinearLayout mViewContent;
	private Scroller mScroller;
	private int mHolderWidth = 120;
	private int mLastX;

	public SlideView(Context context) {
		super(context);
		initView();
	}

	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		setOrientation(LinearLayout.HORIZONTAL);
		mScroller = new Scroller(getContext());
		View.inflate(getContext(), R.layout.slide_view_merge, this);
		mViewContent = (LinearLayout) findViewById(R.id.view_content);
		mHolderWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				mHolderWidth, getResources().getDisplayMetrics()));
	}

	public void setContentView(View view) {
		mViewContent.addView(view);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int newScrollX = getScrollX() + mLastX - x;
			newScrollX = Math.max(0, Math.min(newScrollX, mHolderWidth));
			scrollTo(newScrollX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 过半就展开，否则收回
			int target = getScrollX() > mHolderWidth / 2 ? mHolderWidth : 0;
			mScroller.startScroll(getScrollX(), 0, target - getScrollX(), 0, 200);
			invalidate();
			break;
		}
		mLastX = x;
		return true;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}
}
