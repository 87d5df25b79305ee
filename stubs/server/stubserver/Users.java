package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stand-in server's users, from stubs/data/users.txt (lines "id name password editions
 * favourites", editions as dir/key and favourites as dir/key/page, comma-separated, "-" for none;
 * "#" starts a comment line), kept in memory with the changes they make. A device is known by its
 * cookie "sid" (set when it has none); its session holds a token and the user signed in there.
 * - POST /account/login (form fields user, password): signs the session in and leads to
 *   /pages/myaccount.html?utente=NAME&login=true, or back with ?errore=1;
 * - /session: the session's token (the same until the device gets a new cookie);
 * - /login: <root><userid value=.../></root>, the user id AES-encrypted with the app's
 *   KEY + token as User decrypts it; 403 when nobody is signed in;
 * - /checkLogin: {"isLogged":"true","userId":(AES with KEY)} or {"isLogged":"false"};
 * - /logout: signs the session out;
 * - /utente/preferiti?user=T (the favourites, [{testata, edizione, pagina}]),
 *   /utente/preferiti/add and /remove?user=T&testata=&edizione=&pagina= ("ok"), and
 *   /utente/edizioni?user=T (the user's editions, the objects of stubs/data/edizioni with
 *   "testata", owned and consultabile): T is the user id DES-encrypted as User.getEncryptedUserID
 *   does.
 */
class Users {
	// Configs.KEY, the secret the app shares with the server.
	static final String KEY = "YOUR_KEY_HERE";

	private static class Session {
		String token = null, user = null;
	}

	private static final Map<String, Session> sessions = new HashMap<String, Session>();
	// User id -> name, password, editions (dir/key), favourites (dir/key/page).
	private static Map<String, String[]> users = null;
	private static final Map<String, Set<String>> editions = new HashMap<String, Set<String>>();
	private static final Map<String, Set<String>> favourites = new HashMap<String, Set<String>>();

	static synchronized boolean serve(StubServer s, HttpExchange ex, String path, Map<String, String> q) throws Exception {
		load(s);
		if (path.equals("/account/login")) {
			Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			Session session = session(ex);
			String location = "/pages/myaccount.html?errore=1";
			for (Map.Entry<String, String[]> u : users.entrySet())
				if (u.getValue()[0].equals(form.get("user")) && u.getValue()[1].equals(form.get("password"))) {
					session.user = u.getKey();
					location = "/pages/myaccount.html?utente=" + u.getValue()[0] + "&login=true";
				}
			ex.getResponseHeaders().set("Location", s.base() + location);
			StubServer.send(ex, 302, StubServer.TEXT, "");
		} else if (path.equals("/session")) {
			StubServer.send(ex, 200, StubServer.TEXT, token(session(ex)));
		} else if (path.equals("/login")) {
			Session session = session(ex);
			if (session.user == null)
				StubServer.send(ex, 403, StubServer.TEXT, "Not signed in");
			else
				StubServer.send(ex, 200, StubServer.XML, "<root><userid value=\"" + aes(KEY + token(session), session.user) + "\"/></root>");
		} else if (path.equals("/checkLogin")) {
			Session session = session(ex);
			StubServer.send(ex, 200, StubServer.JSON, session.user == null ? "{\"isLogged\":\"false\"}"
					: "{\"isLogged\":\"true\",\"userId\":\"" + aes(KEY, session.user) + "\"}");
		} else if (path.equals("/logout")) {
			session(ex).user = null;
			StubServer.send(ex, 200, StubServer.TEXT, "ok");
		} else if (path.startsWith("/utente/")) {
			String user = des(KEY + token(session(ex)), q.get("user"));
			if (user == null || !users.containsKey(user)) {
				StubServer.send(ex, 403, StubServer.TEXT, "Unknown user");
			} else if (path.equals("/utente/preferiti")) {
				StringBuilder json = new StringBuilder();
				for (String f : favourites.get(user)) {
					String[] p = f.split("/");
					json.append(json.length() == 0 ? "" : ",").append("{\"testata\":\"" + p[0] + "\",\"edizione\":\"" + p[1] + "\",\"pagina\":" + p[2] + "}");
				}
				StubServer.send(ex, 200, StubServer.JSON, "[" + json + "]");
			} else if (path.equals("/utente/preferiti/add") || path.equals("/utente/preferiti/remove")) {
				String page = q.get("testata") + "/" + q.get("edizione") + "/" + q.get("pagina");
				if (path.endsWith("add"))
					favourites.get(user).add(page);
				else
					favourites.get(user).remove(page);
				StubServer.send(ex, 200, StubServer.TEXT, "ok");
			} else if (path.equals("/utente/edizioni")) {
				StringBuilder json = new StringBuilder();
				for (String e : editions.get(user)) {
					String dir = e.split("/")[0], key = e.split("/")[1];
					for (String line : s.text("edizioni/" + dir + ".json").split("\n"))
						if (line.contains("\"key\":\"" + key + "\""))
							json.append(json.length() == 0 ? "" : ",").append("{\"testata\":\"" + dir + "\",\"owned\":true,")
									.append(line.trim().replaceAll(",$", "").substring(1).replace("\"consultabile\":false", "\"consultabile\":true"));
				}
				StubServer.send(ex, 200, StubServer.JSON, "[" + json + "]");
			} else {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	private static void load(StubServer s) throws Exception {
		if (users != null)
			return;
		users = new HashMap<String, String[]>();
		for (String line : s.text("users.txt").split("\n")) {
			String[] r = line.trim().split("\\s+");
			if (r.length == 5 && !r[0].startsWith("#")) {
				users.put(r[0], Arrays.copyOfRange(r, 1, 5));
				editions.put(r[0], list(r[3]));
				favourites.put(r[0], list(r[4]));
			}
		}
	}

	private static Set<String> list(String field) {
		Set<String> l = new LinkedHashSet<String>();
		if (!field.equals("-"))
			l.addAll(Arrays.asList(field.split(",")));
		return l;
	}

	// The device's session, from its cookie "sid"; a new one gets a new cookie.
	private static Session session(HttpExchange ex) {
		String sid = null;
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		for (String c : cookies == null ? new String[0] : cookies.split(";\\s*"))
			if (c.startsWith("sid=") && sessions.containsKey(c.substring(4)))
				sid = c.substring(4);
		if (sid == null) {
			sid = UUID.randomUUID().toString().replace("-", "");
			sessions.put(sid, new Session());
			ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
		}
		return sessions.get(sid);
	}

	private static String token(Session session) {
		if (session.token == null)
			session.token = UUID.randomUUID().toString().replace("-", "");
		return session.token;
	}

	private static Map<String, String> form(String body) throws Exception {
		Map<String, String> f = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				f.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return f;
	}

	// AES as the app's Encryptor: the key is the hex MD5 of the passphrase, the text Base64.
	static String aes(String passphrase, String plain) throws Exception {
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(passphrase.getBytes("UTF-8"))));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5.getBytes("UTF-8"), "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes("UTF-8")));
	}

	// DES as the app's DesEncryptor (the key is the passphrase's first 8 bytes); null when it does
	// not decrypt.
	private static String des(String passphrase, String encrypted) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(passphrase.getBytes("UTF-8"))));
			return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
