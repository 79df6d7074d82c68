/*
 * End-to-end shake-trip tests: the app plays one side and a Peer plays the other driver or
 * passenger. Peers exchange numbered method messages ("9", "10", "12", "20") that tests send or
 * await. Main-looper time is advanced with idleFor to drive timed location updates and dialogs.
 * Started activities are read from shadows, and each next screen is built by hand from the
 * captured Intent. The static helpers at the end register a fake accelerometer and fire a shake;
 * LotteryTest reuses them, and accelerometer must run before a screen is set up.
 */
package com.zenvenor.peer.trips;

import static android.os.Looper.getMainLooper;
import static com.zenvenor.peer.Session.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.zenvenor.peer.R;
import com.zenvenor.peer.Session;
import com.zenvenor.peer.activity.BaseActivity;
import com.zenvenor.peer.activity.MainActivity;
import com.zenvenor.peer.activity.PassengersDetailActivity;
import com.zenvenor.peer.activity.PublishActivity;
import com.zenvenor.peer.activity.RockActivity;
import com.zenvenor.peer.activity.SearchDriverResultActivity;
import com.zenvenor.peer.activity.SearchPersonResultActivity;
import com.zenvenor.peer.bean.SearchCarBean;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.util.Contant;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * 摇一摇的实时行程：乘客和车主配对、车主同意、完成
 */
@RunWith(RobolectricTestRunner.class)
public class ShakeTripTest {

	@After
	public void tearDown() throws Exception {
		cleanup();
	}

