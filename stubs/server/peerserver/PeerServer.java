/*
 * Stand-in: a small working replacement for the app's two servers, which cannot be had here: the HTTP API
 * (Contant.URL + "/tongxing/...", form POSTs answered with JSON) and the TCP socket server (frames of a
 * 4-byte little-endian length, then UTF-8 JSON with a "method"). Both listen on 127.0.0.1 only and keep
 * their state in memory. Each area of the API is a class with a static install(PeerServer) that adds its
 * routes; start() installs them all.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=peerserver.PeerServer
 * (ports from -Dpeer.http.port / -Dpeer.socket.port, default 18080 / 15100).
 */
package peerserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class PeerServer {

	/** An HTTP route: the request's parameters in, the reply (a Map, List or bean, written as JSON by Gson) out. */
	public interface Route {
		Object answer(Map<String, String> p) throws Exception;
	}

	/** A socket method: the frame that came in, on the connection it came on. */
	public interface SocketRoute {
		void answer(Conn c, JsonObject msg) throws Exception;
	}

	public static final Gson GSON = new Gson();

	/** Routes by the path after "/tongxing/", e.g. "rest/getCode1", "order/create"; other paths without their first "/" (the partner sign-in: "bs_login"). */
	final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();
	/** Socket methods by the frame's "method". */
	final Map<String, SocketRoute> methods = new ConcurrentHashMap<String, SocketRoute>();
	/** Files served under /tongxing/ by their path (uploaded images). */
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	/** Logged-in socket connections by user id. */
	public final Map<Integer, Conn> online = new ConcurrentHashMap<Integer, Conn>();
	/** The users store (Users.java); every area finds users here. */
	public final Users users = new Users(this);

	private HttpServer http;
	private ServerSocket socket;

	public void route(String path, Route r) {
		routes.put(path, r);
	}

	public void method(String method, SocketRoute r) {
		methods.put(method, r);
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int socketPort() {
		return socket.getLocalPort();
	}

	public static void log(String s) {
		System.out.println("[peerserver] " + s);
	}

	/** Builds a JSON object from key, value pairs, in order. */
	public static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	/** The usual reply: {"head":{"result":result,"errmsg":errmsg},"body":body}. */
	public static Map<String, Object> reply(int result, String errmsg, Object body) {
		return map("head", map("result", result, "errmsg", errmsg), "body", body);
	}

	public static Map<String, Object> ok(Object body) {
		return reply(0, "", body);
	}

	public static PeerServer start(int httpPort, int socketPort) throws IOException {
		PeerServer s = new PeerServer();
		// 各个接口区域
		Users.install(s);
		Wallet.install(s);
		News.install(s);
		Orders.install(s);
		Bookings.install(s);
		Account.install(s);
		Trips.install(s);
		s.listen(httpPort, socketPort);
		return s;
	}

	public void stop() {
		http.stop(0);
		try {
			socket.close();
		} catch (IOException e) {
		}
		for (Conn c : online.values()) {
			c.close();
		}
	}

	private void listen(int httpPort, int socketPort) throws IOException {
		InetAddress lo = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
		http.createContext("/", this::serve);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		socket = new ServerSocket(socketPort, 50, lo);
		Thread t = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					new Conn(this, socket.accept()).start();
				} catch (IOException e) {
					return;
				}
			}
		}, "peerserver-accept");
		t.setDaemon(true);
		t.start();
		log("http on 127.0.0.1:" + httpPort() + ", socket on 127.0.0.1:" + socketPort());
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] out;
		int status = 200;
		String type = "application/json; charset=UTF-8";
		try {
			byte[] body = readAll(ex.getRequestBody());
			Map<String, String> p = new LinkedHashMap<String, String>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.startsWith("multipart/form-data")) {
				Multipart.parse(body, ct, p, this);
			} else {
				parseForm(new String(body, StandardCharsets.UTF_8), p);
			}
			String key = path.startsWith("/tongxing/") ? path.substring("/tongxing/".length()) : path.substring(1);
			Route r = routes.get(key);
			log(ex.getRequestMethod() + " " + path + " " + p);
			if (r != null) {
				out = GSON.toJson(r.answer(p)).getBytes(StandardCharsets.UTF_8);
			} else if (files.containsKey(key)) {
				out = files.get(key);
				type = "image/png";
			} else {
				status = 404;
				out = new byte[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			out = new byte[0];
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		if (out.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		}
		ex.close();
	}

	static void parseForm(String s, Map<String, String> p) throws IOException {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				p.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) != -1) {
			bo.write(b, 0, n);
		}
		return bo.toByteArray();
	}

	/** One socket connection: reads frames, hands each to its method, writes frames back. */
	public static class Conn extends Thread {
		final PeerServer server;
		final Socket s;
		/** The user this connection logged in as, 0 before login. */
		public volatile int userId;

		Conn(PeerServer server, Socket s) {
			super("peerserver-conn");
			setDaemon(true);
			this.server = server;
			this.s = s;
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(s.getInputStream());
				while (true) {
					byte[] h = new byte[4];
					in.readFully(h);
					int len = (h[0] & 0xff) | (h[1] & 0xff) << 8 | (h[2] & 0xff) << 16 | (h[3] & 0xff) << 24;
					byte[] b = new byte[len];
					in.readFully(b);
					String text = new String(b, StandardCharsets.UTF_8);
					log("socket in " + text);
					JsonObject msg;
					try {
						msg = JsonParser.parseString(text).getAsJsonObject();
					} catch (Exception e) {
						continue;
					}
					String m = msg.has("method") ? msg.get("method").getAsString() : "";
					SocketRoute r = server.methods.get(m);
					if (r != null) {
						try {
							r.answer(this, msg);
						} catch (Exception e) {
							e.printStackTrace();
							send(map("result", 1, "method", m, "errmsg", "服务器错误"));
						}
					}
				}
			} catch (Exception e) {
				// 连接断开
			} finally {
				if (userId != 0 && server.online.get(userId) == this) {
					server.online.remove(userId);
				}
				close();
			}
		}

		/** Writes one frame: the JSON of o, or o itself when it is a String. */
		public synchronized boolean send(Object o) {
			String text = o instanceof String ? (String) o : GSON.toJson(o);
			byte[] b = text.getBytes(StandardCharsets.UTF_8);
			byte[] f = new byte[b.length + 4];
			f[0] = (byte) b.length;
			f[1] = (byte) (b.length >> 8);
			f[2] = (byte) (b.length >> 16);
			f[3] = (byte) (b.length >> 24);
			System.arraycopy(b, 0, f, 4, b.length);
			try {
				s.getOutputStream().write(f);
				s.getOutputStream().flush();
				log("socket out " + text);
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		void close() {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** Sends a frame to a logged-in user; false when that user has no connection. */
	public boolean push(int userId, Object o) {
		Conn c = online.get(userId);
		return c != null && c.send(o);
	}

	public static void main(String[] args) throws Exception {
		int hp = Integer.parseInt(System.getProperty("peer.http.port", "18080"));
		int sp = Integer.parseInt(System.getProperty("peer.socket.port", "15100"));
		start(hp, sp);
		Thread.currentThread().join();
	}
}
