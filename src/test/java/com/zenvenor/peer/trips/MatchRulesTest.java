/*
 * A logged-in passenger with no enabled frequent place opens the shake publish screen at WULIN.
 * The server's refusal must close the screen and show its reason as a toast.
 */
package com.zenvenor.peer.trips;

import static com.zenvenor.peer.Session.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.zenvenor.peer.activity.PublishActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * 摇一摇被拒
 */
@RunWith(RobolectricTestRunner.class)
public class MatchRulesTest {

	@After
	public void tearDown() throws Exception {
		cleanup();
	}

	/** 没有开启的常用地点时摇一摇被服务器拒绝：发布页提示原因并关闭 */
	@Test
	public void shakeWithoutFrequentAddressIsRefused() throws Exception {
		appLogin("passenger");
		locate(WULIN);
		// No click follows: the screen is expected to send its request and finish by itself after
		// setup.
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, new Intent().putExtra("type", 17))
				.setup().get();
		waitFor(publish::isFinishing);
		assertEquals("请先添加并开启常用地点", ShadowToast.getTextOfLatestToast());
	}
}
