package com.zenvenor.peer.wallet;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;

import com.zenvenor.peer.R;
import com.zenvenor.peer.TestServer;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.util.Contant;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import peerserver.PeerServer;

/**
 * 测试用：在服务器替身上登录用户（验证码 + socket 方法 1）并像 LoginActivity 一样存进本地库；
 * 等任务线程的回复；在密码键盘上按数字；打开上一个页面启动的页面。
 */
final class Session {

	private static final AtomicInteger phones = new AtomicInteger((int) (System.nanoTime() % 1000000));

	private Session() {
	}

	/** 每次一个新的手机号 */
	static String phone() {
		return String.format("139%08d", phones.incrementAndGet() % 100000000);
	}

	/** 登录并存为本地用户 */
	static UserInfo login(String phone, String type) throws Exception {
		UserInfo user = account(phone, type);
		PeerDBHelper.getInstance(RuntimeEnvironment.getApplication()).insertUserInfo(user);
		return user;
	}

	/** 只在服务器上登录，不存本地 */
	static UserInfo account(String phone, String type) throws Exception {
		PeerServer server = TestServer.get();
		JSONObject code = post(job -> new HttpClient().getCode(job, phone, Contant.GET_CODE));
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), server.socketPort())) {
			byte[] b = new JSONObject().put("method", "1").put("username", phone)
					.put("code", code.getJSONObject("body").getString("result")).put("type", type).toString()
					.getBytes(StandardCharsets.UTF_8);
			OutputStream out = s.getOutputStream();
			out.write(new byte[] { (byte) b.length, (byte) (b.length >> 8), (byte) (b.length >> 16), (byte) (b.length >> 24) });
			out.write(b);
			out.flush();
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] h = new byte[4];
			in.readFully(h);
			byte[] f = new byte[(h[0] & 0xff) | (h[1] & 0xff) << 8 | (h[2] & 0xff) << 16 | (h[3] & 0xff) << 24];
			in.readFully(f);
			return new UserInfo().parseFromJson(new JSONObject(new String(f, StandardCharsets.UTF_8)).getJSONObject("data"));
		}
	}

	interface Call {
		void send(com.zenvenor.peer.asyncjob.JobCallback callback) throws Exception;
	}

	/** 经应用自己的 HttpClient 发一个请求，等它的回复 */
	static JSONObject post(Call call) throws Exception {
		BlockingQueue<String> reply = new ArrayBlockingQueue<String>(1);
		call.send(job -> reply.add(job.jsonString == null ? "" : job.jsonString));
		return new JSONObject(reply.poll(20, TimeUnit.SECONDS));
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

	/** 在页面的密码键盘（keyboard_view）上按下这些数字 */
	static void type(Activity activity, String digits) throws Exception {
		KeyboardView view = (KeyboardView) activity.findViewById(R.id.keyboard_view);
		Method m = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
		m.setAccessible(true);
		KeyboardView.OnKeyboardActionListener keys = (KeyboardView.OnKeyboardActionListener) m.invoke(view);
		for (char c : digits.toCharArray()) {
			keys.onKey(c, new int[] { c });
		}
		shadowOf(getMainLooper()).idle();
	}

	/** 打开 from 启动的下一个页面，它须是 type */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + ", started " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
