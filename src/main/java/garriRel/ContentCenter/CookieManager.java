/*
 * Stores cookies per host in a synchronized nested map and uses the expires attribute to decide
 * which cookies are still sent. storeCookies hands the parsing of incoming headers to
 * ContentCenter's download functions, which write into the same map.
 */
package garriRel.ContentCenter;

import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The cookie jar of the pre-Honeycomb download path (API10): host -> cookie name -> {name: value,
 * trimmed, lowercased attribute -> value}. The API classes fill the map.
 */
public class CookieManager {

	/**
	 * Tried in order; the first format that parses the value decides.
	 */
	private static final String[] DATE_FORMATS = { "EEE, dd-MMM-yyyy HH:mm:ss z", "EEE, dd MMM yyyy HH:mm:ss z", "EEE MMM dd HH:mm:ss z yyyy" };

	private final Map<String, Map<String, Map<String, String>>> store = Collections.synchronizedMap(new HashMap<String, Map<String, Map<String, String>>>());

	public Map<String, Map<String, Map<String, String>>> getCookieStore() {
		return store;
	}

	/**
	 * True when the connection's host has at least one cookie that has not expired.
	 */
	public boolean checkValidity(URLConnection con) {
		// Looked up by exact host, so cookies kept under another host or a parent domain do not
		// match.
		Map<String, Map<String, String>> cookies = store.get(con.getURL().getHost());
		if (cookies != null) {
			for (Map<String, String> cookie : cookies.values()) {
				if (!isExpired(cookie)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sets the Cookie header with the host's unexpired cookies; call it before connecting.
	 */
	public void setCookies(URLConnection con) {
		Map<String, Map<String, String>> cookies = store.get(con.getURL().getHost());
		if (cookies == null) {
			return;
		}
		StringBuilder header = new StringBuilder();
		synchronized (cookies) {
			for (Map.Entry<String, Map<String, String>> e : cookies.entrySet()) {
				if (!isExpired(e.getValue())) {
					// A cookie's value is stored under its own name; for example, entries a and b
					// give the header a=1; b=2.
					header.append(header.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue().get(e.getKey()));
				}
			}
		}
		if (header.length() > 0) {
			con.setRequestProperty("Cookie", header.toString());
		}
	}

	/**
	 * Parses the connection's Set-Cookie headers into the store.
	 */
	public void storeCookies(URLConnection con) {
		ContentCenter.getInstance().downloadFunctions.storeCookies(con);
	}

	private boolean isExpired(Map<String, String> cookie) {
		String expires = cookie.get("expires");
		if (expires == null) {
			// A key kept with its leading space is accepted too.
			expires = cookie.get(" expires");
		}
		if (expires == null) {
			return false;
		}
		for (String format : DATE_FORMATS) {
			try {
				// A past date marks the cookie expired; a value that no format parses counts as
				// not expired, so the cookie is still sent.
				return new SimpleDateFormat(format, Locale.US).parse(expires.trim()).before(new Date());
			} catch (Exception ignored) {
			}
		}
		return false;
	}
}
