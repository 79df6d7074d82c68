/*
 * Stand-in (part of the replacement for the app's servers): reads a multipart/form-data request body, as
 * httpmime's MultipartEntity writes it (UserCenterActivity's user_update). Text parts become parameters;
 * a file part is kept in PeerServer.files and its parameter is the image path, which the app appends to
 * Contant.IMG_URL (paths start with "/", as PeerNews' imgUrl does).
 */
package peerserver;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Multipart {

	private static final AtomicInteger uploads = new AtomicInteger();
	private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
	private static final Pattern FILE = Pattern.compile("filename=\"([^\"]*)\"");

	/** Text parts into p; a non-empty file part into s.files as "upload/<n>.png", p.put(name, "/upload/<n>.png"). */
	static void parse(byte[] body, String contentType, Map<String, String> p, PeerServer s) {
		int b = contentType.indexOf("boundary=");
		if (b < 0) {
			return;
		}
		String boundary = contentType.substring(b + "boundary=".length()).split(";")[0].trim();
		if (boundary.startsWith("\"")) {
			boundary = boundary.substring(1, boundary.length() - 1);
		}
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delim, 0);
		while (at >= 0) {
			int start = at + delim.length;
			// "--" after the boundary closes the body
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				return;
			}
			start += 2; // CRLF
			int next = indexOf(body, delim, start);
			if (next < 0) {
				return;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd > 0 && headEnd < next) {
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				int from = headEnd + 4;
				int to = next - 2; // the CRLF before the boundary
				Matcher n = NAME.matcher(head);
				if (n.find() && to >= from) {
					Matcher f = FILE.matcher(head);
					if (f.find()) {
						if (to > from) {
							byte[] data = new byte[to - from];
							System.arraycopy(body, from, data, 0, data.length);
							String path = "upload/" + uploads.incrementAndGet() + ".png";
							s.files.put(path, data);
							p.put(n.group(1), "/" + path);
						}
					} else {
						p.put(n.group(1), new String(body, from, to - from, StandardCharsets.UTF_8));
					}
				}
			}
			at = next;
		}
	}

	private static int indexOf(byte[] a, byte[] x, int from) {
		outer: for (int i = from; i <= a.length - x.length; i++) {
			for (int j = 0; j < x.length; j++) {
				if (a[i + j] != x[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
