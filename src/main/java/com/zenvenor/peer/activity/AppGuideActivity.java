/*
 * Runs the first-start guide: four pre-inflated pages sit in a ViewPager and turn forward on their
 * own every PAGE_TIME ms, driven by a Runnable that re-posts itself on mHandler. When the pager is
 * already on the last page, the next tick calls goLogin; so does a click on the go view of the
 * fourth page. goLogin cancels any queued tick, stores the seen flag and replaces this screen with
 * LoginActivity. onDestroy also removes the callback so no tick fires after the screen is gone.
 */
package com.zenvenor.peer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvenor.peer.R;
import com.zenvenor.peer.util.Contant;

import java.util.ArrayList;

/**
 * 引导页：首次运行时显示，每页停留两秒，看完（或点“立即体验”）进入登录页
 */
public class AppGuideActivity extends BaseActivity {

	/**
	 * Milliseconds between automatic page turns, and also the delay before the first turn.
	 */
	private static final int PAGE_TIME = 2000;
	private ViewPager mViewPager;
	private ArrayList<View> mViews = new ArrayList<View>();
	private Handler mHandler = new Handler();

	/**
	 * Each tick moves one page and re-posts itself; with 4 pages, ticks at 2 s, 4 s and 6 s show
	 * pages 1, 2 and 3 (0-based), and the tick at 8 s finds next == 4, so it calls goLogin and
	 * does not re-post.
	 */
	private Runnable mNextPage = new Runnable() {

		@Override
		public void run() {
			// Counted from the page now shown, so a manual swipe shifts the remaining schedule.
			int next = mViewPager.getCurrentItem() + 1;
			if (next < mViews.size()) {
				mViewPager.setCurrentItem(next);
				mHandler.postDelayed(this, PAGE_TIME);
			} else {
				goLogin();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_guide);
		findViewById();
		mHandler.postDelayed(mNextPage, PAGE_TIME);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		LayoutInflater inflater = LayoutInflater.from(this);
		mViews.add(inflater.inflate(R.layout.img1_layout, null));
		mViews.add(inflater.inflate(R.layout.img2_layout, null));
		mViews.add(inflater.inflate(R.layout.img3_layout, null));
		mViews.add(inflater.inflate(R.layout.img4_layout, null));
		// Index 3 is the fourth page, the only one with the go view, so this must follow all four
		// inflates.
		mViews.get(3).findViewById(R.id.go).setOnClickListener(this);
		// Set after mViews is filled, because getCount reads the list size.
		mViewPager.setAdapter(new GuideAdapter());
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.go:
			goLogin();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(mNextPage);
	}

	// 记下引导页已看过（WelcomActivity据此不再打开引导页），进入登录页
	private void goLogin() {
		// Drops a queued tick so that leaving through the go button cannot trigger a second
		// goLogin later.
		mHandler.removeCallbacks(mNextPage);
		SharedPreferences sp = getSharedPreferences(Contant.FIRSR_PREFECNCE, Context.MODE_PRIVATE);
		// commit writes synchronously, so the flag is stored before the next screen starts.
		sp.edit().putBoolean(Contant.IS_FIRSE_IN, true).commit();
		Intent intent = new Intent();
		intent.setClass(AppGuideActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	private class GuideAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Works because instantiateItem returns the page view itself as the key.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page views are kept in mViews for the whole screen; paging only attaches and
			// detaches them.
			container.addView(mViews.get(position));
			return mViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the view; it stays in mViews and is added again when the user pages
			// back.
			container.removeView((View) object);
		}
	}
}
