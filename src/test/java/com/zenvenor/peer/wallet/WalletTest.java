/*
 * Robolectric tests of the wallet: setting the withdrawal password, adding and deleting bank
 * cards, withdrawing to a card or to WeChat, and the withdrawal log and bill lists with
 * pull-to-refresh and load-more. Each test logs in a new driver. Balances, cards and earlier
 * withdrawals are put on the server by peerserver.Wallet.credit, by direct edits to
 * server().users, or by the app's HttpClient through post. Results are checked on the server's
 * user and on the local PeerDBHelper record read by local(). The list tests count two rows more
 * than the records, with the newest record at row 1.
 */
package com.zenvenor.peer.wallet;

import static com.zenvenor.peer.Session.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.zenvenor.peer.R;
import com.zenvenor.peer.activity.AddCardActivity;
import com.zenvenor.peer.activity.MoneyLogActivity;
import com.zenvenor.peer.activity.MyMoneyActivity;
import com.zenvenor.peer.activity.SetPasswordActivity;
import com.zenvenor.peer.activity.WithDrawLogActivity;
import com.zenvenor.peer.activity.WithDrawalActivity;
import com.zenvenor.peer.activity.WithdrawalValidationActivity;
import com.zenvenor.peer.activity.WithdrawalsActivity;
import com.zenvenor.peer.bean.CardBean;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import peerserver.Wallet;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {

	/**
	 * Its last four digits, 3445, are what the card rows and the withdrawal log show.
	 */
	private static final String CARD = "6222020200112233445";

	private String phone;
	private UserInfo me;

	@Before
	public void setUp() throws Exception {
		phone = phone();
		me = login(phone, "driver");
	}

	/** 没有提现密码时添加银行卡先去设置密码；设好后添加的卡出现在我的钱包里 */
	@Test
	public void setPasswordThenAddCardShowsInMyMoney() throws Exception {
		AddCardActivity add = Robolectric.buildActivity(AddCardActivity.class).setup().get();
		// With no password yet, the add button leads to SetPasswordActivity instead of adding a
		// card.
		add.findViewById(R.id.top_right).performClick();
		SetPasswordActivity set = next(SetPasswordActivity.class);
		// finish is disabled before anything is typed.
		assertFalse(set.findViewById(R.id.finish).isEnabled());
		type(set, "123456");
		set.findViewById(R.id.finish).performClick();
		// The password page finishes after the server accepts the password; the add page is still
		// open behind it.
		waitFor(set::isFinishing);
		assertEquals("123456", server().users.get(me.getId()).bankpsd);
		assertEquals("123456", local().getBankpsd());

		((EditText) add.findViewById(R.id.name)).setText("张三");
		((EditText) add.findViewById(R.id.editText1)).setText(CARD);
		// The same button now adds the card, because a password exists.
		add.findViewById(R.id.top_right).performClick();
		waitFor(add::isFinishing);
		// Result code 1 is what the add page returns to its caller on success.
		assertEquals(1, shadowOf(add).getResultCode());

		MyMoneyActivity money = Robolectric.buildActivity(MyMoneyActivity.class).setup().get();
		waitFor(() -> money.findViewById(R.id.list_layout).getVisibility() == View.VISIBLE);
		ListView list = (ListView) money.findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		// The row shows the last four digits of CARD and the holder's name: 6222020200112233445
		// gives 3445, followed by 张三.
		assertEquals("尾号：  3445(张三)", text(list.getAdapter().getView(0, null, list), R.id.msg));
	}

	/** 服务器不认本地的用户（账号已不在）时设提现密码被拒：显示原因，本地不记这个密码，页面不关 */
	@Test
	public void setPasswordRefusedByServerIsNotKept() throws Exception {
		// With id -1 stored locally, the server finds no such user.
		me.setId(-1);
		PeerDBHelper.getInstance(RuntimeEnvironment.getApplication()).insertUserInfo(me);
		SetPasswordActivity set = Robolectric.buildActivity(SetPasswordActivity.class).setup().get();
		type(set, "123456");
		set.findViewById(R.id.finish).performClick();
		waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(set.isFinishing());
		// The refused password is not written to the local record.
		assertTrue(TextUtils.isEmpty(local().getBankpsd()));
	}

	/** 再添加已经加过的卡：显示服务器的原因，页面不关 */
	@Test
	public void addCardRefusedByServerShowsWhy() throws Exception {
		// addCard adds CARD through HttpClient, so adding it again on the page is a duplicate.
		addCard();
		AddCardActivity add = Robolectric.buildActivity(AddCardActivity.class).setup().get();
		((EditText) add.findViewById(R.id.name)).setText("张三");
		((EditText) add.findViewById(R.id.editText1)).setText(CARD);
		add.findViewById(R.id.top_right).performClick();
		waitFor(() -> "该银行卡已添加".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(add.isFinishing());
	}

	/** 提现到银行卡（金额可带小数）：余额减少，提现记录和交易记录里都有这一笔；再提一笔后两个记录下拉刷新，显示新的一笔 */
	@Test
	public void withdrawToCardShowsInWithdrawLogAndBill() throws Exception {
		// Credits 100 on the server; login then runs again, so me and the local record are taken
		// after the credit.
		Wallet.credit(server(), me.getId(), 100, "13800000000");
		me = login(phone, "driver");
		addCard();

		MyMoneyActivity money = Robolectric.buildActivity(MyMoneyActivity.class).setup().get();
		waitFor(() -> money.findViewById(R.id.list_layout).getVisibility() == View.VISIBLE);
		ListView cards = (ListView) money.findViewById(R.id.listView);
		cards.getAdapter().getView(0, null, cards).findViewById(R.id.tixian).performClick();
		WithDrawalActivity withdrawal = next(WithDrawalActivity.class);
		// The balance is shown as a double, hence 100.0.
		assertEquals("100.0", text(withdrawal, R.id.yu_money));
		((EditText) withdrawal.findViewById(R.id.money)).setText("12.5");
		withdrawal.findViewById(R.id.sure).performClick();
		WithdrawalValidationActivity validation = next(WithdrawalValidationActivity.class);
		type(validation, "123456");
		waitFor(validation::isFinishing);
		assertEquals("您的提现申请已提交", ShadowToast.getTextOfLatestToast());
		// 100 - 12.5 = 87.5, on both the server and the local record.
		assertEquals(87.5, server().users.get(me.getId()).balance, 0);
		assertEquals(87.5, local().getBalance(), 0);

		WithDrawLogActivity log = Robolectric.buildActivity(WithDrawLogActivity.class).setup().get();
		ListView logList = (ListView) log.findViewById(R.id.listView1);
		// The adapter is null until the first reply; one record plus the two extra rows gives 3.
		waitFor(() -> logList.getAdapter() != null && logList.getAdapter().getCount() == 1 + 2);
		View row = logList.getAdapter().getView(1, null, logList);
		assertEquals("尾号3445", text(row, R.id.card_num));
		assertEquals("12.5元", text(row, R.id.money));
		assertEquals("处理中", text(row, R.id.status));

		MoneyLogActivity bill = Robolectric.buildActivity(MoneyLogActivity.class).setup().get();
		ListView billList = (ListView) bill.findViewById(R.id.listView1);
		// Two bill entries, the 100 credit and the 12.5 withdrawal; newest first, so -12.5 is row
		// 1 and 100 is row 2.
		waitFor(() -> billList.getAdapter().getCount() == 2 + 2);
		assertEquals("-12.5元", text(billList.getAdapter().getView(1, null, billList), R.id.money));
		assertEquals("100元", text(billList.getAdapter().getView(2, null, billList), R.id.money));

		int cardId = ((CardBean.CardItem) cards.getAdapter().getItem(0)).getId();
		// This second withdrawal goes straight through HttpClient, so only a refresh can bring it
		// into the lists already open.
		post(job -> new HttpClient().withDraw(job, me.getId(), cardId, CARD, "张三", 10, Contant.WITHDRAW));
		pull(logList);
		waitFor(() -> logList.getAdapter().getCount() == 2 + 2);
		assertEquals("10元", text(logList.getAdapter().getView(1, null, logList), R.id.money));
		pull(billList);
		// Three bill entries now: -10, -12.5 and 100.
		waitFor(() -> billList.getAdapter().getCount() == 3 + 2);
		assertEquals("-10元", text(billList.getAdapter().getView(1, null, billList), R.id.money));
	}

	/** 三张卡时没有添加按钮；从滑出的菜单删掉一张后，添加按钮又出现 */
	@Test
	public void deletingOneOfThreeCardsShowsAddAgain() throws Exception {
		addCard();
		// Two numbers that differ from CARD only in the last digit make three cards together with
		// addCard's.
		for (String no : new String[] { "6222020200112233446", "6222020200112233447" }) {
			post(job -> new HttpClient().addCard(job, me.getId(), "张三", no, Contant.ADD_CARD));
		}
		MyMoneyActivity money = Robolectric.buildActivity(MyMoneyActivity.class).setup().get();
		waitFor(() -> money.findViewById(R.id.list_layout).getVisibility() == View.VISIBLE);
		// The add button is hidden while three cards are listed.
		assertEquals(View.GONE, money.findViewById(R.id.add_card_button).getVisibility());
		ListView cards = (ListView) money.findViewById(R.id.listView);
		// getView builds a row on its own, and the delete item inside it is clicked without any
		// swipe gesture.
		ViewGroup row = (ViewGroup) cards.getAdapter().getView(0, null, cards);
		((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick(); // 菜单里的“删除”
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, cards.getAdapter().getCount());
		// With two cards left, the add button shows again.
		assertEquals(View.VISIBLE, money.findViewById(R.id.add_card_button).getVisibility());
	}

	/** 交易记录加载第二页时连接失败；再点加载更多，取到的仍是第二页 */
	@Test
	public void moneyLogLoadMoreAfterAFailureGetsTheSamePage() throws Exception {
		// Eleven credits of 1 to 11; the first page holds 10, so the oldest, 1, is left for page
		// two.
		for (int i = 1; i <= 11; i++) {
			Wallet.credit(server(), me.getId(), i, "13800000000");
		}
		MoneyLogActivity bill = Robolectric.buildActivity(MoneyLogActivity.class).setup().get();
		ListView list = (ListView) bill.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter().getCount() == 10 + 2);
		answerOnce("rest/bill", null); // 这一次服务器出错（回复为空）
		bill.findViewById(R.id.load_more_view).performClick();
		// The failed load shows the connect_erro string as its toast.
		waitFor(() -> bill.getString(R.string.connect_erro).equals(ShadowToast.getTextOfLatestToast()));
		bill.findViewById(R.id.load_more_view).performClick();
		// If the failure had moved the page on, this click would ask for an empty third page and
		// the count would stay 12; reaching 13 shows page two was asked for again.
		waitFor(() -> list.getAdapter().getCount() == 11 + 2);
		// Row 11 is the eleventh record, the 1 yuan credit made first.
		assertEquals("1元", text(list.getAdapter().getView(11, null, list), R.id.money));
	}

	/** 只有小数点的金额不往下走；余额不够时不提现：显示服务器的原因，余额不变，也没有记录 */
	@Test
	public void withdrawMoreThanBalanceIsRefused() throws Exception {
		// No credit is made, so the balance stays 0.
		addCard();
		MyMoneyActivity money = Robolectric.buildActivity(MyMoneyActivity.class).setup().get();
		waitFor(() -> money.findViewById(R.id.list_layout).getVisibility() == View.VISIBLE);
		ListView cards = (ListView) money.findViewById(R.id.listView);
		cards.getAdapter().getView(0, null, cards).findViewById(R.id.tixian).performClick();
		WithDrawalActivity withdrawal = next(WithDrawalActivity.class);
		((EditText) withdrawal.findViewById(R.id.money)).setText(".");
		// A lone decimal point is refused on the page: the toast is there without waiting, and
		// nothing is started.
		withdrawal.findViewById(R.id.sure).performClick();
		assertEquals("请输入正确的提现金额", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(withdrawal).getNextStartedActivity());
		((EditText) withdrawal.findViewById(R.id.money)).setText("30");
		// 30 passes the page's check, so the refusal below comes from the server.
		withdrawal.findViewById(R.id.sure).performClick();
		WithdrawalValidationActivity validation = next(WithdrawalValidationActivity.class);
		type(validation, "123456");
		waitFor(() -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(validation.isFinishing());
		assertEquals(0.0, server().users.get(me.getId()).balance, 0);
		assertEquals(0.0, local().getBalance(), 0);
		// The withdrawal log, page 1 with 10 per page, has no entry.
		assertEquals(0, post(job -> new HttpClient().moneyLog(job, me.getId(), 1, 10, Contant.WITHDRAW_LOG))
				.getJSONObject("body").getJSONArray("result").length());
	}

	/** 微信提现：从可提现金额里扣；金额不是整数、超过可提现金额时显示原因，不扣 */
	@Test
	public void wechatWithdrawalLowersRefundAndIsRefusedPastIt() throws Exception {
		// refund is set directly on the server; login then runs again, so the app sees 50.
		server().users.get(me.getId()).refund = 50;
		me = login(phone, "driver");
		WithdrawalsActivity w = Robolectric.buildActivity(WithdrawalsActivity.class).setup().get();
		assertEquals("目前可提现50元", ((EditText) w.findViewById(R.id.money)).getHint().toString());
		((EditText) w.findViewById(R.id.wechat)).setText("wx_zhang");
		((EditText) w.findViewById(R.id.phone)).setText(phone);
		((EditText) w.findViewById(R.id.name)).setText("张三");

		((EditText) w.findViewById(R.id.money)).setText("12345678901"); // 多于 int 的位数
		// The toast is there without waiting, so this amount is refused on the page.
		w.findViewById(R.id.sure).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_set).performClick();
		assertEquals("提现金额有误", ShadowToast.getTextOfLatestToast());

		((EditText) w.findViewById(R.id.money)).setText("60");
		w.findViewById(R.id.sure).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_set).performClick();
		// 60 is over the 50 available; the server refuses it, and refund stays 50.
		waitFor(() -> "可提现金额不足".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(50, server().users.get(me.getId()).refund);

		((EditText) w.findViewById(R.id.money)).setText("20");
		w.findViewById(R.id.sure).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_set).performClick();
		waitFor(w::isFinishing);
		assertEquals("提现申请已提交", ShadowToast.getTextOfLatestToast());
		// 50 - 20 = 30.
		assertEquals(30, server().users.get(me.getId()).refund);
	}

	/** 下拉刷新列表，等回复到了、头部收起 */
	private static void pull(ListView list) throws Exception {
		// All events share one timestamp; the finger goes down at y 0 and moves 3000 pixels down
		// before lifting.
		long t = android.os.SystemClock.uptimeMillis();
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 0, 0));
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 10, 3000, 0));
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 10, 3000, 0));
		View progress = list.findViewById(R.id.head_progressBar);
		// The header progress bar must show right after the release, then hide once the reply has
		// come.
		assertEquals(View.VISIBLE, progress.getVisibility());
		waitFor(() -> progress.getVisibility() == View.GONE);
	}

	/** 设好提现密码、加一张卡（经应用自己的 HttpClient），本地也记下密码 */
	private void addCard() throws Exception {
		// A result of 0 in head is taken as success; asserting it stops the test at once if this
		// setup fails.
		assertEquals(0, post(job -> new HttpClient().setPassword(job, me.getId(), "123456", Contant.SET_PASSWORD))
				.getJSONObject("head").getInt("result"));
		// The local record is set too, so the app's copy matches the server's.
		PeerDBHelper.getInstance(RuntimeEnvironment.getApplication()).updateBankpsd("123456");
		assertEquals(0, post(job -> new HttpClient().addCard(job, me.getId(), "张三", CARD, Contant.ADD_CARD))
				.getJSONObject("head").getInt("result"));
	}

	private static UserInfo local() {
		return PeerDBHelper.getInstance(RuntimeEnvironment.getApplication()).selectUserInfo();
	}
}
