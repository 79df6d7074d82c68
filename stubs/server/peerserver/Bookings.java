/*
 * Stand-in (part of the replacement for the app's servers): bookings (预约), their search and the trip log.
 * HTTP rest/appoint_save, appoint_mine, appoint_edit, appoint_delete, appoint_conclude, together,
 * appoint_search, newSearch, appoint/findById, trip_find, trip_delete. Lists answer under "body" as
 * {"result":[...],"totalPage":n} (BookingPeerLog / PeerLogBean); findById answers the booking under a
 * top-level "appint".
 * Other areas: find(id) gives a stored booking (orders); recordTrip(...) adds a finished trip to a user's
 * trip log (the real-time trip flow calls it once per user when a trip ends).
 */
package peerserver;

import static peerserver.PeerServer.map;
import static peerserver.PeerServer.ok;
import static peerserver.PeerServer.reply;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

public class Bookings {

	/** 起点、终点都在这个距离（米）以内才算同路 */
	static final double NEAR = 5000;
	/** newSearch 不带页大小，按这个分页 */
	static final int SEARCH_PAGE_SIZE = 10;

	/** 一条预约。role 为 "driver"（提供 seat 个座位）或 "passenger"（seat 人乘车）；cost -1 为面议。 */
	public static class Booking {
		public final int id;
		public final int userId;
		public final long createDate = System.currentTimeMillis();
		public String role;
		public String startName, startCity, endName, endCity;
		public double startLat, startLng, endLat, endLng;
		/** 周期出行的星期（"0" 周日 … "6" 周六，如 "135"），单次出行为空 */
		public String cycle;
		public String cycleDes;
		public long startTime;
		public int seat;
		public int cost;
		public String remark;
		/** 联系电话：代叫时填的号码，否则发布人的手机号 */
		public String phone;
		public boolean conclude;

		Booking(int id, int userId) {
			this.id = id;
			this.userId = userId;
		}

		boolean periodic() {
			return cycle != null && !cycle.isEmpty();
		}
	}

	/** 行程记录的一条：某个用户自己的一次行程 */
	public static class Trip {
		public final int tripId;
		public final int userId;
		public final String role, startName, endName;
		public final long createDate = System.currentTimeMillis();

		Trip(int tripId, int userId, String role, String startName, String endName) {
			this.tripId = tripId;
			this.userId = userId;
			this.role = role;
			this.startName = startName;
			this.endName = endName;
		}
	}

	private static final Map<Integer, Booking> bookings = new ConcurrentHashMap<Integer, Booking>();
	private static final AtomicInteger ids = new AtomicInteger();
	private static final List<Trip> trips = new CopyOnWriteArrayList<Trip>();

	/** The stored booking with this id, or null. */
	public static Booking find(int id) {
		return bookings.get(id);
	}

	/**
	 * Adds a finished trip to one user's trip log (trip_find lists it, trip_delete removes it by tripId).
	 * tripId is that user's own trip id; role "driver" or "passenger"; endName may be empty.
	 */
	public static void recordTrip(int userId, int tripId, String role, String startName, String endName) {
		trips.add(new Trip(tripId, userId, role, startName, endName));
	}

