package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

/**
 * The stand-in server's Purchases endpoints.
 */
class Purchases {
	static boolean serve(StubServer s, HttpExchange ex, String path, Map<String, String> q) throws Exception {
		return false;
	}
}
