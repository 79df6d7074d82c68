/*
 * Stand-in (part of the replacement for the app's servers): orders, a passenger's request to ride on a
 * driver's booking (Bookings.find). HTTP order/create, order/my (under a top-level "page"), order/info (under
 * a top-level "info"), order/driverAgree, order/driverRefuse, order/destroy, order/wait. The other replies
 * are whole ResultData objects, each with the success code its caller reads: create result > 0, agree and
 * refuse result 0, destroy result 1. orderStatus: 0 waiting, 1 agreed, 2 refused, 3 the passenger was taken
 * by another driver (a driver agreeing turns the passenger's other waiting orders to 3).
 */
package peerserver;

import static peerserver.PeerServer.map;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Orders {

	/** order/my has no page size: this many a page */
	static final int PAGE_SIZE = 10;

	static class Order {
		int id;
		int passengerId;
		int driverId;
		int appointId;
		int pNo;
		int orderStatus;
		long createDate;
		long operateDate;
		String note;
	}

	private final PeerServer s;
	private final AtomicInteger ids = new AtomicInteger();
	private final Map<Integer, Order> orders = new ConcurrentHashMap<Integer, Order>();
	/** Cancelled orders: id, reason, time. */
	final List<Map<String, Object>> cancelled = new ArrayList<Map<String, Object>>();

	private Orders(PeerServer s) {
		this.s = s;
	}

	static void install(PeerServer s) {
		Orders o = new Orders(s);
		s.route("order/create", p -> {
			Users.User passenger = s.users.get(Users.num(p.get("passengerId")));
			Bookings.Booking b = Bookings.find(Users.num(p.get("aId")));
			int pNo = Users.num(p.get("pNo"));
			if (passenger == null) {
				return result(0, "用户不存在，请重新登录");
			}
			if (b == null || !"driver".equals(b.role) || !Bookings.open(b)) {
				return result(0, "该行程已失效");
			}
			if (b.userId == passenger.id) {
				return result(0, "不能向自己下单");
			}
			if (pNo < 1) {
				return result(0, "请选择人数");
			}
			synchronized (o) {
				for (Order x : o.orders.values()) {
					if (x.appointId == b.id && x.passengerId == passenger.id && x.orderStatus <= 1) {
						return result(0, "您已向该车主下过单");
					}
				}
				if (pNo > o.seatsLeft(b)) {
					return result(0, "车主的空余座位不足");
				}
				Order x = new Order();
				x.id = o.ids.incrementAndGet();
				x.passengerId = passenger.id;
				x.driverId = b.userId;
				x.appointId = b.id;
				x.pNo = pNo;
				x.createDate = System.currentTimeMillis();
				x.note = p.get("note");
				o.orders.put(x.id, x);
				PeerServer.log("order " + x.id + ": passenger " + x.passengerId + " -> driver " + x.driverId);
				return map("result", 1, "message", "下单成功，请等待车主接单", "data", x.id);
			}
		});
		s.route("order/my", p -> {
			int userId = Users.num(p.get("userId"));
			boolean driver = Users.num(p.get("identity")) == 1;
			List<Order> mine = new ArrayList<Order>();
			for (Order x : o.orders.values()) {
				if ((driver ? x.driverId : x.passengerId) == userId) {
					mine.add(x);
				}
			}
			mine.sort((a, b) -> Integer.compare(b.id, a.id));
			int pageNo = Math.max(1, Users.num(p.get("pageNo")));
			List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
			for (int i = (pageNo - 1) * PAGE_SIZE; i < Math.min(mine.size(), pageNo * PAGE_SIZE); i++) {
				Order x = mine.get(i);
				Bookings.Booking b = Bookings.find(x.appointId);
				results.add(map("id", x.id, "startName", b == null ? null : b.startName, "endName",
						b == null ? null : b.endName, "orderStatus", String.valueOf(x.orderStatus), "cycleDes",
						b == null ? null : b.cycleDes, "startTime", b == null ? null : time(b.startTime)));
			}
			return map("result", 0, "page", map("totalCount", mine.size(), "results", results));
		});
		s.route("order/info", p -> {
			Order x = o.orders.get(Users.num(p.get("oId")));
			if (x == null) {
				return result(0, "订单不存在");
			}
			Bookings.Booking b = Bookings.find(x.appointId);
			Users.User driver = s.users.get(x.driverId);
			Users.User passenger = s.users.get(x.passengerId);
			return map("result", 0, "info", map("orderStatus", x.orderStatus, "passengerId", x.passengerId, "pNo", x.pNo,
					"createDate", x.createDate, "operateDate", x.operateDate, "startName", b == null ? null : b.startName,
					"endName", b == null ? null : b.endName, "note", x.note, "phone",
					b != null ? b.phone : driver == null ? null : driver.username, "carNo",
					driver == null ? null : driver.carNo, "passengerPhone", passenger == null ? null : passenger.username));
		});
		s.route("order/driverAgree", p -> o.answer(p, 1));
		s.route("order/driverRefuse", p -> o.answer(p, 2));
		s.route("order/destroy", p -> {
			Order x = o.orders.remove(Users.num(p.get("oId")));
			if (x == null) {
				return result(0, "订单不存在");
			}
			synchronized (o.cancelled) {
				o.cancelled.add(map("id", x.id, "reason", p.get("reason"), "time", System.currentTimeMillis()));
			}
			PeerServer.log("order " + x.id + " cancelled: " + p.get("reason"));
			return result(1, "订单已取消");
		});
		// 等待处理的订单数：车主为待接的订单，乘客为自己在等的订单
		s.route("order/wait", p -> {
			int userId = Users.num(p.get("userId"));
			boolean driver = Users.num(p.get("identity")) == 1;
			int n = 0;
			for (Order x : o.orders.values()) {
				if ((driver ? x.driverId : x.passengerId) == userId && x.orderStatus == 0) {
					n++;
				}
			}
			return map("result", 0, "data", n);
		});
	}

	/** The driver agrees (1) or refuses (2) a waiting order of his. */
	private synchronized Map<String, Object> answer(Map<String, String> p, int status) {
		Order x = orders.get(Users.num(p.get("oId")));
		if (x == null) {
			return result(1, "订单不存在");
		}
		if (x.driverId != Users.num(p.get("driverId"))) {
			return result(1, "这不是您的订单");
		}
		if (x.orderStatus != 0) {
			return result(1, x.orderStatus == 3 ? "乘客已被别的车主接走" : "订单已处理");
		}
		Bookings.Booking b = Bookings.find(x.appointId);
		if (status == 1 && (b == null || x.pNo > seatsLeft(b))) {
			return result(1, "空余座位不足");
		}
		x.orderStatus = status;
		x.operateDate = System.currentTimeMillis();
		if (status == 1) {
			for (Order other : orders.values()) {
				if (other.passengerId == x.passengerId && other.orderStatus == 0) {
					other.orderStatus = 3;
					other.operateDate = x.operateDate;
				}
			}
		}
		return result(0, status == 1 ? "接单成功" : "已拒绝该订单");
	}

	/** The booking's seats not yet taken by agreed orders. */
	private int seatsLeft(Bookings.Booking b) {
		int left = b.seat;
		for (Order x : orders.values()) {
			if (x.appointId == b.id && x.orderStatus == 1) {
				left -= x.pNo;
			}
		}
		return left;
	}

	private static Map<String, Object> result(int result, String message) {
		return map("result", result, "message", message);
	}

	private static String time(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(t));
	}
}
