package com.zenvenor.peer.service;

import static android.os.Looper.getMainLooper;
import static com.zenvenor.peer.Session.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.util.SocketUtils;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackServiceTest {

	private Application app;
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

	/** 登录：错误验证码收到 loginFail 和服务器的提示，正确验证码收到 login 和解析好的 UserInfo */
	@Test
	public void loginByCodeOverSocket() throws Exception {
		SocketUtils socket = socket();
		String code = code("13900000001");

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
		PeerDBHelper.getInstance(app).insertUserInfo(user);

		service();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
		await("idLogin");
		await("logout");
	}

	/** 一次读到的数据里有几帧就解析出几条（每条后加换行）；长度头超过数据的帧丢弃 */
	@Test
	public void parseStringSplitsFramesAndDropsShortOnes() throws Exception {
		BackService service = Robolectric.setupService(BackService.class);
		Method parse = BackService.class.getDeclaredMethod("parseString", byte[].class);
		parse.setAccessible(true);
		byte[] a = frame("ok");
		byte[] b = frame("{\"result\":0,\"method\":\"6\"}");
		byte[] both = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		parse.invoke(service, (Object) both);
		assertEquals(Arrays.asList("ok\n", "{\"result\":0,\"method\":\"6\"}\n"), service.list);

		service.list.clear();
		byte[] cut = Arrays.copyOf(b, b.length - 3);
		parse.invoke(service, (Object) cut);
		assertEquals(0, service.list.size());
	}

	private static String login(String phone, String code) throws Exception {
		return new JSONObject().put("username", phone).put("code", code).put("type", "driver").put("method", "1")
				.put("plat", "android").put("clientId", "test").toString();
	}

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
		fail("no broadcast " + receiverString);
		return null;
	}
}
