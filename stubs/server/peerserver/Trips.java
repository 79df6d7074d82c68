/*
 * Stand-in (part of the replacement for the app's servers): the real-time trips over the socket, the shake's
 * frequent addresses, the safety numbers and the lottery.
 *
 * Socket: 17 shake publish (the start comes from the app, the end is the user's enabled frequent address that
 * lies farthest from the start); a passenger is matched with a driver whose trip goes the same way (same start
 * city, starts within NEAR_START metres, directions within SAME_WAY degrees, seats left), at once or by the
 * search that runs every SWEEP seconds. Frames out: 7 the answer to 17, 20 a passenger matched later, 19 and 15
 * the trip state asked for after a login, 15 also to the driver when the car changes, 8 a passenger joined the
 * driver, 10 the driver agreed, 9 a passenger left a car, 12 finished, 13 cancelled, 14 reported (kicked),
 * 11 the car is full, 16 the driver's position, 3 positions of the other side for the main map, 21 trip over
 * (its waiting time ran out). A refusal is {result 1, method, errmsg}.
 * HTTP: rest/waitTime, rest/sendMessage (the safety SMS is not sent, it is logged), rest/location_save/list/
 * enable/delete, rest/safeNo_save/enable/delete, rest/lottery, rest/myLottery, rest/myReferralLottery.
 * A finished trip earns each side one lottery chance; tickets are for the next 七星彩 draw (Tue, Fri, Sun
 * 20:30), whose number this stand-in draws itself once the draw time has passed.
 */
package peerserver;

