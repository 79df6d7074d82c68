/*
 * Robolectric tests of the withdrawal password pages: changing it through the old, new and confirm
 * pages, rejecting a wrong old password or a mismatched confirmation, and reaching the
 * new-password page only with the right SMS code. setUp gives each test a new driver whose
 * password is 123456 both on the server and in the local PeerDBHelper record. The tests then check
 * both stores.
 */
package com.zenvenor.peer.wallet;

import static com.zenvenor.peer.Session.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.zenvenor.peer.R;
import com.zenvenor.peer.activity.ForgetPasswordActivity;
import com.zenvenor.peer.activity.InputNewPasswordActivity;
import com.zenvenor.peer.activity.InputNewPasswordAginActivity;
import com.zenvenor.peer.activity.ModifyPasswordActivity;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.util.Contant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

	private String phone;
	private UserInfo me;

	@Before
	public void setUp() throws Exception {
		phone = phone();
		me = login(phone, "driver");
		// Set on the server and then in the local record, so both start out the same.
		post(job -> new HttpClient().setPassword(job, me.getId(), "123456", Contant.SET_PASSWORD));
		PeerDBHelper.getInstance(RuntimeEnvironment.getApplication()).updateBankpsd("123456");
	}

	/** 修改提现密码：原密码 → 新密码 → 再输一次 */
	@Test
	public void changePasswordOldNewAgain() throws Exception {
		ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
		type(modify, "123456");
		// The old-password page finishes only once the password is accepted; the new-password page
		// is then taken from what it started.
		waitFor(modify::isFinishing);
		InputNewPasswordActivity input = next(InputNewPasswordActivity.class);
		type(input, "654321");
		// No wait is needed here, because the new-password page starts the confirm page at once.
		InputNewPasswordAginActivity again = next(InputNewPasswordAginActivity.class);
		type(again, "654321");
		waitFor(again::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		// The change must reach both the server's user and the local record.
		assertEquals("654321", server().users.get(me.getId()).bankpsd);
		assertEquals("654321", PeerDBHelper.getInstance(RuntimeEnvironment.getApplication()).selectUserInfo().getBankpsd());
	}

	/** 原密码错时留在原页并显示原因；两次新密码不同时不改 */
	@Test
	public void wrongOldPasswordOrMismatchChangesNothing() throws Exception {
		ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
		type(modify, "111111");
		waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong old password keeps the page open and starts no next page.
		assertFalse(modify.isFinishing());
		assertNull(shadowOf(modify).getNextStartedActivity());

		// Built directly with the first new password as its extra, so the mismatch is tested on
		// its own.
		InputNewPasswordAginActivity again = Robolectric.buildActivity(InputNewPasswordAginActivity.class,
				new android.content.Intent().putExtra("password", "654321")).setup().get();
		type(again, "654320");
		// Read without waiting, since the two entries are compared on the page itself.
		assertEquals("确认密码输入有误", ShadowToast.getTextOfLatestToast());
		assertEquals("123456", server().users.get(me.getId()).bankpsd);
	}

	/** 忘记密码：短信验证码对了才去输入新密码 */
	@Test
	public void forgetPasswordNeedsTheSmsCode() throws Exception {
		ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
		forget.findViewById(R.id.timer).performClick();
		waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
		String sms = server().users.code(phone); // 服务器替身不真发短信

		((EditText) forget.findViewById(R.id.code)).setText(sms.equals("0000") ? "0001" : "0000");
		// The code entered just before always differs from sms: 0001 when sms is 0000, otherwise
		// 0000.
		forget.findViewById(R.id.sure).performClick();
		assertEquals("验证码输入有误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(forget).getNextStartedActivity());

		((EditText) forget.findViewById(R.id.code)).setText(sms);
		forget.findViewById(R.id.sure).performClick();
		// With the right code, the page started next is the new-password page.
		next(InputNewPasswordActivity.class);
	}
}
