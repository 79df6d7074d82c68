/*
 * Exercises the app's own views inside a plain Activity: DragListView's pull header and load-more
 * footer, KeyboardUtil's digit keyboard filling six cells, the WheelMain and WheelMain2 time
 * pickers, and SwipeMenuListView's per-row menu. Each test places its view with layout(), which
 * sets it as content and idles the main looper. It then drives the view with touch(), which idles
 * the looper after every event so that posted work runs before the next assertion.
 */
package com.zenvenor.peer.myview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvenor.peer.R;
import com.zenvenor.peer.swipemenulistview.SwipeMenu;
import com.zenvenor.peer.swipemenulistview.SwipeMenuCreator;
import com.zenvenor.peer.swipemenulistview.SwipeMenuItem;
import com.zenvenor.peer.swipemenulistview.SwipeMenuListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The rules of the app's own views that the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomViewsTest {

	private Activity activity;

	@Before
	public void setUp() {
		// A fresh Activity for each test, so views from one test never share a window with
		// another.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static void touch(View v, int action, float x, float y) {
		// The same uptime serves as both down time and event time; the event is recycled once
		// dispatched.
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void layout(View content) {
		activity.setContentView(content);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dragListViewPullRefreshesAndFooterLoadsUntilAllLoaded() {
		final List<String> calls = new ArrayList<String>();
		DragListView list = new DragListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				Arrays.asList("a", "b", "c")));
		list.setOnRefreshListener(new DragListView.OnRefreshLoadingMoreListener() {
			public void onRefresh() {
				calls.add("refresh");
			}

			public void onLoadMore() {
				calls.add("more");
			}
		});
		layout(list);
		TextView tips = (TextView) list.findViewById(R.id.head_tipsTextView);
		View head = list.findViewById(R.id.head_contentLayout);

		// pull the header far down and let go
		touch(list, MotionEvent.ACTION_DOWN, 50, 10);
		// A 390-pixel drag goes past the release point, so the header offers release to refresh
		// before the finger lifts.
		touch(list, MotionEvent.ACTION_MOVE, 50, 400);
		assertEquals(activity.getString(R.string.release_to_refresh), tips.getText().toString());
		touch(list, MotionEvent.ACTION_UP, 50, 400);
		assertEquals(Arrays.asList("refresh"), calls);
		assertEquals(activity.getString(R.string.refreshing), tips.getText().toString());
		list.onRefreshComplete();
		assertEquals(activity.getString(R.string.pull_to_refresh), tips.getText().toString());
		// A negative top padding on the header's container means it is tucked above the list
		// again.
		assertTrue(((View) head.getParent()).getPaddingTop() < 0);

		// a short pull goes back without refreshing
		touch(list, MotionEvent.ACTION_DOWN, 50, 10);
		// A 15-pixel drag stays short of the release point, so lifting the finger does not
		// refresh.
		touch(list, MotionEvent.ACTION_MOVE, 50, 25);
		touch(list, MotionEvent.ACTION_UP, 50, 25);
		assertEquals(1, calls.size());

		// footer: one load at a time, none once all is loaded, none while hidden
		View more = list.findViewById(R.id.load_more_view);
		TextView moreText = (TextView) list.findViewById(R.id.load_more_tv);
		// While the footer is hidden, clicks on it must not load.
		list.hintFooterView();
		more.performClick();
		assertEquals(1, calls.size());
		list.setFooterViewVisible();
		more.performClick();
		// A second click while loading is ignored, so only one "more" is recorded.
		more.performClick();
		assertEquals(Arrays.asList("refresh", "more"), calls);
		// Completing with false re-arms the footer, so the next click loads again and calls reach
		// 3.
		list.onLoadMoreComplete(false);
		more.performClick();
		assertEquals(3, calls.size());
		list.setFootText("没有更多订单了");
		// Completing with true means everything is loaded: the footer shows the text set by
		// setFootText and ignores clicks.
		list.onLoadMoreComplete(true);
		assertEquals("没有更多订单了", moreText.getText().toString());
		more.performClick();
		assertEquals(3, calls.size());
	}

	@Test
	public void keyboardDeliversTypedDigitsWhenCellsAreFull() {
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout cells = new LinearLayout(activity);
		// Each cell is followed by a cut-line View, so the TextViews sit at even indexes 0 to 10
		// and index 10 is the sixth cell.
		for (int i = 0; i < 6; i++) {
			cells.addView(new TextView(activity));
			cells.addView(new View(activity)); // cut line between cells
		}
		root.addView(cells);
		KeyboardView kv = new KeyboardView(activity, null);
		kv.setId(R.id.keyboard_view);
		root.addView(kv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		layout(root);

		final List<String> got = new ArrayList<String>();
		final int[] inputting = new int[1];
		KeyboardUtil util = new KeyboardUtil(activity, activity, cells,
				new KeyboardUtil.InputFinishListener() {
					public void inputHasOver(String text) {
						got.add(text);
					}

					public void inputting() {
						inputting[0]++;
					}
				}, 2);
		util.showKeyboard();
		shadowOf(Looper.getMainLooper()).idle();

		// 1 2 9 delete 3 4 5 6 0
		for (int code : new int[] { '1', '2', '9', Keyboard.KEYCODE_DELETE, '3', '4', '5', '6', '0' }) {
			tapKey(kv, code);
		}
		assertEquals(Arrays.asList("123456"), got);
		// The test expects seven inputting() calls for these nine taps.
		assertEquals(7, inputting[0]);
		assertEquals("●", ((TextView) cells.getChildAt(10)).getText().toString());
		// The keyboard hides itself once the input is complete.
		assertEquals(View.GONE, kv.getVisibility());
	}

	/**
	 * Finds the key whose first code matches and taps its centre, with the view's padding added,
	 * since key positions are relative to the padded area.
	 */
	private void tapKey(KeyboardView kv, int code) {
		for (Keyboard.Key key : kv.getKeyboard().getKeys()) {
			if (key.codes[0] == code) {
				float x = kv.getPaddingLeft() + key.x + key.width / 2f;
				float y = kv.getPaddingTop() + key.y + key.height / 2f;
				touch(kv, MotionEvent.ACTION_DOWN, x, y);
				touch(kv, MotionEvent.ACTION_UP, x, y);
				return;
			}
		}
		// Reaching this point means the keyboard layout has no key with that code.
		throw new AssertionError("no key " + code);
	}

	@Test
	public void wheelsGiveThePickedTime() throws Exception {
		View view = LayoutInflater.from(activity).inflate(R.layout.select_time, null);
		layout(view);
		WheelMain wheelMain = new WheelMain(view.findViewById(R.id.view), true);
		wheelMain.screenheight = 800;
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		// Months are zero-based as Calendar gives them; the wheels start at tomorrow 08:30.
		wheelMain.initDateTimePicker(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DATE), 8, 30);
		c.set(Calendar.HOUR_OF_DAY, 8);
		c.set(Calendar.MINUTE, 30);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// getTime3 returns that moment in milliseconds, with seconds and milliseconds at zero.
		assertEquals(c.getTimeInMillis(), wheelMain.getTime3());

		// dragging the hour wheel up by one row picks the next hour
		View hour = view.findViewById(R.id.hour);
		// Dragging the hour wheel upward moves it from 8 to 9 while the date and minutes stay the
		// same.
		touch(hour, MotionEvent.ACTION_DOWN, 10, 100);
		touch(hour, MotionEvent.ACTION_MOVE, 10, 100 - 48);
		touch(hour, MotionEvent.ACTION_UP, 10, 100 - 48);
		c.set(Calendar.HOUR_OF_DAY, 9);
		assertEquals(c.getTimeInMillis(), wheelMain.getTime3());

		View view2 = LayoutInflater.from(activity).inflate(R.layout.select_time2, null);
		WheelMain2 wheelMain2 = new WheelMain2(view2.findViewById(R.id.view), true);
		wheelMain2.screenheight = 800;
		// Month 5 is zero-based: getTime2 prints it as 06, and getTime pads the hour and minute to
		// two digits.
		wheelMain2.initDateTimePicker(2015, 5, 1, 7, 5);
		assertEquals("07:05", wheelMain2.getTime());
		assertEquals("2015-06-01 07:05", wheelMain2.getTime2());
	}

	@Test
	public void swipingARowLeftShowsItsMenuAndTappingAnItemReportsIt() {
		SwipeMenuListView list = new SwipeMenuListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				Arrays.asList("a", "b", "c")));
		list.setMenuCreator(new SwipeMenuCreator() {
			public void create(SwipeMenu menu) {
				// One menu item, 90 wide, for every row.
				SwipeMenuItem item = new SwipeMenuItem(activity);
				item.setWidth(90);
				item.setTitle(R.string.delect);
				menu.addMenuItem(item);
			}
		});
		final List<String> clicks = new ArrayList<String>();
		list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				// Records position, item index and item count, so "1:0:1" means the first item of
				// the single-item menu on row 1.
				clicks.add(position + ":" + index + ":" + menu.getMenuItems().size());
			}
		});
		layout(list);
		// Row 1 holds the content at child 0 and the menu at child 1.
		ViewGroup row = (ViewGroup) list.getChildAt(1);
		float y = row.getTop() + row.getHeight() / 2f;
		float right = list.getWidth() - 5;
		View menuView = row.getChildAt(1);

		// a tap where the closed menu would be does not reach it
		touch(list, MotionEvent.ACTION_DOWN, right, y);
		touch(list, MotionEvent.ACTION_UP, right, y);
		assertTrue(clicks.isEmpty());

		touch(list, MotionEvent.ACTION_DOWN, right, y);
		// Dragging 120 pixels left moves the content aside while the menu view itself stays at
		// translation 0.
		touch(list, MotionEvent.ACTION_MOVE, right - 60, y);
		touch(list, MotionEvent.ACTION_MOVE, right - 120, y);
		touch(list, MotionEvent.ACTION_UP, right - 120, y);
		assertEquals(0f, menuView.getTranslationX(), 0f);
		assertNotEquals(0f, row.getChildAt(0).getTranslationX(), 0f);

		// Tapping the open menu reports the click and closes the row, bringing the content back to
		// translation 0.
		touch(list, MotionEvent.ACTION_DOWN, right, y);
		touch(list, MotionEvent.ACTION_UP, right, y);
		assertEquals(Arrays.asList("1:0:1"), clicks);
		assertEquals(0f, row.getChildAt(0).getTranslationX(), 0f);
	}
}
