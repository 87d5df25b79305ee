package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in server's page files of an edition listed in edizioni/DIR.json:
 * /edizioni/DIR/KEY/N.pdf (page N, from 1, as a one-page PDF that says "Pagina N") and
 * /edizioni/DIR/KEY/N.json (the page's article data: the file edizioni/DIR/KEY/NNN.json whose
 * number is N). An edition that is not "consultabile" shows only its first PREVIEW_PAGES pages to
 * anyone: the others are refused with 403.
 */
class Pages {
	static final int PREVIEW_PAGES = 2;

	static boolean serve(StubServer s, HttpExchange ex, String path, Map<String, String> q) throws Exception {
		Matcher m = Pattern.compile("/edizioni/(\\w+)/(\\d+)/(\\d+)\\.(pdf|json)").matcher(path);
		if (!m.matches() || !new File(s.data, "edizioni/" + m.group(1) + ".json").isFile())
			return false;
		String edition = null;
		for (String line : s.text("edizioni/" + m.group(1) + ".json").split("\n"))
			if (line.contains("\"key\":\"" + m.group(2) + "\""))
				edition = line;
		int page = Integer.parseInt(m.group(3));
		Matcher total = Pattern.compile("\"totalPages\":(\\d+)").matcher(edition == null ? "" : edition);
		if (edition == null || !total.find() || page < 1 || page > Integer.parseInt(total.group(1)))
			return false;
		if (!edition.contains("\"consultabile\":true") && page > PREVIEW_PAGES) {
			StubServer.send(ex, 403, StubServer.TEXT, "Page " + page + " is not part of the preview");
			return true;
		}
		if (m.group(4).equals("pdf")) {
			StubServer.send(ex, 200, "application/pdf", pdf("Pagina " + page));
			return true;
		}
		File[] files = new File(s.data, "edizioni/" + m.group(1) + "/" + m.group(2)).listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			if (files[i].getName().matches("\\d+\\.json") && Integer.parseInt(files[i].getName().replace(".json", "")) == page) {
				StubServer.send(ex, 200, StubServer.JSON, s.text("edizioni/" + m.group(1) + "/" + m.group(2) + "/" + files[i].getName()));
				return true;
			}
		return false;
	}

	/**
	 * A minimal PDF 1.4 of one A4 page (595x842 points) showing the text in Helvetica.
	 */
	static byte[] pdf(String text) throws Exception {
		String content = "BT /F1 48 Tf 160 420 Td (" + text + ") Tj ET";
		String[] objects = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		return pdf.toString().getBytes("ISO-8859-1");
	}
}
