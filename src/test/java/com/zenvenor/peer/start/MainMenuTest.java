/*
 * Tests MainActivity and its menu for a logged-in user: account and role labels, the activity
 * behind each menu entry, stopping the menu's location client on destroy, switching role over the
 * socket, the partner sign-in page, both logout paths and resuming a waiting trip. setUp calls
 * server() before each test, and each test stores its user with login before building any
 * activity.
 */
package com.zenvenor.peer.start;

import static com.zenvenor.peer.Session.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.zenvenor.peer.R;
import com.zenvenor.peer.activity.BSWebActivity;
import com.zenvenor.peer.activity.BookingPeerActivity;
import com.zenvenor.peer.activity.LoginActivity;
import com.zenvenor.peer.activity.MainActivity;
import com.zenvenor.peer.activity.MyBookingActivity;
import com.zenvenor.peer.activity.MyMoneyActivity;
import com.zenvenor.peer.activity.MyOrderActivity;
import com.zenvenor.peer.activity.PayActivity;
import com.zenvenor.peer.activity.PeerLogActivity;
import com.zenvenor.peer.activity.PeerNewsActivity;
import com.zenvenor.peer.activity.PublishActivity;
import com.zenvenor.peer.activity.RockActivity;
import com.zenvenor.peer.activity.SearchPeerActivity;
import com.zenvenor.peer.activity.SettingActivity;
import com.zenvenor.peer.activity.ShareActivity;
import com.zenvenor.peer.activity.UserCenterActivity;
import com.zenvenor.peer.bean.SearchCarBean;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.fragment.LeftFragment;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.SocketUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** 主界面和菜单：账号、身份、各个入口、切换身份、答题有奖、退出登录、回到未结束的行程 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	private Application app;

	@Before
	public void setUp() {
		server();
		app = RuntimeEnvironment.getApplication();
	}

	/** 已登录的车主：菜单显示账号和身份，每一项打开它的页面 */
	@Test
	public void menuShowsAccountAndRoleAndOpensEachScreen() throws Exception {
		login("13800000301", "driver");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("13800000301", text(main, R.id.user_account));
		assertEquals("车主", text(main, R.id.passenger_text));
		// Each pair maps a menu view id to the activity its click must start.
		// getNextStartedActivity consumes the intent, so each assertion sees only the start caused
		// by its own click.
		Object[][] entries = { { R.id.peer_log, PeerLogActivity.class }, { R.id.booking_peer, BookingPeerActivity.class },
				{ R.id.my_booking, MyBookingActivity.class }, { R.id.rock, RockActivity.class },
				{ R.id.search_peer, SearchPeerActivity.class }, { R.id.pay, PayActivity.class },
				{ R.id.peer_news, PeerNewsActivity.class }, { R.id.my_money, MyMoneyActivity.class },
				{ R.id.user_center_text, UserCenterActivity.class }, { R.id.share, ShareActivity.class },
				{ R.id.my_order, MyOrderActivity.class }, { R.id.setting, SettingActivity.class } };
		for (Object[] entry : entries) {
			main.findViewById((Integer) entry[0]).performClick();
			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals(((Class<?>) entry[1]).getName(), next.getComponent().getClassName());
		}
	}

	/** 主界面关闭时，菜单在 onCreate 里开始的定位随之停下 */
	@Test
	public void closingMainStopsTheMenuLocation() throws Exception {
		login("13800000306", "driver");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The menu fragment is looked up by its container id menu_frame, and its mLocationClient
		// field is read directly.
		LeftFragment menu = (LeftFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		assertTrue(menu.mLocationClient.isStarted());
		main.destroy();
		assertFalse(menu.mLocationClient.isStarted());
	}

	/** 乘客切换成车主（Socket 方法 6）：菜单换成车主并显示“我的钱包”；已发布出行信息时不能切换 */
	@Test
	public void switchRoleToDriverShowsMyMoneyUnlessATripIsPublished() throws Exception {
		socket();
		UserInfo user = login("13800000302", "passenger");
		PeerDBHelper db = PeerDBHelper.getInstance(app);
		// While status2 is 5 the switch is refused with a toast; after it is reset to 0 below, the
		// same click goes through.
		db.updateStatus2(5);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Checking GONE first shows the later VISIBLE checks reflect the switch and not the
		// starting layout.
		assertEquals(View.GONE, main.findViewById(R.id.my_money).getVisibility());
		main.findViewById(R.id.change_layout).performClick();
		assertEquals("已经发布出行信息，不能切换身份", ShadowToast.getTextOfLatestToast());

		db.updateStatus2(0);
		main.findViewById(R.id.change_layout).performClick();
		// The switch completes only after the server replies, so the test polls the local user's
		// type. It then also checks the type the server stored.
		waitFor(() -> "driver".equals(db.selectUserInfo().getType()));
		assertEquals("当前身份为车主", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, main.findViewById(R.id.my_money).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.my_money_line).getVisibility());
		assertEquals("driver", server().users.get(user.getId()).type);
	}

	/** 答题有奖：合作网站联合登录后打开网页，网页带的签名服务器认 */
	@Test
	public void partnerSignInOpensThePartnerSite() throws Exception {
		login("13800000303", "passenger");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.baoshui).performClick();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		BSWebActivity web = next(BSWebActivity.class);
		String url = shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl();
		// The URL must start with Contant.BS_LOGIN and this user's mobile. The signature after it
		// is checked by really fetching the URL and expecting result 0.
		assertTrue(url, url.startsWith(Contant.BS_LOGIN + "?mobile=13800000303&"));
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// With the delimiter \A the Scanner returns the whole response body as one token.
		JSONObject page = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
		assertEquals(0, page.getInt("result"));
	}

	/** 退出登录：设置里退出，或账号在别处登录（Socket 方法 4），都回到登录页 */
	@Test
	public void logoutOrLoginElsewhereGoesBackToLogin() throws Exception {
		SocketUtils socket = socket();
		UserInfo user = login("13800000304", "passenger");
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.logout).performClick();
		// Logging out from settings starts LoginActivity at once, so no waitFor is needed here,
		// unlike the second path below.
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(setting.isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The test's own socket puts this user online by id, and the wait confirms the server
		// recorded it before login runs again. The test then expects MainActivity to go back to
		// LoginActivity.
		assertTrue(socket.sendMessage(new JSONObject().put("method", "2").put("userId", user.getId()).toString()));
		waitFor(() -> server().online.containsKey(user.getId()));
		login("13800000304", "passenger");
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	/** 有行程在等车主的乘客回到主界面：应用用 id 登录（方法 2），服务器发回行程（方法 19），主界面回到发布页接着等 */
	@Test
	public void waitingTripIsResumedFromMain() throws Exception {
		SocketUtils socket = socket();
		UserInfo user = login("13800000305", "passenger");
		// The address must be added with head.result 0 before the method "17" request with the
		// start point is sent through ask.
		assertEquals(0, post(job -> new HttpClient().addAddress(job, user.getId(), 116.40, 39.99, "望京", "北京市", "公司",
				Contant.ADD_ADDRESS)).getJSONObject("head").getInt("result"));
		ask(new JSONObject().put("method", "17").put("userId", user.getId()).put("startLng", 116.30)
				.put("startLat", 39.90).put("startName", "西单").put("startCity", "北京市"));

		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(socket.sendMessage(new JSONObject().put("method", "2").put("userId", user.getId()).toString()));
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(PublishActivity.class.getName(), next.getComponent().getClassName());
		// The trip arrives as a SearchCarBean in the obj extra, and its first passenger must be
		// this user.
		SearchCarBean trip = (SearchCarBean) next.getSerializableExtra("obj");
		assertEquals(user.getId(), trip.getPassengers().get(0).getUserId());
	}
}
