package com.zenvenor.peer.bookings;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.zenvenor.peer.TestServer;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.util.Contant;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import peerserver.PeerServer;

/**
 * 测试用：在服务器替身上登录一个用户（验证码 + socket 方法 1），像 LoginActivity 一样存进本地库；等任务线程的回复。
 */
final class Session {

	private Session() {
	}

	/** 登录并存为本地用户 */
	static UserInfo login(String phone, String type) throws Exception {
		UserInfo user = account(phone, type);
		PeerDBHelper.getInstance(RuntimeEnvironment.getApplication()).insertUserInfo(user);
		return user;
	}

	/** 只在服务器上登录（另一个用户），不存本地 */
	static UserInfo account(String phone, String type) throws Exception {
		PeerServer server = TestServer.get();
		BlockingQueue<String> reply = new ArrayBlockingQueue<String>(1);
		new HttpClient().getCode(job -> reply.add(job.jsonString == null ? "" : job.jsonString), phone,
				Contant.GET_CODE);
		String code = new JSONObject(reply.poll(20, TimeUnit.SECONDS)).getJSONObject("body").getString("result");
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), server.socketPort())) {
			byte[] b = new JSONObject().put("method", "1").put("username", phone).put("code", code).put("type", type)
					.toString().getBytes(StandardCharsets.UTF_8);
			OutputStream out = s.getOutputStream();
			out.write(new byte[] { (byte) b.length, (byte) (b.length >> 8), (byte) (b.length >> 16), (byte) (b.length >> 24) });
			out.write(b);
			out.flush();
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] h = new byte[4];
			in.readFully(h);
			byte[] f = new byte[(h[0] & 0xff) | (h[1] & 0xff) << 8 | (h[2] & 0xff) << 16 | (h[3] & 0xff) << 24];
			in.readFully(f);
			JSONObject data = new JSONObject(new String(f, StandardCharsets.UTF_8)).getJSONObject("data");
			return new UserInfo().parseFromJson(data);
		}
	}

	/** 经应用自己的 HttpClient 发布一条预约（给另一个用户做数据），返回它的 id */
	static int publish(Map<String, String> params) throws Exception {
		BlockingQueue<String> reply = new ArrayBlockingQueue<String>(1);
		new HttpClient().bookingPeer(job -> reply.add(job.jsonString == null ? "" : job.jsonString), params,
				Contant.BOOKING_PEER);
		JSONObject json = new JSONObject(reply.poll(20, TimeUnit.SECONDS));
		if (json.getJSONObject("head").getInt("result") != 0) {
			throw new IllegalStateException(json.getJSONObject("head").getString("errmsg"));
		}
		return json.getJSONObject("body").getInt("appointId");
	}

	/** 让主线程跑，直到条件成立（任务线程的回复经 Handler 回到主线程） */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}
}
