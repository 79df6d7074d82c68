/*
 * Drives the booking screens end to end under Robolectric and checks the rules they apply: field
 * checks and server refusals on publish, periodic trips, paged lists with load-more and
 * pull-to-refresh, searches with no match, and a detail page opened by id. Each test logs in or
 * creates accounts through the Session helpers and seeds bookings with publish. It then builds the
 * activities, clicks their views, and polls with waitFor until the asynchronous reply shows up as
 * a row, a text or a toast. BookingJobsTest supplies the shared helpers that build booking maps,
 * find a row by its text and pick tomorrow's time.
 */
package com.zenvenor.peer.bookings;

import static android.os.Looper.getMainLooper;
import static com.zenvenor.peer.Session.*;
import static com.zenvenor.peer.bookings.BookingJobsTest.advancedSearch;
import static com.zenvenor.peer.bookings.BookingJobsTest.booking;
import static com.zenvenor.peer.bookings.BookingJobsTest.row;
import static com.zenvenor.peer.bookings.BookingJobsTest.tomorrow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvenor.peer.R;
import com.zenvenor.peer.activity.AdvancedSearchActivity;
import com.zenvenor.peer.activity.BookingPeerActivity;
import com.zenvenor.peer.activity.MyBookingActivity;
import com.zenvenor.peer.activity.MyBookingPeerDetailActivity;
import com.zenvenor.peer.activity.PeerListActivity;
import com.zenvenor.peer.activity.SearchPeerActivity;
import com.zenvenor.peer.activity.SearchPeerDetailActivity;
import com.zenvenor.peer.bean.BookingPeerLog.BookingPeerItem;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.myview.WheelView2;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 预约各页所依赖的规则与分支：发布前的检查、服务器拒绝、周期出行、分页、搜不到时 */
@RunWith(RobolectricTestRunner.class)
public class BookingRulesTest {

	@Before
	public void setUp() {
		// Publishing, searching and paging in every test go through requests, so the server that
		// Session.server() prepares must be in place before each one.
		server();
	}

	/** 发布前逐项检查：时间、目的地、距离、自填价格；服务器拒绝时显示它的原因 */
	@Test
	public void publishChecksEachFieldAndShowsServerRefusal() throws Exception {
		login("13922220001", "passenger");
		// The screen takes its start point from the "obj" extra, which is filled with whatever
		// locate(WULIN) returns.
		BookingPeerActivity booking = Robolectric.buildActivity(BookingPeerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BookingPeerActivity.class).putExtra("obj", locate(WULIN)))
				.setup().get();
		View publish = booking.findViewById(R.id.publish_booking);

		// Each click below clears one check, so the order of the toasts is the order of the
		// checks: time, then destination, then distance, then price.
		publish.performClick();
		assertEquals("请选择出发时间", ShadowToast.getTextOfLatestToast());
		tomorrow(booking, R.id.start_time_layout, R.id.sure_time);
		publish.performClick();
		assertEquals("请选择目的地", ShadowToast.getTextOfLatestToast());
		// This end point lies close to the start, so the distance check fires even though time and
		// destination are now set.
		pickEnd(booking, "武林广场北", 30.2790, 120.1705);
		publish.performClick();
		assertEquals("起点、终点距离太近，无需拼车", ShadowToast.getTextOfLatestToast());
		// A distant end point passes the distance check, and clearing pay_text afterwards leaves
		// the price check as the only one that fails.
		pickEnd(booking, "西溪湿地", 30.2750, 120.0700);
		((TextView) booking.findViewById(R.id.pay_text)).setText("");
		publish.performClick();
		assertEquals("请填写价格", ShadowToast.getTextOfLatestToast());

		// A user stored locally under id 987654 is one the server has never seen, so the next
		// publish is refused and the toast carries the server's own reason.
		UserInfo gone = new UserInfo();
		gone.setId(987654);
		gone.setType("passenger");
		PeerDBHelper.getInstance(booking).insertUserInfo(gone);
		((TextView) booking.findViewById(R.id.pay_text)).setText("15");
		publish.performClick();
		waitFor(() -> "用户不存在，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		// A refused publish must keep the page open so the user can correct it.
		assertTrue(!booking.isFinishing());
	}

