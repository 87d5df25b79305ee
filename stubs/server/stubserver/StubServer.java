package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the publisher's backend, used by the tests and the start command: an HTTP server on
 * 127.0.0.1:18089 (the port of R.string.vnp_app_url) that computes the app's answers from the
 * request and the files of stubs/data (relative to the working directory; the system property
 * stubs.data overrides it). "{base}" in served text becomes base(). It keeps, for tests, every
 * request URI and what was reported to /stats, /push and /exception.
 */
public class StubServer implements HttpHandler {
	public static final int PORT = 18089;
	static final String JSON = "application/json; charset=utf-8", XML = "text/xml; charset=utf-8",
			HTML = "text/html; charset=utf-8", TEXT = "text/plain; charset=utf-8";
	private static StubServer instance = null;

	private final HttpServer server;
	final File data = new File(System.getProperty("stubs.data", "stubs/data"));
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, List<String>> reports = Collections.synchronizedMap(new HashMap<String, List<String>>());

	private StubServer() throws IOException {
		ImageIO.setUseCache(false);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", this);
		server.start();
	}

	/**
	 * Starts the server once; later calls return the running one.
	 */
	public static synchronized StubServer start() {
		if (instance == null) {
			try {
				instance = new StubServer();
			} catch (IOException e) {
				throw new IllegalStateException("Cannot listen on 127.0.0.1:" + PORT, e);
			}
		}
		return instance;
	}

	public static synchronized void stop() {
		if (instance != null) {
			instance.server.stop(0);
			instance = null;
		}
	}

	public static void main(String[] args) throws InterruptedException {
		StubServer s = start();
		System.out.println("Stand-in server at " + s.base() + ", data in " + s.data.getAbsolutePath());
		Thread.currentThread().join();
	}

	public String base() {
		return "http://127.0.0.1:" + PORT;
	}

	/**
	 * The request URIs (path and query, as sent) received so far, oldest first.
	 */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	/**
	 * What was sent to /stats, /push or /exception (name without the slash): the POST body, or the
	 * query of a GET.
	 */
	public List<String> reports(String name) {
		synchronized (reports) {
			return reports.containsKey(name) ? new ArrayList<String>(reports.get(name)) : new ArrayList<String>();
		}
	}

	/**
	 * Forgets the recorded requests and reports.
	 */
	public void clear() {
		requests.clear();
		reports.clear();
	}

	/**
	 * The checksum the conf carries: the hex MD5 of conf.xml's bytes.
	 */
	public String confChecksum() throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(data, "conf.xml").toPath())))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	/**
	 * The newest timestamp in versioning.txt, whose lines are "id timestamp name" ("#" starts a
	 * comment line).
	 */
	public long newestTimestamp() throws IOException {
		long newest = 0;
		for (String[] r : versioning())
			newest = Math.max(newest, Long.parseLong(r[1]));
		return newest;
	}

	private List<String[]> versioning() throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : text("versioning.txt").split("\n")) {
			String[] r = line.trim().split("\\s+");
			if (r.length == 3 && !r[0].startsWith("#")) rows.add(r);
		}
		return rows;
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		requests.add(ex.getRequestURI().toString());
		try {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (path.equals("/service")) {
				send(ex, 200, JSON, text("service.json"));
			}
			else if (path.equals("/conf")) {
				String md5 = confChecksum();
				if (md5.equals(q.get("checksum")))
					send(ex, 200, XML, "<vnp><checksum>ok</checksum><timestamp>" + newestTimestamp() + "</timestamp></vnp>");
				else
					send(ex, 200, XML, text("conf.xml").replace("{checksum}", md5).replace("{timestamp}", "" + newestTimestamp()));
			}
			else if (path.equals("/versioning")) {
				long since = q.containsKey("timestamp") ? Long.parseLong(q.get("timestamp")) : 0;
				StringBuilder xml = new StringBuilder("<root>");
				for (String[] r : versioning())
					if (Long.parseLong(r[1]) > since)
						xml.append("<resource id=\"" + r[0] + "\" value=\"" + base() + "/img/" + r[2] + ".png\"/>");
				send(ex, 200, XML, xml.append("</root>").toString());
			}
			else if (path.startsWith("/img/") && path.endsWith(".png")) {
				send(ex, 200, "image/png", png(path.substring(5, path.length() - 4), q));
			}
			else if (path.equals("/stats") || path.equals("/push") || path.equals("/exception")) {
				String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
				String report = body.length() > 0 || ex.getRequestURI().getRawQuery() == null ? body : ex.getRequestURI().getRawQuery();
				synchronized (reports) {
					if (!reports.containsKey(path.substring(1))) reports.put(path.substring(1), new ArrayList<String>());
					reports.get(path.substring(1)).add(report);
				}
				send(ex, 200, TEXT, "ok");
			}
			else if ((path.startsWith("/templates/") || path.startsWith("/pages/")) && path.endsWith(".html")
					&& !path.contains("..") && new File(data, path.substring(1)).isFile()) {
				send(ex, 200, HTML, text(path.substring(1)));
			}
			else if (!Editions.serve(this, ex, path, q) && !Search.serve(this, ex, path, q) && !Purchases.serve(this, ex, path, q)
					&& !Pages.serve(this, ex, path, q) && !Sections.serve(this, ex, path, q) && !Users.serve(this, ex, path, q) && !Multimedia.serve(this, ex, path, q)) {
				send(ex, 404, TEXT, "Not found: " + path);
			}
		} catch (Exception e) {
			send(ex, 500, TEXT, e.toString());
		}
	}

	/**
	 * A solid PNG whose colour comes from the name; size from w and h, 64x64 by default.
	 */
	static byte[] png(String name, Map<String, String> q) throws IOException {
		int w = q.containsKey("w") ? Integer.parseInt(q.get("w")) : 64, h = q.containsKey("h") ? Integer.parseInt(q.get("h")) : 64;
		int[] pixels = new int[w * h];
		Arrays.fill(pixels, name.hashCode() & 0xFFFFFF);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, w, h, pixels, 0, w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * A file of the data folder as UTF-8 text, with {base} filled in.
	 */
	String text(String name) throws IOException {
		return new String(Files.readAllBytes(new File(data, name).toPath()), "UTF-8").replace("{base}", base());
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		return q;
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes("UTF-8"));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
