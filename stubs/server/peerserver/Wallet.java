/*
 * Stand-in (part of the replacement for the app's servers): the wallet. HTTP rest/card_psd and
 * rest/card_checkPsd (the withdrawal password, kept on the user), rest/card_list, rest/card_save,
 * rest/card_delete (withdrawal cards), rest/withdraw (to a card: checks and lowers the balance, writes a
 * withdrawal record and a bill movement), rest/refund (the WeChat withdrawal: checks and lowers the user's
 * refund; success is head.result 1, as WithdrawalsActivity reads it), rest/withdraw_list and rest/bill (pages,
 * newest first). Money enters a balance only through credit(), which other areas (or a test) call.
 */
package peerserver;

import static peerserver.PeerServer.map;
import static peerserver.PeerServer.ok;
import static peerserver.PeerServer.reply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class Wallet {

	/** Most cards one user may keep (MyMoneyActivity hides its add button at 3). */
	static final int MAX_CARDS = 3;

	static class Card {
		int id;
		int userId;
		String cardNo;
		String name;
	}

	/** One movement of a balance, in the keys MoneyBean.MoneyItem reads (phone: the other side). */
	static class Bill {
		int userId;
		String phone;
		long create_date;
		BigDecimal amount;
	}

	/** One card withdrawal, in the keys WithdrawLogBean reads; audit 0 processing, 1 paid, 2 rejected. */
	static class Withdraw {
		int userId;
		String cardNo;
		long create_date;
		BigDecimal amount;
		int audit;
	}

	/** One WeChat withdrawal (refund), as sent. */
	static class Refund {
		int userId;
		String wx, name, phone;
		int money;
		long time;
	}

	private static final Map<PeerServer, Wallet> WALLETS = new ConcurrentHashMap<PeerServer, Wallet>();

	private final PeerServer s;
	private final AtomicInteger cardIds = new AtomicInteger();
	private final Map<Integer, Card> cards = new ConcurrentHashMap<Integer, Card>();
	private final List<Bill> bills = new CopyOnWriteArrayList<Bill>();
	private final List<Withdraw> withdraws = new CopyOnWriteArrayList<Withdraw>();
	final List<Refund> refunds = new CopyOnWriteArrayList<Refund>();

	private Wallet(PeerServer s) {
		this.s = s;
	}

	/** Adds amount to the user's balance (a negative amount takes it away) and writes the movement. */
	public static void credit(PeerServer s, int userId, double amount, String phone) {
		Users.User u = s.users.get(userId);
		if (u == null) {
			return;
		}
		BigDecimal a = BigDecimal.valueOf(amount);
		synchronized (u) {
			u.balance = BigDecimal.valueOf(u.balance).add(a).doubleValue();
		}
		WALLETS.get(s).bill(userId, phone, a);
	}

	private void bill(int userId, String phone, BigDecimal amount) {
		Bill b = new Bill();
		b.userId = userId;
		b.phone = phone;
		b.create_date = System.currentTimeMillis();
		b.amount = amount;
		bills.add(0, b);
	}

	static void install(PeerServer s) {
		Wallet w = new Wallet(s);
		WALLETS.put(s, w);
		s.route("rest/card_psd", p -> {
			Users.User u = s.users.get(Users.num(p.get("userId")));
			String psd = p.get("psd");
			if (u == null) {
				return reply(1, "用户不存在", map());
			}
			if (psd == null || !psd.matches("\\d{6}")) {
				return reply(1, "请输入6位数字密码", map());
			}
			synchronized (u) {
				u.bankpsd = psd;
			}
			return ok(map());
		});
		s.route("rest/card_checkPsd", p -> {
			Users.User u = s.users.get(Users.num(p.get("userId")));
			if (u == null) {
				return reply(1, "用户不存在", map());
			}
			synchronized (u) {
				if (u.bankpsd == null) {
					return reply(1, "尚未设置提现密码", map());
				}
				if (!u.bankpsd.equals(p.get("psd"))) {
					return reply(1, "密码错误", map());
				}
			}
			return ok(map());
		});
		s.route("rest/card_list", p -> {
			int userId = Users.num(p.get("userId"));
			List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
			for (Card c : w.cards(userId)) {
				result.add(map("id", c.id, "cardNo", c.cardNo, "name", c.name));
			}
			return ok(map("result", result));
		});
		s.route("rest/card_save", p -> {
			int userId = Users.num(p.get("userId"));
			String cardNo = p.get("cardNo");
			String name = p.get("name");
			if (s.users.get(userId) == null) {
				return reply(1, "用户不存在", map());
			}
			if (cardNo == null || !cardNo.matches("\\d{12,19}")) {
				return reply(1, "银行卡号有误", map());
			}
			if (name == null || name.trim().isEmpty()) {
				return reply(1, "请填写持卡人姓名", map());
			}
			synchronized (w) {
				List<Card> mine = w.cards(userId);
				if (mine.size() >= MAX_CARDS) {
					return reply(1, "最多添加" + MAX_CARDS + "张银行卡", map());
				}
				for (Card c : mine) {
					if (c.cardNo.equals(cardNo)) {
						return reply(1, "该银行卡已添加", map());
					}
				}
				Card c = new Card();
				c.id = w.cardIds.incrementAndGet();
				c.userId = userId;
				c.cardNo = cardNo;
				c.name = name.trim();
				w.cards.put(c.id, c);
				return ok(map("id", c.id));
			}
		});
		s.route("rest/card_delete", p -> {
			Card c = w.cards.remove(Users.num(p.get("cardId")));
			return c == null ? reply(1, "银行卡不存在", map()) : ok(map());
		});
		s.route("rest/withdraw", p -> {
			int userId = Users.num(p.get("userId"));
			Users.User u = s.users.get(userId);
			Card c = w.cards.get(Users.num(p.get("cardId")));
			BigDecimal amount = money(p.get("amount"));
			if (u == null) {
				return reply(1, "用户不存在", map());
			}
			if (c == null || c.userId != userId) {
				return reply(1, "银行卡不存在", map());
			}
			if (amount == null || amount.signum() <= 0) {
				return reply(1, "提现金额有误", map());
			}
			synchronized (u) {
				BigDecimal balance = BigDecimal.valueOf(u.balance);
				if (amount.compareTo(balance) > 0) {
					return reply(1, "余额不足", map());
				}
				u.balance = balance.subtract(amount).doubleValue();
			}
			Withdraw d = new Withdraw();
			d.userId = userId;
			d.cardNo = c.cardNo;
			d.create_date = System.currentTimeMillis();
			d.amount = amount;
			w.withdraws.add(0, d);
			w.bill(userId, c.cardNo, amount.negate());
			return ok(map("balance", u.balance));
		});
		s.route("rest/withdraw_list", p -> {
			int userId = Users.num(p.get("userId"));
			List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
			for (Withdraw d : w.withdraws) {
				if (d.userId == userId) {
					all.add(map("cardNo", d.cardNo, "create_date", String.valueOf(d.create_date), "amount",
							d.amount.stripTrailingZeros().toPlainString(), "audit", d.audit));
				}
			}
			return ok(page(all, p));
		});
		s.route("rest/bill", p -> {
			int userId = Users.num(p.get("userId"));
			List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
			for (Bill b : w.bills) {
				if (b.userId == userId) {
					all.add(map("phone", b.phone, "create_date", b.create_date, "amount", number(b.amount)));
				}
			}
			return ok(page(all, p));
		});
		s.route("rest/refund", p -> {
			Users.User u = s.users.get(Users.num(p.get("userId")));
			int money = Users.num(p.get("money"));
			if (u == null) {
				return reply(2, "用户不存在", map());
			}
			if (money <= 0) {
				return reply(2, "提现金额有误", map());
			}
			synchronized (u) {
				if (money > u.refund) {
					return reply(2, "可提现金额不足", map());
				}
				u.refund -= money;
			}
			Refund r = new Refund();
			r.userId = u.id;
			r.wx = p.get("wx");
			r.name = p.get("name");
			r.phone = p.get("phone");
			r.money = money;
			r.time = System.currentTimeMillis();
			w.refunds.add(r);
			return reply(1, "", map("refund", u.refund));
		});
	}

	private List<Card> cards(int userId) {
		List<Card> mine = new ArrayList<Card>();
		for (Card c : cards.values()) {
			if (c.userId == userId) {
				mine.add(c);
			}
		}
		mine.sort((a, b) -> Integer.compare(a.id, b.id));
		return mine;
	}

	/** One page of rows by pageNo/pageSize (pageSize 10 when not sent): {totalPage, result}. */
	static Map<String, Object> page(List<?> all, Map<String, String> p) {
		int size = Users.num(p.get("pageSize"));
		if (size <= 0) {
			size = 10;
		}
		int no = Math.max(1, Users.num(p.get("pageNo")));
		int totalPage = Math.max(1, (all.size() + size - 1) / size);
		int from = Math.min(all.size(), (no - 1) * size);
		return map("totalPage", totalPage, "totalCount", all.size(), "result",
				new ArrayList<Object>(all.subList(from, Math.min(all.size(), from + size))));
	}

	/** The amount as a JSON number: whole amounts without a fraction (MoneyBean reads a long). */
	static Number number(BigDecimal a) {
		return a.signum() == 0 || a.stripTrailingZeros().scale() <= 0 ? (Number) a.longValue() : (Number) a.doubleValue();
	}

	static BigDecimal money(String v) {
		try {
			return new BigDecimal(v.trim());
		} catch (Exception e) {
			return null;
		}
	}
}
