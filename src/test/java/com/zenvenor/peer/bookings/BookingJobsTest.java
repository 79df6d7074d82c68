package com.zenvenor.peer.bookings;

import static android.os.Looper.getMainLooper;
import static com.zenvenor.peer.Session.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvenor.peer.R;
import com.zenvenor.peer.activity.AdvancedSearchActivity;
import com.zenvenor.peer.activity.BookingPeerActivity;
import com.zenvenor.peer.activity.DotMapActivity;
import com.zenvenor.peer.activity.MyBookingActivity;
import com.zenvenor.peer.activity.MyBookingPeerDetailActivity;
import com.zenvenor.peer.activity.PeerListActivity;
import com.zenvenor.peer.activity.PeerLogActivity;
import com.zenvenor.peer.activity.RoutPlanActivity;
import com.zenvenor.peer.activity.SearchAddressActivity;
import com.zenvenor.peer.activity.SearchPeerActivity;
import com.zenvenor.peer.activity.SearchPeerDetailActivity;
import com.zenvenor.peer.activity.SelectCityActivity;
import com.zenvenor.peer.bean.BookingPeerLog;
import com.zenvenor.peer.bean.City;
import com.zenvenor.peer.bean.MyPlanNode;
import com.zenvenor.peer.bean.PassByNode;
import com.zenvenor.peer.bean.PassByNote;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.myview.WheelView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import peerserver.Bookings;

/** 预约、行程记录、搜索：每个用户能做的事走一遍（应用自己的页面 + 服务器替身） */
@RunWith(RobolectricTestRunner.class)
public class BookingJobsTest {

	private Application app;

	@Before
	public void setUp() {
		server();
		app = RuntimeEnvironment.getApplication();
	}

	/** 发布预约（目的地、出发时间、发布），回到我的预约能看到它；再打开时间选择滚动后取消，发的仍是确定的时间 */
	@Test
	public void publishBookingThenSeeItInMyBookings() throws Exception {
		login("13911110001", "passenger");
		// The page takes the current location from the obj extra as its start point.
		Intent start = new Intent(app, BookingPeerActivity.class).putExtra("obj", locate(WULIN));
		BookingPeerActivity booking = Robolectric.buildActivity(BookingPeerActivity.class, start).setup().get();

		booking.findViewById(R.id.edit_end_address).performClick();
		Intent pick = shadowOf(booking).getNextStartedActivity();
		assertEquals(SearchAddressActivity.class.getName(), pick.getComponent().getClassName());
		// Result code 1 is what SearchAddressActivity returns with the picked city.
		shadowOf(booking).receiveResult(pick, 1, new Intent().putExtra("city", city("西溪湿地", 30.2750, 120.0700)));
		tomorrow(booking, R.id.start_time_layout, R.id.sure_time);
		// Reopening the picker, scrolling to the first day and cancelling must leave tomorrow's
		// time in place; the date assertion at the end checks this.
		booking.findViewById(R.id.start_time_layout).performClick();
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		((WheelView) pop.getContentView().findViewById(R.id.day)).setCurrentItem(0);
		pop.getContentView().findViewById(R.id.cancel_time).performClick();
		booking.findViewById(R.id.publish_booking).performClick();
		// The page finishes once the server accepts the booking.
		waitFor(booking::isFinishing);
		assertEquals("预约发布成功", ShadowToast.getTextOfLatestToast());

		MyBookingActivity mine = Robolectric.buildActivity(MyBookingActivity.class).setup().get();
		// A fresh page loads the list from the server, so the row appears only after the reply.
		waitFor(() -> row(mine, "西溪湿地") != null);
		View row = row(mine, "西溪湿地");
		assertEquals("乘客身份", text(row, R.id.user_type));
		assertEquals("乘车1人", text(row, R.id.take_number));
		assertTrue(text(row, R.id.start_address).contains("武林广场"));
		assertTrue(text(row, R.id.time).startsWith("出发时间:" + tomorrowAt("MM月dd号")));
	}

