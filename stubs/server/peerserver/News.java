/*
 * Stand-in (part of the replacement for the app's servers): the news. HTTP rest/activity_list (pages of
 * items, newest first) and rest/activity_deteil (one item in body.result; the path is spelled so). The items
 * come from the seed data file news.json (stubs/data), as an operator would enter them; each item's imgUrl
 * is served under /tongxing as a plain placeholder PNG made here, its colour telling the type apart.
 */
package peerserver;

import static peerserver.PeerServer.map;
import static peerserver.PeerServer.ok;
import static peerserver.PeerServer.reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class News {

	static void install(PeerServer s) throws IOException {
		final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		InputStream in = News.class.getClassLoader().getResourceAsStream("news.json");
		if (in == null) {
			throw new IOException("news.json is not on the class path");
		}
		JsonObject seed;
		try {
			seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} finally {
			in.close();
		}
		JsonArray array = seed.getAsJsonArray("items");
		for (JsonElement e : array) {
			JsonObject o = e.getAsJsonObject();
			String type = o.get("type").getAsString();
			String imgUrl = o.get("imgUrl").getAsString();
			items.add(map("id", o.get("id").getAsInt(), "title", o.get("title").getAsString(), "content",
					o.get("content").getAsString(), "imgUrl", imgUrl, "type", type, "create_date",
					o.get("create_date").getAsString()));
			s.files.put(imgUrl.substring(1), png("1".equals(type) ? new Color(0x1E88E5)
					: "2".equals(type) ? new Color(0xFB8C00) : new Color(0x43A047)));
		}
		// 最新的在前
		items.sort((a, b) -> Long.compare(Long.parseLong((String) b.get("create_date")),
				Long.parseLong((String) a.get("create_date"))));
		s.route("rest/activity_list", p -> ok(Wallet.page(items, p)));
		s.route("rest/activity_deteil", p -> {
			int id = Users.num(p.get("activityId"));
			for (Map<String, Object> item : items) {
				if ((Integer) item.get("id") == id) {
					return ok(map("result", map("title", item.get("title"), "create_date", item.get("create_date"),
							"content", item.get("content"), "imgUrl", item.get("imgUrl"))));
				}
			}
			return reply(1, "该资讯不存在", map());
		});
	}

	/** A solid 320x180 PNG of one colour. */
	static byte[] png(Color c) throws IOException {
		BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				img.setRGB(x, y, c.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
