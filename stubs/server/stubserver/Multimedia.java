package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/**
 * The stand-in server's multimedia: the files of stubs/data/multimedia at /multimedia/NAME, the
 * article JSON, gallery pages and texts with {base} filled in, the videos and other files as they
 * are. A name that is not there is not found (404).
 */
class Multimedia {
	static boolean serve(StubServer s, HttpExchange ex, String path, Map<String, String> q) throws Exception {
		String name = path.substring(1);
		if (!path.startsWith("/multimedia/") || path.contains("..") || !new File(s.data, name).isFile())
			return false;
		if (name.endsWith(".json"))
			StubServer.send(ex, 200, StubServer.JSON, s.text(name));
		else if (name.endsWith(".html"))
			StubServer.send(ex, 200, StubServer.HTML, s.text(name));
		else if (name.endsWith(".txt"))
			StubServer.send(ex, 200, StubServer.TEXT, s.text(name));
		else
			StubServer.send(ex, 200, name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream", Files.readAllBytes(new File(s.data, name).toPath()));
		return true;
	}
}
