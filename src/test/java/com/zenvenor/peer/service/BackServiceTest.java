/*
 * Robolectric tests drive BackService over real loopback sockets: login by code, heartbeats and id
 * re-login, splitting of incoming frames, reconnects after a reset, and release of the socket. A
 * receiver registered in setUp collects every "com.zenvenor.peer" broadcast into got. await polls
 * that list by the receiverString extra while moving the main looper clock forward, so timers the
 * service posts there actually fire. Some tests point the static Contant.port at their own
 * ServerSocket through accept, and tearDown sets it back to server().socketPort() so the next test
 * reaches the shared server again.
 */
package com.zenvenor.peer.service;

import static android.os.Looper.getMainLooper;
import static com.zenvenor.peer.Session.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.SocketUtils;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackServiceTest {

	private Application app;
	/**
	 * Filled by the receiver and drained by await. A matched intent is removed, so a second await
	 * for the same receiverString needs a new broadcast.
	 */
	private final List<Intent> got = new ArrayList<Intent>();

	@Before
	public void setUp() {
		server();
		app = RuntimeEnvironment.getApplication();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter("com.zenvenor.peer"));
	}

	@After
	public void tearDown() {
		// accept and disconnectWithoutConnection overwrite the static port. Without this reset the
		// next test would connect to a closed or foreign ServerSocket.
		Contant.port = server().socketPort();
	}

	/** 登录：错误验证码收到 loginFail 和服务器的提示，正确验证码收到 login 和解析好的 UserInfo */
	@Test
	public void loginByCodeOverSocket() throws Exception {
		SocketUtils socket = socket();
		String code = code("13900000001");

		// The wrong code is picked so it can never equal the issued one: if the issued code is
		// "0000" the test sends "0001", otherwise "0000".
		assertTrue(socket.sendMessage(login("13900000001", code.equals("0000") ? "0001" : "0000")));
		assertEquals("验证码错误", await("loginFail").getStringExtra("msg"));

		assertTrue(socket.sendMessage(login("13900000001", code)));
		UserInfo user = (UserInfo) await("login").getSerializableExtra("obj");
		assertEquals("13900000001", user.getUsername());
		assertEquals("driver", user.getType());
		assertTrue(user.getId() > 0);
	}

	/** 未登录的连接发心跳，服务器回 -1，应用用 id 登录；同一用户原来的连接收到 4（别处登录） */
	@Test
	public void heartbeatOfNewConnectionLogsBackInAndOldOneIsLoggedOut() throws Exception {
		BackService first = service();
		first.sendMsg(login("13900000002", code("13900000002")));
		UserInfo user = (UserInfo) await("login").getSerializableExtra("obj");
		// Saving the user locally gives the second service the id it logs in with once the server
		// answers its heartbeat with -1.
		PeerDBHelper.getInstance(app).insertUserInfo(user);

		service();
		// Twenty seconds of looper time let the second service's scheduled heartbeat run on its
		// new, not yet logged-in connection.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
		await("idLogin");
		await("logout");
	}

	/** 一次读到的数据里有几帧就解析出几条（每条后加换行）；长度头超过数据的帧丢弃 */
	@Test
	public void parseStringSplitsFramesAndDropsShortOnes() throws Exception {
		BackService service = Robolectric.setupService(BackService.class);
		// parseString is private, so it is reached by reflection. The byte array is cast to Object
		// so invoke takes it as one argument instead of spreading it as varargs.
		Method parse = BackService.class.getDeclaredMethod("parseString", byte[].class);
		parse.setAccessible(true);
		byte[] a = frame("ok");
		byte[] b = frame("{\"result\":0,\"method\":\"6\"}");
		// both holds the two frames back to back, as a single read could deliver them: a fills the
		// first a.length bytes and b follows.
		byte[] both = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		parse.invoke(service, (Object) both);
		assertEquals(Arrays.asList("ok\n", "{\"result\":0,\"method\":\"6\"}\n"), service.list);

		service.list.clear();
		// Dropping the last three bytes leaves a length header that promises more than remains, so
		// the frame is discarded and list stays empty.
		byte[] cut = Arrays.copyOf(b, b.length - 3);
		parse.invoke(service, (Object) cut);
		assertEquals(0, service.list.size());
	}

	/** 登录后的心跳，服务器回 ok，应用发出心跳广播 */
	@Test
	public void heartbeatAckIsBroadcast() throws Exception {
		BackService service = service();
		String phone = phone();
		service.sendMsg(login(phone, code(phone)));
		PeerDBHelper.getInstance(app).insertUserInfo((UserInfo) await("login").getSerializableExtra("obj"));
		List<Intent> beats = new ArrayList<Intent>();
		// The heartbeat broadcast goes through LocalBroadcastManager, which the receiver
		// registered in setUp does not see, so a separate local receiver collects it.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				beats.add(intent);
			}
		}, new IntentFilter(BackService.HEART_BEAT_ACTION));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
		waitFor(() -> !beats.isEmpty());
	}

	/** 服务器的一帧分两次写出，应用读完整帧再处理 */
	@Test
	public void frameSplitAcrossTwoWritesArrivesWhole() throws Exception {
		try (ServerSocket own = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); Socket s = accept(own)) {
			byte[] f = frame("{\"result\":0,\"method\":\"6\"}");
			// The first 10 bytes and the rest are written 200 ms apart, so a first read can hold
			// only part of the frame. changeUser must still arrive, which needs the whole frame.
			s.getOutputStream().write(f, 0, 10);
			s.getOutputStream().flush();
			Thread.sleep(200);
			s.getOutputStream().write(f, 10, f.length - 10);
			await("changeUser");
		}
	}

	/** 心跳发送失败后重连上，之后每 20 秒仍只发一次心跳 */
	@Test
	public void reconnectAfterFailedHeartbeatKeepsOneHeartbeat() throws Exception {
		UserInfo user = new UserInfo();
		user.setId(1);
		PeerDBHelper.getInstance(app).insertUserInfo(user);
		try (ServerSocket own = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Socket first = accept(own);
			// A zero linger timeout makes close reset the connection rather than close it
			// normally, so the service's next write on it fails.
			first.setSoLinger(true, 0);
			first.close(); // 连接被重置，下一次心跳发送失败
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
			try (Socket second = own.accept()) {
				Thread.sleep(300);
				shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
				second.setSoTimeout(1000);
				DataInputStream in = new DataInputStream(second.getInputStream());
				// The length prefix is little-endian and readInt reads big-endian, so it is
				// byte-reversed. Example: a 20-byte body arrives as 14 00 00 00, readInt gives
				// 0x14000000, and reversing yields 20.
				byte[] b = new byte[Integer.reverseBytes(in.readInt())];
				in.readFully(b);
				assertEquals("5", new JSONObject(new String(b, "UTF-8")).getString("method"));
				// With the 1000 ms timeout, a second header arriving within that second would mean
				// the reconnect left two heartbeat timers running.
				try {
					in.readInt();
					fail("two heartbeats");
				} catch (SocketTimeoutException e) {
					// 只有一次
				}
			}
		}
	}

	/** 首次连接失败时客户端断开连接，不出错 */
	@Test
	public void disconnectWithoutConnection() throws Exception {
		// Binding port 0 and closing at once yields a port with nothing listening, so the
		// service's first connect fails.
		ServerSocket none = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		none.close();
		Contant.port = none.getLocalPort();
		BackService service = Robolectric.setupService(BackService.class);
		// The disconnect goes through the IBackService binder interface, the way a bound client
		// calls it.
		IBackService.Stub.asInterface(service.onBind(null)).disConnectSocket();
		assertFalse(service.isConnectSocket());
	}

	/** 服务销毁时放掉 Socket：关掉后不再算连着 */
	@Test
	public void destroyReleasesSocket() throws Exception {
		BackService service = service();
		service.onDestroy();
		assertFalse(service.isConnectSocket());
	}

	/** 让 BackService 连到自己的服务器上，返回连上的那一头（心跳已排上） */
	private static Socket accept(ServerSocket own) throws Exception {
		Contant.port = own.getLocalPort();
		Robolectric.setupService(BackService.class);
		// accept waits at most 10 seconds for the service to connect, then throws
		// SocketTimeoutException and the test fails.
		own.setSoTimeout(10000);
		Socket s = own.accept();
		// The pause gives the service time to finish connecting before the caller starts advancing
		// the looper.
		Thread.sleep(300);
		return s;
	}

	/**
	 * Builds a method "1" request for a driver. Only the phone and code vary; plat and clientId
	 * are fixed.
	 */
	private static String login(String phone, String code) throws Exception {
		return new JSONObject().put("username", phone).put("code", code).put("type", "driver").put("method", "1")
				.put("plat", "android").put("clientId", "test").toString();
	}

	/**
	 * Makes up to 250 rounds, each with 100 ms of looper time and 20 ms of real sleep. That is
	 * about 25 seconds of application clock and at least 5 seconds of wall time before failing.
	 */
	private Intent await(String receiverString) throws Exception {
		for (int i = 0; i < 250; i++) {
			// 应用时钟也往前走：连上后才排的心跳也会跑到
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			for (Intent intent : got) {
				if (receiverString.equals(intent.getStringExtra("receiverString"))) {
					got.remove(intent);
					return intent;
				}
			}
			Thread.sleep(20);
		}
		// fail throws AssertionError, so the null return after it is never reached.
		fail("no broadcast " + receiverString);
		return null;
	}
}
