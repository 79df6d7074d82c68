/*
 * Tests for ending or leaving a matched trip from either side. Each test sets up a match with a
 * Peer and Session.shake, then drives the reason screens. An empty submit must be stopped by the
 * screen; a valid one must reach the other side as a numbered message. A repeated submit must be
 * refused by the server with its reason shown. The Intent built for the first screen is reused for
 * the repeat, so both attempts concern the same passenger and trip.
 */
package com.zenvenor.peer.trips;

import static android.os.Looper.getMainLooper;
import static com.zenvenor.peer.Session.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;

import com.zenvenor.peer.R;
import com.zenvenor.peer.activity.BNavigatorActivity;
import com.zenvenor.peer.activity.CancelPeerActivity;
import com.zenvenor.peer.activity.PassengerDelDriverActivity;
import com.zenvenor.peer.activity.PassengersDetailActivity;
import com.zenvenor.peer.activity.ToReportActivity;
import com.zenvenor.peer.bean.SearchCarBean;
import com.zenvenor.peer.bean.UserInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 取消同行、踢除或移出乘客、乘客取消车主：原因必填的地方都要有原因，结果经 socket 回到两边
 */
@RunWith(RobolectricTestRunner.class)
public class TripEndTest {

	@After
	public void tearDown() throws Exception {
		cleanup();
	}

	/** 乘客写明原因取消同行：页面关闭，车主收到该乘客已取消 */
	@Test
	public void passengerCancelsWithReason() throws Exception {
		try (Peer driver = new Peer("driver")) {
			driver.shake(NEAR, XIASHA);
			UserInfo me = appLogin("passenger");
			// This is Session.shake through the static import, since this class declares no shake
			// of its own.
			SearchCarBean bean = shake(me);

			CancelPeerActivity screen = Robolectric.buildActivity(CancelPeerActivity.class,
					new Intent().putExtra("obj", bean)).setup().get();
			// Clicking text1 picks a reason, so the commit is allowed.
			screen.findViewById(R.id.text1).performClick();
			screen.findViewById(R.id.commit).performClick();
			assertEquals(me.getId(), driver.await("13").getInt("data"));
			waitFor(screen::isFinishing);
			// The server must hold no open trip for me afterwards.
			assertNull(peerserver.Trips.of(server()).openTrip(me.getId()));
		}
	}

