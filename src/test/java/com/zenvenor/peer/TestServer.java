package com.zenvenor.peer;

import java.io.IOException;

import peerserver.PeerServer;

/**
 * 测试用：每个JVM启动一个服务器替身（临时端口），并在应用读取Contant之前把peer.*设置指向它。
 */
public class TestServer {
	private static PeerServer server;

	public static synchronized PeerServer get() {
		if (server == null) {
			try {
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
}
