/*
 * Tests of the shake-to-draw lottery screen and the ticket history screen. The first test gives
 * the user one chance, in both the server record and the local database so they agree. It then
 * shakes through a malformed reply, a real draw, an exhausted count, and finally a shake followed
 * by leaving the screen at once. The second test seeds tickets with direct HttpClient lottery
 * calls, then pages the mine and friends DragListViews through their load-more action. It also
 * checks that a failed page load does not skip a page.
 */
package com.zenvenor.peer.trips;

import static android.os.Looper.getMainLooper;
import static com.zenvenor.peer.Session.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.zenvenor.peer.R;
import com.zenvenor.peer.activity.SweepstakesActivity;
import com.zenvenor.peer.activity.TheillActivity;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.myview.DragListView;
import com.zenvenor.peer.util.Contant;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 摇奖和摇奖记录
 */
@RunWith(RobolectricTestRunner.class)
public class LotteryTest {

	@After
	public void tearDown() throws Exception {
		cleanup();
	}

	/** 有一次机会时摇动手机抽到一注七位号码，机会用完；再摇只显示服务器的提示；摇后马上离开不再弹框 */
	@Test
	public void shakeDrawsOneTicketPerChance() throws Exception {
		UserInfo me = appLogin("passenger");
		server().users.get(me.getId()).lotteryCount = 1; // 例如完成一次同行所得
		PeerDBHelper.getInstance(RuntimeEnvironment.getApplication()).updateLotteryCount(1);
		// The accelerometer is registered before the screen is set up; otherwise shake() finds no
		// default sensor to send events from.
		ShakeTripTest.accelerometer();
		SweepstakesActivity screen = Robolectric.buildActivity(SweepstakesActivity.class).setup().get();
		assertEquals("您这个月还有1次抽奖机会哦", text(screen, R.id.choujiang_count));
		shadowOf(getMainLooper()).idle(); // 图片按屏宽缩放后，剩余机会和摇奖记录按钮仍在屏幕里
		View history = screen.findViewById(R.id.view_the_ill);
		int[] at = new int[2];
		history.getLocationInWindow(at);
		// at[1] is the button's top in window coordinates. Top plus height must not pass the decor
		// view's height; if it does, the failure message shows both numbers.
		assertTrue(at[1] + " " + history.getHeight(), at[1] + history.getHeight() <= screen.getWindow().getDecorView().getHeight());

		answerOnce("rest/lottery", "服务器错误"); // 回的不是 JSON 对象：提示连接失败，机会还在
		ShakeTripTest.shake();
		// Two seconds of main-looper time let delayed work started by the shake run before the
		// result is awaited.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> screen.getString(R.string.connect_erro).equals(ShadowToast.getTextOfLatestToast()));
		// The unchanged count text shows that the failed request did not use up the chance.
		assertEquals("您这个月还有1次抽奖机会哦", text(screen, R.id.choujiang_count));

		ShakeTripTest.shake();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog prize = ShadowDialog.getLatestDialog();
		// The prize dialog's code must be exactly seven digits.
		assertTrue(text(prize, R.id.code).matches("\\d{7}"));
		assertEquals("您的抽奖机会已用完", text(screen, R.id.choujiang_count));
		// The prize dialog is dismissed so the next shake is tested on a clear screen.
		prize.findViewById(R.id.pop_cancel).performClick();

		ShakeTripTest.shake();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> "您的抽奖机会已用完".equals(ShadowToast.getTextOfLatestToast()));

		server().users.get(me.getId()).lotteryCount = 1; // 摇后马上离开：回复到时不再弹框
		ShakeTripTest.shake();
		screen.findViewById(R.id.back).performClick();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		code(phone()); // 同一任务队列上的下一个请求回来时，摇奖的回复已到
		shadowOf(getMainLooper()).idle();
		// getLatestDialog is at least the earlier prize dialog, so this checks that nothing is
		// showing after the late reply.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** 摇奖记录每页十条，加载更多接在后面（断网后再点也是）；好友摇奖列出我推荐的人摇到的号码，也能加载更多 */
	@Test
	public void ticketListsPageAndShowReferredFriends() throws Exception {
		UserInfo me = appLogin("passenger");
		server().users.get(me.getId()).lotteryCount = 12;
		// There are 12 tickets for me and 11 for the friend, so each list overflows a ten-row
		// page: the second page adds 2 and 1 rows.
		for (int i = 0; i < 12; i++) {
			post(job -> new HttpClient().lottery(job, me.getId(), Contant.LOTTERY));
		}
		// The friend is created with my username as the second argument, which links him to me so
		// that his tickets appear in the friends tab. try-with-resources closes the Peer at the
		// end.
		try (Peer friend = new Peer("passenger", me.getUsername())) {
			server().users.get(friend.id).lotteryCount = 11;
			for (int i = 0; i < 11; i++) {
				post(job -> new HttpClient().lottery(job, friend.id, Contant.LOTTERY));
			}

			TheillActivity screen = Robolectric.buildActivity(TheillActivity.class).setup().get();
			DragListView mine = (DragListView) screen.findViewById(R.id.listView1);
			waitFor(() -> rows(mine) == 10);
			answerOnce("rest/myLottery", null); // 断网：提示后再点，仍加载第二页
			// Calling onClick(null) on the list stands in for tapping its load-more footer.
			mine.onClick(null); // 底部“加载更多”
			waitFor(() -> screen.getString(R.string.connect_erro).equals(ShadowToast.getTextOfLatestToast()));
			mine.onClick(null);
			waitFor(() -> rows(mine) == 12);
			// Index 11 is the last of the 12 rows; a ticket that has not been drawn yet shows
			// "未开奖".
			assertEquals("未开奖", text(row(mine, 11), R.id.status));

			screen.findViewById(R.id.radio_button2).performClick();
			DragListView friends = (DragListView) screen.findViewById(R.id.listView2);
			waitFor(() -> rows(friends) == 10);
			friends.onClick(null);
			// The friends list holds 10 rows and then 11, since the friend drew 11 tickets.
			waitFor(() -> rows(friends) == 11);
		}
	}

	private static int rows(ListView list) {
		// The adapter is a HeaderViewListAdapter, so the wrapped adapter is counted to leave
		// header and footer views out.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	private static android.view.View row(ListView list, int i) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(i, null, list);
	}
}