import static peerserver.PeerServer.map;
import static peerserver.PeerServer.ok;
import static peerserver.PeerServer.reply;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Trips {

	/** A passenger and a driver start at most this far apart (metres). */
	static final double NEAR_START = 3000;
	/** Their directions differ by at most this many degrees. */
	static final double SAME_WAY = 45;
	/** Seats a car offers. */
	static final int SEATS = 4;
	/** At most this many frequent addresses and safety numbers per user (Rock and SafeNum hide "add"). */
	static final int MAX_ENTRIES = 3;
	static final int LOTTERY_PAGE = 10;
	/** Seconds between two searches for the passengers still waiting. */
	static final int SWEEP = 3;

	/** A frequent address (RockBean.RockItem). */
	static class Place {
		int id;
		int userId;
		String endName, endCity, tab;
		double endLat, endLng;
		boolean enabled;
	}

	/** One side's trip. status: WAITING, MATCHED, AGREED, or over. */
	static class Trip {
		int id;
		int userId;
		String role;
		double startLat, startLng, endLat, endLng;
		String startName, startCity, endName;
		int seat = 1;
		int status;
		/** Minutes to go on searching, counted from waitFrom; 0 = no limit set. */
		int waitTime;
		long waitFrom;
		long created = System.currentTimeMillis();
		Group group;
		int groupTripId;
		/** Drivers this passenger left or was removed from: not matched with again. */
		final Set<Integer> leftDrivers = new HashSet<Integer>();
		String reason;
	}

	static final int WAITING = 3, MATCHED = 1, AGREED = 2, OVER = 0;

	/** A driver's car and the passengers in it. */
	static class Group {
		int id;
		Trip driver;
		final List<Trip> passengers = new ArrayList<Trip>();

		int seats() {
			int n = 0;
			for (Trip p : passengers) {
				n += p.seat;
			}
			return n;
		}
	}

	/** A lottery ticket (TheillBean.TheillItem). */
	static class Ticket {
		int userId;
		String lottery;
		String period;
		long drawAt;
		long time = System.currentTimeMillis();
	}

	private static final Map<PeerServer, Trips> ALL = new ConcurrentHashMap<PeerServer, Trips>();

	final PeerServer s;
	private final AtomicInteger ids = new AtomicInteger();
	private final SecureRandom random = new SecureRandom();
	final Map<Integer, Place> places = new LinkedHashMap<Integer, Place>();
	final Map<Integer, Trip> trips = new LinkedHashMap<Integer, Trip>();
	final List<Ticket> tickets = new ArrayList<Ticket>();
	/** The drawn number of each period, once its draw time has passed. */
	final Map<String, String> drawn = new LinkedHashMap<String, String>();
	/** Safety messages as they would have been sent. */
	final List<String> messages = new ArrayList<String>();

	Trips(PeerServer s) {
		this.s = s;
	}

	/** The trips store of a running server. */
	public static Trips of(PeerServer s) {
		return ALL.get(s);
	}

	/** The user's trip that is not over, or null. */
	public synchronized Trip openTrip(int userId) {
		for (Trip t : trips.values()) {
			if (t.userId == userId && t.status != OVER) {
				return t;
			}
		}
		return null;
	}

	static void install(PeerServer s) {
		Trips t = new Trips(s);
		ALL.put(s, t);
		s.method("17", (c, m) -> t.publish(c, m));
		s.method("15", (c, m) -> t.state(c, m, "15"));
		s.method("19", (c, m) -> t.state(c, m, "19"));
		s.method("10", (c, m) -> t.agree(c, m));
		s.method("9", (c, m) -> t.remove(c, m));
		s.method("12", (c, m) -> t.finish(c, m));
		s.method("13", (c, m) -> t.cancel(c, m));
		s.method("22", (c, m) -> t.report(c, m));
		s.route("rest/waitTime", p -> t.waitTime(p));
		s.route("rest/sendMessage", p -> t.sendMessage(p));
		s.route("rest/location_save", p -> t.placeSave(p));
		s.route("rest/location_list", p -> t.placeList(p));
		s.route("rest/location_enable", p -> t.placeEnable(p));
		s.route("rest/location_delete", p -> t.placeDelete(p));
		s.route("rest/safeNo_save", p -> t.safeSave(p));
		s.route("rest/safeNo_enable", p -> t.safeEnable(p));
		s.route("rest/safeNo_delete", p -> t.safeDelete(p));
		s.route("rest/lottery", p -> t.lottery(p));
		s.route("rest/myLottery", p -> t.lotteryList(p, false));
		s.route("rest/myReferralLottery", p -> t.lotteryList(p, true));
		ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread th = new Thread(r, "peerserver-trips");
			th.setDaemon(true);
			return th;
		});
		timer.scheduleWithFixedDelay(t::sweep, SWEEP, SWEEP, TimeUnit.SECONDS);
	}

	// ---- socket ----

	synchronized void publish(PeerServer.Conn c, JsonObject m) {
		Users.User u = s.users.get(integer(m, "userId"));
		if (u == null) {
			c.send(error("17", "用户不存在，请重新登录"));
			return;
		}
		if (openTrip(u.id) != null) {
			c.send(error("17", "您已有进行中的出行信息，请先取消"));
			return;
		}
		double lat = dbl(m, "startLat"), lng = dbl(m, "startLng");
		Place end = null;
		for (Place p : places.values()) {
			if (p.userId == u.id && p.enabled
					&& (end == null || distance(lat, lng, p.endLat, p.endLng) > distance(lat, lng, end.endLat, end.endLng))) {
				end = p;
			}
		}
		if (end == null) {
			c.send(error("17", "请先添加并开启常用地点"));
			return;
		}
		Trip t = new Trip();
		t.id = ids.incrementAndGet();
		t.userId = u.id;
		t.role = "driver".equals(u.type) ? "driver" : "passenger";
		t.startLat = lat;
		t.startLng = lng;
		t.startName = Users.str(m, "startName");
		t.startCity = Users.str(m, "startCity");
		t.endLat = end.endLat;
		t.endLng = end.endLng;
		t.endName = end.endName;
		t.status = WAITING;
		trips.put(t.id, t);
		synchronized (u) {
			u.status = WAITING;
			u.lat = lat;
			u.lng = lng;
		}
		PeerServer.log("trip " + t.id + " " + t.role + " " + u.id + ": " + t.startName + " -> " + t.endName);
		if ("driver".equals(t.role)) {
			Group g = new Group();
			g.id = ids.incrementAndGet();
			g.driver = t;
			t.group = g;
			List<Trip> joined = new ArrayList<Trip>();
			for (Trip p : new ArrayList<Trip>(trips.values())) {
				if (p.status == WAITING && "passenger".equals(p.role) && fits(p, g)) {
					join(p, g);
					joined.add(p);
				}
			}
			c.send(frame("7", bean(g, u.id)));
			for (Trip p : joined) {
				s.push(p.userId, frame("20", bean(g, p.userId)));
			}
		} else {
			Group best = find(t);
			if (best != null) {
				join(t, best);
				c.send(frame("7", bean(best, u.id)));
				toDriver(best, "8");
			} else {
				c.send(frame("7", bean(t)));
			}
		}
		if (t.group == null || t.group.passengers.isEmpty()) {
			List<Object> around = new ArrayList<Object>();
			for (Trip o : trips.values()) {
				if (o.status != OVER && !o.role.equals(t.role) && t.startCity != null && t.startCity.equals(o.startCity)) {
					around.add(map("lat", o.startLat, "lng", o.startLng));
				}
			}
			if (!around.isEmpty()) {
				c.send(map("result", 0, "method", "3", "data", around));
			}
		}
	}

	synchronized void state(PeerServer.Conn c, JsonObject m, String method) {
		int userId = integer(m, "userId");
		Trip t = openTrip(userId);
		if (t == null) {
			c.send(map("result", 0, "method", "21"));
		} else if (t.group == null) {
			c.send(frame(method, bean(t)));
		} else {
			c.send(frame(method, bean(t.group, userId)));
		}
	}

	synchronized void agree(PeerServer.Conn c, JsonObject m) {
		Trip d = trips.get(integer(m, "tripId"));
		if (d == null || d.status == OVER || d.group == null || d.userId != integer(m, "userId")) {
			c.send(error("10", "行程已结束"));
			return;
		}
		if (d.group.passengers.isEmpty()) {
			c.send(error("10", "还没有乘客"));
			return;
		}
		d.status = AGREED;
		status(d.userId, AGREED);
		for (Trip p : d.group.passengers) {
			if (p.status == MATCHED) {
				p.status = AGREED;
				status(p.userId, AGREED);
				s.push(p.userId, map("result", 0, "method", "10"));
				s.push(p.userId, map("result", 0, "method", "16", "data", map("lat", d.startLat, "lng", d.startLng)));
			}
		}
		toDriver(d.group, "15");
	}

	synchronized void remove(PeerServer.Conn c, JsonObject m) {
		Trip d = trips.get(integer(m, "driverTrip"));
		Trip p = trips.get(integer(m, "userTrip"));
		if (d == null || p == null || p.group == null || p.group != d.group || p.status == OVER) {
			c.send(error("9", "该乘客已不在本次行程中"));
			return;
		}
		Group g = d.group;
		leave(p);
		p.leftDrivers.add(d.userId);
		p.status = WAITING;
		status(p.userId, WAITING);
		Map<String, Object> f = map("result", 0, "method", "9", "data", p.userId);
		if (integer(m, "type") != 2) {
			// 被车主移出（type 1）：乘客回到等待；自己换车（type 2）的乘客已在等待页
			s.push(p.userId, f);
		}
		s.push(d.userId, f);
		if (g.passengers.isEmpty() && d.status == AGREED) {
			d.status = MATCHED;
		}
	}

	synchronized void finish(PeerServer.Conn c, JsonObject m) {
		int userId = integer(m, "userId");
		Trip t = trip(m, userId);
		if (t == null || t.group == null) {
			c.send(error("12", "行程已结束"));
			return;
		}
		Group g = t.group;
		if ("driver".equals(t.role)) {
			for (Trip p : new ArrayList<Trip>(g.passengers)) {
				over(p, true);
				s.push(p.userId, map("result", 0, "method", "12", "data", userId, "errmsg", "本次行程已结束"));
			}
			over(t, true);
			c.send(map("result", 0, "method", "12", "data", userId, "errmsg", "本次行程已结束"));
		} else {
			leave(t);
			over(t, true);
			c.send(map("result", 0, "method", "12", "data", userId, "errmsg", "本次行程已结束"));
			toDriver(g, "15");
		}
	}

	synchronized void cancel(PeerServer.Conn c, JsonObject m) {
		int userId = integer(m, "userId");
		Trip t = trip(m, userId);
		Map<String, Object> f = map("result", 0, "method", "13", "data", userId);
		if (t == null) {
			// 没有进行中的行程：已无可取消
			c.send(f);
			return;
		}
		t.reason = Users.str(m, "content");
		Group g = t.group;
		if (g != null && "driver".equals(t.role)) {
			for (Trip p : new ArrayList<Trip>(g.passengers)) {
				over(p, false);
				s.push(p.userId, f);
			}
			over(t, false);
			c.send(f);
		} else {
			if (g != null) {
				leave(t);
				s.push(g.driver.userId, f);
			}
			over(t, false);
			c.send(f);
		}
	}

	synchronized void report(PeerServer.Conn c, JsonObject m) {
		String content = Users.str(m, "content");
		if (content == null || content.trim().isEmpty()) {
			c.send(error("22", "请填写原因"));
			return;
		}
		Trip d = trips.get(integer(m, "driverTrip"));
		Trip p = trips.get(integer(m, "userTrip"));
		if (d == null || p == null || p.group == null || p.group != d.group || p.status == OVER) {
			c.send(error("22", "该乘客已不在本次行程中"));
			return;
		}
		p.reason = content;
		PeerServer.log("report by " + Users.str(m, "type") + " on trip " + p.id + ": " + content);
		leave(p);
		over(p, false);
		if ("driver".equals(Users.str(m, "type"))) {
			s.push(p.userId, map("result", 0, "method", "14", "data", p.userId, "errmsg", "您已被车主移出本次行程"));
			s.push(d.userId, map("result", 0, "method", "9", "data", p.userId));
		} else {
			s.push(p.userId, map("result", 0, "method", "13", "data", p.userId));
			s.push(d.userId, map("result", 0, "method", "9", "data", p.userId));
		}
		if (d.group.passengers.isEmpty() && d.status == AGREED) {
			d.status = MATCHED;
		}
	}

	/**
	 * Goes on searching: a waiting passenger (e.g. one who changed car) is matched with a driver that fits (20 to
	 * the passenger, 8 to the driver); waiting trips whose waiting time ran out are over (21).
	 */
	synchronized void sweep() {
		long now = System.currentTimeMillis();
		for (Trip t : new ArrayList<Trip>(trips.values())) {
			if (t.status == WAITING && "passenger".equals(t.role)) {
				Group best = find(t);
				if (best != null) {
					join(t, best);
					s.push(t.userId, frame("20", bean(best, t.userId)));
					toDriver(best, "8");
					continue;
				}
			}
			if (t.status == WAITING && t.waitTime > 0 && now > t.waitFrom + t.waitTime * 60000L
					&& (t.group == null || t.group.passengers.isEmpty())) {
				over(t, false);
				s.push(t.userId, map("result", 0, "method", "21"));
			}
		}
	}

	// ---- matching ----

	/** The nearest driver's car that the passenger's trip fits, or null. */
	private Group find(Trip p) {
		Group best = null;
		for (Trip d : trips.values()) {
			if (d.status != OVER && "driver".equals(d.role) && d.group != null && fits(p, d.group)
					&& (best == null || distance(p, d) < distance(p, best.driver))) {
				best = d.group;
			}
		}
		return best;
	}

	private boolean fits(Trip p, Group g) {
		Trip d = g.driver;
		return p.startCity != null && p.startCity.equals(d.startCity) && !p.leftDrivers.contains(d.userId)
				&& g.seats() + p.seat <= SEATS && distance(p, d) <= NEAR_START
				&& angle(bearing(p), bearing(d)) <= SAME_WAY;
	}

	private void join(Trip p, Group g) {
		g.passengers.add(p);
		p.group = g;
		p.groupTripId = ids.incrementAndGet();
		p.status = MATCHED;
		status(p.userId, MATCHED);
		if (g.driver.status == WAITING) {
			g.driver.status = MATCHED;
			status(g.driver.userId, MATCHED);
		}
		if (g.seats() >= SEATS) {
			s.push(g.driver.userId, map("result", 0, "method", "11"));
		}
	}

	private void leave(Trip p) {
		if (p.group != null) {
			p.group.passengers.remove(p);
		}
		p.group = null;
		p.groupTripId = 0;
	}

	/** Ends a trip; a finished one goes to the trip log and earns a lottery chance. */
	private void over(Trip t, boolean finished) {
		t.status = OVER;
		status(t.userId, OVER);
		if (finished) {
			Users.User u = s.users.get(t.userId);
			if (u != null) {
				synchronized (u) {
					u.lotteryCount++;
				}
			}
			Bookings.recordTrip(t.userId, t.id, t.role, t.startName, t.endName);
			PeerServer.log("trip " + t.id + " finished: " + t.startName + " -> " + t.endName);
		}
	}

	private void toDriver(Group g, String method) {
		s.push(g.driver.userId, frame(method, bean(g, g.driver.userId)));
	}

	private void status(int userId, int status) {
		Users.User u = s.users.get(userId);
		if (u != null) {
			synchronized (u) {
				u.status = status;
			}
		}
	}

	// ---- frames ----

	private static Map<String, Object> frame(String method, Object data) {
		return map("result", 0, "method", method, "data", data);
	}

	private static Map<String, Object> error(String method, String errmsg) {
		return map("result", 1, "method", method, "errmsg", errmsg);
	}

	/** SearchCarBean of a car, seen by one user: a passenger finds their own entry first. */
	private Map<String, Object> bean(Group g, int forUser) {
		Trip d = g.driver;
		Users.User du = s.users.get(d.userId);
		Map<String, Object> driver = map("driverId", d.userId, "tripId", d.id, "groupId", g.id, "lat", d.startLat,
				"lng", d.startLng, "endName", d.endName, "carNo", du == null ? null : du.carNo, "phone", phone(d.userId));
		List<Object> list = new ArrayList<Object>();
		for (Trip p : g.passengers) {
			if (p.userId == forUser) {
				list.add(0, entry(p, true));
			} else {
				list.add(entry(p, false));
			}
		}
		return map("driver", driver, "passengers", list);
	}

	/** SearchCarBean of a passenger still waiting: no driver yet. */
	private Map<String, Object> bean(Trip p) {
		List<Object> list = new ArrayList<Object>();
		list.add(entry(p, true));
		return map("driver", map(), "passengers", list);
	}

	private Map<String, Object> entry(Trip p, boolean own) {
		return map("userId", p.userId, "tripId", p.id, "groupId", p.group == null ? 0 : p.group.id, "groupTripId",
				p.groupTripId, "seat", p.seat, "cost", -1, "status", p.status == WAITING ? 0 : p.status, "phone",
				phone(p.userId), "paStart", p.startName, "paEnd", p.endName, "startLat", p.startLat, "startLng",
				p.startLng, "waitTime", own ? Integer.valueOf(p.waitTime) : null);
	}

	private String phone(int userId) {
		Users.User u = s.users.get(userId);
		return u == null ? null : u.username;
	}

	/** The trip the frame names by tripId when it is the user's and not over, else the user's open trip. */
	private Trip trip(JsonObject m, int userId) {
		Trip t = trips.get(integer(m, "tripId"));
		return t != null && t.userId == userId && t.status != OVER ? t : openTrip(userId);
	}

	// ---- HTTP ----

	synchronized Object waitTime(Map<String, String> p) {
		Trip t = trips.get(Users.num(p.get("tripId")));
		int time = Users.num(p.get("time"));
		if (t == null || t.status == OVER || time <= 0) {
			return reply(1, "行程不存在或已结束", map());
		}
		t.waitTime = time;
		t.waitFrom = System.currentTimeMillis();
		return ok(map());
	}

	synchronized Object sendMessage(Map<String, String> p) {
		Users.User u = s.users.get(Users.num(p.get("userId")));
		Users.Safe to = null;
		if (u != null) {
			for (Users.Safe safe : u.safe) {
				if (safe.enabled) {
					to = safe;
				}
			}
		}
		if (to == null) {
			return reply(1, "请先设置安全号码", map());
		}
		String text = "【同行】" + u.username + "正在乘坐车牌号为" + p.get("carNo") + "的车辆前往" + p.get("endName") + "（行程"
				+ p.get("groupTripId") + "）";
		messages.add(to.phone + " " + text);
		PeerServer.log("safety SMS (not sent) to " + to.phone + ": " + text);
		return ok(map());
	}

	synchronized Object placeSave(Map<String, String> p) {
		int userId = Users.num(p.get("userId"));
		if (s.users.get(userId) == null) {
			return reply(1, "用户不存在", map());
		}
		String name = p.get("endName");
		if (name == null || name.isEmpty() || p.get("tab") == null || p.get("tab").trim().isEmpty()) {
			return reply(1, "请填写地点和备注", map());
		}
		if (placesOf(userId).size() >= MAX_ENTRIES) {
			return reply(1, "最多添加" + MAX_ENTRIES + "个常用地点", map());
		}
		Place pl = new Place();
		pl.id = ids.incrementAndGet();
		pl.userId = userId;
		pl.endName = name;
		pl.endCity = p.get("endCity");
		pl.endLat = dbl(p.get("endLat"));
		pl.endLng = dbl(p.get("endLng"));
		pl.tab = p.get("tab");
		pl.enabled = true;
		places.put(pl.id, pl);
		return ok(map("id", pl.id));
	}

	synchronized Object placeList(Map<String, String> p) {
		List<Object> list = new ArrayList<Object>();
		for (Place pl : placesOf(Users.num(p.get("userId")))) {
			list.add(map("id", pl.id, "endName", pl.endName, "tab", pl.tab, "enabled", pl.enabled));
		}
		return ok(map("result", list));
	}

	synchronized Object placeEnable(Map<String, String> p) {
		Place pl = places.get(Users.num(p.get("locationId")));
		if (pl == null) {
			return reply(1, "地点不存在", map());
		}
		pl.enabled = "true".equals(p.get("enabled"));
		return ok(map());
	}

	synchronized Object placeDelete(Map<String, String> p) {
		return places.remove(Users.num(p.get("locationId"))) == null ? reply(1, "地点不存在", map()) : ok(map());
	}

	private List<Place> placesOf(int userId) {
		List<Place> list = new ArrayList<Place>();
		for (Place pl : places.values()) {
			if (pl.userId == userId) {
				list.add(pl);
			}
		}
		return list;
	}

	Object safeSave(Map<String, String> p) {
		Users.User u = s.users.get(Users.num(p.get("userId")));
		String phone = p.get("phone");
		if (u == null || phone == null || !phone.matches("1[3-9]\\d{9}")) {
			return reply(1, "手机号码格式不正确", map());
		}
		synchronized (u) {
			boolean anyEnabled = false;
			for (Users.Safe safe : u.safe) {
				if (safe.phone.equals(phone)) {
					return reply(1, "该号码已经是你的安全号码", map());
				}
				anyEnabled |= safe.enabled;
			}
			if (u.safe.size() >= MAX_ENTRIES) {
				return reply(1, "最多添加" + MAX_ENTRIES + "个安全号码", map());
			}
			Users.Safe safe = new Users.Safe();
			safe.safeId = ids.incrementAndGet();
			safe.userId = u.id;
			safe.phone = phone;
			safe.tab = p.get("tab");
			safe.enabled = !anyEnabled;
			u.safe.add(safe);
			return ok(map("result", new ArrayList<Users.Safe>(u.safe)));
		}
	}

	Object safeEnable(Map<String, String> p) {
		Users.User u = s.users.get(Users.num(p.get("userId")));
		int id = Users.num(p.get("id"));
		if (u == null) {
			return reply(1, "用户不存在", map());
		}
		synchronized (u) {
			Users.Safe hit = null;
			for (Users.Safe safe : u.safe) {
				if (safe.safeId == id) {
					hit = safe;
				}
			}
			if (hit == null) {
				return reply(1, "号码不存在", map());
			}
			// 只保留一个启用的号码
			boolean on = "true".equals(p.get("enabled"));
			for (Users.Safe safe : u.safe) {
				safe.enabled = on && safe == hit;
			}
			return ok(map());
		}
	}

	Object safeDelete(Map<String, String> p) {
		int id = Users.num(p.get("safeId"));
		for (Users.User u : s.users.all()) {
			synchronized (u) {
				for (Users.Safe safe : u.safe) {
					if (safe.safeId == id) {
						u.safe.remove(safe);
						return ok(map());
					}
				}
			}
		}
		return reply(1, "号码不存在", map());
	}

	Object lottery(Map<String, String> p) {
		Users.User u = s.users.get(Users.num(p.get("userId")));
		if (u == null) {
			return map("sucess", 0, "message", "用户不存在");
		}
		synchronized (u) {
			if (u.lotteryCount <= 0) {
				return map("sucess", 0, "message", "您的抽奖机会已用完");
			}
			u.lotteryCount--;
		}
		Ticket t = new Ticket();
		t.userId = u.id;
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			b.append(random.nextInt(10));
		}
		t.lottery = b.toString();
		Calendar draw = nextDraw(Calendar.getInstance());
		t.drawAt = draw.getTimeInMillis();
		t.period = period(draw);
		synchronized (this) {
			tickets.add(t);
		}
		return map("sucess", 1, "lottery", t.lottery, "message", "抽奖成功");
	}

	/** My tickets, or those of the users I referred; newest first, LOTTERY_PAGE a page. */
	synchronized Object lotteryList(Map<String, String> p, boolean referred) {
		int userId = Users.num(p.get("userId"));
		int pageNo = Math.max(1, Users.num(p.get("pageNo")));
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		long now = System.currentTimeMillis();
		for (int i = tickets.size() - 1; i >= 0; i--) {
			Ticket t = tickets.get(i);
			Users.User owner = s.users.get(t.userId);
			if (referred ? owner != null && owner.referrerId == userId : t.userId == userId) {
				String qx = "";
				int win = 0;
				if (now >= t.drawAt) {
					if (!drawn.containsKey(t.period)) {
						StringBuilder b = new StringBuilder();
						for (int k = 0; k < 7; k++) {
							b.append(random.nextInt(10));
						}
						drawn.put(t.period, b.toString());
					}
					qx = t.period;
					win = drawn.get(t.period).equals(t.lottery) ? 1 : 0;
				}
				all.add(map("lottery", t.lottery, "qxPeriod", qx, "period", t.period, "win", win));
			}
		}
		int from = Math.min(all.size(), (pageNo - 1) * LOTTERY_PAGE);
		int to = Math.min(all.size(), from + LOTTERY_PAGE);
		return map("success", 1, "page", map("totalCount", all.size(), "results",
				new ArrayList<Map<String, Object>>(all.subList(from, to))));
	}

	/** The next 七星彩 draw (Tuesday, Friday, Sunday at 20:30) not before the given time. */
	static Calendar nextDraw(Calendar from) {
		Calendar c = (Calendar) from.clone();
		c.set(Calendar.HOUR_OF_DAY, 20);
		c.set(Calendar.MINUTE, 30);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		while (c.before(from) || !isDrawDay(c)) {
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		return c;
	}

	static boolean isDrawDay(Calendar c) {
		int d = c.get(Calendar.DAY_OF_WEEK);
		return d == Calendar.TUESDAY || d == Calendar.FRIDAY || d == Calendar.SUNDAY;
	}

	/** The period of a draw: two digits of the year, then the draw's number in that year (e.g. 25012). */
	static String period(Calendar draw) {
		Calendar c = (Calendar) draw.clone();
		c.set(Calendar.DAY_OF_YEAR, 1);
		int n = 0;
		while (c.get(Calendar.DAY_OF_YEAR) <= draw.get(Calendar.DAY_OF_YEAR) && c.get(Calendar.YEAR) == draw.get(Calendar.YEAR)) {
			if (isDrawDay(c)) {
				n++;
			}
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		return String.format("%02d%03d", draw.get(Calendar.YEAR) % 100, n);
	}

	// ---- geometry ----

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	private static double distance(Trip a, Trip b) {
		return distance(a.startLat, a.startLng, b.startLat, b.startLng);
	}

	/** The direction from a trip's start to its end, in degrees from north. */
	static double bearing(Trip t) {
		double f1 = Math.toRadians(t.startLat), f2 = Math.toRadians(t.endLat), dl = Math.toRadians(t.endLng - t.startLng);
		return Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(f2),
				Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl)));
	}

	static double angle(double a, double b) {
		double d = Math.abs(a - b) % 360;
		return d > 180 ? 360 - d : d;
	}

	private static int integer(JsonObject m, String k) {
		return Users.num(Users.str(m, k));
	}

	private static double dbl(JsonObject m, String k) {
		return dbl(Users.str(m, k));
	}

	private static double dbl(String v) {
		try {
			return Double.parseDouble(v.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