	/** 我的预约：长按结束一条；点开另一条加座位、删除，列表跟着刷新 */
	@Test
	public void concludeEditAndDeleteMyBookings() throws Exception {
		UserInfo me = login("13911110002", "driver");
		// Both bookings are made directly through HttpClient, not through the page.
		publish(booking(me, "driver", "杭州汽车北站", 30.3130, 120.1430, 2));
		publish(booking(me, "driver", "滨江星光大道", 30.2130, 120.2150, 2));
		MyBookingActivity mine = Robolectric.buildActivity(MyBookingActivity.class).setup().get();
		waitFor(() -> row(mine, "滨江星光大道") != null);
		int concluded = item(mine, "杭州汽车北站").getAppointId();
		// A long press opens a dialog whose to_reach_an_agreement button concludes the booking.
		row(mine, "杭州汽车北站").performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.to_reach_an_agreement).performClick();
		// Waits until both the server record and the list item show the booking as concluded.
		waitFor(() -> Bookings.find(concluded).conclude && item(mine, "杭州汽车北站").isConclude());
		row(mine, "杭州汽车北站").performLongClick();
		// No dialog is left showing after a long press on a concluded row.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		row(mine, "滨江星光大道").performClick();
		MyBookingPeerDetailActivity detail = next(MyBookingPeerDetailActivity.class);
		// Raises the seats from 2 to 3; the mine page, still open underneath, must refresh as
		// well.
		detail.findViewById(R.id.add).performClick();
		waitFor(() -> "3".equals(text(detail, R.id.people_num)));
		assertEquals("座位修改成功", ShadowToast.getTextOfLatestToast());
		waitFor(() -> row(mine, "滨江星光大道") != null
				&& "提供3个座位".equals(text(row(mine, "滨江星光大道"), R.id.take_number)));