	static void install(PeerServer s) {
		s.route("rest/appoint_save", p -> {
			Users.User u = s.users.get(Users.num(p.get("userId")));
			if (u == null) {
				return reply(1, "用户不存在，请重新登录", map());
			}
			if (empty(p.get("startName")) || empty(p.get("endName"))) {
				return reply(1, "请选择出发地和目的地", map());
			}
			String role = p.get("role");
			if (!"driver".equals(role) && !"passenger".equals(role)) {
				return reply(1, "身份不正确", map());
			}
			long time = parseTime(p.get("time"));
			if (time == 0) {
				return reply(1, "请选择出发时间", map());
			}
			Booking b = new Booking(ids.incrementAndGet(), u.id);
			b.role = role;
			b.startName = p.get("startName");
			b.startCity = p.get("startCity");
			b.startLat = dbl(p.get("startLat"));
			b.startLng = dbl(p.get("startLng"));
			b.endName = p.get("endName");
			b.endCity = p.get("endCity");
			b.endLat = dbl(p.get("endLat"));
			b.endLng = dbl(p.get("endLng"));
			b.cycle = p.get("cycle") == null ? "" : p.get("cycle");
			b.cycleDes = b.periodic() ? p.get("cycleDes") : "";
			b.startTime = time;
			b.seat = Math.max(1, Users.num(p.get("seat")));
			b.cost = p.containsKey("cost") ? Users.num(p.get("cost")) : -1;
			b.remark = p.get("remark");
			b.phone = empty(p.get("phone")) ? u.username : p.get("phone");
			bookings.put(b.id, b);
			PeerServer.log("booking " + b.id + " by " + u.id + " " + role + " " + b.startName + " -> " + b.endName);
			return ok(map("appointId", b.id));
		});
		s.route("rest/appoint_mine", p -> {
			int userId = Users.num(p.get("userId"));
			List<Booking> mine = select(b -> b.userId == userId);
			mine.sort(Comparator.comparingLong((Booking b) -> b.createDate).thenComparingInt(b -> b.id).reversed());
			return ok(page(s, mine, Users.num(p.get("pageNo")), Users.num(p.get("pageSize"))));
		});
		s.route("rest/appoint_edit", p -> {
			Booking b = find(Users.num(p.get("appointId")));
			int seat = Users.num(p.get("seat"));
			if (b == null) {
				return reply(1, "预约不存在", map());
			}
			if (seat < 1 || seat > 4) {
				return reply(1, "座位数应为1到4", map());
			}
			b.seat = seat;
			return ok(map());
		});
		s.route("rest/appoint_delete", p -> {
			Booking b = bookings.remove(Users.num(p.get("appointId")));
			return b == null ? reply(1, "预约不存在", map()) : ok(map());
		});
		s.route("rest/appoint_conclude", p -> {
			Booking b = find(Users.num(p.get("appointId")));
			if (b == null) {
				return reply(1, "预约不存在", map());
			}
			b.conclude = true;
			return ok(map());
		});
		// 同行列表：与这条预约同路、同时出行的另一身份的预约
		s.route("rest/together", p -> {
			Booking mine = find(Users.num(p.get("tId")));
			if (mine == null) {
				return reply(1, "预约不存在", map());
			}
			List<Booking> found = select(b -> b.userId != mine.userId && open(b) && !b.role.equals(mine.role)
					&& near(b.startLat, b.startLng, mine.startLat, mine.startLng)
					&& near(b.endLat, b.endLng, mine.endLat, mine.endLng) && sameTime(b, mine));
			found.sort(Comparator.comparingDouble(b -> distance(b.startLat, b.startLng, mine.startLat, mine.startLng)
					+ distance(b.endLat, b.endLng, mine.endLat, mine.endLng)));
			return ok(page(s, found, Users.num(p.get("pageNo")), Users.num(p.get("pageSize"))));
		});
		// 搜索：出发城市里另一身份的预约，按终点关键字筛选，离当前位置近的在前
		s.route("rest/appoint_search", p -> {
			String city = p.get("startCity");
			String key = p.get("searchBy") == null ? "" : p.get("searchBy").trim();
			String other = other(p.get("role"));
			double lat = dbl(p.get("lat")), lng = dbl(p.get("lng"));
			List<Booking> found = select(b -> open(b) && (other == null || b.role.equals(other))
					&& (empty(city) || sameCity(city, b.startCity))
					&& (key.isEmpty() || contains(b.endName, key) || contains(b.endCity, key)));
			found.sort(Comparator.comparingDouble(b -> distance(lat, lng, b.startLat, b.startLng)));
			return ok(page(s, found, Users.num(p.get("pageNo")), Users.num(p.get("pageSize"))));
		});
		// 高级搜索：起点、终点都相近，出发日期相同（周期出行含那天是星期几）
		s.route("rest/newSearch", p -> {
			double sLat = dbl(p.get("startLat")), sLng = dbl(p.get("startLng"));
			double eLat = dbl(p.get("endLat")), eLng = dbl(p.get("endLng"));
			String other = other(p.get("role"));
			long day = parseDay(p.get("startDate"));
			List<Booking> found = select(b -> open(b) && (other == null || b.role.equals(other))
					&& near(b.startLat, b.startLng, sLat, sLng) && near(b.endLat, b.endLng, eLat, eLng)
					&& (day == 0 || onDay(b, day)));
			found.sort(Comparator.comparingDouble(b -> distance(b.startLat, b.startLng, sLat, sLng)
					+ distance(b.endLat, b.endLng, eLat, eLng)));
			return ok(page(s, found, Users.num(p.get("pageNo")), SEARCH_PAGE_SIZE));
		});
		s.route("rest/appoint/findById", p -> {
			Booking b = find(Users.num(p.get("id")));
			if (b == null) {
				return reply(1, "预约不存在", map());
			}
			return map("head", map("result", 0, "errmsg", ""), "appint", item(s, b));
		});
		s.route("rest/trip_find", p -> {
			int userId = Users.num(p.get("userId"));
			List<Trip> mine = new ArrayList<Trip>();
			for (Trip t : trips) {
				if (t.userId == userId) {
					mine.add(0, t);
				}
			}
			int size = pageSize(Users.num(p.get("pageSize")));
			int pageNo = Math.max(1, Users.num(p.get("pageNo")));
			List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
			for (int i = (pageNo - 1) * size; i < Math.min(mine.size(), pageNo * size); i++) {
				Trip t = mine.get(i);
				result.add(map("tripId", t.tripId, "create_date", t.createDate, "role", t.role, "startName", t.startName,
						"endName", t.endName));
			}
			return ok(map("result", result, "totalPage", (mine.size() + size - 1) / size));
		});
		s.route("rest/trip_delete", p -> {
			int tripId = Users.num(p.get("tripId"));
			for (Trip t : trips) {
				if (t.tripId == tripId) {
					trips.remove(t);
					return ok(map());
				}
			}
			return reply(1, "行程不存在", map());
		});
	}

