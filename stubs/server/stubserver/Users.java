package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

/**
 * The stand-in server's Users endpoints.
 */
class Users {
	static boolean serve(StubServer s, HttpExchange ex, String path, Map<String, String> q) throws Exception {
		return false;
	}
}
