/*
 * Drives LoginActivity from entering a phone number through a wrong and then a correct SMS code,
 * checking the toasts, the MainActivity start, the finishing login screen and the user
 * PeerDBHelper saved.
 */
package com.zenvenor.peer.start;

import static com.zenvenor.peer.Session.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.EditText;

import com.zenvenor.peer.R;
import com.zenvenor.peer.activity.LoginActivity;
import com.zenvenor.peer.activity.MainActivity;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 登录：取验证码，填验证码登录，进入主界面 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/** 验证码错了提示服务器的原因；填对了登录成功，用户存到本地，进入主界面 */
	@Test
	public void loginWithSmsCode() throws Exception {
		socket();
		Application app = RuntimeEnvironment.getApplication();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.phone)).setText("13800000201");
		// Clicking timer requests the code. Waiting for the confirmation toast ensures the server
		// has issued the code before the test reads it back from server().users.
		login.findViewById(R.id.timer).performClick();
		waitFor(() -> "验证码已下发到您的手机，请注意查收".equals(ShadowToast.getTextOfLatestToast()));
		String code = server().users.code("13800000201"); // 短信不真的发：服务器替身记下验证码

		EditText codeText = (EditText) login.findViewById(R.id.code);
		// The wrong code is chosen as "0001" when the issued code is "0000" and "0000" otherwise,
		// so it can never match.
		codeText.setText(code.equals("0000") ? "0001" : "0000");
		assertTrue(login.findViewById(R.id.login).isEnabled());
		login.findViewById(R.id.login).performClick();
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

		codeText.setText(code);
		((android.widget.CheckBox) login.findViewById(R.id.checkBox2)).setChecked(true);
		login.findViewById(R.id.login).performClick();
		// Login finishes asynchronously, so the test polls with peekNextStartedActivity. That
		// leaves the intent in place for getNextStartedActivity to consume in the assertion below.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
		UserInfo user = PeerDBHelper.getInstance(app).selectUserInfo();
		assertEquals("13800000201", user.getUsername());
		assertEquals("driver", user.getType());
	}
}
