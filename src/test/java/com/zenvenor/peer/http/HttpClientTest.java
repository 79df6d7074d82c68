/*
 * Checks HttpClient.getCode against the server that Session.server() prepares, and against a
 * loopback port that nothing listens on. Each reply job arrives through the callback into a
 * one-slot queue, which the test polls for up to 20 seconds.
 */
package com.zenvenor.peer.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvenor.peer.Session;
import com.zenvenor.peer.asyncjob.BaseJob;
import com.zenvenor.peer.util.Contant;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

	/**
	 * Capacity 1 holds one reply at a time; add throws if a second job arrives before the first is
	 * polled.
	 */
	private final BlockingQueue<BaseJob> done = new ArrayBlockingQueue<BaseJob>(1);

	@Before
	public void setUp() {
		Session.server();
	}

	/** 验证码请求经任务队列到达服务器，回复交给JobCallback；连不上时回复为空 */
	@Test
	public void getCodeReachesServerOrGivesEmptyReply() throws Exception {
		new HttpClient().getCode(job -> done.add(job), "13800138000", Contant.GET_CODE);
		JSONObject reply = new JSONObject(done.poll(20, TimeUnit.SECONDS).jsonString);
		assertEquals(0, reply.getJSONObject("head").getInt("result"));
		// A result of 0 in head and a four-digit code in body mark a successful reply.
		assertTrue(reply.getJSONObject("body").getString("result").matches("\\d{4}"));

		// Port 0 binds a free loopback port, and closing it at once leaves a port that refuses
		// connections.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		new HttpClient().getCode(job -> done.add(job), "13800138000",
				"http://127.0.0.1:" + closed.getLocalPort() + "/tongxing/rest/getCode1");
		// A failed connection still calls back, with jsonString empty.
		assertEquals("", done.poll(20, TimeUnit.SECONDS).jsonString);
	}
}
