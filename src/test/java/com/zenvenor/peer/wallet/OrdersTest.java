/*
 * Robolectric tests that drive the passenger–driver order flow through the real activities:
 * drivers publish bookings through the app's HttpClient, passengers order from PlaceOrderActivity,
 * and drivers accept or refuse in OrderDetailActivity. Which account the next screen acts for is
 * set by calling login before building it, so each step logs in first. Server replies arrive
 * later, so the tests pass a condition on a view or on the latest toast to waitFor before
 * asserting. In the MyOrderActivity list, the tests treat rows 1 to count-2 as orders, newest
 * first, and the first and last rows as extra rows.
 */
package com.zenvenor.peer.wallet;

import static com.zenvenor.peer.Session.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.gson.Gson;
import com.zenvenor.peer.R;
import com.zenvenor.peer.Session;
import com.zenvenor.peer.activity.CancelOrderActivity;
import com.zenvenor.peer.activity.CancelOrderSuccessActivity;
import com.zenvenor.peer.activity.MyOrderActivity;
import com.zenvenor.peer.activity.OrderDetailActivity;
import com.zenvenor.peer.activity.PlaceOrderActivity;
import com.zenvenor.peer.bean.BookingPeerLog;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.util.Contant;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

	/**
	 * Kept so a test can log back in as this driver after passengers have logged in.
	 */
	private String driverPhone;
	private UserInfo driver;

	@Before
	public void setUp() throws Exception {
		driverPhone = phone();
		driver = account(driverPhone, "driver");
	}

	/** 乘客下单，车主在我的订单里看到并接单；另一位乘客的单车主拒绝 */
	@Test
	public void passengerOrdersDriverAgreesOrRefuses() throws Exception {
		// Three seats leave room for the two default one-seat orders placed below.
		BookingPeerLog.BookingPeerItem booking = publish(driver, 3);
		String first = phone();
		// first is kept so the test can log in as this passenger at the end and see the accepted
		// order from their side.
		placeOrder(first, booking);
		// The toast is read only after placeOrder has waited for the order page to finish.
		assertEquals("下单成功，请等待车主接单", ShadowToast.getTextOfLatestToast());
		// A second passenger, whose order is refused below.
		placeOrder(phone(), booking);

		// placeOrder left the last passenger logged in, so the test switches back before opening
		// the driver's orders.
		login(driverPhone, "driver");
		// Index 0 counts from the oldest order, so this is the first passenger's order: with two
		// orders the count is 4 and the row is 4-2-0=2.
		OrderDetailActivity detail = openOrder(0, "等待您接单");
		// Clicking before bottom_layout shows would act on a page whose order has not loaded yet.
		waitFor(() -> detail.findViewById(R.id.bottom_layout).getVisibility() == View.VISIBLE);
		assertEquals("乘客已向您下单", text(detail, R.id.status1));
		detail.findViewById(R.id.order).performClick();
		// The accept goes through only when the dialog's sure_agree is clicked, not on the order
		// button alone.
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_agree).performClick();
		waitFor(() -> "您已接单".equals(text(detail, R.id.status2)));
		// After accepting, bottom_layout is hidden, so the order cannot be answered twice.
		assertEquals(View.GONE, detail.findViewById(R.id.bottom_layout).getVisibility());

		// myOrders builds a new list, so row 4-2-1=1 is the second passenger's order.
		OrderDetailActivity other = openOrder(1, "等待您接单");
		waitFor(() -> other.findViewById(R.id.bottom_layout).getVisibility() == View.VISIBLE);
		other.findViewById(R.id.refused).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_refused).performClick();
		waitFor(() -> "您已拒绝此订单".equals(text(other, R.id.status2)));

		// This passenger has one order, so row 1 in status is that order.
		login(first, "passenger");
		assertEquals("车主已接单", status(myOrders(), 1));
	}

	/** 乘客取消订单 → 取消成功页，订单从我的订单里消失 */
	@Test
	public void cancelOrderShowsSuccess() throws Exception {
		// placeOrder leaves this passenger logged in, so the MyOrderActivity below lists their
		// single order at row 1.
		String phone = phone();
		placeOrder(phone, publish(driver, 3));
		MyOrderActivity mine = myOrders();
		ListView list = (ListView) mine.findViewById(R.id.dragListView1);
		list.getAdapter().getView(1, null, list).performClick();
		// The order id is read from the Intent the row click started, and CancelOrderActivity is
		// opened with it directly; a missing id would give 0.
		Intent open = shadowOf(mine).getNextStartedActivity();

		CancelOrderActivity cancel = Robolectric.buildActivity(CancelOrderActivity.class,
				new Intent().putExtra("id", open.getIntExtra("id", 0))).setup().get();
		((RadioButton) cancel.findViewById(R.id.radio1)).setChecked(true);
		// A reason (radio1) is chosen first; commit then asks for confirmation in a dialog.
		cancel.findViewById(R.id.commit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_pop).performClick();
		// The cancel page finishes only after the server reply, and the success page is taken from
		// what it started.
		waitFor(cancel::isFinishing);
		CancelOrderSuccessActivity success = next(CancelOrderSuccessActivity.class);
		assertEquals("取消订单", text(success, R.id.title));

		// A new MyOrderActivity shows empty_layout once the cancelled order is no longer listed.
		MyOrderActivity after = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
		waitFor(() -> after.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
	}

	/** 车主接了乘客的一单，乘客向别的车主下的单对那位车主成了“已被抢单”，他也接不了了；座位不够不能下单 */
	@Test
	public void takenPassengerAndFullSeatsAreRefused() throws Exception {
		String otherPhone = phone();
		UserInfo otherDriver = account(otherPhone, "driver");
		String phone = phone();
		// The same passenger orders from both drivers, so each driver's list holds this order at
		// index 0.
		placeOrder(phone, publish(driver, 2));
		placeOrder(phone, publish(otherDriver, 2));

		login(driverPhone, "driver");
		OrderDetailActivity detail = openOrder(0, "等待您接单");
		waitFor(() -> detail.findViewById(R.id.bottom_layout).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.order).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_agree).performClick();
		waitFor(() -> "您已接单".equals(text(detail, R.id.status2)));

		// Once driver has accepted, this driver's copy of the passenger's order shows as taken and
		// has no buttons.
		login(otherPhone, "driver");
		OrderDetailActivity taken = openOrder(0, "已被抢单");
		waitFor(() -> "此订单已被别的车主抢走".equals(text(taken, R.id.status2)));
		assertEquals(View.GONE, taken.findViewById(R.id.bottom_layout).getVisibility());

		// One seat only, so the two-person order below cannot fit.
		BookingPeerLog.BookingPeerItem small = publish(otherDriver, 1);
		login(phone(), "passenger");
		PlaceOrderActivity place = Robolectric.buildActivity(PlaceOrderActivity.class,
				new Intent().putExtra("booking", small)).setup().get();
		// select_num opens a dialog; checking two_num asks for two seats.
		place.findViewById(R.id.select_num).performClick();
		((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.two_num)).setChecked(true);
		place.findViewById(R.id.sure).performClick();
		waitFor(() -> "车主的空余座位不足".equals(ShadowToast.getTextOfLatestToast()));
		// The refused order leaves the page open.
		assertFalse(place.isFinishing());
	}

	/** 车主经应用的 HttpClient 发布明天的一条预约，取回它（乘客在详情页拿到的那个对象） */
	private BookingPeerLog.BookingPeerItem publish(UserInfo owner, int seat) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("userId", owner.getId() + "");
		p.put("role", "driver");
		p.put("startName", "西湖文化广场");
		p.put("endName", "杭州东站");
		p.put("startCity", "杭州市");
		p.put("endCity", "杭州市");
		// 86400000 ms is 24 hours, so the booking time is one day ahead of now, formatted to the
		// minute.
		p.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + 86400000L)));
		p.put("seat", seat + "");
		// Qualified with Session because this class's own publish hides the statically imported
		// one.
		int id = Session.publish(p);
		// Fetches the new booking back by its id through the same HttpClient call the app uses.
		JSONObject found = post(job -> new HttpClient().bookingDetail(job, id, Contant.BOOKING_DETAIL));
		// Gson parses text, so the appint object is turned back into a string before being mapped
		// to BookingPeerItem.
		return new Gson().fromJson(found.getJSONObject("appint").toString(), BookingPeerLog.BookingPeerItem.class);
	}

	/** 以这个乘客登录，在下单页下单（默认1人） */
	private void placeOrder(String phone, BookingPeerLog.BookingPeerItem booking) throws Exception {
		login(phone, "passenger");
		PlaceOrderActivity place = Robolectric.buildActivity(PlaceOrderActivity.class,
				new Intent().putExtra("booking", booking)).setup().get();
		// No count is chosen, so the order is for one person.
		place.findViewById(R.id.sure).performClick();
		waitFor(place::isFinishing);
	}

	private MyOrderActivity myOrders() throws Exception {
		MyOrderActivity mine = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
		ListView list = (ListView) mine.findViewById(R.id.dragListView1);
		// More than two rows means at least one order has loaded beside the two extra rows.
		waitFor(() -> list.getAdapter().getCount() > 2);
		return mine;
	}

	/** 第 row 行（新的在前）的状态文字 */
	private static String status(MyOrderActivity mine, int row) {
		ListView list = (ListView) mine.findViewById(R.id.dragListView1);
		return text(list.getAdapter().getView(row, null, list), R.id.status);
	}

	/** 在我的订单里点第 index 个订单（从最早的数），打开订单详情 */
	private OrderDetailActivity openOrder(int index, String status) throws Exception {
		MyOrderActivity mine = myOrders();
		ListView list = (ListView) mine.findViewById(R.id.dragListView1);
		// Orders sit in rows 1 to count-2, newest first, so counting back from count-2 gives the
		// index-th oldest.
		int row = list.getAdapter().getCount() - 2 - index;
		View item = list.getAdapter().getView(row, null, list);
		// The row's status is checked before it is opened, so a wrong order fails here rather than
		// on the detail page.
		assertEquals(status, text(item, R.id.status));
		item.performClick();
		return next(OrderDetailActivity.class);
	}
}
