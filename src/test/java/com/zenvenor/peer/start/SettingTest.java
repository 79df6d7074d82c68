/*
 * Tests SettingActivity's version check, help topics and feedback form. The version test first
 * expects the up-to-date toast, then sets the system property peer.latest.version to 1.2 to expect
 * the new-version toast. The feedback test needs a logged-in user and waits for the form to finish
 * before checking the success toast.
 */
package com.zenvenor.peer.start;

import static com.zenvenor.peer.Session.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.zenvenor.peer.R;
import com.zenvenor.peer.activity.FeadbackActivity;
import com.zenvenor.peer.activity.SettingActivity;
import com.zenvenor.peer.activity.UseHelpDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 设置：检查新版本、使用帮助、意见反馈 */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	@Before
	public void setUp() {
		server();
	}

	/** 检查新版本：服务器上的版本和应用一样时提示已是最新，更新时提示发现新版本 */
	@Test
	public void checkVersionTellsWhetherANewerOneExists() throws Exception {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("当前版本1.0", text(setting, R.id.version));
		setting.findViewById(R.id.check_version).performClick();
		waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));

		// The property is process-wide. The finally block clears it even when waitFor fails, so
		// later tests are not told that 1.2 exists.
		System.setProperty("peer.latest.version", "1.2");
		try {
			setting.findViewById(R.id.check_version).performClick();
			waitFor(() -> "发现新版本1.2".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.clearProperty("peer.latest.version");
		}
	}

	/** 使用帮助：点一个问题，打开它的说明 */
	@Test
	public void helpTopicOpensItsExplanation() {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.use_help).performClick();
		// Topic textView7 in the help dialog must open the detail activity with type 7 and that
		// topic's title.
		ShadowDialog.getLatestDialog().findViewById(R.id.textView7).performClick();
		UseHelpDetailActivity detail = next(UseHelpDetailActivity.class);
		assertEquals(7, detail.getIntent().getIntExtra("type", 0));
		assertEquals("怎样设置安全号码？", text(detail, R.id.help_title));
	}

	/** 意见反馈：设置里打开反馈页，写好提交，提示成功并关闭 */
	@Test
	public void feedbackIsSent() throws Exception {
		login("13800000501", "passenger");
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.feed_back).performClick();
		FeadbackActivity feedback = next(FeadbackActivity.class);
		((EditText) feedback.findViewById(R.id.content)).setText("希望增加夜间模式");
		// The counter shows the typed length against the limit 70: "希望增加夜间模式" has 8 characters,
		// giving "8/70".
		assertEquals("8/70", text(feedback, R.id.text_num));
		assertTrue(feedback.findViewById(R.id.commit).isEnabled());
		feedback.findViewById(R.id.commit).performClick();
		// Submission is asynchronous, so the success toast is checked only after the form has
		// finished.
		waitFor(feedback::isFinishing);
		assertEquals("恭喜您，提交成功", ShadowToast.getTextOfLatestToast());
	}
}
