/*
 * Exercises ContentCenter against a loopback HttpServer that is started before each test and
 * stopped after it, with routes chosen by exact path and a new ephemeral port kept in base. All
 * tests share the ContentCenter singleton, so its caches, cookie store and registered files
 * persist from one test to the next. imageHits starts at zero in every test because JUnit builds a
 * new instance per test method. Synchronous requests (syncRequest) return their result from
 * newRequest. Asynchronous ones return null and report through a callback on another thread, which
 * the tests wait for with a CountDownLatch limited to ten seconds.
 */
package garriRel.ContentCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import garriRel.ContentCenter.APIVersion.API10;
import garriRel.ContentCenter.APIVersion.API11;
import garriRel.ContentCenter.APIVersion.APIBase;
import garriRel.ContentCenter.Listeners.ContentRequestFailedListener;
import garriRel.ContentCenter.Listeners.ContentRequestImageCallback;
import garriRel.ContentCenter.Listeners.ContentRequestJSONCallback.JSONWrapper;
import garriRel.ContentCenter.Listeners.ContentRequestTextCallback;
import garriRel.ContentCenter.Listeners.ContentRequestXMLCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * ContentCenter against a loopback HTTP server: sync JSON, async images with the memory and disk
 * caches, and the failure paths (bad XML, 404, missing url).
 */
@RunWith(RobolectricTestRunner.class)
public class ContentCenterTest {

	/**
	 * Body served for /img.png; the image tests only need the client to turn it into a Bitmap.
	 */
	private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