	/** 车主踢除乘客：什么都没勾、没写时页面拒绝，服务器也拒绝空原因；勾了原因后乘客被移出，页面关闭；再踢时服务器拒绝，显示原因 */
	@Test
	public void kickNeedsAReason() throws Exception {
		try (Peer passenger = new Peer("passenger")) {
			passenger.shake(NEAR, XIASHA);
			UserInfo me = appLogin("driver");
			SearchCarBean bean = shake(me);
			Intent in = new Intent().putExtra("obj", bean.getPassengers().get(0)).putExtra("bean", bean);
			ToReportActivity screen = Robolectric.buildActivity(ToReportActivity.class, in).setup().get();

			screen.findViewById(R.id.commit).performClick();
			assertEquals("请填写踢除原因", ShadowToast.getTextOfLatestToast());
			// A null latest dialog shows the empty submit was stopped before any request dialog
			// appeared.
			assertNull(ShadowDialog.getLatestDialog());
			// The peer sends a "22" message with empty content directly, bypassing the screen, so
			// the server's own check is tested: result 1 plus an error message.
			passenger.send(new JSONObject().put("method", "22").put("driverTrip", bean.getDriver().getTripId())
					.put("userTrip", bean.getPassengers().get(0).getTripId()).put("content", "").put("type", "passenger"));
			JSONObject refused = passenger.await("22");
			assertEquals(1, refused.getInt("result"));
			assertEquals("请填写原因", refused.getString("errmsg"));

			screen.findViewById(R.id.text1).performClick();
			screen.findViewById(R.id.commit).performClick();
			// The kicked passenger receives a "14" message.
			assertEquals("您已被车主移出本次行程", passenger.await("14").getString("errmsg"));
			waitFor(screen::isFinishing);

			ToReportActivity again = Robolectric.buildActivity(ToReportActivity.class, in).setup().get();
			again.findViewById(R.id.text1).performClick();
			again.findViewById(R.id.commit).performClick();
			waitFor(() -> "该乘客已不在本次行程中".equals(ShadowToast.getTextOfLatestToast()));
			// A dialog exists from the earlier submit, so the check is that none is still showing
			// after the refusal.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	/** 车主在乘客详情里拨乘客电话（没有通话权限时打开拨号）、导航到乘客上车点，再把还没同意的乘客移出：乘客回去继续等，详情页关闭 */
	@Test
	public void driverNavigatesToAndRemovesPassenger() throws Exception {
		try (Peer passenger = new Peer("passenger")) {
			passenger.shake(NEAR, XIASHA);
			UserInfo me = appLogin("driver");
			SearchCarBean bean = shake(me);
			Intent in = new Intent().putExtra("passenger", bean.getPassengers().get(0))
					.putExtra("driver", bean.getDriver()).putExtra("searchCarBean", bean);
			PassengersDetailActivity detail = Robolectric.buildActivity(PassengersDetailActivity.class, in).setup().get();
			detail.findViewById(R.id.call_phone).performClick();
			assertEquals(Intent.ACTION_DIAL, shadowOf(detail).getNextStartedActivity().getAction());

			detail.findViewById(R.id.daohang).performClick();
			// Idling lets the navigation screen be started before next reads it.
			shadowOf(getMainLooper()).idle();
			BNavigatorActivity navi = next(BNavigatorActivity.class);
			// The distance text is the first child of the view set as the activity's content.
			ViewGroup shown = (ViewGroup) ((ViewGroup) navi.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals("导航去接乘客，直线距离0.2公里", ((TextView) shown.getChildAt(0)).getText().toString());

			detail.findViewById(R.id.delect).performClick();
			// The removed passenger receives a "9" message carrying their own id.
			assertEquals(passenger.id, passenger.await("9").getInt("data"));
			waitFor(detail::isFinishing);
		}
	}

	/** 乘客取消车主：没勾原因、没写字时不提交；写了原因后离开这辆车，车主那边少了这位乘客；再取消时服务器拒绝，显示原因 */
	@Test
	public void passengerLeavesDriverOnlyWithAReason() throws Exception {
		try (Peer driver = new Peer("driver")) {
			driver.shake(NEAR, XIASHA);
			UserInfo me = appLogin("passenger");
			SearchCarBean bean = shake(me);
			Intent in = new Intent().putExtra("obj", bean.getPassengers().get(0)).putExtra("bean", bean);
			PassengerDelDriverActivity screen = Robolectric.buildActivity(PassengerDelDriverActivity.class, in).setup()
					.get();

			screen.findViewById(R.id.commit).performClick();
			assertEquals("请填写取消原因", ShadowToast.getTextOfLatestToast());
			// Neither a toast-free pass nor a dialog: nothing is sent while no reason is ticked or
			// typed.
			assertNull(ShadowDialog.getLatestDialog());

			((EditText) screen.findViewById(R.id.editText1)).setText("车主绕路");
			screen.findViewById(R.id.commit).performClick();
			// The driver receives a "9" message carrying my id.
			assertEquals(me.getId(), driver.await("9").getInt("data"));
			waitFor(screen::isFinishing);

			PassengerDelDriverActivity again = Robolectric.buildActivity(PassengerDelDriverActivity.class, in).setup()
					.get();
			((EditText) again.findViewById(R.id.editText1)).setText("车主绕路");
			again.findViewById(R.id.commit).performClick();
			waitFor(() -> "该乘客已不在本次行程中".equals(ShadowToast.getTextOfLatestToast()));
			// As in kickNeedsAReason, the earlier submit's dialog must no longer be showing after
			// the refusal.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}
}
