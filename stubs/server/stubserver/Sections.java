package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's downloadable sections, from the "sections" of each edition in
 * stubs/data/edizioni/DIR.json (a section runs from its "page" to the page before the next one).
 * /sections/edizione?testata=DIR&key=KEY lists an edition's sections as objects with name, date,
 * value, page, totalPages and url; /sections?user=U&device=D lists, for the autodownload, the
 * sections of the editions that may be read (free or bought: Purchases does not keep the buyer);
 * /sections/DIR/KEY/PAGE.tar.gz is the section that starts at PAGE, a tar.gz of KEY_DIR/NNN.jpg,
 * NNN.pdf and NNN.json (the data folder's page file, when there is one), built on request. A
 * section of an edition that is not consultable is refused with 403.
 */
class Sections {
	static boolean serve(StubServer s, HttpExchange ex, String path, Map<String, String> q) throws Exception {
		if (path.equals("/sections/edizione")) {
			JSONObject e = edition(s, q.get("testata"), q.get("key"));
			if (e == null)
				return false;
			StubServer.send(ex, 200, StubServer.JSON, sections(s, e).toString());
			return true;
		}
		if (path.equals("/sections")) {
			JSONArray all = new JSONArray();
			String[] names = new File(s.data, "edizioni").list();
			Arrays.sort(names);
			for (String name : names)
				if (name.matches("\\w+\\.json")) {
					JSONArray list = editions(s, name.replace(".json", ""));
					for (int i = 0; i < list.length(); i++)
						if (list.getJSONObject(i).optBoolean("consultabile")) {
							JSONArray l = sections(s, list.getJSONObject(i));
							for (int j = 0; j < l.length(); j++)
								all.put(l.get(j));
						}
				}
			StubServer.send(ex, 200, StubServer.JSON, all.toString());
			return true;
		}
		Matcher m = Pattern.compile("/sections/(\\w+)/(\\d+)/(\\d+)\\.tar\\.gz").matcher(path);
		JSONObject e = m.matches() ? edition(s, m.group(1), m.group(2)) : null;
		JSONArray list = e == null ? new JSONArray() : sections(s, e);
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).getInt("page") == Integer.parseInt(m.group(3))) {
				if (!e.optBoolean("consultabile"))
					StubServer.send(ex, 403, StubServer.TEXT, "Edition not bought");
				else
					StubServer.send(ex, 200, "application/gzip", tarGz(s, m.group(1), m.group(2), list.getJSONObject(i)));
				return true;
			}
		return false;
	}

	// Testata dir's editions (those bought through Purchases made consultable), or an empty list.
	private static JSONArray editions(StubServer s, String dir) throws Exception {
		if (dir == null || !dir.matches("\\w+") || !new File(s.data, "edizioni/" + dir + ".json").isFile())
			return new JSONArray();
		return new JSONArray(Purchases.consultable(dir, s.text("edizioni/" + dir + ".json")));
	}

	private static JSONObject edition(StubServer s, String dir, String key) throws Exception {
		JSONArray list = editions(s, dir);
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).getString("key").equals(key))
				return list.getJSONObject(i);
		return null;
	}

	private static JSONArray sections(StubServer s, JSONObject e) throws Exception {
		JSONArray data = e.optJSONArray("sections"), out = new JSONArray();
		for (int i = 0; data != null && i < data.length(); i++) {
			JSONObject d = data.getJSONObject(i);
			int page = d.getInt("page");
			int end = i + 1 < data.length() ? data.getJSONObject(i + 1).getInt("page") : e.getInt("totalPages") + 1;
			out.put(new JSONObject().put("name", d.getString("name")).put("date", d.getString("date"))
					.put("value", d.getString("value")).put("page", page).put("totalPages", end - page)
					.put("url", s.base() + "/sections/" + d.getString("name") + "/" + d.getString("date") + "/" + page + ".tar.gz"));
		}
		return out;
	}

	private static byte[] tarGz(StubServer s, String dir, String key, JSONObject section) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(bytes));
		for (int n = section.getInt("page"); n < section.getInt("page") + section.getInt("totalPages"); n++) {
			String nnn = String.format("%03d", n);
			String json = "edizioni/" + dir + "/" + key + "/" + nnn + ".json";
			put(tar, key + "_" + dir + "/" + nnn + ".jpg", Editions.jpg("/edizioni/" + dir + "/" + key + "/" + n + ".jpg",
					new HashMap<String, String>()));
			put(tar, key + "_" + dir + "/" + nnn + ".pdf", Pages.pdf("Pagina " + n));
			if (new File(s.data, json).isFile())
				put(tar, key + "_" + dir + "/" + nnn + ".json", s.text(json).getBytes("UTF-8"));
		}
		tar.close();
		return bytes.toByteArray();
	}

	private static void put(TarArchiveOutputStream tar, String name, byte[] data) throws Exception {
		TarArchiveEntry entry = new TarArchiveEntry(name);
		entry.setSize(data.length);
		tar.putArchiveEntry(entry);
		tar.write(data);
		tar.closeArchiveEntry();
	}
}