	private HttpServer server;
	private String base;
	/**
	 * Counts real network fetches of /img.png, so the cache test can prove that later lookups
	 * never reach the server; it is atomic because the handler runs on the server's own thread.
	 */
	private final AtomicInteger imageHits = new AtomicInteger();

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the OS pick a free port, and a backlog of 0 keeps the system default; the
		// chosen port is read back once the server is running.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A single catch-all context on "/" dispatches on the exact path; any path not listed
		// below gets a 404 with no body.
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				byte[] body = new byte[0];
				String type = "text/plain";
				int code = 200;
				if (path.equals("/data.json")) {
					body = "{\"a\":1}".getBytes("UTF-8");
					type = "application/json";
				} else if (path.equals("/img.png")) {
					imageHits.incrementAndGet();
					body = PNG;
					type = "image/png";
				} else if (path.equals("/cookies")) {
					// Three cookies, one marked Secure and one carrying a Path, let the cookie
					// test check that attributes are stored per cookie.
					ex.getResponseHeaders().add("Set-Cookie", "c=3; Secure");
					ex.getResponseHeaders().add("Set-Cookie", "a=1; Path=/");
					ex.getResponseHeaders().add("Set-Cookie", "b=2");
					body = "ok".getBytes("UTF-8");
				} else if (path.equals("/echo")) {
					// Echoes the request's Cookie header back to the caller; String.valueOf turns
					// a missing header into the text "null" instead of throwing.
					body = String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).getBytes("UTF-8");
				} else if (path.equals("/bad.xml")) {
					// Unclosed on purpose, so parsing fails and the raw text should arrive at
					// onDownloadFinishedButFailedParsing.
					body = "<root><open>".getBytes("UTF-8");
					type = "text/xml";
				} else {
					code = 404;
				}
				ex.getResponseHeaders().set("Content-Type", type);
				// A length of -1 tells HttpServer there is no body, which the empty 404 answer
				// needs; writing the empty array afterwards sends nothing.
				ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		// Built only after start(), so getAddress reports the port that was actually bound.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void syncJsonAndAsyncImageThenAnsweredFromMemoryAndDisk() throws Exception {
		// A synchronous JSON request hands back its parsed result directly: a JSONWrapper whose a
		// is 1, matching the /data.json body.
		ContentRequest json = new ContentRequest(base + "/data.json", MIME.JSON);
		json.syncRequest = true;
		Object result = ContentCenter.getInstance().newRequest(json);
		assertTrue(result instanceof JSONWrapper);
		assertEquals(1, ((JSONWrapper) result).getObject().getInt("a"));

		final CountDownLatch done = new CountDownLatch(1);
		final AtomicReference<Bitmap> delivered = new AtomicReference<>();
		ContentRequest image = imageRequest();
		image.downloadCallback = new ContentRequestImageCallback() {
			@Override
			public void onDownloadFinished(Bitmap bmp, ContentRequest cr) {
				delivered.set(bmp);
				done.countDown();
			}
		};
		// The asynchronous image request returns null at once; the Bitmap arrives later through
		// downloadCallback.
		assertNull(ContentCenter.getInstance().newRequest(image));
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertNotNull(delivered.get());

		// The same URL again is now answered at once with a Bitmap from memory, even though
		// syncRequest is not set.
		assertTrue(ContentCenter.getInstance().newRequest(imageRequest()) instanceof Bitmap);
		// After remove, the next lookup must come from the copy saved to disk under
		// FileSystemStates.SAVE; imageHits staying at 1 shows that neither repeat went to the
		// server.
		ContentCenter.getInstance().remove(imageRequest());
		assertTrue(ContentCenter.getInstance().newRequest(imageRequest()) instanceof Bitmap);
		assertEquals(1, imageHits.get());
	}

	@Test
	public void badXmlNotFoundAndMissingUrlReachTheirListeners() throws Exception {
		// A count of 2 waits for the parse failure and the 404 together, in whichever order they
		// arrive.
		final CountDownLatch done = new CountDownLatch(2);
		final AtomicReference<String> badXml = new AtomicReference<>();
		final AtomicReference<ContentRequestFailedListener.FailType> notFound = new AtomicReference<>();

		ContentRequest xml = new ContentRequest(base + "/bad.xml", MIME.XML);
		xml.downloadCallback = new ContentRequestXMLCallback() {
			// Left empty: if the malformed body were accepted, the latch would never reach zero
			// and the await below would fail.
			@Override
			public void onDownloadFinished(Document doc) {
			}

			@Override
			public void onDownloadFinishedButFailedParsing(String content) {
				badXml.set(content);
				done.countDown();
			}
		};
		ContentCenter.getInstance().newRequest(xml);

		ContentRequest missing = new ContentRequest(base + "/missing", MIME.JSON);
		missing.downloadFailedListener = new ContentRequestFailedListener() {
			@Override
			public void onContentRequestFailed(ContentRequest cr, FailType type) {
				notFound.set(type);
				done.countDown();
			}
		};
		ContentCenter.getInstance().newRequest(missing);

		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals("<root><open>", badXml.get());
		// Only non-null is checked, so the exact FailType reported for a 404 is left open.
		assertNotNull(notFound.get());

		final AtomicReference<ContentRequestFailedListener.FailType> noUrl = new AtomicReference<>();
		// A request with no url fails synchronously: newRequest returns null and the listener has
		// already seen MALFORMED_URL, so no latch is needed.
		ContentRequest empty = new ContentRequest();
		empty.downloadFailedListener = new ContentRequestFailedListener() {
			@Override
			public void onContentRequestFailed(ContentRequest cr, FailType type) {
				noUrl.set(type);
			}
		};
		assertNull(ContentCenter.getInstance().newRequest(empty));
		assertEquals(ContentRequestFailedListener.FailType.MALFORMED_URL, noUrl.get());
	}

	@Test
	public void setCookieFlagsAreStoredAndCookiesAreSentApart() throws Exception {
		URLConnection con = new URL(base + "/cookies").openConnection();
		// Nested as host, then cookie name, then attributes; the cookie's own value is stored
		// under its name, which is why b's value is read with the key "b".
		Map<String, Map<String, Map<String, String>>> store = ContentCenter.getInstance().getCookieManager().getCookieStore();
		for (APIBase api : new APIBase[] { new API10(), new API11() }) {
			// Cleared before each API version so that results left by API10 cannot satisfy the
			// API11 checks; both versions parse the same connection's headers.
			store.clear();
			api.storeCookies(con);
			assertEquals("/", store.get("127.0.0.1").get("a").get("path"));
			assertEquals("2", store.get("127.0.0.1").get("b").get("b"));
		}

		ContentRequest sync = new ContentRequest(base + "/echo", MIME.TEXT);
		sync.syncRequest = true;
		// Both the synchronous and the asynchronous path must send a and b as separate pairs.
		// Cookie c, marked Secure, is not checked either way.
		assertCookiesApart((String) ContentCenter.getInstance().newRequest(sync));
		final CountDownLatch done = new CountDownLatch(1);
		final AtomicReference<String> sent = new AtomicReference<>();
		ContentRequest async = new ContentRequest(base + "/echo", MIME.TEXT);
		async.downloadCallback = new ContentRequestTextCallback() {
			@Override
			public void onDownloadFinished(String content) {
				sent.set(content);
				done.countDown();
			}
		};
		ContentCenter.getInstance().newRequest(async);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertCookiesApart(sent.get());
	}

	/**
	 * Splits on ";" and then each pair on its first "=", so "a=1; b=2" gives {a=1, b=2} and a pair
	 * without "=" maps to null. The header is passed as the assertion message so a failure shows
	 * what was really sent, including "null" when no Cookie header came.
	 */
	private void assertCookiesApart(String header) {
		Map<String, String> cookies = new HashMap<>();
		for (String pair : header.split(";")) {
			String[] nv = pair.trim().split("=", 2);
			cookies.put(nv[0], nv.length > 1 ? nv[1] : null);
		}
		assertEquals(header, "1", cookies.get("a"));
		assertEquals(header, "2", cookies.get("b"));
	}

	@Test
	public void releasedBitmapIsRecycledWhenTheCleanerEvictsIt() throws Exception {
		// The bitmap is pushed straight into the cache without any download; its URL is never
		// fetched.
		Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		ContentCenter.getInstance().push(new ContentRequest(base + "/evicted.png", MIME.IMAGE), bmp, ContentRequest.CacheStates.CACHE);
		// Once released, the bitmap is expected to be evicted and recycled by the cleaner, which
		// is triggered up to 50 times at 100 ms intervals (about five seconds); the loop stops as
		// soon as it is recycled.
		ContentCenter.getInstance().release(bmp);
		for (int i = 0; i < 50 && !bmp.isRecycled(); i++) {
			ContentCenter.getInstance().cleanCache();
			Thread.sleep(100);
		}
		assertTrue(bmp.isRecycled());
	}

	@Test
	public void fileRegisteredTwiceIsKept() throws Exception {
		File f = File.createTempFile("clip", ".mp4");
		ContentRequest cr = new ContentRequest(base + "/clip.mp4", MIME.UNKNOWNTYPE);
		// Registering the same file for the same request twice must neither delete the file nor
		// change the path recorded for the request.
		ContentCenter.getInstance().manageRWOperation(f, cr);
		ContentCenter.getInstance().manageRWOperation(f, cr);
		assertTrue(f.exists());
		assertEquals(f.getAbsolutePath(), ContentCenter.getInstance().getLocalPathForRequest(cr));
	}

	/**
	 * Returns a new object on every call, so cache hits cannot depend on reusing one
	 * ContentRequest instance; it is both cached in memory and saved to disk.
	 */
	private ContentRequest imageRequest() {
		ContentRequest cr = new ContentRequest(base + "/img.png", MIME.IMAGE);
		cr.save = ContentRequest.FileSystemStates.SAVE;
		cr.cache = ContentRequest.CacheStates.CACHE;
		return cr;
	}
}
