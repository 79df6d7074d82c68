/*
 * Stand-in (part of the replacement for the app's servers): the account extras of the menu. HTTP
 * tenpay/prePay (the WeChat prepay order for the membership: answers what WXPayBean reads, signed as WeChat
 * signs an app payment; the order stays unpaid, since no payment ever completes here) and the partner sign-in
 * that Contant.BS_LOGIN names (the tests' Session.server() points it at /bs_login): it checks the sign LeftFragment makes from
 * mobile, time and the shared secret, and answers who signed in.
 */
package peerserver;

import static peerserver.PeerServer.map;
import static peerserver.PeerServer.reply;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Account {

	/** The app's WeChat pay settings (Contant.APP_ID_PAY, PARTNER_ID, API_KEY). */
	static final String APP_ID = "YOUR_WECHAT_PAY_APP_ID";
	static final String PARTNER_ID = "YOUR_PARTNER_ID";
	static final String API_KEY = "YOUR_API_KEY";
	/** The secret LeftFragment signs the partner sign-in with, and the union id it sends. */
	static final String BS_SECRET = "YOUR_SIGN_SECRET";
	static final String BS_UNION = "txb";

	/** A prepay order: who, when. None is ever paid. */
	static class PrePay {
		int userId;
		long time;
	}

	/** Prepay orders by prepay id. */
	final Map<String, PrePay> prepays = new ConcurrentHashMap<String, PrePay>();
	private final AtomicInteger seq = new AtomicInteger();

	static void install(PeerServer s) {
		Account a = new Account();
		s.route("tenpay/prePay", p -> {
			Users.User u = s.users.get(Users.num(p.get("userId")));
			if (u == null) {
				return reply(1, "用户不存在", map());
			}
			PrePay pp = new PrePay();
			pp.userId = u.id;
			pp.time = System.currentTimeMillis() / 1000;
			// A real prepay id comes from WeChat's unified order service; here it is made locally
			// from the current second and a six-digit counter (the first order gives "wx", the
			// time, then 000001), so the WeChat client would not know it.
			String prepayid = "wx" + pp.time + String.format("%06d", a.seq.incrementAndGet());
			a.prepays.put(prepayid, pp);
			String noncestr = md5(prepayid + u.id);
			// 按微信APP支付的签名方式：参数按名字排序，拼上key后取MD5大写
			Map<String, String> sorted = new TreeMap<String, String>();
			sorted.put("appid", APP_ID);
			sorted.put("partnerid", PARTNER_ID);
			sorted.put("prepayid", prepayid);
			sorted.put("package", "Sign=WXPay");
			sorted.put("noncestr", noncestr);
			sorted.put("timestamp", String.valueOf(pp.time));
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : sorted.entrySet()) {
				sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
			}
			sb.append("key=").append(API_KEY);
			PeerServer.log("prePay " + prepayid + " for user " + u.id + " (unpaid)");
			return map("appid", APP_ID, "partnerid", PARTNER_ID, "prepayid", prepayid, "noncestr", noncestr,
					"timestamp", pp.time, "sign", md5(sb.toString()).toUpperCase());
		});
		s.route("bs_login", p -> {
			String mobile = p.get("mobile");
			String time = p.get("time");
			Users.User u = s.users.byPhone(mobile);
			if (u == null || time == null || !BS_UNION.equals(p.get("union_id"))) {
				return map("result", 1, "msg", "登录失败");
			}
			if (!md5(mobile + time + BS_SECRET + BS_UNION).equals(p.get("sign"))) {
				return map("result", 1, "msg", "签名错误");
			}
			PeerServer.log("partner sign-in " + mobile + " refer " + p.get("refer") + " jump " + p.get("jump"));
			return map("result", 0, "msg", "登录成功", "mobile", mobile, "jump", p.get("jump"));
		});
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
