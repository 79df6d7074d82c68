/*
 * ListView with pull-to-refresh and load-more. onTouchEvent tracks a drag that starts at the top,
 * maps finger travel to header padding and moves through the header states; releasing in
 * RELEASE_TO_REFRESH enters REFRESHING and calls onRefresh. Load-more fires from a tap on the
 * footer button or when scrolling stops at the last row. The caller must end each cycle with
 * onRefreshComplete or onLoadMoreComplete, since pull handling is skipped while a load runs and
 * loading is refused while a refresh runs.
 */
package com.zenvenor.peer.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvenor.peer.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新、上拉加载更多的列表：头部 refresh_header，底部 refresh_footer，在构造时各加一个。
 * 头部占 position 0，所以调用者用 position - 1 取数据。
 */
public class DragListView extends ListView implements AbsListView.OnScrollListener, View.OnClickListener {

	// 头部的状态
	private static final int RELEASE_TO_REFRESH = 0;
	/**
	 * Header states, changed only through changeHeaderView; DONE is both the start state and the
	 * idle state.
	 */
	private static final int PULL_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int DONE = 3;
	// 手指移动距离与头部拉开距离之比
	private static final int RATIO = 3;

	private LinearLayout mHeadView;
	private ImageView mArrowImageView;
	private ProgressBar mProgressBar;
	private TextView mTipsTextView;
	private TextView mLastUpdatedTextView;
	/**
	 * Measured once in init; a top padding of minus this height hides the header, and padding 0
	 * shows all of it.
	 */
	private int mHeadContentHeight;

	private View mFootView;
	private View mLoadMoreView;
	private TextView mLoadMoreTextView;
	private String mEndText = "没有更多了";

	private int mState = DONE;
	/**
	 * True while a drag that began with the first row visible is being tracked.
	 */
	private boolean mIsRecored;
	private int mStartY;
	/**
	 * Set by loadMore and cleared only by onLoadMoreComplete; while it is true, pull handling in
	 * onTouchEvent is skipped.
	 */
	private boolean mIsLoading;
	/**
	 * Once true, loadMore does nothing until onLoadMoreComplete(false) resets it.
	 */
	private boolean mAllLoaded;

	private OnRefreshLoadingMoreListener mListener;

	public interface OnRefreshLoadingMoreListener {
		void onRefresh();

		void onLoadMore();
	}

	public DragListView(Context context) {
		super(context);
		init(context);
	}

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeadView = (LinearLayout) inflater.inflate(R.layout.refresh_header, null);
		mArrowImageView = (ImageView) mHeadView.findViewById(R.id.head_arrowImageView);
		mProgressBar = (ProgressBar) mHeadView.findViewById(R.id.head_progressBar);
		mTipsTextView = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
		mLastUpdatedTextView = (TextView) mHeadView.findViewById(R.id.head_lastUpdatedTextView);
		// The header is not laid out yet, so it is measured by hand to learn its height.
		measureView(mHeadView);
		mHeadContentHeight = mHeadView.getMeasuredHeight();
		// 头部先藏在列表顶上
		mHeadView.setPadding(0, -mHeadContentHeight, 0, 0);
		// Not selectable, so it takes position 0 without acting as an item.
		addHeaderView(mHeadView, null, false);

		mFootView = inflater.inflate(R.layout.refresh_footer, null);
		mLoadMoreView = mFootView.findViewById(R.id.load_more_view);
		mLoadMoreTextView = (TextView) mFootView.findViewById(R.id.load_more_tv);
		mLoadMoreTextView.setText("点击加载更多");
		mLoadMoreView.setOnClickListener(this);
		// The footer is likewise not selectable; only its inner load_more_view reacts, through
		// onClick.
		addFooterView(mFootView, null, false);

