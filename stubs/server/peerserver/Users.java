/*
 * Stand-in (part of the replacement for the app's servers): the users store and the user jobs. HTTP
 * rest/getCode1 (the SMS code is not sent: it is printed to the log and given back in body.result, where
 * LoginActivity reads it), rest/user_update, rest/feedBack, rest/version; socket 1 (login by code), 2 (login
 * by id), 5 (heartbeat), 6 (switch role), and 4 to a connection whose user logged in elsewhere.
 * Other areas find users through PeerServer.users and change a user's fields inside synchronized (user).
 */
package peerserver;

import static peerserver.PeerServer.map;
import static peerserver.PeerServer.ok;
import static peerserver.PeerServer.reply;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class Users {

	/** A safety number, in the keys UserInfo.parseFromJson reads from "result". */
	public static class Safe {
		public int safeId;
		public int userId;
		public boolean enabled;
		public String phone;
		public String tab;
	}

	/** One user. type is "passenger" or "driver"; status 1–2 a trip under way, 3 a trip waiting (BackService). */
	public static class User {
		public final int id;
		public final String username;
		public final long createDate = System.currentTimeMillis();
		public String type;
		public int status;
		/** 0 not a member; else paid (UserCenterActivity shows the VIP layout). */
		public int payWay;
		public double balance;
		public int refund;
		public int worth;
		public int lotteryCount;
		public String name, gender, age, idNo, signature, carNo, carBrand, carColor, licence;
		/** The withdrawal password; null until set. */
		public String bankpsd;
		public String bsgjaddr;
		public double lat, lng;
		public long modifyDate, lastLoginTime;
		public String clientId;
		/** The user whose phone number was given as referralCode at the first login; 0 when none. */
		public int referrerId;
		public final List<Safe> safe = new CopyOnWriteArrayList<Safe>();

		User(int id, String username, String type) {
			this.id = id;
			this.username = username;
			this.type = type;
		}
	}

	private final PeerServer s;
	private final Map<Integer, User> byId = new ConcurrentHashMap<Integer, User>();
	private final Map<String, User> byPhone = new ConcurrentHashMap<String, User>();
	/** The last SMS code given out, by phone number. */
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	private final AtomicInteger ids = new AtomicInteger();
	private final SecureRandom random = new SecureRandom();
	/** Feedback as sent: userId, contents, time. */
	final List<Map<String, Object>> feedback = new CopyOnWriteArrayList<Map<String, Object>>();

	Users(PeerServer s) {
		this.s = s;
	}

	public User get(int id) {
		return byId.get(id);
	}

	public User byPhone(String phone) {
		return phone == null ? null : byPhone.get(phone);
	}

	public Collection<User> all() {
		return new ArrayList<User>(byId.values());
	}

	/** The last SMS code given to this phone number (tests read it, as no SMS is sent). */
	public String code(String phone) {
		return codes.get(phone);
	}

	private synchronized User create(String phone, String type) {
		User u = byPhone.get(phone);
		if (u == null) {
			u = new User(ids.incrementAndGet(), phone, type);
			byId.put(u.id, u);
			byPhone.put(phone, u);
			log("new user " + u.id + " " + phone + " " + type);
		}
		return u;
	}

	/** The object that UserInfo.parseFromJson reads (socket 1 and 2's "data"). */
	public Map<String, Object> data(User u) {
		synchronized (u) {
			Map<String, Object> user = map("id", u.id, "username", u.username, "type", u.type, "status", u.status,
					"payWay", u.payWay, "balance", u.balance, "createDate", u.createDate, "modifyDate", u.modifyDate,
					"lastLoginTime", u.lastLoginTime, "isOnline", s.online.containsKey(u.id), "lat", u.lat, "lng", u.lng,
					"name", u.name, "gender", u.gender, "age", u.age, "idNo", u.idNo, "signature", u.signature,
					"carNo", u.carNo, "carBrand", u.carBrand, "carColor", u.carColor, "licence", u.licence,
					"bankpsd", u.bankpsd);
			return map("user", user, "bsgjaddr", u.bsgjaddr, "lotteryCount", u.lotteryCount, "refund", u.refund,
					"worth", u.worth, "result", new ArrayList<Safe>(u.safe));
		}
	}

	/** Binds the connection to the user; a connection the user had before hears method 4. */
	private void bind(PeerServer.Conn c, User u) {
		if (c.userId != 0 && c.userId != u.id) {
			s.online.remove(c.userId, c);
		}
		c.userId = u.id;
		PeerServer.Conn old = s.online.put(u.id, c);
		if (old != null && old != c) {
			old.send(map("result", 0, "method", "4"));
		}
	}

	static void install(PeerServer s) {
		Users us = s.users;
		s.route("rest/getCode1", p -> {
			String phone = p.get("username");
			if (phone == null || phone.isEmpty()) {
				return reply(1, "请输入手机号", map());
			}
			String code = String.format("%04d", us.random.nextInt(10000));
			us.codes.put(phone, code);
			log("SMS code for " + phone + ": " + code);
			return ok(map("result", code));
		});
		s.method("1", (c, m) -> {
			String phone = str(m, "username");
			String want = phone == null ? null : us.codes.get(phone);
			if (want == null || !want.equals(str(m, "code"))) {
				c.send(map("result", 1, "method", "1", "errmsg", "验证码错误"));
				return;
			}
			String type = "driver".equals(str(m, "type")) ? "driver" : "passenger";
			boolean first = us.byPhone(phone) == null;
			User u = us.create(phone, type);
			synchronized (u) {
				u.type = type;
				u.clientId = str(m, "clientId");
				u.lastLoginTime = System.currentTimeMillis();
				User referrer = us.byPhone(str(m, "referralCode"));
				if (first && referrer != null && referrer != u) {
					u.referrerId = referrer.id;
				}
			}
			us.bind(c, u);
			c.send(map("result", 0, "method", "1", "data", us.data(u)));
		});
		s.method("2", (c, m) -> {
			User u = us.get(m.has("userId") ? m.get("userId").getAsInt() : 0);
			if (u == null) {
				c.send(map("result", 1, "method", "2", "errmsg", "用户不存在，请重新登录"));
				return;
			}
			synchronized (u) {
				if (m.has("clientId")) {
					u.clientId = str(m, "clientId");
				}
				u.lastLoginTime = System.currentTimeMillis();
			}
			us.bind(c, u);
			c.send(map("result", 0, "method", "2", "data", us.data(u)));
		});
		s.method("5", (c, m) -> {
			if (c.userId == 0) {
				// 未登录的连接：让客户端用 id 登录（方法 2）
				c.send(map("result", 0, "method", "-1"));
			} else {
				c.send("ok");
			}
		});
		s.method("6", (c, m) -> {
			User u = us.get(m.has("userId") ? m.get("userId").getAsInt() : 0);
			String type = str(m, "type");
			if (u == null || !("driver".equals(type) || "passenger".equals(type))) {
				c.send(map("result", 1, "method", "6", "errmsg", "身份切换失败"));
				return;
			}
			synchronized (u) {
				u.type = type;
			}
			c.send(map("result", 0, "method", "6"));
		});
		s.route("rest/user_update", p -> {
			User u = us.get(num(p.get("id")));
			if (u == null) {
				return reply(1, "用户不存在", map());
			}
			synchronized (u) {
				if (p.containsKey("name")) u.name = p.get("name");
				if (p.containsKey("gender")) u.gender = p.get("gender");
				if (p.containsKey("age")) u.age = p.get("age");
				if (p.containsKey("idNo")) u.idNo = p.get("idNo");
				if (p.containsKey("signature")) u.signature = p.get("signature");
				if (p.containsKey("carNo")) u.carNo = p.get("carNo");
				if (p.containsKey("carBrand")) u.carBrand = p.get("carBrand");
				if (p.containsKey("carColor")) u.carColor = p.get("carColor");
				// UserCenterActivity hands licence to Tool.getImageForWith as it is: a whole URL
				if (p.containsKey("file")) u.licence = "http://127.0.0.1:" + s.httpPort() + "/tongxing" + p.get("file");
				u.modifyDate = System.currentTimeMillis();
				return ok(map("user", map("name", u.name, "gender", u.gender, "age", u.age, "idNo", u.idNo,
						"signature", u.signature, "carNo", u.carNo, "carBrand", u.carBrand, "color", u.carColor,
						"licence", u.licence)));
			}
		});
		s.route("rest/feedBack", p -> {
			String contents = p.get("Contents");
			if (contents == null || contents.trim().isEmpty()) {
				return reply(1, "反馈内容为空", map());
			}
			us.feedback.add(map("userId", num(p.get("UserId")), "contents", contents, "time", System.currentTimeMillis()));
			log("feedback from " + p.get("UserId") + ": " + contents);
			return ok(map());
		});
		s.route("rest/version", p -> {
			String latest = System.getProperty("peer.latest.version", "1.0");
			return ok(map("version", latest, "isNew", compare(latest, p.get("version")) > 0,
					"url", System.getProperty("peer.latest.url", "")));
		});
	}

	/** Compares dotted version numbers part by part ("1.10" > "1.9"); a missing or odd part counts 0. */
	static int compare(String a, String b) {
		String[] x = a == null ? new String[0] : a.split("\\.");
		String[] y = b == null ? new String[0] : b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	static int num(String v) {
		try {
			return Integer.parseInt(v.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static String str(JsonObject m, String k) {
		return m.has(k) && !m.get(k).isJsonNull() ? m.get(k).getAsString() : null;
	}

	private static void log(String t) {
		PeerServer.log(t);
	}
}