		detail.findViewById(R.id.top_right).performClick();
		// sure_del confirms the delete dialog, after which the detail page finishes.
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_del).performClick();
		waitFor(detail::isFinishing);
		assertEquals("预约已删除", ShadowToast.getTextOfLatestToast());
		waitFor(() -> row(mine, "滨江星光大道") == null);
		assertNotNull(row(mine, "杭州汽车北站"));
	}

	/** 找车主：关键字搜索、高级搜索都能找到别人的预约并看详情（都显示出发时间），高级搜索后仍能按关键字搜；自己的预约能看同行车辆 */
	@Test
	public void searchFindsAnotherUsersBookingAndItsDetail() throws Exception {
		// account does not store the driver locally, so the pages act as the passenger logged in
		// next.
		UserInfo driver = account("13911110003", "driver");
		publish(booking(driver, "driver", "杭州东站", 30.2967, 120.2195, 3));
		publish(booking(driver, "driver", "萧山国际机场", 30.2380, 120.4400, 3));
		UserInfo me = login("13911110004", "passenger");
		locate(WULIN);

		SearchPeerActivity search = Robolectric.buildActivity(SearchPeerActivity.class).setup().get();
		waitFor(() -> row(search, "萧山国际机场") != null);
		((TextView) search.findViewById(R.id.editText1)).setText("东站");
		// The keyword 东站 stays in the box through the advanced search below, and the later plain
		// search relies on it.
		search.findViewById(R.id.search).performClick();
		waitFor(() -> row(search, "萧山国际机场") == null);
		// There are two spaces between date and time; 08:30 matches the time booking() sends.
		String leaves = tomorrowAt("MM月dd号  08:30");
		assertEquals("出发时间:" + leaves, text(row(search, "杭州东站"), R.id.time));
		row(search, "杭州东站").performClick();
		SearchPeerDetailActivity detail = next(SearchPeerDetailActivity.class);
		assertEquals(leaves, text(detail, R.id.tranvel_time));
		assertEquals("提供座位", text(detail, R.id.take_num_title));
		assertEquals("3个", text(detail, R.id.take_num));
		// The driver's phone number is not shown in full.
		assertFalse(text(detail, R.id.phone_num).contains("13911110003"));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.order).getVisibility());

		// The advanced search to the airport replaces the list with its own results.
		advancedSearch(search, city("萧山国际机场", 30.2380, 120.4400));
		assertNotNull(row(search, "萧山国际机场"));
		assertNull(row(search, "杭州东站"));
		// A plain search with "东站" still in the box brings the station booking back.
		search.findViewById(R.id.search).performClick();
		waitFor(() -> row(search, "杭州东站") != null);

		// The user's own passenger booking near the station, used to ask for fellow vehicles.
		publish(booking(me, "passenger", "杭州东站", 30.2960, 120.2190, 1));
		MyBookingActivity mine = Robolectric.buildActivity(MyBookingActivity.class).setup().get();
		waitFor(() -> row(mine, "杭州东站") != null);
		row(mine, "杭州东站").performClick();
		MyBookingPeerDetailActivity myDetail = next(MyBookingPeerDetailActivity.class);
		myDetail.findViewById(R.id.view_peer).performClick();
		PeerListActivity peers = next(PeerListActivity.class);
		waitFor(() -> row(peers, "杭州东站") != null);
		assertEquals("同行车辆", text(peers, R.id.title));
		// Shown here as free seats: 3, from the driver's booking.
		assertEquals("空余3个座位", text(row(peers, "杭州东站"), R.id.take_number));
		assertEquals("出发时间:" + leaves, text(row(peers, "杭州东站"), R.id.time));
		// Only the matching station booking is listed, not the airport one.
		assertNull(row(peers, "萧山国际机场"));
	}

	/** 行程记录：列出走完的行程，进入删除状态删掉一条 */
	@Test
	public void tripLogListsAndDeletes() throws Exception {
		UserInfo me = login("13911110005", "driver");
		Bookings.recordTrip(me.getId(), 7001, "driver", "黄龙体育中心", "钱江新城");
		Bookings.recordTrip(me.getId(), 7002, "passenger", "下沙高教园区", "杭州火车站");
		PeerLogActivity log = Robolectric.buildActivity(PeerLogActivity.class).setup().get();
		waitFor(() -> row(log, "下沙高教园区") != null);
		assertEquals("乘客身份", text(row(log, "下沙高教园区"), R.id.type));
		assertEquals("车主身份", text(row(log, "黄龙体育中心"), R.id.type));

		// top_right_img switches the list into delete mode, where each row shows delect_log.
		log.findViewById(R.id.top_right_img).performClick();
		row(log, "黄龙体育中心").findViewById(R.id.delect_log).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delect).performClick();
		waitFor(() -> row(log, "黄龙体育中心") == null);
		assertEquals("已删除", ShadowToast.getTextOfLatestToast());
		assertNotNull(row(log, "下沙高教园区"));
	}

	/** 搜索地址：输入得到联想，点一条，带着坐标和城市回去 */
	@Test
	public void pickAddressFromSuggestions() throws Exception {
		SearchAddressActivity address = Robolectric.buildActivity(SearchAddressActivity.class,
				new Intent(app, SearchAddressActivity.class).putExtra("type", 1)).setup().get();
		((TextView) address.findViewById(R.id.top_title)).setText("东站");
		// Typing into top_title alone brings suggestions; no search button is pressed.
		waitFor(() -> find((ListView) address.findViewById(R.id.listView1), "杭州市杭州东站") != null);
		find((ListView) address.findViewById(R.id.listView1), "杭州市杭州东站").performClick();
		waitFor(address::isFinishing);
		City city = (City) shadowOf(address).getResultIntent().getSerializableExtra("city");
		// Result code 1, the same code the booking test feeds back.
		assertEquals(1, shadowOf(address).getResultCode());
		assertEquals("杭州市", city.getCity());
		assertEquals("杭州市杭州东站", city.getAddress());
		// The suggestion carries the station's coordinates.
		assertEquals(30.2967, city.getLat(), 1e-6);
	}

	/** 地图选点：打开在当前位置，显示逆地理编码的地址，确定后带回 */
	@Test
	public void pickPointOnMap() throws Exception {
		DotMapActivity map = Robolectric.buildActivity(DotMapActivity.class,
				new Intent(app, DotMapActivity.class).putExtra("obj", locate(WULIN))).setup().get();
		// The address comes from reverse geocoding of the WULIN point and arrives asynchronously.
		waitFor(() -> text(map, R.id.address).startsWith("浙江省杭州市"));
		map.findViewById(R.id.top_right_img).performClick();
		City city = (City) shadowOf(map).getResultIntent().getSerializableExtra("city");
		assertEquals("杭州市", city.getCity());
		// The latitude equals the start location's 30.2780 because the point was never moved.
		assertEquals(30.2780, city.getLat(), 1e-6);
	}

	/** 行驶路线：按起终点规划，返回时带回路线上的点 */
	@Test
	public void routePlanReturnsRoutePoints() throws Exception {
		PassByNode nodes = new PassByNode();
		nodes.setPlanNodes(Arrays.asList(node(30.2780, 120.1700), node(30.2967, 120.2195)));
		RoutPlanActivity route = Robolectric.buildActivity(RoutPlanActivity.class,
				new Intent(app, RoutPlanActivity.class).putExtra("obj", nodes)).setup().get();
		// Idling lets the route planning results land before going back.
		shadowOf(getMainLooper()).idle();
		route.findViewById(R.id.back).performClick();
		// Back returns result code 2 with the points in the passby extra.
		assertEquals(2, shadowOf(route).getResultCode());
		PassByNote passby = (PassByNote) shadowOf(route).getResultIntent().getSerializableExtra("passby");
		assertEquals(30.2780, passby.getList().get(0).getLat(), 1e-6);
	}

	/** 选择城市：省份表来自随包的地区数据，先选省再选市 */
	@Test
	public void selectCityFromShippedRegions() throws Exception {
		SelectCityActivity select = Robolectric.buildActivity(SelectCityActivity.class).setup().get();
		ListView list = (ListView) select.findViewById(R.id.listView1);
		// The first list holds provinces, so no city is in it yet.
		assertNull(find(list, "广州市"));
		shadowOf(list).performItemClick(list.getPositionForView(find(list, "广东省")));
		// After a province is picked, the list holds its cities instead.
		assertNull(find(list, "广东省"));
		assertNotNull(find(list, "广州市"));
		shadowOf(list).performItemClick(list.getPositionForView(find(list, "深圳市")));
		City city = (City) shadowOf(select).getResultIntent().getSerializableExtra("city");
		// The code comes from the shipped region data for the picked city.
		assertEquals(440300, city.getCityCode());
		assertTrue(select.isFinishing());
	}

	static MyPlanNode node(double lat, double lon) {
		MyPlanNode node = new MyPlanNode();
		node.setLat(lat);
		node.setLon(lon);
		return node;
	}

	/** 从武林广场出发、明天 08:30 的一条预约 */
	static Map<String, String> booking(UserInfo user, String role, String end, double lat, double lng, int seat) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("userId", user.getId() + "");
		p.put("startName", "浙江省杭州市下城区武林广场1号");
		p.put("startCity", "杭州市");
		p.put("startLat", "30.2780");
		p.put("startLng", "120.1700");
		p.put("endName", end);
		p.put("endCity", "杭州市");
		// Doubles print without trailing zeros, so 30.3130 is sent as "30.313".
		p.put("endLat", lat + "");
		p.put("endLng", lng + "");
		p.put("cycle", "");
		p.put("cycleDes", "");
		p.put("role", role);
		p.put("seat", seat + "");
		p.put("cost", "10");
		// 08:30 contains no pattern letters, so it is copied literally after tomorrow's date.
		p.put("time", tomorrowAt("yyyy-MM-dd 08:30"));
		return p;
	}

	static String tomorrowAt(String pattern) {
		Calendar c = Calendar.getInstance();
		// Adding one day rolls the month and year over when needed.
		c.add(Calendar.DATE, 1);
		return new SimpleDateFormat(pattern).format(c.getTime());
	}

	/** 打开时间选择，日期滚到明天，确定 */
	static void tomorrow(Activity activity, int layout, int sure) {
		activity.findViewById(layout).performClick();
		// Index 1 of the day wheel is taken as tomorrow.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((WheelView) pop.getContentView().findViewById(R.id.day)).setCurrentItem(1);
		pop.getContentView().findViewById(sure).performClick();
	}

	/** 从找车主页打开高级搜索：终点选 end，出发选明天，搜到的结果交回找车主页 */
	static void advancedSearch(Activity search, City end) throws InterruptedException {
		search.findViewById(R.id.top_right_img).performClick();
		// The intent is kept so the advanced page's result can be handed back to the search page
		// as if it had returned normally.
		Intent advancedIntent = shadowOf(search).getNextStartedActivity();
		AdvancedSearchActivity advanced = Robolectric.buildActivity(AdvancedSearchActivity.class, advancedIntent)
				.setup().get();
		// Waits until the start address has been filled in.
		waitFor(() -> !text(advanced, R.id.edit_start_address).isEmpty());
		advanced.findViewById(R.id.edit_end_address).performClick();
		shadowOf(advanced).receiveResult(shadowOf(advanced).getNextStartedActivity(), 1,
				new Intent().putExtra("city", end));
		tomorrow(advanced, R.id.start_time_layout, R.id.sure_time);
		advanced.findViewById(R.id.search_now).performClick();
		waitFor(advanced::isFinishing);
		// Passes on whatever code and data the advanced page set.
		shadowOf(search).receiveResult(advancedIntent, shadowOf(advanced).getResultCode(),
				shadowOf(advanced).getResultIntent());
	}

	/** 页面列表里含这段文字的那一行，没有为 null */
	static View row(Activity activity, String text) {
		return find((ListView) activity.findViewById(R.id.dragListView1), text);
	}

	static View find(ListView list, String text) {
		// Rows are populated first so the text search sees them, and a list that is not visible
		// counts as having no rows.
		shadowOf(list).populateItems();
		return list.getVisibility() == View.VISIBLE ? shadowOf(list).findItemContainingText(text) : null;
	}

	/** 那一行的预约 */
	static BookingPeerLog.BookingPeerItem item(Activity activity, String text) {
		ListView list = (ListView) activity.findViewById(R.id.dragListView1);
		// Maps the row view back to its position, then to the adapter's item there.
		return (BookingPeerLog.BookingPeerItem) list.getItemAtPosition(list.getPositionForView(row(activity, text)));
	}
}
