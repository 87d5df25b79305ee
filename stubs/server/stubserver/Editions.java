package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The stand-in server's editions, from stubs/data/edizioni/, where DIR.json lists testata DIR's
 * editions newest first, a JSON array with one edition object a line. It answers
 * /edizioni?testata=DIR (that list, the editions Purchases recorded as consultable),
 * /edizione?testata=DIR&key=KEY (the object of one edition) and
 * /edizioni/DIR/KEY/N.jpg (page N's image: a plain light colour from the path, 150x200 unless w
 * and h say otherwise).
 */
class Editions {
	static boolean serve(StubServer s, HttpExchange ex, String path, Map<String, String> q) throws Exception {
		String dir = q.get("testata");
		if ((path.equals("/edizioni") || path.equals("/edizione")) && dir != null && dir.matches("\\w+")
				&& new File(s.data, "edizioni/" + dir + ".json").isFile()) {
			String list = Purchases.consultable(dir, s.text("edizioni/" + dir + ".json"));
			if (path.equals("/edizioni")) {
				StubServer.send(ex, 200, StubServer.JSON, list);
				return true;
			}
			String key = q.containsKey("key") ? q.get("key").replace("-", "") : "";
			for (String line : list.split("\n"))
				if (line.contains("\"key\":\"" + key + "\"")) {
					StubServer.send(ex, 200, StubServer.JSON, line.trim().replaceAll(",$", ""));
					return true;
				}
			return false;
		}
		if (path.matches("/edizioni/\\w+/\\d+/\\d+\\.jpg")) {
			StubServer.send(ex, 200, "image/jpeg", jpg(path, q));
			return true;
		}
		return false;
	}

	static byte[] jpg(String name, Map<String, String> q) throws IOException {
		int w = q.containsKey("w") ? Integer.parseInt(q.get("w")) : 150, h = q.containsKey("h") ? Integer.parseInt(q.get("h")) : 200;
		int[] pixels = new int[w * h];
		// Every channel at least 128: light enough to show on Home's dark background.
		Arrays.fill(pixels, (name.hashCode() | 0x808080) & 0xFFFFFF);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, w, h, pixels, 0, w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}