	/** 周期出行：选星期和时刻（再打开滚动后取消不算），我的预约里显示周期描述而不是日期 */
	@Test
	public void periodicBookingShowsItsWeekdays() throws Exception {
		login("13922220002", "driver");
		BookingPeerActivity booking = Robolectric.buildActivity(BookingPeerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BookingPeerActivity.class).putExtra("obj", locate(WULIN)))
				.setup().get();
		// radio_button2 switches to periodic mode, and period_layout becomes visible only in that
		// mode.
		booking.findViewById(R.id.radio_button2).performClick();
		assertEquals(View.VISIBLE, booking.findViewById(R.id.period_layout).getVisibility());
		booking.findViewById(R.id.period_layout).performClick();
		Dialog period = ShadowDialog.getLatestDialog();
		((CheckBox) period.findViewById(R.id.monday)).setChecked(true);
		((CheckBox) period.findViewById(R.id.wednesday)).setChecked(true);
		// With Monday and Wednesday checked, confirming gives the weekday text "周一、三" that the
		// final assertion expects.
		period.findViewById(R.id.sure_change).performClick();
		booking.findViewById(R.id.start_time_layout).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.sure_time2).performClick();
		// The confirmed time of day is saved here and later checked against the published row.
		String clock = text(booking, R.id.start_time);
		booking.findViewById(R.id.start_time_layout).performClick();
		((WheelView2) pop.getContentView().findViewById(R.id.hour)).setCurrentItem(clock.startsWith("23") ? 0 : 23);
		pop.getContentView().findViewById(R.id.cancel_time2).performClick();
		pickEnd(booking, "钱江新城", 30.2500, 120.2200);
		booking.findViewById(R.id.publish_booking).performClick();
		// A successful publish finishes the activity, so waiting for isFinishing waits for the
		// server's acceptance.
		waitFor(booking::isFinishing);

		MyBookingActivity mine = Robolectric.buildActivity(MyBookingActivity.class).setup().get();
		waitFor(() -> row(mine, "钱江新城") != null);
		// A periodic row shows the weekdays followed by the time of day, with no date, for example
		// "出发时间:周一、三08:30".
		assertEquals("出发时间:周一、三" + clock, text(row(mine, "钱江新城"), R.id.time));
	}

	/** 我的预约分页：第一页 10 条，点“加载更多”接上第二页，到最后一页为止 */
	@Test
	public void myBookingsLoadMorePages() throws Exception {
		UserInfo me = login("13922220003", "passenger");
		// Twelve bookings with distinct end latitudes make exactly one full page of 10 and a
		// second page of 2.
		for (int i = 1; i <= 12; i++) {
			publish(booking(me, "passenger", "第" + i + "站", 30.20 + i * 0.01, 120.30, 1));
		}
		MyBookingActivity mine = Robolectric.buildActivity(MyBookingActivity.class).setup().get();
		ListView list = (ListView) mine.findViewById(R.id.dragListView1);
		waitFor(() -> row(mine, "第12站") != null);
		// The list's adapter also counts its header and footer views, so subtracting 2 gives the
		// number of bookings shown.
		assertEquals(10, list.getAdapter().getCount() - 2);
		// The first page holds 第12站 down to 第3站, newest first, so 第2站 is absent until the next
		// page loads.
		assertNull(row(mine, "第2站"));

		mine.findViewById(R.id.load_more_view).performClick();
		// The second page adds the last 2 bookings: 10 + 2 = 12.
		waitFor(() -> list.getAdapter().getCount() - 2 == 12);
		assertNotNull(row(mine, "第1站"));
		assertEquals("没有更多了", text(mine, R.id.load_more_tv));
	}

	/** 我的预约：第一页后删掉一条，第二页就空了；加载更多后已有的预约仍在 */
	@Test
	public void loadMoreAfterDeletingKeepsTheList() throws Exception {
		UserInfo me = login("13922220008", "passenger");
		// Eleven bookings give a first page of 10; once one is deleted the server holds only 10,
		// so the second page comes back empty.
		for (int i = 1; i <= 11; i++) {
			publish(booking(me, "passenger", "第" + i + "站", 30.20 + i * 0.01, 120.30, 1));
		}
		MyBookingActivity mine = Robolectric.buildActivity(MyBookingActivity.class).setup().get();
		waitFor(() -> row(mine, "第11站") != null);
		// A long press opens the dialog whose delect button removes the booking.
		row(mine, "第11站").performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delect).performClick();
		waitFor(() -> row(mine, "第11站") == null);
		mine.findViewById(R.id.load_more_view).performClick();
		// An empty second page may either hide the list or mark the footer as having no more, so
		// either result ends the wait.
		waitFor(() -> mine.findViewById(R.id.dragListView1).getVisibility() != View.VISIBLE
				|| "没有更多了".equals(text(mine, R.id.load_more_tv)));
		// Bookings already shown must survive an empty page reply.
		assertNotNull(row(mine, "第10站"));
	}

	/** 同行列表：加载更多时断网，提示后再点“加载更多”，接上的仍是第二页 */
	@Test
	public void peerListLoadMoreAgainAfterFailure() throws Exception {
		UserInfo driver = account("13922220010", "driver");
		UserInfo me = login("13922220011", "passenger");
		for (int i = 0; i <= 11; i++) { // 第0站是我的；出发城市另设，不挤进别的测试在杭州的搜索结果
			Map<String, String> p = booking(i == 0 ? me : driver, i == 0 ? "passenger" : "driver", "第" + i + "站",
					30.4500, 120.5500, 1);
			p.put("startCity", "湖州市");
			publish(p);
		}
		MyBookingActivity mine = Robolectric.buildActivity(MyBookingActivity.class).setup().get();
		waitFor(() -> row(mine, "第0站") != null);
		row(mine, "第0站").performClick();
		// next(...) returns the activity that was just started: first the booking's detail page,
		// then the list of peers.
		next(MyBookingPeerDetailActivity.class).findViewById(R.id.view_peer).performClick();
		PeerListActivity peers = next(PeerListActivity.class);
		ListView list = (ListView) peers.findViewById(R.id.dragListView1);
		// The eleven driver bookings fill a first page of 10.
		waitFor(() -> list.getAdapter().getCount() - 2 == 10);

		// answerOnce makes the next rest/together request get a null reply, so this load-more
		// fails with the connect_erro toast.
		answerOnce("rest/together", null);
		peers.findViewById(R.id.load_more_view).performClick();
		waitFor(() -> peers.getString(R.string.connect_erro).equals(ShadowToast.getTextOfLatestToast()));
		peers.findViewById(R.id.load_more_view).performClick();
		// The retry must ask for page 2 again; had the failed attempt moved the page on, the count
		// would stay at 10 instead of reaching 11.
		waitFor(() -> list.getAdapter().getCount() - 2 == 11);
	}

	/** 搜不到：关键字搜不到给提示，清空关键字回到全部；高级搜索搜不到时可转去发布预约；搜索未回时离开不再弹框，页面关闭后定位停止 */
	@Test
	public void searchWithNoMatchOffersTheRest() throws Exception {
		UserInfo driver = account("13922220004", "driver");
		// The only booking in this search is the one at 杭州火车站, so a missing row means the search
		// filtered it out.
		publish(booking(driver, "driver", "杭州火车站", 30.2496, 120.1885, 2));
		login("13922220005", "passenger");
		locate(WULIN);
		SearchPeerActivity search = Robolectric.buildActivity(SearchPeerActivity.class).setup().get();
		TextView key = (TextView) search.findViewById(R.id.editText1);
		key.setText("没有这个地方");
		search.findViewById(R.id.search).performClick();
		waitFor(() -> "没有同行信息".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(row(search, "杭州火车站"));
		// Clearing the keyword brings the full list back without pressing search.
		key.setText("");
		waitFor(() -> row(search, "杭州火车站") != null);

		// The controller is kept so the screen can be destroyed at the end and the location client
		// checked.
		ActivityController<AdvancedSearchActivity> screen = Robolectric.buildActivity(AdvancedSearchActivity.class).setup();
		AdvancedSearchActivity advanced = screen.get();
		// The start address is filled in from location, and searching needs it in place first.
		waitFor(() -> !text(advanced, R.id.edit_start_address).isEmpty());
		advanced.findViewById(R.id.edit_end_address).performClick();
		// The picker's result comes back with request code 1 and a "city" extra; an end point in
		// Beijing has no matching driver.
		shadowOf(advanced).receiveResult(shadowOf(advanced).getNextStartedActivity(), 1,
				new Intent().putExtra("city", city("首都国际机场", 40.0860, 116.6100)));
		advanced.findViewById(R.id.search_now).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("暂未找到与您同行的车主，是否发布预约出行信息？",
				text(ShadowDialog.getLatestDialog(), R.id.content));
		ShadowDialog.getLatestDialog().findViewById(R.id.publish).performClick();
		// Choosing to publish opens the booking page with a start point in "obj".
		Intent next = shadowOf(advanced).getNextStartedActivity();
		assertEquals(BookingPeerActivity.class.getName(), next.getComponent().getClassName());
		assertNotNull(next.getSerializableExtra("obj"));

		advanced.findViewById(R.id.search_now).performClick(); // 再搜，回复到之前离开页面：不再弹框
		advanced.findViewById(R.id.back).performClick();
		code(phone()); // 同一任务队列上的下一个请求回来时，搜索的回复已到
		// Running the queued main-thread work delivers the search reply after the page has been
		// left, so no dialog may appear.
		shadowOf(getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		screen.destroy();
		// Destroying the screen must stop location updates.
		assertFalse(advanced.mLocationClient.isStarted());
	}

	/** 高级搜索：选了起点后，设备移动、定位再更新，起点仍是选的那个 */
	@Test
	public void advancedSearchKeepsThePickedStart() throws Exception {
		login("13922220012", "passenger");
		AdvancedSearchActivity advanced = Robolectric.buildActivity(AdvancedSearchActivity.class).setup().get();
		waitFor(() -> !text(advanced, R.id.edit_start_address).isEmpty());
		// Picking a start by hand must take priority over later location updates.
		advanced.findViewById(R.id.edit_start_address).performClick();
		shadowOf(advanced).receiveResult(shadowOf(advanced).getNextStartedActivity(), 1,
				new Intent().putExtra("city", city("杭州东站", 30.2967, 120.2195)));
		System.setProperty("peer.lat", String.valueOf(XIXI[0])); // 设备移动，定位按间隔更新
		System.setProperty("peer.lng", String.valueOf(XIXI[1]));
		// Advancing the main looper by 61 seconds of fake time lets interval-driven location
		// updates run with the moved position.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
		// The properties are cleared so that later tests see the default location again.
		System.clearProperty("peer.lat");
		System.clearProperty("peer.lng");
		assertEquals("杭州东站", text(advanced, R.id.edit_start_address));
	}

	/** 找车主分页：加载更多、刷新失败后接着正确的页；翻过的行换了数据不留旧的；清空关键字、高级搜索都从第一页接着翻 */
	@Test
	public void searchPagesThroughFailuresClearingAndAdvancedSearch() throws Exception {
		UserInfo driver = account("13922220013", "driver");
		// Twelve drivers share one start, with longitudes a hair apart, and have end points 0.001
		// apart. The first six charge 10 with the remark 不吸烟; the other six charge 0 with no
		// remark.
		for (int i = 1; i <= 12; i++) {
			Map<String, String> p = booking(driver, "driver", "分页站" + i, 31.15 + i * 0.001, 121.81, 1);
			p.put("startCity", "上海市");
			p.put("startLat", "31.2370");
			p.put("startLng", (121.48 + i * 0.0001) + "");
			p.put("cost", i <= 6 ? "10" : "0");
			p.put("remark", i <= 6 ? "不吸烟" : "");
			publish(p);
		}
		login("13922220014", "passenger");
		// Locating at the shared start makes every booking appear in the first search.
		locate(new double[] { 31.2370, 121.4800 });
		SearchPeerActivity search = Robolectric.buildActivity(SearchPeerActivity.class).setup().get();
		ListView list = (ListView) search.findViewById(R.id.dragListView1);
		View more = search.findViewById(R.id.load_more_view);
		waitFor(() -> list.getAdapter().getCount() - 2 == 10);

		// 服务器出错时加载更多失败，再点接着取第2页
		answerOnce("rest/appoint_search", null);
		more.performClick();
		waitFor(() -> search.getString(R.string.connect_erro).equals(ShadowToast.getTextOfLatestToast()));
		more.performClick();
		waitFor(() -> list.getAdapter().getCount() - 2 == 12);
		// 分页站11 is on the second page only, so its presence proves that the retry fetched page 2.
		assertNotNull(row(search, "分页站11"));

		// 往下翻：复用的行换成没有备注、车主返点的预约
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 400);
		for (int i = 0; i < 10; i++) {
			list.scrollListBy(300);
		}
		int reused = 0;
		// Any visible row whose booking has cost 0 must show an empty remark and empty pay; text
		// left over from a recycled 10-yuan row would fail here.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(R.id.remark) != null
					&& ((BookingPeerItem) list.getItemAtPosition(list.getFirstVisiblePosition() + i)).getCost() == 0) {
				assertEquals("", text(list.getChildAt(i), R.id.remark));
				assertEquals("", text(list.getChildAt(i), R.id.pay));
				reused++;
			}
		}
		// At least one cost-0 row must have been checked, otherwise the loop proves nothing.
		assertTrue(reused > 0);

		// 刷新失败：头部收起，再加载更多不会重复第2页
		list.setSelection(0);
		answerOnce("rest/appoint_search", null);
		// The old toast is cleared so the wait below sees only the toast from this failed refresh.
		ShadowToast.reset();
		pull(list);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// After the failed refresh the header is back in its pull state.
		assertEquals(search.getString(R.string.pull_to_refresh), text(list, R.id.head_tipsTextView));
		more.performClick();
		waitFor(() -> "没有更多了".equals(text(list, R.id.load_more_tv)));
		// The list already holds both pages, so this load returns nothing new and the count stays
		// 12 instead of gaining a copy of page 2.
		assertEquals(12, list.getAdapter().getCount() - 2);

		// 翻到第2页后清空关键字：从第1页来
		TextView key = (TextView) search.findViewById(R.id.editText1);
		// The keyword 分页 matches all twelve bookings, so the first search gives 10 and load-more
		// gives 12.
		key.setText("分页");
		search.findViewById(R.id.search).performClick();
		waitFor(() -> list.getAdapter().getCount() - 2 == 10);
		more.performClick();
		waitFor(() -> list.getAdapter().getCount() - 2 == 12);
		key.setText("");
		// Clearing the keyword must start again at page 1, which brings back 10 rows that include
		// 分页站1.
		waitFor(() -> list.getAdapter().getCount() - 2 == 10 && row(search, "分页站1") != null);

		// 高级搜索的结果也接着加载第2页
		advancedSearch(search, city("浦东国际机场", 31.162, 121.81));
		assertEquals(10, list.getAdapter().getCount() - 2);
		more.performClick();
		waitFor(() -> list.getAdapter().getCount() - 2 >= 12);
		// After an extra idle the count must still be exactly 12, which shows that no duplicate
		// page arrives late.
		shadowOf(getMainLooper()).idle();
		assertEquals(12, list.getAdapter().getCount() - 2);
		assertNotNull(row(search, "分页站12"));
	}

	/** 往下拉过头部再松开 */
	private static void pull(View list) {
		// Each pair is an action and a y position at x 50: the finger goes down at 10 and moves to
		// 500, well past the header, then lifts.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 30 },
				{ MotionEvent.ACTION_MOVE, 40 }, { MotionEvent.ACTION_MOVE, 500 }, { MotionEvent.ACTION_UP, 500 } }) {
			// Down time and event time are both 0, and meta state is 0.
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 50, e[1], 0));
			// Idling after each event lets the list finish handling one touch state before the
			// next arrives.
			shadowOf(getMainLooper()).idle();
		}
	}

	/** 只带预约 id 打开详情：从服务器取这条预约（appint），没有通话权限时拨打电话打开拨号；取不到时拨打电话什么也不做 */
	@Test
	public void detailByIdLoadsTheBooking() throws Exception {
		UserInfo driver = account("13922220006", "driver");
		// Four seats and a remark give distinct values to check on the detail page.
		Map<String, String> p = booking(driver, "driver", "世界之窗", 22.5410, 113.9790, 4);
		p.put("remark", "不吸烟");
		// publish returns the new booking's id, which is the only thing the detail page is given.
		int id = publish(p);
		login("13922220007", "passenger");

		SearchPeerDetailActivity detail = Robolectric.buildActivity(SearchPeerDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchPeerDetailActivity.class).putExtra("id", id))
				.setup().get();
		waitFor(() -> "世界之窗".equals(text(detail, R.id.end_address)));
		assertEquals("4个", text(detail, R.id.take_num));
		assertEquals("备注：不吸烟", text(detail, R.id.remark));
		assertEquals("10元", text(detail, R.id.money));
		// Without call permission, tapping call opens the dialer instead of placing the call.
		detail.findViewById(R.id.call_phone).performClick();
		assertEquals(Intent.ACTION_DIAL, shadowOf(detail).getNextStartedActivity().getAction());

		SearchPeerDetailActivity gone = Robolectric.buildActivity(SearchPeerDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchPeerDetailActivity.class).putExtra("id", 987654))
				.setup().get();
		// There is no booking with id 987654, so the only sign of completion is the loading dialog
		// closing.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		gone.findViewById(R.id.call_phone).performClick();
		// With no booking loaded, tapping call starts nothing.
		assertNull(shadowOf(gone).getNextStartedActivity());
	}

	/**
	 * Acts like the place picker: it clicks the end field, then hands back the started activity's
	 * result with request code 1 and a "city" extra built by city().
	 */
	private static void pickEnd(BookingPeerActivity booking, String name, double lat, double lon) {
		booking.findViewById(R.id.edit_end_address).performClick();
		shadowOf(booking).receiveResult(shadowOf(booking).getNextStartedActivity(), 1,
				new Intent().putExtra("city", city(name, lat, lon)));
	}
}
