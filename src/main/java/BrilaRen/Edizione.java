/*
 * Models one edition of a testata, identified only by its dash-free key together with its
 * testata's directory, which is all that equals and hashCode compare. Its fields are filled in two
 * ways. setInformations applies a JSON object. getAdditionalInformations asks the server and falls
 * back to the stored database row. Image, PDF and article requests for a page all pass through
 * request and pageUrl, so they share one template substitution and are all marked to be saved. The
 * downloaded-page map and the invalid-overlay list are touched only under the object's lock.
 */
package BrilaRen;

import GarleNo.VNPDatabaseCenter;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.Listeners.ContentRequestJSONCallback.JSONWrapper;
import garriRel.ContentCenter.MIME;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Un'edizione (una data) di una testata: la sua copertina, i diritti, il prezzo e le pagine
 * scaricate. Costruisce le richieste per immagine, PDF e articoli di ogni pagina dai modelli
 * nelle impostazioni ($1 chiave dell'edizione, $2 cartella della testata, $3 numero di pagina da 1).
 */
public class Edizione extends Thumbable {

	private String key = null;
	private Testata heading = null;
	private String description = null;
	private String productID = null;
	private String price = null;
	private boolean consultabile = false;
	private boolean owned = false;
	private boolean homePurchase = false;
	private int totalPages = 0;
	// The server's sections: objects with "value" (the name shown), "page" (its first page, from
	// 1), "name" and "date" (the testata's directory and the edition's key).
	private JSONArray sections = new JSONArray();
	// Indice della pagina (da 0) -> richiesta del PDF scaricato.
	private final Map<Integer, ContentRequest> downloadedPages = new TreeMap<Integer, ContentRequest>();
	// Native overlays whose content the server no longer has (404): not offered offline.
	private final List<PageLink> invalidNativeOverlays = new ArrayList<PageLink>();

	/**
	 * Costruttore. I trattini della chiave sono tolti, così "2024-01-15" e "20240115" sono la
	 * stessa edizione.
	 */
	public Edizione(String key, String label, String thumbUrl, Testata heading, String description) {
		super();
		// A null key stays null, and equals and hashCode treat two null keys as equal.
		this.key = key == null ? null : key.replace("-", "");
		this.label = label;
		this.thumbUrl = thumbUrl;
		this.heading = heading;
		this.description = description;
	}

	/**
	 * @return l'edizione salvata con questa chiave nella testata con questa cartella, o null
	 */
	public static Edizione getEdition(String editionKey, String headingDirectory) {
		// The key-only Edizione is built through the same constructor as stored editions, so its
		// key gets the same dash stripping. The testata is passed separately, wrapped from the
		// directory, because the probe has no heading.
		return VNPDatabaseCenter.getInstance().getEdition(Testata.getWrappedTestata(headingDirectory),
				new Edizione(editionKey, null, null, null, null));
	}

	public String getKey() {
		return key;
	}

	public Testata getHeading() {
		return heading;
	}

	public void setHeading(Testata heading) {
		this.heading = heading;
	}

	public String getDescription() {
		return description;
	}

	public String getProductID() {
		return productID;
	}

	public String getProductPrice() {
		return price;
	}

	public boolean isConsultabile() {
		return consultabile;
	}

	public boolean isOwned() {
		return owned;
	}

	public void setOwned(boolean owned) {
		this.owned = owned;
	}

	public boolean isHomePurchaseEnabled() {
		return homePurchase;
	}

	public int getTotalPages() {
		return totalPages;
	}

	/**
	 * @return the sections the server listed (empty when it listed none)
	 */
	public JSONArray getSections() {
		// This returns the field itself, not a copy, so changes made through it show in this
		// edition.
		return sections;
	}

	/**
	 * @return gli indici (da 0) delle pagine scaricate
	 */
	public synchronized Set<Integer> getDownloadedPages() {
		// A sorted copy, so callers can iterate it while other threads add pages under the lock.
		return new TreeSet<Integer>(downloadedPages.keySet());
	}

	/**
	 * Fills the fields whose keys the object holds: label, thumbUrl, description, totalPages,
	 * productID, price, consultabile, homePurchase, owned, downloadedPages ("0,1,2") and sections
	 * (an array). The server info and the database row use these same keys; the row has no
	 * sections.
	 */
	public synchronized void setInformations(JSONObject info) {
		// Each optX call takes the current value as its default, so a key missing from info leaves
		// that field as it was. A partial object only updates what it carries.
		label = info.optString("label", label);
		thumbUrl = info.optString("thumbUrl", thumbUrl);
		description = info.optString("description", description);
		totalPages = info.optInt("totalPages", totalPages);
		productID = info.optString("productID", productID);
		price = info.optString("price", price);
		consultabile = info.optBoolean("consultabile", consultabile);
		homePurchase = info.optBoolean("homePurchase", homePurchase);
		owned = info.optBoolean("owned", owned);
		// A missing or non-array sections value keeps the old list rather than emptying it.
		if (info.optJSONArray("sections") != null)
			sections = info.optJSONArray("sections");
		// A present downloadedPages replaces the whole set. "0,2" gives pages 0 and 2, each mapped
		// to a fresh PDF request. The length check skips the single empty piece that "".split(",")
		// yields, so "" clears every page. A non-numeric piece makes parseInt throw, and the pages
		// parsed before it stay in the map.
		if (info.has("downloadedPages")) {
			downloadedPages.clear();
			for (String n : info.optString("downloadedPages").split(",")) {
				if (n.length() > 0) {
					int idx = Integer.parseInt(n);
					downloadedPages.put(idx, getDownloadPageRequest(idx));
				}
			}
		}
	}

	/**
	 * Reads label, thumb, description, pages, product and rights from the server (setting
	 * urlInfoEdizione, $1 key and $2 directory, answered by a JSON object or an array holding one),
	 * or from the stored row when there is no such setting or no answer.
	 */
	public void getAdditionalInformations() {
		// The server's answer wins. The stored row is used only when the setting is empty, there
		// is no heading, the request fails, or the answer holds no object.
		Object template = VNPDatabaseCenter.getInstance().getSetting("urlInfoEdizione");
		if (template != null && template.toString().length() > 0 && heading != null) {
			ContentRequest r = new ContentRequest(template.toString().replace("$1", key)
					.replace("$2", heading.getDirectory()), MIME.JSON);
			// With syncRequest set, newRequest returns the answer, checked below, instead of
			// handing it to a callback, so the caller waits for it.
			r.syncRequest = true;
			Object res = ContentCenter.getInstance().newRequest(r);
			if (res instanceof JSONWrapper && ((JSONWrapper) res).allOk()) {
				Object o = ((JSONWrapper) res).getWrappedObject();
				// An array answer counts by its first element. An empty array gives null, which
				// fails the instanceof check and falls through to the database.
				if (o instanceof JSONArray)
					o = ((JSONArray) o).optJSONObject(0);
				if (o instanceof JSONObject) {
					setInformations((JSONObject) o);
					return;
				}
			}
		}
		// This edition is its own lookup probe. The stored != this check skips copying when the
		// database hands back this very object. owned, sections and the downloaded pages are not
		// copied and keep their current values.
		Edizione stored = heading == null ? null : VNPDatabaseCenter.getInstance().getEdition(heading, this);
		if (stored != null && stored != this) {
			// Only the copy runs under the lock, so the network and database calls above do not
			// hold up the synchronized getters.
			synchronized (this) {
				label = stored.label;
				thumbUrl = stored.thumbUrl;
				description = stored.description;
				totalPages = stored.totalPages;
				productID = stored.productID;
				price = stored.price;
				consultabile = stored.consultabile;
				homePurchase = stored.homePurchase;
			}
		}
	}

	/**
	 * @return l'immagine (jpg) della pagina idx (da 0)
	 */
	public ContentRequest getDownloadImagePageRequest(int idx) {
		return request("imgPaginaSpecifica", idx, MIME.IMAGE);
	}

	/**
	 * @return il PDF della pagina idx (da 0)
	 */
	public ContentRequest getDownloadPageRequest(int idx) {
		// These are the requests setInformations stores for each page listed in downloadedPages.
		return request("pdfPaginaSpecifica", idx, MIME.PDF);
	}

	/**
	 * @return il JSON degli articoli della pagina idx (da 0)
	 */
	public ContentRequest getDownloadArticleRequest(int idx) {
		return request("jsonPaginaSpecifica", idx, MIME.JSON);
	}

	public synchronized void addDownloadedPage(ContentRequest r, int idx) {
		// Replaces any earlier request recorded for the same index.
		downloadedPages.put(idx, r);
	}

	/**
	 * @return the downloaded PDF request of page idx; for a page not downloaded yet, its image
	 *         request, so a new edition still gets a thumbnail. Never null.
	 */
	public synchronized ContentRequest getDownloadedPage(int idx) {
		ContentRequest r = downloadedPages.get(idx);
		return r != null ? r : getDownloadImagePageRequest(idx);
	}

	/**
	 * @return 0..99 while pages are missing, 100 when all are there, -1 when none is downloaded or
	 *         the page count is unknown
	 */
	@Override
	public synchronized int getDownloadPercentage() {
		// Example: 12 pages with 3 downloaded give 3*100/12 = 25. Integer division rounds down, so
		// 11 of 12 gives 91. Math.min caps the result at 100 when more pages are recorded than
		// totalPages.
		if (totalPages <= 0 || downloadedPages.isEmpty())
			return -1;
		return Math.min(100, downloadedPages.size() * 100 / totalPages);
	}

	@Override
	public String getFavouritesThumbUrl() {
		// The fallback is the image of the first page, index 0, whose template gets $3 = 1.
		return thumbUrl != null && thumbUrl.length() > 0 ? thumbUrl : getDownloadImagePageRequest(0).url;
	}

	/**
	 * @return la data dell'edizione come dd/MM/yyyy (chiave yyMMdd se di 6 cifre, altrimenti
	 *         yyyyMMdd), "" se non leggibile
	 */
	@Override
	public String getLabelFavouritesDefaultValue() {
		try {
			// A six-digit key is read as yyMMdd and any other length as yyyyMMdd. SimpleDateFormat
			// is lenient by default, so out-of-range fields roll over instead of raising
			// ParseException.
			return new SimpleDateFormat("dd/MM/yyyy").format(
					new SimpleDateFormat(key.length() == 6 ? "yyMMdd" : "yyyyMMdd").parse(key));
		} catch (ParseException e) {
			return "";
		}
	}

	/**
	 * @return the multimedia links that the pages show natively (a video or a photo gallery), from
	 *         the "links" of each page's article data, less those marked invalid. It reads the
	 *         pages' data, so it runs off the UI thread.
	 */
	public ArrayList<PageLink> getNativeOverlaysAvailableOffline() {
		ArrayList<PageLink> result = new ArrayList<PageLink>();
		// One blocking request per page, from 0 to totalPages-1, in order. A page whose answer
		// fails or has no "links" adds nothing.
		for (int idx = 0; idx < totalPages; idx++) {
			ContentRequest r = getDownloadArticleRequest(idx);
			r.syncRequest = true;
			Object data = ContentCenter.getInstance().newRequest(r);
			JSONArray links = data instanceof JSONWrapper && ((JSONWrapper) data).getObject() != null ? ((JSONWrapper) data).getObject().optJSONArray("links") : null;
			for (int i = 0; links != null && i < links.length(); i++) {
				JSONObject l = links.optJSONObject(i);
				PageLink link = new PageLink();
				link.id = l.optString("id");
				link.type = l.optString("type");
				link.category = l.optString("category");
				link.url = l.optString("url");
				link.nativeOverlay = l.optBoolean("nativeOverlay");
				// The lock covers only the check against invalidNativeOverlays, not the requests,
				// so addToInvalidNativeOverlay can run between pages. contains relies on
				// PageLink's equals.
				synchronized (this) {
					if (link.nativeOverlay && PageLink.CATEGORY_MULTIMEDIA.equals(link.category) && !invalidNativeOverlays.contains(link))
						result.add(link);
				}
			}
		}
		return result;
	}

	/**
	 * Leaves the link out of the native overlays available offline.
	 */
	public synchronized void addToInvalidNativeOverlay(PageLink link) {
		// The contains check keeps a link from being listed twice.
		if (!invalidNativeOverlays.contains(link))
			invalidNativeOverlays.add(link);
	}

	// The template with $1 key, $2 heading directory, $3 page number from 1.
	private String pageUrl(String template, int idx) {
		// Example: template "$2/$1/p$3", key "X", directory "d" and idx 0 give "d/X/p1". Without a
		// heading, $2 becomes an empty string.
		return template.replace("$1", key).replace("$2", heading == null ? "" : heading.getDirectory())
				.replace("$3", String.valueOf(idx + 1));
	}

	// A saved request for page idx from the setting's template; its url is null when the setting is
	// missing.
	private ContentRequest request(String setting, int idx, MIME mime) {
		Object template = VNPDatabaseCenter.getInstance().getSetting(setting);
		// The url is read from settings on every call, so a changed setting affects requests built
		// afterwards.
		ContentRequest r = new ContentRequest(template == null ? null : pageUrl(template.toString(), idx), mime);
		// Every page request is marked SAVE, whether it is for an image, a PDF or the article
		// data.
		r.save = ContentRequest.FileSystemStates.SAVE;
		return r;
	}

	@Override
	public int hashCode() {
		String dir = heading == null ? null : heading.getDirectory();
		// Uses the same two parts as equals, so equal editions hash alike. Label, price and the
		// other fields play no part.
		return 31 * (key == null ? 0 : key.hashCode()) + (dir == null ? 0 : dir.hashCode());
	}

	/**
	 * Uguali se hanno la stessa chiave e la stessa cartella della testata.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// getClass rather than instanceof, so an instance of a subclass never equals a plain
		// Edizione.
		if (obj == null || getClass() != obj.getClass())
			return false;
		Edizione other = (Edizione) obj;
		String dir = heading == null ? null : heading.getDirectory();
		String otherDir = other.heading == null ? null : other.heading.getDirectory();
		return (key == null ? other.key == null : key.equals(other.key))
				&& (dir == null ? otherDir == null : dir.equals(otherDir));
	}
}