	/**
	 * 乘客从主界面打开摇一摇，走到武林广场后摇动手机并确认，发出的是现在的位置；还没有车主，选等待15分钟后回到摇一摇页，
	 * 这时不能切换身份；顺路的车主随后摇一摇，主界面打开找到车主页；发安全短信；车主同意后乘客看到提示，到达后完成，
	 * 行程记入行程记录
	 */
	@Test
	public void passengerShakesWaitsIsMatchedAgreedAndFinishes() throws Exception {
		try (Peer driver = new Peer("driver")) {
			// The plate is set directly on the server record so the driver's car number can be
			// checked on the found-driver screen later.
			server().users.get(driver.id).carNo = "浙A12345";
			UserInfo me = appLogin("passenger");
			// Gives the passenger a frequent place at XIASHA; MatchRulesTest shows that shaking is
			// refused without one.
			place(me.getId(), XIASHA, "下沙高教园区");
			// This number is the one the safety-message dialog must offer later.
			AddressesTest.addSafe("13800001111", "妈妈");
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

			accelerometer();
			// RockActivity is opened with the XIXI location, then the device "moves" to WULIN.
			// Thirty seconds of looper time let a location update land, so the shake must send
			// WULIN, which is checked later through startLat.
			Robolectric.buildActivity(RockActivity.class, new Intent().putExtra("obj", locate(XIXI))).setup();
			System.setProperty("peer.lat", String.valueOf(WULIN[0])); // 设备移动，定位按间隔更新
			System.setProperty("peer.lng", String.valueOf(WULIN[1]));
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
			shake();
			ShadowDialog.getLatestDialog().findViewById(R.id.sure_send).performClick();
			PublishActivity publish = next(PublishActivity.class);
			assertEquals("寻找车主", text(publish, R.id.title));
			// The searchDriverResult broadcast shows that the search reply has reached the app.
			waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
					.anyMatch(i -> "searchDriverResult".equals(i.getStringExtra("receiverString"))));
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20)); // 等了20秒还没有车主：选等待时间
			ShadowDialog.getLatestDialog().findViewById(R.id.time1).performClick();
			waitFor(publish::isFinishing);
			assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
			main.findViewById(R.id.change_layout).performClick();
			assertEquals("已经发布出行信息，不能切换身份", ShadowToast.getTextOfLatestToast());

			// The driver's shake reply lists the waiting passenger first, with the WULIN start
			// latitude within 1e-9.
			JSONObject joined = driver.shake(NEAR, XIASHA).getJSONObject("data");
			assertEquals(me.getId(), joined.getJSONArray("passengers").getJSONObject(0).getInt("userId"));
			assertEquals(WULIN[0], joined.getJSONArray("passengers").getJSONObject(0).getDouble("startLat"), 1e-9);
			// The application shadow is used because the found-driver screen is started by
			// MainActivity, not by the finished publish screen.
			waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
			Intent found = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(SearchDriverResultActivity.class.getName(), found.getComponent().getClassName());

			locate(XIASHA); // 到达目的地附近
			// Registers 100 ms of media info for the default notification sound, so the shadow
			// player can load the alert sound.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
					Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo(100, 0)); // 提示音
			SearchDriverResultActivity screen = Robolectric.buildActivity(SearchDriverResultActivity.class, found).setup()
					.get();
			assertEquals("车牌号：浙A12345", text(screen, R.id.car_num));
			screen.findViewById(R.id.call_img).performClick(); // 没有拨打电话权限：打开拨号页
			// Without call permission, the call button starts ACTION_DIAL instead of placing a
			// call.
			assertEquals(Intent.ACTION_DIAL, shadowOf(screen).getNextStartedActivity().getAction());
			screen.findViewById(R.id.send_safe_message).performClick();
			assertEquals("是否发送安全短信给13800001111？", text(ShadowDialog.getLatestDialog(), R.id.send_msg));
			ShadowDialog.getLatestDialog().findViewById(R.id.sure_send_msg).performClick();
			waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
			// The driver agrees with a method "10" message that carries its own trip and group ids
			// from the join reply.
			driver.send(new JSONObject().put("method", "10").put("userId", driver.id)
					.put("tripId", joined.getJSONObject("driver").getInt("tripId"))
					.put("groupId", joined.getJSONObject("driver").getInt("groupId")));
			waitFor(() -> screen.findViewById(R.id.driver_agree).getVisibility() == View.VISIBLE);
			assertEquals("完成", text(screen, R.id.top_right));

			screen.findViewById(R.id.top_right).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.sure_finish).performClick();
			waitFor(screen::isFinishing);
			assertEquals("本次行程已结束", ShadowToast.getTextOfLatestToast());
			// Page 1 with 10 rows; the newest entry must be the trip just finished, ending at
			// 下沙高教园区.
			JSONObject log = post(job -> new HttpClient().getPeerLog(job, me.getId(), 1, 10, Contant.GET_PEER_LOG));
			assertEquals("下沙高教园区", log.getJSONObject("body").getJSONArray("result").getJSONObject(0).getString("endName"));
		}
	}

	/** 车主摇一摇，看到已在等的顺路乘客并同意，行程中不能切换身份；列表改为已同意，点行打开乘客详情；车主完成后乘客收到结束 */
	@Test
	public void driverSeesWaitingPassengerAgreesAndFinishes() throws Exception {
		try (Peer passenger = new Peer("passenger")) {
			// The passenger is already waiting before the driver logs in and shakes.
			passenger.shake(NEAR, XIASHA);
			UserInfo me = appLogin("driver");
			place(me.getId(), XIASHA, "下沙");
			locate(WULIN);

			PublishActivity publish = Robolectric.buildActivity(PublishActivity.class,
					new Intent().putExtra("type", 17)).setup().get();
			// Unlike the passenger flow, the publish screen itself starts the result screen, so
			// its own shadow is read.
			waitFor(() -> shadowOf(publish).peekNextStartedActivity() != null);
			Intent found = shadowOf(publish).getNextStartedActivity();
			assertEquals(SearchPersonResultActivity.class.getName(), found.getComponent().getClassName());
			// The waiting passenger is told through a "20" message which driver picked them.
			assertEquals(me.getId(), passenger.await("20").getJSONObject("data").getJSONObject("driver").getInt("driverId"));

			SearchPersonResultActivity screen = Robolectric.buildActivity(SearchPersonResultActivity.class, found).setup()
					.get();
			ListView list = (ListView) screen.findViewById(R.id.listView);
			assertEquals(1, list.getAdapter().getCount());
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			main.findViewById(R.id.change_layout).performClick();
			assertEquals("已经发布出行信息，不能切换身份", ShadowToast.getTextOfLatestToast());
			screen.findViewById(R.id.driver_agree).performClick();
			passenger.await("10");
			waitFor(() -> "完成".equals(text(screen, R.id.top_right)));
			// After agreeing, the agree button is hidden and the top-right button becomes "完成".
			assertEquals(View.GONE, screen.findViewById(R.id.driver_agree).getVisibility());

			shadowOf(list).performItemClick(0);
			Intent detail = shadowOf(screen).getNextStartedActivity();
			assertEquals(PassengersDetailActivity.class.getName(), detail.getComponent().getClassName());
			assertEquals(passenger.id, ((com.zenvenor.peer.bean.passengers) detail.getSerializableExtra("passenger"))
					.getUserId());
			// The detail intent must carry the tapped passenger and the whole SearchCarBean.
			assertTrue(detail.getSerializableExtra("searchCarBean") instanceof SearchCarBean);

			screen.findViewById(R.id.top_right).performClick();
			assertEquals(me.getId(), passenger.await("12").getInt("data"));
			waitFor(screen::isFinishing);
			// After the driver finishes, the local user record's status3 is back to 0.
			assertEquals(0, PeerDBHelper.getInstance(RuntimeEnvironment.getApplication()).selectUserInfo().getStatus3());
		}
	}

	/** 还不知道位置就打开摇一摇的行程页：请求没发出去，点“取消”直接回去 */
	@Test
	public void publishWithoutLocationClosesOnCancel() throws Exception {
		login(phone(), "passenger");
		// mLocation is static, so nulling it affects every activity built after this line.
		BaseActivity.mLocation = null;
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, new Intent().putExtra("type", 17))
				.setup().get();
		publish.findViewById(R.id.home).performClick();
		assertTrue(publish.isFinishing());
	}

	/** 乘客换一辆车：原车主收到乘客离开，乘客在发布页继续等，系统为他配上另一位顺路车主；离开的找到车主页不再定位 */
	@Test
	public void passengerChangesCar() throws Exception {
		try (Peer first = new Peer("driver"); Peer second = new Peer("driver")) {
			first.shake(NEAR, XIASHA);
			// The second driver starts at a slightly different point, so the first driver is the
			// match and the second stays free for the re-match.
			second.shake(new double[] { 30.2800, 120.1750 }, XIASHA);
			UserInfo me = appLogin("passenger");
			// Qualified because this class declares its own shake(), which hides the statically
			// imported Session.shake.
			SearchCarBean bean = Session.shake(me);
			assertEquals(first.id, bean.getDriver().getDriverId());

			ActivityController<SearchDriverResultActivity> open = Robolectric.buildActivity(
					SearchDriverResultActivity.class, new Intent().putExtra("obj", bean)).setup();
			SearchDriverResultActivity screen = open.get();
			screen.findViewById(R.id.change_car).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.sure_change).performClick();
			// The first driver receives a "9" message carrying my id, and the screen finishes at
			// once.
			assertEquals(me.getId(), first.await("9").getInt("data"));
			assertTrue(screen.isFinishing());

			PublishActivity publish = next(PublishActivity.class);
			waitFor(() -> shadowOf(publish).peekNextStartedActivity() != null);
			SearchCarBean again = (SearchCarBean) shadowOf(publish).getNextStartedActivity().getSerializableExtra("obj");
			// The re-match must pick the second driver, not the one just left.
			assertEquals(second.id, again.getDriver().getDriverId());

			open.pause().stop().destroy();
			ShadowLog.clear();
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
			// With the old screen destroyed and logs cleared, 30 seconds of looper time must add
			// no log under its tag, so its timed location updates have stopped.
			assertTrue(ShadowLog.getLogsForTag("SearchDriverResultActivity").isEmpty());
		}
	}

	/** 设备的加速度传感器（在页面 onResume 之前） */
	static Sensor accelerometer() {
		// Adds a fake accelerometer to the shadow SensorManager so getDefaultSensor returns it.
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager()).addSensor(sensor);
		return sensor;
	}

	/** 摇一下：某个轴超过 17 */
	static void shake() {
		Sensor sensor = sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// x = 20 exceeds the threshold of 17; z = 9.8 stands for gravity.
		SensorEvent event = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { 20f, 0f, 9.8f })
				.build();
		shadowOf(sensorManager()).sendSensorEventToListeners(event);
		// Idling the main looper lets work the listener posts run before the caller checks
		// results.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}
}