		setOnScrollListener(this);
	}

	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			child.setLayoutParams(p);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		// An UNSPECIFIED height lets the header report its full natural height.
		int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(childWidthSpec, childHeightSpec);
	}

	public void setOnRefreshListener(OnRefreshLoadingMoreListener listener) {
		mListener = listener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滑到底部自动加载更多
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			// Fires when scrolling stops with the last position, the footer, on screen; loadMore's
			// guards stop repeated triggers.
			loadMore();
		}
	}

	@Override
	public void onClick(View v) {
		loadMore();
	}

	private void loadMore() {
		// Skipped without a listener, while loading, once everything is loaded, during a refresh,
		// or while the footer button is hidden.
		if (mListener == null || mIsLoading || mAllLoaded || mState == REFRESHING
				|| mLoadMoreView.getVisibility() != View.VISIBLE) {
			return;
		}
		// Set before calling out, so a second trigger during onLoadMore is ignored.
		mIsLoading = true;
		mLoadMoreTextView.setText(R.string.loading);
		mListener.onLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Pull tracking is off while a load runs; the event still reaches the ListView below.
		if (mListener != null && !mIsLoading) {
			int y = (int) ev.getY();
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (getFirstVisiblePosition() == 0) {
					mIsRecored = true;
					mStartY = y;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// A drag that began lower in the list starts tracking once the first row comes
				// into view, taking the current y as its start.
				if (!mIsRecored && getFirstVisiblePosition() == 0) {
					mIsRecored = true;
					mStartY = y;
				}
				if (mIsRecored && mState != REFRESHING) {
					// Example: with an 80 px header, a finger 300 px below mStartY gives pull 100,
					// at least 80, so RELEASE_TO_REFRESH with top padding 20; at 150 px pull is
					// 50, giving PULL_TO_REFRESH with padding -30; moving up gives pull of 0 or
					// less and DONE.
					int pull = (y - mStartY) / RATIO;
					if (pull >= mHeadContentHeight && pull > 0) {
						changeHeaderView(RELEASE_TO_REFRESH);
					} else if (pull > 0) {
						changeHeaderView(PULL_TO_REFRESH);
					} else {
						changeHeaderView(DONE);
					}
					// While the header is partly shown the event is consumed and the list pinned
					// to the top, so the list does not scroll; in DONE it falls through to the
					// ListView.
					if (mState != DONE) {
						mHeadView.setPadding(0, pull - mHeadContentHeight, 0, 0);
						setSelection(0);
						return true;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Only a release past the threshold refreshes; a shorter pull snaps the header
				// back.
				if (mState == RELEASE_TO_REFRESH) {
					changeHeaderView(REFRESHING);
					mListener.onRefresh();
				} else if (mState == PULL_TO_REFRESH) {
					changeHeaderView(DONE);
				}
				// Cleared on every release, so the next drag has to set its start point again.
				mIsRecored = false;
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	private void changeHeaderView(int state) {
		// Repeated states are ignored, so the padding reset in DONE happens only on an actual
		// change.
		if (mState == state) {
			return;
		}
		mState = state;
		switch (state) {
		case RELEASE_TO_REFRESH:
			mArrowImageView.setVisibility(View.VISIBLE);
			mArrowImageView.setRotation(180);
			mProgressBar.setVisibility(View.GONE);
			mTipsTextView.setText(R.string.release_to_refresh);
			break;
		case PULL_TO_REFRESH:
			mArrowImageView.setVisibility(View.VISIBLE);
			mArrowImageView.setRotation(0);
			mProgressBar.setVisibility(View.GONE);
			mTipsTextView.setText(R.string.pull_to_refresh);
			break;
		case REFRESHING:
			// The header is fully visible and held there until onRefreshComplete.
			mHeadView.setPadding(0, 0, 0, 0);
			mArrowImageView.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
			mTipsTextView.setText(R.string.refreshing);
			break;
		case DONE:
			mHeadView.setPadding(0, -mHeadContentHeight, 0, 0);
			mArrowImageView.setVisibility(View.VISIBLE);
			mArrowImageView.setRotation(0);
			mProgressBar.setVisibility(View.GONE);
			mTipsTextView.setText(R.string.pull_to_refresh);
			break;
		}
	}

	/**
	 * 刷新结束，收起头部
	 */
	public void onRefreshComplete() {
		// The timestamp is updated only when a refresh was actually running.
		if (mState == REFRESHING) {
			mLastUpdatedTextView.setText("最近更新:"
					+ new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
		}
		changeHeaderView(DONE);
	}

	/**
	 * 加载更多结束；allLoaded 为 true 时底部显示结束语，不再加载
	 */
	public void onLoadMoreComplete(boolean allLoaded) {
		// Clears the loading lock and records whether more pages remain; false allows loading
		// again.
		mIsLoading = false;
		mAllLoaded = allLoaded;
		mLoadMoreTextView.setText(allLoaded ? mEndText : "点击加载更多");
	}

	/**
	 * 全部加载完时底部显示的文字
	 */
	public void setFootText(String text) {
		mEndText = text;
		// Shown now only if the list is already fully loaded; otherwise it appears at the next
		// onLoadMoreComplete(true).
		if (mAllLoaded) {
			mLoadMoreTextView.setText(text);
		}
	}

	public void hintFooterView() {
		// While the button is GONE, loadMore refuses both tap and scroll triggers.
		mLoadMoreView.setVisibility(View.GONE);
	}

	public void setFooterViewVisible() {
		mLoadMoreView.setVisibility(View.VISIBLE);
	}
}
