package com.zenvenor.peer.trips;

import static com.zenvenor.peer.Session.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.zenvenor.peer.activity.PublishActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * 配对规则和摇一摇被拒
 */
@RunWith(RobolectricTestRunner.class)
public class MatchRulesTest {

	@After
	public void tearDown() throws Exception {
		cleanup();
	}

	/** 只配顺路的车主（同城、起点三公里内、方向相近）：反方向、别的城市、起点太远的乘客继续等 */
	@Test
	public void passengerIsMatchedOnlyWithDriverGoingTheSameWay() throws Exception {
		try (Peer driver = new Peer("driver"); Peer opposite = new Peer("passenger");
				Peer elsewhere = new Peer("passenger"); Peer far = new Peer("passenger");
				Peer sameWay = new Peer("passenger")) {
			driver.shake(NEAR, XIASHA);
			assertFalse(opposite.shake(WULIN, XIXI).getJSONObject("data").getJSONObject("driver").has("phone"));
			assertFalse(elsewhere.shake(WULIN, XIASHA, "上海市").getJSONObject("data").getJSONObject("driver").has("phone"));
			assertFalse(far.shake(new double[] { 30.2130, 120.2150 }, XIASHA).getJSONObject("data").getJSONObject("driver")
					.has("phone"));

			JSONObject matched = sameWay.shake(WULIN, XIASHA).getJSONObject("data");
			assertEquals(driver.id, matched.getJSONObject("driver").getInt("driverId"));
			JSONObject car = driver.await("8").getJSONObject("data");
			assertEquals(1, car.getJSONArray("passengers").length());
			assertEquals(sameWay.id, car.getJSONArray("passengers").getJSONObject(0).getInt("userId"));
		}
	}

	/** 没有开启的常用地点时摇一摇被服务器拒绝：发布页提示原因并关闭 */
	@Test
	public void shakeWithoutFrequentAddressIsRefused() throws Exception {
		appLogin("passenger");
		locate(WULIN);
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, new Intent().putExtra("type", 17))
				.setup().get();
		waitFor(publish::isFinishing);
		assertEquals("请先添加并开启常用地点", ShadowToast.getTextOfLatestToast());
	}
}
