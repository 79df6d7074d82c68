/*
 * Tests where WelcomActivity sends the user, depending on the first_pref preference is_first_in,
 * the stored login and the network. Each test moves the main looper forward by fixed amounts and
 * then reads the next started activity. The welcome delay is 2 seconds. The guide pager needs 2
 * seconds to turn one page and 8 more to reach LoginActivity. With no active network a dialog is
 * shown instead, and neither button lets any activity start.
 */
package com.zenvenor.peer.start;

import static android.os.Looper.getMainLooper;
import static com.zenvenor.peer.Session.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;

import com.zenvenor.peer.R;
import com.zenvenor.peer.activity.AppGuideActivity;
import com.zenvenor.peer.activity.LoginActivity;
import com.zenvenor.peer.activity.MainActivity;
import com.zenvenor.peer.activity.WelcomActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** 启动：启动页按首次运行、登录状态和网络去往引导页、登录页或主界面 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Application app;

	@Before
	public void setUp() {
		server();
		app = RuntimeEnvironment.getApplication();
	}

	/** 第一次运行：启动页两秒后到引导页，引导页一页页放完到登录页，并记下已看过 */
	@Test
	public void firstRunShowsGuideThenLogin() {
		Robolectric.buildActivity(WelcomActivity.class).setup();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent guide = shadowOf(app).getNextStartedActivity();
		assertEquals(AppGuideActivity.class.getName(), guide.getComponent().getClassName());

		AppGuideActivity activity = Robolectric.buildActivity(AppGuideActivity.class, guide).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		// After 2 seconds the pager has moved from page 0 to page 1. The next 8 seconds run it to
		// its end, where the guide starts LoginActivity and finishes.
		assertEquals(1, pager.getCurrentItem());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		// is_first_in is written as true once the guide ends. laterRunGoesToLoginOrStraightToMain
		// presets this same value to skip the guide.
		assertTrue(app.getSharedPreferences("first_pref", 0).getBoolean("is_first_in", false));
	}

	/** 看过引导页后：没登录的到登录页，已登录的直接进主界面 */
	@Test
	public void laterRunGoesToLoginOrStraightToMain() throws Exception {
		// commit writes synchronously, so the preference is in place before WelcomActivity is
		// built.
		app.getSharedPreferences("first_pref", 0).edit().putBoolean("is_first_in", true).commit();
		Robolectric.buildActivity(WelcomActivity.class).setup();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// With a user stored, the same 2-second wait now leads to MainActivity instead of
		// LoginActivity.
		login("13800000101", "passenger");
		Robolectric.buildActivity(WelcomActivity.class).setup();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** 没有网络：启动页弹出连接失败的对话框，两个按钮都关闭应用，不再往下走 */
	@Test
	public void noNetworkShowsErrorDialogWhoseButtonsCloseTheApp() {
		// A null active network makes ConnectivityManager report no connection, which is the state
		// that shows the error dialog.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// A fresh WelcomActivity is built for each button, so both buttons are checked from the
		// same starting state.
		for (int button : new int[] { R.id.cancel_send, R.id.sure_send }) {
			WelcomActivity activity = Robolectric.buildActivity(WelcomActivity.class).setup().get();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			dialog.findViewById(button).performClick();
			assertFalse(dialog.isShowing());
			assertTrue(activity.isFinishing());
			// Three seconds is longer than the 2-second delay of the normal path, so a null next
			// activity shows that the finished screen did not go on to route anywhere.
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertNull(shadowOf(app).getNextStartedActivity());
		}
	}
}
