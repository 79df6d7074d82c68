package com.zenvenor.peer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.widget.TextView;

import com.zenvenor.peer.activity.BaseActivity;
import com.zenvenor.peer.activity.PublishActivity;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.City;
import com.zenvenor.peer.bean.SearchCarBean;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.http.HttpClient;
import com.zenvenor.peer.service.BackService;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.SocketUtils;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import peerserver.PeerServer;

/**
 * 测试用：每个JVM一个服务器替身（临时端口，在应用读取Contant之前把peer.*设置指向它）；在它上面登录用户（验证码 + socket
 * 方法 1）并像 LoginActivity 一样存进本地库；经应用自己的 HttpClient 发请求并等回复；让主线程跑到条件成立；打开下一个页面；
 * 真实的 BackService/SocketUtils；另一方用户（普通 socket 客户端 Peer）。
 */
public final class Session {
	/** 武林广场、其旁边两百米、下沙（东）、西溪（西） */
	public static final double[] WULIN = { 30.2780, 120.1700 }, NEAR = { 30.2790, 120.1720 },
			XIASHA = { 30.3120, 120.3600 }, XIXI = { 30.2750, 120.0700 };
	/**
	 * The seed is a multiple of 1000 taken from the clock, so separate runs start from different
	 * numbers; with seed 437000 the first phone() is "13700437001".
	 */
	private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 1000) * 1000);
	/** 登录过的 socket 用户：cleanup 取消他们还开着的行程，免得和下一个测试的人配上 */
	private static final List<Integer> USERS = new ArrayList<Integer>();
	private static PeerServer server;

	private Session() {
	}

	/**
	 * Synchronized so concurrent first callers share one server; later calls return it unchanged.
	 */
	public static synchronized PeerServer server() {
		if (server == null) {
			try {
				// Port 0 for both listeners lets the system pick free ports, which are read back
				// through httpPort and socketPort.
				server = PeerServer.start(0, 0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			String url = "http://127.0.0.1:" + server.httpPort();
			System.setProperty("peer.url", url);
			System.setProperty("peer.bs.login", url + "/bs_login");
			System.setProperty("peer.socket.host", "127.0.0.1");
			System.setProperty("peer.socket.port", String.valueOf(server.socketPort()));
		}
		return server;
	}

	/** 每次一个新的手机号 */
	public static String phone() {
		// %08d pads to eight digits after "137", giving eleven digits that fit Tool.isPhoneNO.
		return String.format("137%08d", PHONES.incrementAndGet());
	}

	/** 经应用的 HttpClient 取验证码（服务器替身不发短信，在 body.result 里给回） */
	public static String code(String phone) throws Exception {
		// Called first so the properties exist before HttpClient reads Contant.
		server();
		return post(job -> new HttpClient().getCode(job, phone, Contant.GET_CODE)).getJSONObject("body").getString("result");
	}

	private static JSONObject signIn(String phone, String type) throws Exception {
		// Method "1" is the code login, used both by raw sockets here and by the app's own socket
		// in appLogin.
		return new JSONObject().put("method", "1").put("username", phone).put("code", code(phone)).put("type", type);
	}

	/** 登录并存为本地用户 */
	public static UserInfo login(String phone, String type) throws Exception {
		UserInfo user = account(phone, type);
		PeerDBHelper.getInstance(RuntimeEnvironment.getApplication()).insertUserInfo(user);
		return user;
	}

	/** 只在服务器上登录（另一条连接），不存本地 */
	public static UserInfo account(String phone, String type) throws Exception {
		// ask uses its own connection, so this login is separate from the app's BackService
		// connection.
		return new UserInfo().parseFromJson(ask(signIn(phone, type)).getJSONObject("data"));
	}

	/** 在另一条 Socket 连接上发一帧，返回服务器回的第一帧 */
	public static JSONObject ask(JSONObject msg) throws Exception {
		// Opens one connection per question, reads only the first reply frame, and closes the
		// socket afterwards.
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), server().socketPort())) {
			s.getOutputStream().write(frame(msg.toString()));
			return new JSONObject(read(new DataInputStream(s.getInputStream())));
		}
	}

	/** 一帧：4 字节小端长度，再是 UTF-8 文本（BackService 的写法） */
	public static byte[] frame(String text) {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		// "{}" is two bytes, so its frame is 02 00 00 00 followed by those two bytes.
		return ByteBuffer.allocate(b.length + 4).order(ByteOrder.LITTLE_ENDIAN).putInt(b.length).put(b).array();
	}

	private static String read(DataInputStream in) throws IOException {
		// readInt reads big-endian, so reverseBytes restores the little-endian length: bytes 02 00
		// 00 00 read as 0x02000000 and turn into 2. readFully then blocks until the whole body
		// arrives.
		byte[] b = new byte[Integer.reverseBytes(in.readInt())];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	/** 经应用自己的 HttpClient 发一个请求，等它的回复（任务线程上回调） */
	public static JSONObject post(Consumer<JobCallback> call) throws Exception {
		// Capacity one is enough because each job answers once.
		BlockingQueue<String> reply = new ArrayBlockingQueue<String>(1);
		// The queue rejects null, so a missing reply body is queued as empty text instead.
		call.accept(job -> reply.add(job.jsonString == null ? "" : job.jsonString));
		return new JSONObject(reply.poll(20, TimeUnit.SECONDS));
	}

	/** 经应用自己的 HttpClient 发布一条预约，返回它的 id */
	public static int publish(Map<String, String> params) throws Exception {
		JSONObject json = post(job -> new HttpClient().bookingPeer(job, params, Contant.BOOKING_PEER));
		// The whole reply is the assertion message, so a failed publish shows what the server
		// answered.
		assertEquals(json.toString(), 0, json.getJSONObject("head").getInt("result"));
		return json.getJSONObject("body").getInt("appointId");
	}

	/** 服务器替身的这个接口下一次回 reply（null 时出错、回空，即连接失败），之后照常 */
	@SuppressWarnings("unchecked")
	public static void answerOnce(String path, Object reply) throws Exception {
		// routes is private in PeerServer, so reflection reads the handler currently installed for
		// the path.
		Field routes = PeerServer.class.getDeclaredField("routes");
		routes.setAccessible(true);
		PeerServer.Route usual = ((Map<String, PeerServer.Route>) routes.get(server())).get(path);
		server().route(path, p -> {
			// The usual route is restored before answering, so only this one request gets the
			// canned reply, even when it throws.
			server().route(path, usual);
			if (reply == null) {
				throw new IOException("down");
			}
			return reply;
		});
	}

	/** 让主线程跑，直到条件成立（任务线程的回复经 Handler 回到主线程） */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The 20 s deadline is wall time. Each round drains posted main-thread work and then
		// sleeps 20 ms so worker threads can deliver replies.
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

	/** 打开应用启动的下一个页面，它须是 type */
	public static <T extends Activity> T next(Class<T> type) {
		// Takes the next started intent off the queue, so each call consumes one. It fails if
		// nothing was started or if the intent targets another class.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(type.getSimpleName(), intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** 页面、对话框或视图里这个 id 的文字 */
	public static String text(Object in, int id) {
		// Anything that is not an Activity or a Dialog is treated as a View, and the view found
		// must be a TextView.
		View v = in instanceof Activity ? ((Activity) in).findViewById(id)
				: in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** 在页面的密码键盘（keyboard_view）上按下这些数字 */
	public static void type(Activity activity, String digits) throws Exception {
		// KeyboardView has no public getter for its listener, so the hidden one is called through
		// reflection.
		Method m = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
		m.setAccessible(true);
		KeyboardView.OnKeyboardActionListener keys = (KeyboardView.OnKeyboardActionListener) m
				.invoke(activity.findViewById(R.id.keyboard_view));
		for (char c : digits.toCharArray()) {
			// Each character is sent as its own code, so '5' arrives as key 53; the idle
			// afterwards runs work the keys posted.
			keys.onKey(c, new int[] { c });
		}
		shadowOf(getMainLooper()).idle();
	}

	/** 杭州市的一个地点（选地址页带回的那种） */
	public static City city(String name, double lat, double lon) {
		City city = new City();
		city.setAddress(name);
		city.setCity("杭州市");
		city.setLat(lat);
		city.setLon(lon);
		return city;
	}

	/** 定位替身给出的当前位置（含城市、地址），存为 BaseActivity.mLocation，页面从那里读 */
	public static BDLocation locate(double[] at) {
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
		// Idling delivers the location to the listener, so mLocation is set when this returns.
		shadowOf(getMainLooper()).idle();
		return BaseActivity.mLocation;
	}

	/** 真实的 BackService，等它的 Socket 连上服务器替身 */
	public static BackService service() throws Exception {
		server();
		BackService service = Robolectric.setupService(BackService.class);
		waitFor(service::isConnectSocket);
		return service;
	}

	/** 应用的 SocketUtils 绑定到一个连上的真实 BackService（先丢掉上一个测试留下的单例、行程页面和定位客户端） */
	public static SocketUtils socket() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BackService service = service();
		// Clearing the static singleton makes getInstance below build a new SocketUtils that binds
		// again, instead of reusing one bound in an earlier test.
		Field instance = SocketUtils.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		BaseActivity.mTripScreen = null;
		Field client = BaseActivity.class.getDeclaredField("mLocClient");
		client.setAccessible(true);
		client.set(null, null);
		// Makes bindService for BackService hand back this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackService.class),
				service.onBind(null));
		SocketUtils socket = SocketUtils.getInstance(app);
		// The connection callback runs on the main looper, so idling here sets iBackService before
		// sendMessage is used.
		shadowOf(getMainLooper()).idle();
		return socket;
	}

	/** 应用的用户：经应用自己的 SocketUtils 用验证码登录（socket 方法 1），像 LoginActivity 一样存进本地库 */
	public static UserInfo appLogin(String type) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SocketUtils socket = socket();
		final UserInfo[] user = new UserInfo[1];
		// Matches the action "com.zenvenor.peer", keeps only intents whose receiverString is
		// "login", and takes the user from obj.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("login".equals(intent.getStringExtra("receiverString"))) {
					user[0] = (UserInfo) intent.getSerializableExtra("obj");
				}
			}
		}, new IntentFilter("com.zenvenor.peer"));
		// Fails if the service is not bound yet, because sendMessage returns false then.
		assertTrue(socket.sendMessage(signIn(phone(), type).toString()));
		waitFor(() -> user[0] != null);
		PeerDBHelper.getInstance(app).insertUserInfo(user[0]);
		// Recorded so cleanup can cancel this user's open trips.
		USERS.add(user[0].getId());
		BaseActivity.rock = true;
		return user[0];
	}

	/** 测试结束时：取消登录过的用户还开着的行程，恢复定位 */
	public static void cleanup() throws Exception {
		// One connection sends a method "13" frame for each recorded user, and no replies are
		// read.
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), server().socketPort())) {
			for (int id : USERS) {
				s.getOutputStream().write(frame(new JSONObject().put("method", "13").put("userId", id).toString()));
			}
		}
		USERS.clear();
		System.clearProperty("peer.lat");
		System.clearProperty("peer.lng");
	}

	/** 给用户加一个开启的常用地点（摇一摇的目的地） */
	public static void place(int userId, double[] at, String name) throws Exception {
		// addAddress takes longitude before latitude, hence at[1] and then at[0].
		post(job -> new HttpClient().addAddress(job, userId, at[1], at[0], name, "杭州市", name, Contant.ADD_ADDRESS));
	}

	/** 应用用户在武林广场经发布页摇一摇去下沙，返回配上的那组（发布页打开的结果页的 obj） */
	public static SearchCarBean shake(UserInfo me) throws Exception {
		place(me.getId(), XIASHA, "下沙");
		locate(WULIN);
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, new Intent().putExtra("type", 17))
				.setup().get();
		// peek leaves the intent queued so the next line can take it.
		waitFor(() -> shadowOf(publish).peekNextStartedActivity() != null);
		return (SearchCarBean) shadowOf(publish).getNextStartedActivity().getSerializableExtra("obj");
	}

	/** 另一方用户：一个普通的 socket 客户端，收到的帧排队 */
	public static final class Peer implements Closeable {
		private final Socket socket = new Socket(InetAddress.getLoopbackAddress(), server().socketPort());
		private final BlockingQueue<JSONObject> frames = new LinkedBlockingQueue<JSONObject>();
		public final int id;

		public Peer(String type, String referralCode) throws Exception {
			// The sign-in is sent before the reader starts; the reply waits in the socket until
			// the reader reads it.
			send(signIn(phone(), type).put("referralCode", referralCode));
			Thread reader = new Thread(() -> {
				try {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					while (true) {
						String text = read(in);
						// Frames that are not JSON objects are dropped.
						if (text.startsWith("{")) {
							frames.add(new JSONObject(text));
						}
					}
				} catch (Exception e) {
					// 连接关闭
				}
			});
			// Daemon, so a blocked reader never keeps the JVM alive; it ends when close makes the
			// read throw.
			reader.setDaemon(true);
			reader.start();
			// Blocks until the method "1" reply arrives and takes the user id from data.user.
			id = await("1").getJSONObject("data").getJSONObject("user").getInt("id");
			USERS.add(id);
		}

		public Peer(String type) throws Exception {
			this(type, null);
		}

		/** 在 at 摇一摇，目的地 to */
		public JSONObject shake(double[] at, double[] to) throws Exception {
			return shake(at, to, "杭州市");
		}

		public JSONObject shake(double[] at, double[] to, String city) throws Exception {
			// The destination is placed first so the shake has somewhere to go.
			place(id, to, "目的地");
			send(new JSONObject().put("method", "17").put("userId", id).put("startLat", at[0]).put("startLng", at[1])
					.put("startName", "出发地").put("startCity", city));
			return await("7");
		}

		public void send(JSONObject o) throws IOException {
			socket.getOutputStream().write(frame(o.toString()));
		}

		/** 下一个给定方法的帧（别的帧跳过） */
		public JSONObject await(String method) throws Exception {
			long end = System.currentTimeMillis() + 20000;
			// Frames of other methods taken off the queue are discarded for good, so a later await
			// for them will not find them.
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
