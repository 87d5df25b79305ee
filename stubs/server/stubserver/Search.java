package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's search: /search?q=words answers, as a JSON array, the articles of the
 * page files edizioni/<testata dir>/<edition key>/<page>.json ({"articoli":[{"titolo","testo"}]})
 * that hold every word, case-insensitively, newest edition first, as {edizioneChiave,
 * stampatoreChiave, data (the key yyyyMMdd as yyyy-MM-dd), paginaNumero, titolo}; /search/risultati?edizione&testata&data&pagina&q
 * is the HTML page of one hit's page, listing its matching articles.
 */
class Search {
	static boolean serve(StubServer s, HttpExchange ex, String path, Map<String, String> q) throws Exception {
		if (path.equals("/search")) {
			JSONArray hits = new JSONArray();
			String[] words = words(q.get("q"));
			File[] testate = new File(s.data, "edizioni").listFiles();
			for (File testata : sorted(testate)) {
				File[] editions = sorted(testata.listFiles());
				for (int e = editions.length - 1; e >= 0; e--)
					for (File page : sorted(editions[e].listFiles()))
						if (page.getName().matches("\\d+\\.json"))
							for (JSONObject a : matching(s, page, words))
								hits.put(new JSONObject().put("edizioneChiave", editions[e].getName()).put("stampatoreChiave", testata.getName())
										.put("data", date(editions[e].getName())).put("paginaNumero", Integer.parseInt(page.getName().replace(".json", "")))
										.put("titolo", a.optString("titolo")));
			}
			StubServer.send(ex, 200, StubServer.JSON, hits.toString());
			return true;
		}
		if (path.equals("/search/risultati")) {
			File dir = new File(new File(new File(s.data, "edizioni"), name(q.get("testata"))), name(q.get("edizione")));
			File page = null;
			for (File f : sorted(dir.listFiles()))
				if (f.getName().matches("\\d+\\.json") && Integer.parseInt(f.getName().replace(".json", "")) == Integer.parseInt(q.get("pagina")))
					page = f;
			StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Risultati</title></head><body><h1>")
					.append(escape(q.get("q"))).append("</h1><p>").append(escape(q.get("testata") + " " + q.get("data") + ", pagina " + q.get("pagina")))
					.append("</p>");
			for (JSONObject a : page == null ? new ArrayList<JSONObject>() : matching(s, page, words(q.get("q"))))
				html.append("<h2>").append(escape(a.optString("titolo"))).append("</h2><p>").append(escape(a.optString("testo"))).append("</p>");
			StubServer.send(ex, 200, StubServer.HTML, html.append("</body></html>").toString());
			return true;
		}
		return false;
	}

	private static String[] words(String query) {
		return query == null || query.trim().length() == 0 ? new String[] { "" } : query.trim().toLowerCase().split("\\s+");
	}

	// The articles of a page file that hold all the words in their title or text.
	private static List<JSONObject> matching(StubServer s, File page, String[] words) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray articles = new JSONObject(s.text(s.data.toPath().relativize(page.toPath()).toString())).optJSONArray("articoli");
		for (int i = 0; articles != null && i < articles.length(); i++) {
			JSONObject a = articles.getJSONObject(i);
			String text = (a.optString("titolo") + " " + a.optString("testo")).toLowerCase();
			boolean all = true;
			for (String w : words)
				all &= text.contains(w);
			if (all && words[0].length() > 0)
				found.add(a);
		}
		return found;
	}

	private static File[] sorted(File[] files) {
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}

	private static String date(String key) {
		return key.matches("\\d{8}") ? key.substring(0, 4) + "-" + key.substring(4, 6) + "-" + key.substring(6) : key;
	}

	// A single folder name: anything that could leave the data folder becomes empty.
	private static String name(String s) {
		return s == null || s.contains("/") || s.contains("\\") || s.contains("..") ? "" : s;
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
