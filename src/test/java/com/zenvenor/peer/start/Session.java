package com.zenvenor.peer.start;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.zenvenor.peer.TestServer;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.SocketUtils;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * 测试用：在服务器替身上登录用户并像 LoginActivity 一样存进本地库；让应用的 Socket 服务真实运行；等主线程的结果。
 */
final class Session {

	private Session() {
	}

	/** 取验证码、经 Socket 方法 1 登录（另一条连接），存为本地用户 */
	static UserInfo login(String phone, String type) throws Exception {
		BlockingQueue<String> reply = new ArrayBlockingQueue<String>(1);
		new HttpClient().getCode(job -> reply.add(job.jsonString == null ? "" : job.jsonString), phone,
				Contant.GET_CODE);
		String code = new JSONObject(reply.poll(20, TimeUnit.SECONDS)).getJSONObject("body").getString("result");
		JSONObject reply1 = frame(new JSONObject().put("method", "1").put("username", phone).put("code", code).put("type", type));
		UserInfo user = new UserInfo().parseFromJson(reply1.getJSONObject("data"));
		PeerDBHelper.getInstance(RuntimeEnvironment.getApplication()).insertUserInfo(user);
		return user;
	}

	/** 在另一条 Socket 连接上发一帧，返回服务器回的第一帧 */
	static JSONObject frame(JSONObject msg) throws Exception {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), TestServer.get().socketPort())) {
			byte[] b = msg.toString().getBytes(StandardCharsets.UTF_8);
			OutputStream out = s.getOutputStream();
			out.write(new byte[] { (byte) b.length, (byte) (b.length >> 8), (byte) (b.length >> 16), (byte) (b.length >> 24) });
			out.write(b);
			out.flush();
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] h = new byte[4];
			in.readFully(h);
			byte[] f = new byte[(h[0] & 0xff) | (h[1] & 0xff) << 8 | (h[2] & 0xff) << 16 | (h[3] & 0xff) << 24];
			in.readFully(f);
			return new JSONObject(new String(f, StandardCharsets.UTF_8));
		}
	}

	/**
	 * 绑定服务时创建真实的 BackService（连到服务器替身），并丢掉上一个测试留下的 SocketUtils 单例，
	 * 返回连上 Socket 的 SocketUtils
	 */
	static SocketUtils realSocket() throws Exception {
		TestServer.get();
		System.setProperty("robolectric.bindRealServices", "true");
		Field instance = SocketUtils.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		SocketUtils socket = SocketUtils.getInstance(RuntimeEnvironment.getApplication());
		Field service = SocketUtils.class.getDeclaredField("iBackService");
		service.setAccessible(true);
		waitFor(() -> {
			try {
				Object s = service.get(socket);
				return s != null && ((com.zenvenor.peer.service.IBackService) s).isConnect();
			} catch (Exception e) {
				return false;
			}
		});
		return socket;
	}

	/** 测试完恢复 Robolectric 默认的假绑定 */
	static void release() {
		System.clearProperty("robolectric.bindRealServices");
	}

	/** 让主线程跑，直到条件成立（后台任务的回复经 Handler 回到主线程） */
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
