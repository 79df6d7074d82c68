package com.zenvenor.peer.trips;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenvenor.peer.TestServer;
import com.zenvenor.peer.activity.BaseActivity;
import com.zenvenor.peer.activity.PublishActivity;
import com.zenvenor.peer.bean.SearchCarBean;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.service.BackService;
import com.zenvenor.peer.util.SocketUtils;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import peerserver.PeerServer;

/**
 * 测试用：应用这一方经自己的 BackService/SocketUtils 登录；另一方是测试里的普通 socket 客户端（Peer）；表单 POST 准备数据。
 */
final class Net {
	private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 1000) * 1000);

	/** 武林广场、其旁边两百米、下沙（东）、西溪（西） */
	static final double[] WULIN = { 30.2780, 120.1700 }, NEAR = { 30.2790, 120.1720 }, XIASHA = { 30.3120, 120.3600 },
			XIXI = { 30.2750, 120.0700 };

	private Net() {
	}

	/** 这个测试登录过的用户：测试结束时取消他们还开着的行程，免得和下一个测试的人配上 */
	private static final List<Integer> USERS = new ArrayList<Integer>();

	static void cleanup() throws Exception {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), server().socketPort())) {
			for (int id : USERS) {
				write(s, new JSONObject().put("method", "13").put("userId", id));
			}
		}
		USERS.clear();
		System.clearProperty("peer.lat");
		System.clearProperty("peer.lng");
	}

	static String phone() {
		return String.format("137%08d", PHONES.incrementAndGet());
	}

	static PeerServer server() {
		return TestServer.get();
	}

	/** 应用的用户：连上 BackService、绑定 SocketUtils，用验证码登录（socket 方法 1），像 LoginActivity 一样存进本地库 */
	static UserInfo appLogin(String type) throws Exception {
		PeerServer server = server();
		Application app = RuntimeEnvironment.getApplication();
		BackService service = Robolectric.setupService(BackService.class);
		waitFor(service::isConnectSocket);
		Field instance = SocketUtils.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null); // 单例活过上一个测试的Application
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackService.class),
				service.onBind(null));
		SocketUtils socket = SocketUtils.getInstance(app);
		shadowOf(getMainLooper()).idle();
		final UserInfo[] user = new UserInfo[1];
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("login".equals(intent.getStringExtra("receiverString"))) {
					user[0] = (UserInfo) intent.getSerializableExtra("obj");
				}
			}
		}, new IntentFilter("com.zenvenor.peer"));
		String phone = phone();
		assertTrue(socket.sendMessage(new JSONObject().put("method", "1").put("username", phone)
				.put("code", code(server, phone)).put("type", type).toString()));
		waitFor(() -> user[0] != null);
		PeerDBHelper.getInstance(app).insertUserInfo(user[0]);
		USERS.add(user[0].getId());
		BaseActivity.rock = true;
		return user[0];
	}

	/** 定位替身给出的当前位置（含城市、地址），存为 BaseActivity.mLocation */
	static BDLocation locate(double[] at) throws Exception {
		System.setProperty("peer.lat", String.valueOf(at[0]));
		System.setProperty("peer.lng", String.valueOf(at[1]));
		LocationClient client = new LocationClient(RuntimeEnvironment.getApplication());
		client.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				BaseActivity.mLocation = location;
			}
		});
		client.start();
		shadowOf(getMainLooper()).idle();
		return BaseActivity.mLocation;
	}

	/** 给用户加一个开启的常用地点（摇一摇的目的地） */
	static void place(int userId, double[] at, String name) throws Exception {
		post("rest/location_save", "userId", userId, "endLat", at[0], "endLng", at[1], "endName", name, "endCity",
				"杭州市", "tab", name);
	}

	/** 应用用户在武林广场经发布页摇一摇去下沙，返回配上的那组（发布页打开的结果页的 obj） */
	static SearchCarBean shake(UserInfo me) throws Exception {
		place(me.getId(), XIASHA, "下沙");
		locate(WULIN);
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, new Intent().putExtra("type", 17))
				.setup().get();
		waitFor(() -> shadowOf(publish).peekNextStartedActivity() != null);
		return (SearchCarBean) shadowOf(publish).getNextStartedActivity().getSerializableExtra("obj");
	}

	static JSONObject post(String path, Object... kv) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(String.valueOf(kv[i + 1]), "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server().httpPort() + "/tongxing/" + path)
				.openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(b.toString().getBytes(StandardCharsets.UTF_8));
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
			return new JSONObject(s.useDelimiter("\\A").next());
		}
	}

	static String code(PeerServer server, String phone) throws Exception {
		return post("rest/getCode1", "username", phone).getJSONObject("body").getString("result");
	}

	/** 让主线程跑，直到条件成立 */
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

	static void write(Socket socket, JSONObject o) throws IOException {
		byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		out.write(new byte[] { (byte) b.length, (byte) (b.length >> 8), (byte) (b.length >> 16), (byte) (b.length >> 24) });
		out.write(b);
		out.flush();
	}

	/** 另一方用户：一个普通的 socket 客户端，收到的帧排队 */
	static final class Peer implements Closeable {
		final Socket socket = new Socket(InetAddress.getLoopbackAddress(), server().socketPort());
		final BlockingQueue<JSONObject> frames = new LinkedBlockingQueue<JSONObject>();
		final int id;

		Peer(String type, String referralCode) throws Exception {
			String phone = phone();
			send(new JSONObject().put("method", "1").put("username", phone).put("code", code(server(), phone))
					.put("type", type).put("referralCode", referralCode));
			Thread reader = new Thread(() -> {
				try {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					while (true) {
						byte[] h = new byte[4];
						in.readFully(h);
						byte[] b = new byte[(h[0] & 0xff) | (h[1] & 0xff) << 8 | (h[2] & 0xff) << 16 | (h[3] & 0xff) << 24];
						in.readFully(b);
						String text = new String(b, StandardCharsets.UTF_8);
						if (text.startsWith("{")) {
							frames.add(new JSONObject(text));
						}
					}
				} catch (Exception e) {
					// 连接关闭
				}
			});
			reader.setDaemon(true);
			reader.start();
			id = await("1").getJSONObject("data").getJSONObject("user").getInt("id");
			USERS.add(id);
		}

		Peer(String type) throws Exception {
			this(type, null);
		}

		/** 在 at 摇一摇，目的地 to */
		JSONObject shake(double[] at, double[] to) throws Exception {
			return shake(at, to, "杭州市");
		}

		JSONObject shake(double[] at, double[] to, String city) throws Exception {
			place(id, to, "目的地");
			send(new JSONObject().put("method", "17").put("userId", id).put("startLat", at[0]).put("startLng", at[1])
					.put("startName", "出发地").put("startCity", city));
			return await("7");
		}

		void send(JSONObject o) throws IOException {
			write(socket, o);
		}

		/** 下一个给定方法的帧（别的帧跳过） */
		JSONObject await(String method) throws Exception {
			long end = System.currentTimeMillis() + 20000;
			while (System.currentTimeMillis() < end) {
				JSONObject f = frames.poll(100, TimeUnit.MILLISECONDS);
				if (f != null && method.equals(f.optString("method"))) {
					return f;
				}
			}
			throw new AssertionError("no frame " + method);
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}
}
