package garriRel.Networking;

import garriRel.Helper.Develop;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Proxy manager x cookies webkit
 */
public class WebkitCookieManagerProxy extends CookieManager {

	private android.webkit.CookieManager webkitCookieManager;

	public WebkitCookieManagerProxy() {
		this(null, null);
	}

	/**
	 * Constructor. The given store is ignored; the default store is used.
	 * @see java.net.CookieManager#CookieManager(java.net.CookieStore, java.net.CookiePolicy)
	 */
	public WebkitCookieManagerProxy(CookieStore store, CookiePolicy cookiePolicy) {
		// The store argument is ignored. Passing null makes CookieManager use its default
		// in-memory store.
		super(null, cookiePolicy);
		webkitCookieManager = android.webkit.CookieManager.getInstance();
	}

	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
		// Let the android internal CookieManager manage all cookies
		if (uri != null && responseHeaders != null) {
			String url = uri.toString();
			for (String headerKey : responseHeaders.keySet()) {
				// Only Set-Cookie and Set-Cookie2 headers are copied, matched without regard to
				// case. Each value is set on webkit separately.
				if ((headerKey != null) &&
						(headerKey.equalsIgnoreCase("Set-Cookie2") || headerKey
								.equalsIgnoreCase("Set-Cookie"))) {
					for (String headerValue : responseHeaders.get(headerKey)) {
						webkitCookieManager.setCookie(url, headerValue);
					}
				}
			}
			// Let the java CookieManager manage cookies in his store
			super.put(uri, responseHeaders);
		}
	}

	@Override
	public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {

		// Unlike put, which skips null arguments, get throws.
		if ((uri == null) || (requestHeaders == null)) {
			throw new IllegalArgumentException("Argument is null");
		}

		String url = uri.toString();

		// The result comes only from the webkit store, as a single "Cookie" header. It is an empty
		// map when webkit has no cookies for the url.
		Map<String, List<String>> retMap = new HashMap<>();

		// get cookie from webkit cookie store
		String cookies = webkitCookieManager.getCookie(url);
		if (cookies != null) {
			retMap.put("Cookie", Arrays.asList(cookies));
		}
		return retMap;
	}

	/**
	 * Simple helper method to dump cookies
	 */
	public List<HttpCookie> getCookies() {
		// Calls go through super because this class's getCookieStore override throws.
		Develop.log(getClass(), "Domains: " + super.getCookieStore().getURIs().size());
		Develop.log(getClass(), "Webkit CookieStore: " + webkitCookieManager.hasCookies());
		Develop.log(getClass(), "Cookies: " + super.getCookieStore().getCookies());
		return super.getCookieStore().getCookies();
	}

	@Override
	public CookieStore getCookieStore() {
		// Outside callers cannot reach the Java store this way. This class reaches it only through
		// super.
		throw new UnsupportedOperationException();
	}

}
