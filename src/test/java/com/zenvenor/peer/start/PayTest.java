/*
 * Tests membership payment and sharing. Payment must hand the server's prepay order to the WeChat
 * API as a PayReq, read back through WXAPIFactory.getLastReqForTest. Because WeChat cannot open,
 * the result dialog reports the payment as unfinished and the server user's payWay stays 0.
 * Sharing is checked by unwrapping the chooser intent and reading its inner send intent.
 */
package com.zenvenor.peer.start;

import static com.zenvenor.peer.Session.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.zenvenor.peer.R;
import com.zenvenor.peer.activity.PayActivity;
import com.zenvenor.peer.activity.ShareActivity;
import com.zenvenor.peer.bean.UserInfo;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** 支付会费和分享 */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

	/** 支付会费：服务器的预支付单交给微信；这里没有微信，付款未完成，会员没开通 */
	@Test
	public void payHandsThePrepayOrderToWeChatAndStaysUnpaid() throws Exception {
		UserInfo user = login("13800000601", "passenger");
		PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
		pay.findViewById(R.id.pay).performClick();
		// The dialog appears asynchronously, and the latest dialog could be an earlier one, so the
		// wait also requires the R.id.msg view that only the result dialog has.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.msg) != null);
		Dialog result = ShadowDialog.getLatestDialog();
		assertEquals("支付结果：未能打开微信，付款未完成", text(result, R.id.msg));

		PayReq req = (PayReq) WXAPIFactory.getLastReqForTest();
		assertTrue(req.prepayId, req.prepayId.startsWith("wx"));
		assertEquals("Sign=WXPay", req.packageValue);
		// Only the length of the sign, 32 characters, is checked, not its value.
		assertEquals(32, req.sign.length());
		assertEquals(0, server().users.get(user.getId()).payWay);
	}

	/** 分享：显示推荐码（自己的手机号），分享出去的内容带推荐码和缓存的分享图标 */
	@Test
	public void shareCarriesReferralCodeAndIcon() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		login("13800000602", "passenger");
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
		assertEquals("13800000602", text(share, R.id.share_code));
		share.findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real send intent in EXTRA_INTENT. The text and the icon stream are
		// read from that inner intent.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("13800000602"));
		Uri icon = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The icon Uri must point at a file that already exists on disk.
		assertTrue(new File(icon.getPath()).exists());
	}
}