	private static List<Booking> select(Predicate<Booking> which) {
		List<Booking> out = new ArrayList<Booking>();
		for (Booking b : bookings.values()) {
			if (which.test(b)) {
				out.add(b);
			}
		}
		return out;
	}

	/** 还能同行的预约：未达成，周期出行或出发时间未过 */
	static boolean open(Booking b) {
		return !b.conclude && (b.periodic() || b.startTime > System.currentTimeMillis());
	}

	/** {"result":[第 pageNo 页],"totalPage":n} */
	private static Map<String, Object> page(PeerServer s, List<Booking> all, int pageNo, int pageSize) {
		int size = pageSize(pageSize);
		pageNo = Math.max(1, pageNo);
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (int i = (pageNo - 1) * size; i < Math.min(all.size(), pageNo * size); i++) {
			result.add(item(s, all.get(i)));
		}
		return map("result", result, "totalPage", (all.size() + size - 1) / size);
	}

	private static int pageSize(int pageSize) {
		return pageSize > 0 ? pageSize : SEARCH_PAGE_SIZE;
	}

	/** 一条预约，键名即 BookingPeerLog.BookingPeerItem 的字段 */
	static Map<String, Object> item(PeerServer s, Booking b) {
		Users.User u = s.users.get(b.userId);
		return map("id", b.id, "appointId", b.id, "seat", b.seat, "cost", b.cost, "role", b.role,
				"startName", b.startName, "endName", b.endName, "cycleDes", b.cycleDes, "remark", b.remark,
				"phone", b.phone, "carNo", u == null ? null : u.carNo, "startTime", b.startTime,
				"create_date", b.startTime, "conclude", b.conclude);
	}

	/** 两条预约出行时间相合：单次同一天；周期的含单次那天的星期；两个周期有共同的星期 */
	static boolean sameTime(Booking a, Booking b) {
		if (!a.periodic() && !b.periodic()) {
			return startOfDay(a.startTime) == startOfDay(b.startTime);
		}
		if (a.periodic() && b.periodic()) {
			for (char c : a.cycle.toCharArray()) {
				if (b.cycle.indexOf(c) >= 0) {
					return true;
				}
			}
			return false;
		}
		Booking once = a.periodic() ? b : a;
		return onDay(a.periodic() ? a : b, startOfDay(once.startTime));
	}

	/** 这条预约在 day（当天 0 点的毫秒）出行 */
	static boolean onDay(Booking b, long day) {
		if (!b.periodic()) {
			return startOfDay(b.startTime) == day;
		}
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(day);
		return b.cycle.indexOf((char) ('0' + c.get(Calendar.DAY_OF_WEEK) - 1)) >= 0;
	}

	static long startOfDay(long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** "yyyy-MM-dd HH:mm"，不认得为 0 */
	static long parseTime(String v) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(v.trim()).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	/** "yyyy-MM-dd" 那天 0 点，不认得或没给为 0 */
	static long parseDay(String v) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(v.trim()).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	/** 搜索的是另一身份的预约：车主找乘客，乘客找车主 */
	static String other(String role) {
		if ("driver".equals(role)) {
			return "passenger";
		}
		return "passenger".equals(role) ? "driver" : null;
	}

	static boolean sameCity(String a, String b) {
		return b != null && a.replaceAll("市$", "").equals(b.replaceAll("市$", ""));
	}

	static boolean near(double lat1, double lng1, double lat2, double lng2) {
		return distance(lat1, lng1, lat2, lng2) <= NEAR;
	}

	/** 球面距离，米 */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double r = 6378137;
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * r * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	static boolean contains(String s, String key) {
		return s != null && s.contains(key);
	}

	static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	static double dbl(String v) {
		try {
			return Double.parseDouble(v.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
