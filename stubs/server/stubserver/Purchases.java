package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in server's purchase endpoints. /purchase/completed (udid, user, payload, receipt)
 * records a purchase its request proves, and /purchase/restore (udid, user; form field
 * purchasesToRestore, a JSON array of receipts) records those that prove one. A receipt, the
 * store's purchase JSON, proves a purchase when it has an order id, its developerPayload names a
 * testata ("heading") and one of its editions ("edition") whose productID is the receipt's
 * productId; /purchase/completed also wants the payload sent to be that developerPayload. It is a
 * consistency check, not a signature check. The recorded editions are then served as consultable
 * (consultable()).
 */
public class Purchases {
	private static final Map<String, String> recorded = Collections.synchronizedMap(new HashMap<String, String>());

	static boolean serve(StubServer s, HttpExchange ex, String path, Map<String, String> q) throws Exception {
		if (path.equals("/purchase/completed") && q.containsKey("receipt")) {
			String receipt = q.get("receipt");
			String label = field(receipt, "developerPayload").equals(q.get("payload")) ? record(s, receipt) : null;
			if (label != null)
				StubServer.send(ex, 200, StubServer.JSON, "{\"status\":\"OK\",\"message\":\"Acquisto completato: " + label + ".\"}");
			else
				StubServer.send(ex, 200, StubServer.JSON, "{\"status\":\"KO\",\"message\":\"Acquisto non verificato.\"}");
			return true;
		}
		if (path.equals("/purchase/restore")) {
			String array = "";
			for (String pair : new String(ex.getRequestBody().readAllBytes(), "UTF-8").split("&"))
				if (pair.startsWith("purchasesToRestore="))
					array = URLDecoder.decode(pair.substring("purchasesToRestore=".length()), "UTF-8");
			List<String> labels = new ArrayList<String>();
			Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(array);
			while (m.find()) {
				String label = record(s, unescape(m.group(1)));
				if (label != null)
					labels.add(label);
			}
			StubServer.send(ex, 200, StubServer.JSON, "{\"message\":\"" + (labels.isEmpty() ? "Nessun acquisto da ripristinare."
					: "Acquisti ripristinati: " + String.join(", ", labels) + ".") + "\"}");
			return true;
		}
		return false;
	}

	/**
	 * A testata's editions list (one edition object a line) with the recorded editions made
	 * consultable.
	 */
	static String consultable(String dir, String list) {
		StringBuilder out = new StringBuilder();
		for (String line : list.split("\n", -1)) {
			if (recorded.containsValue(dir + "/" + field(line, "key")))
				line = line.replace("\"consultabile\":false", "\"consultabile\":true");
			out.append(out.length() > 0 ? "\n" : "").append(line);
		}
		return out.toString();
	}

	/**
	 * For tests: forgets the recorded purchases.
	 */
	public static void clear() {
		recorded.clear();
	}

	// Records the purchase the receipt proves; returns its edition's label, or null when it proves none.
	private static String record(StubServer s, String receipt) throws Exception {
		String orderId = field(receipt, "orderId"), payload = field(receipt, "developerPayload");
		String dir = field(payload, "heading"), key = field(payload, "edition"), product = field(receipt, "productId");
		if (orderId.isEmpty() || product.isEmpty() || !dir.matches("\\w+") || !new File(s.data, "edizioni/" + dir + ".json").isFile())
			return null;
		for (String line : s.text("edizioni/" + dir + ".json").split("\n"))
			if (field(line, "key").equals(key) && field(line, "productID").equals(product)) {
				recorded.put(orderId, dir + "/" + key);
				return field(line, "label");
			}
		return null;
	}

	// The string value of a top-level or nested "name":"..." in a JSON text, unescaped; "" if absent.
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json == null ? "" : json);
		return m.find() ? unescape(m.group(1)) : "";
	}

	private static String unescape(String s) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
				if (c == 'u' && i + 4 < s.length()) {
					c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
					i += 4;
				} else if (c == 'n')
					c = '\n';
				else if (c == 't')
					c = '\t';
			}
			out.append(c);
		}
		return out.toString();
	}
}
