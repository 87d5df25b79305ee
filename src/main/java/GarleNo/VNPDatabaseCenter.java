/*
 * Keeps the app's SQLite store through DatabaseCenter and turns its rows into Testata, Edizione,
 * Pagina and MobileOperator objects. Settings are read into a concurrent map once and written
 * through on every change, so reads never touch the database. An edition is identified by (testata
 * ID, key) and a page by (edition ID, number). Most writes insert the key with INSERT OR IGNORE
 * and then UPDATE the other columns, so one call both creates and refreshes a row. A page's sync
 * status is 1 for a synced favourite, 2 while waiting to be added, -1 while waiting to be removed
 * and 0 otherwise. Server calls are synchronous ContentCenter requests.
 */
package GarleNo;

import BrilaRen.Edizione;
import BrilaRen.MobileOperator;
import BrilaRen.Pagina;
import BrilaRen.Testata;

import Configs.ConfigsWithDefaults;

import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.FilesystemManager;
import garriRel.ContentCenter.Listeners.ContentRequestJSONCallback.JSONWrapper;
import garriRel.ContentCenter.MIME;
import garriRel.Database.DatabaseCenter;
import garriRel.Utils.RGBColor;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app database (GarleNo.data): settings (Impostazioni, also kept in memory because they are
 * read all the time), the mobile operators with a wrong content length, the testate, their
 * editions and the pages (the favourites). It must be created before ContentCenter.
 */
public class VNPDatabaseCenter extends DatabaseCenter {

	/**
	 * Setting keys stored in Impostazioni like any other, used only to record work already done
	 * once.
	 */
	private static final String OVERLAY_ICONS_LOADED = "__OVERLAYICONSLOADED";
	private static final String DEFAULT_PREFERITI_LOADED = "__DEFAULTPREFERITILOADED";
	/**
	 * Needs two arguments, the testata ID and then the edition key, so every statement that uses
	 * it passes those two before its own values.
	 */
	private static final String EDITION_ID = "(SELECT EDI_ID FROM Edizioni WHERE EDI_Testata = ? AND EDI_Key = ?)";
	/**
	 * An owned edition counts as on the device even with no downloaded page.
	 */
	private static final String DOWNLOADED = "(EDI_DownloadedPages <> '' OR EDI_Owned = 1)";

	/**
	 * A ConcurrentHashMap accepts no null key or value, which is why reads guard the key, decode
	 * results are checked for null, and setSetting removes the key on null.
	 */
	private final Map<String, Object> settings = new ConcurrentHashMap<String, Object>();
	/**
	 * Null means not fetched yet; getSession keeps what it fetches, and invalidateSession resets
	 * it.
	 */
	private volatile String session = null;
	// Set at login/logout: the next syncPreferiti must also take the server's list.
	private volatile boolean preferitiChanged = false;

	protected VNPDatabaseCenter() {
		super(VNPDbHelper.class);
		// Every stored setting is loaded here, once; rows whose text decodes to null are left out.
		Cursor c = rawQuery("SELECT IMP_Key, IMP_Value, IMP_Type FROM Impostazioni", null);
		while (c.moveToNext()) {
			Object v = decode(c.getString(1), c.getString(2));
			if (v != null)
				settings.put(c.getString(0), v);
		}
		c.close();
	}

	/**
	 * @return the database, created on first use; it is also what DatabaseCenter.getInstance()
	 *         returns from then on
	 */
	public static VNPDatabaseCenter getInstance() {
		// Locks on the same class as DatabaseCenter, so only one database is ever built. A plain
		// DatabaseCenter already in instance is replaced.
		synchronized (DatabaseCenter.class) {
			if (!(instance instanceof VNPDatabaseCenter)) {
				// The new object is not assigned here: the cast below depends on constructing it
				// having left it in instance.
				new VNPDatabaseCenter();
				((VNPDatabaseCenter) instance).feedWrongMobileOperators();
			}
			return (VNPDatabaseCenter) instance;
		}
	}

	// Gives the stored operators to the downloader once ContentCenter exists, which is after the
	// database: the main thread runs this when it is free.
	private void feedWrongMobileOperators() {
		// The rows are read on the calling thread; only the finished list goes to the main thread,
		// and an empty list is not posted at all.
		final List<Hashtable<String, String>> l = new ArrayList<Hashtable<String, String>>();
		Cursor c = rawQuery("SELECT WMO_Name, WMO_MCC, WMO_MNC FROM WrongMobileOperators ORDER BY WMO_Order", null);
		while (c.moveToNext()) {
			Hashtable<String, String> h = new Hashtable<String, String>();
			h.put("name", c.getString(0));
			h.put("mcc", c.getString(1));
			h.put("mnc", c.getString(2));
			l.add(h);
		}
		c.close();
		if (!l.isEmpty()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					ContentCenter.getInstance().downloadFunctions.setWrongMobileOperators(l);
				}
			});
		}
	}

	// SETTINGS

	/**
	 * @return the stored value, else the ConfigsWithDefaults default of that key, else null
	 */
	public Object getSetting(String key) {
		// The null check keeps a null key away from the map, which would throw. A stored value
		// always wins over the default. With neither a stored value nor a known key, the result is
		// null.
		Object v = key == null ? null : settings.get(key);
		if (v != null)
			return v;
		ConfigsWithDefaults c = ConfigsWithDefaults.fromKey(key);
		return c == null ? null : c.getDefault();
	}

	/**
	 * @return the stored value, else defaultValue (else the ConfigsWithDefaults default)
	 */
	public Object getSetting(String key, Object defaultValue) {
		Object v = key == null ? null : settings.get(key);
		// A non-null defaultValue beats the ConfigsWithDefaults default, even "". A missing
		// urlRisultatiRicerca with "" passed therefore yields "", not null.
		return v != null ? v : defaultValue != null ? defaultValue : getSetting(key);
	}

	public Object getSetting(ConfigsWithDefaults c) {
		// c and its key must not be null, because the map lookup would throw.
		Object v = settings.get(c.getKey());
		return v != null ? v : c.getDefault();
	}

	/**
	 * Stores String, Integer, Float, Double, Long, RGBColor and JSONArray values with their type;
	 * anything else (Boolean) as its text. Null removes the key, so reads fall back to the default.
	 */
	public void setSetting(String key, Object value) {
		if (value == null) {
			execSQL("DELETE FROM Impostazioni WHERE IMP_Key = ?", new Object[] { key });
			settings.remove(key);
			return;
		}
		// The type falls back to the String class name. For an Integer 5 the row becomes ("5",
		// "java.lang.Integer"). A Boolean true becomes ("true", "java.lang.String") and reads back
		// as the String "true", which is why the flag getters parse String.valueOf of the value.
		String type = String.class.getName();
		for (ClassesEnum e : ClassesEnum.values())
			if (e.getInnerClass().equals(value.getClass()))
				type = value.getClass().getName();
		// Colours are stored as hex text, which decode turns back through new RGBColor(text).
		String text = value instanceof RGBColor ? ((RGBColor) value).toHexString() : value.toString();
		execSQL("INSERT OR REPLACE INTO Impostazioni (IMP_Key, IMP_Value, IMP_Type) VALUES (?,?,?)",
				new Object[] { key, text, type });
		// The memory holds what a restart would read back: a copy, with the same type.
		settings.put(key, decode(text, type));
	}

	/**
	 * Turns a stored text back into a value of its recorded type. When parsing fails, for example
	 * the type Integer with the text "abc", the raw String comes back. If the type is not in
	 * ClassesEnum, the switch on a null enum throws NullPointerException, which is caught, so the
	 * text comes back too.
	 */
	private static Object decode(String text, String type) {
		if (text == null)
			return null;
		try {
			switch (ClassesEnum.getClassEnumFromString(type)) {
			case RGBCOLOR:
				return new RGBColor(text);
			case INTEGER:
				return Integer.valueOf(text);
			case FLOAT:
				return Float.valueOf(text);
			case DOUBLE:
				return Double.valueOf(text);
			case LONG:
				return Long.valueOf(text);
			case JSONARRAY:
				return new JSONArray(text);
			default:
				return text;
			}
		} catch (Exception e) {
			return text;
		}
	}

	/**
	 * @return whether Home shows the slider of the selected edition's section thumbnails
	 */
	public boolean isShowSectionsThumbnails() {
		// A missing setting with no default becomes "null", so the answer is false.
		return Boolean.parseBoolean(String.valueOf(getSetting("showSectionsThumbnails")));
	}

	/**
	 * @return whether, on a tablet, an edition's cover stands above its button
	 */
	public boolean changeEditionLayoutOnTop() {
		return Boolean.parseBoolean(String.valueOf(getSetting("changeEditionLayoutOnTop")));
	}

	/**
	 * @return the columns of an article's text: two in landscape, one in portrait
	 */
	public int getNumeroColonneArticoli(android.content.Context context) {
		// Reads only the device's orientation, not a stored setting.
		return context.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
	}

	public boolean hasLoadedOverlayIcons() {
		return Boolean.parseBoolean(String.valueOf(getSetting(OVERLAY_ICONS_LOADED)));
	}

	/**
	 * The overlay icons come with the versioned images, so this only records that they are there.
	 */
	public void loadOverlayIcons() {
		setSetting(OVERLAY_ICONS_LOADED, "true");
	}

	public boolean hasLoadedDefaultPreferiti() {
		return Boolean.parseBoolean(String.valueOf(getSetting(DEFAULT_PREFERITI_LOADED)));
	}

	/**
	 * Adds the pages of the "DefaultPreferiti" setting, a JSON array of {dir, edition, page}, to
	 * the favourites (testate not stored are skipped), then records that it was done.
	 */
	public void loadDefaultPreferiti() {
		try {
			// The pages are added one by one, so an entry that is not valid JSON stops the loop,
			// and the pages before it stay added.
			JSONArray a = new JSONArray(getSetting(ConfigsWithDefaults.DEFAULTPREFERITI).toString());
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				Testata t = getTestata(Testata.getWrappedTestata(o.getString("dir")));
				if (t != null) {
					// The page starts at status 1, a synced favourite; its thumbnail, label and
					// URL are left null.
					Pagina p = new Pagina(new Edizione(o.getString("edition"), null, null, t, null), o.getInt("page"), null, null, null);
					p.setSyncStatus(1);
					savePagina(p);
				}
			}
		} catch (JSONException e) {
			// No (valid) default favourites.
		}
		// Recorded even when the JSON was missing or not valid, so the defaults are tried only
		// once.
		setSetting(DEFAULT_PREFERITI_LOADED, "true");
	}

	// SESSION

	/**
	 * @return the session text from the conf's GetSession URL, fetched once and kept; "" when
	 *         there is none
	 */
	public String getSession() {
		// The volatile field is read once into a local variable, so the check and the return see
		// the same value.
		String s = session;
		if (s != null)
			return s;
		Object url = getSetting(ConfigsWithDefaults.GETSESSION);
		if (url == null || url.toString().length() == 0)
			return "";
		ContentRequest r = new ContentRequest(url.toString(), MIME.TEXT);
		// Blocks the calling thread until the server answers.
		r.syncRequest = true;
		Object res = ContentCenter.getInstance().newRequest(r);
		// A failed fetch is not kept, so the next call tries again; only a String answer is
		// stored.
		if (!(res instanceof String))
			return "";
		session = ((String) res).trim();
		return session;
	}

	/**
	 * Drops the kept session and tells the server, at the conf's urlLogout, that it has ended.
	 */
	public void invalidateSession() {
		// The session is cleared before the logout call, and that call is not marked syncRequest,
		// unlike the other requests here.
		session = null;
		Object url = getSetting("urlLogout");
		if (url != null && url.toString().length() > 0)
			ContentCenter.getInstance().newRequest(new ContentRequest(url.toString(), MIME.TEXT));
	}

	// OBJECTS

	/**
	 * Stores a Testata, Edizione, Pagina or MobileOperator; other objects are not kept.
	 */
	@Override
	public void saveOrUpdate(Object object) {
		if (object instanceof Testata)
			saveTestata((Testata) object);
		else if (object instanceof Edizione)
			checkEdition((Edizione) object);
		else if (object instanceof Pagina)
			savePagina((Pagina) object);
		else if (object instanceof MobileOperator)
			saveMobileOperator((MobileOperator) object);
	}

	private void saveTestata(Testata t) {
		// A testata without a directory is never stored, because the directory is its unique key.
		if (t.getDirectory() == null || t.getDirectory().length() == 0)
			return;
		execSQL("INSERT OR IGNORE INTO Testate (TES_Directory) VALUES (?)", new Object[] { t.getDirectory() });
		execSQL("UPDATE Testate SET TES_Label = ?, TES_HomePurchase = ?, TES_Order = ? WHERE TES_Directory = ?",
				new Object[] { t.getLabel(), t.isHomePurchaseEnabled() ? 1 : 0, t.getOrder(), t.getDirectory() });
		// Reads the row back by directory, so the object gets the database ID even when the row
		// already existed.
		t.setID(getTestata(t).getID());
	}

	private void saveMobileOperator(MobileOperator m) {
		// The values follow the UPDATE's column order, with the ID last; nulls become "" so the
		// text columns never hold NULL.
		Object[] values = { m.getName() == null ? "" : m.getName(), m.getMCC() == null ? "" : m.getMCC(),
				m.getMNC() == null ? "" : m.getMNC(), m.getOrder(), m.getID() };
		// ID 0 marks an operator not yet stored; after the insert it gets the new row's ID.
		if (m.getID() == 0) {
			execSQL("INSERT INTO WrongMobileOperators (WMO_Name, WMO_MCC, WMO_MNC, WMO_Order) VALUES (?,?,?,?)",
					new Object[] { values[0], values[1], values[2], values[3] });
			m.setID((int) getLastInsertId("WrongMobileOperators"));
		} else {
			execSQL("UPDATE WrongMobileOperators SET WMO_Name = ?, WMO_MCC = ?, WMO_MNC = ?, WMO_Order = ? WHERE WMO_ID = ?", values);
		}
	}

	// Keeps the page's row (and a bare row for its edition when there is none yet).
	private void savePagina(Pagina p) {
		Edizione e = p.getEdizione();
		Testata t = e == null ? null : getTestata(e.getHeading());
		if (t == null)
			return;
		// A bare edition row lets the EDITION_ID subquery find an ID, even for a page whose
		// edition was never listed.
		execSQL("INSERT OR IGNORE INTO Edizioni (EDI_Testata, EDI_Key) VALUES (?,?)", new Object[] { t.getID(), e.getKey() });
		execSQL("INSERT OR IGNORE INTO Pagine (PAG_Edizione, PAG_Number) VALUES (" + EDITION_ID + ",?)",
				new Object[] { t.getID(), e.getKey(), p.getPageNumber() });
		// The arguments end with testata ID, key and page number, in the order the WHERE clause
		// uses them.
		execSQL("UPDATE Pagine SET PAG_ThumbUrl = ?, PAG_Label = ?, PAG_LabelFavourites = ?, PAG_PageUrl = ?, PAG_SyncStatus = ? "
				+ "WHERE PAG_Edizione = " + EDITION_ID + " AND PAG_Number = ?",
				new Object[] { p.getThumbUrl(), p.getLabel(), p.getLabelFavourites(), p.getPageUrl(), p.getSyncStatus(),
						t.getID(), e.getKey(), p.getPageNumber() });
	}

	// TESTATE

	/**
	 * Stores the conf's testate, rows [dir, label, homePurchase], in that order, and deletes the
	 * ones no longer listed. Null changes nothing.
	 */
	public void syncTestate(List<List<String>> rows) {
		if (rows == null)
			return;
		// Collects one directory and one "?" per row; three rows give "?,?,?" for the NOT IN list.
		Object[] dirs = new Object[rows.size()];
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < rows.size(); i++) {
			List<String> row = rows.get(i);
			// Only the text "true", in any case, enables home purchase; anything else disables it.
			Testata t = new Testata(0, row.get(0), row.get(1), Boolean.parseBoolean(row.get(2)));
			// The row's position becomes TES_Order, which every testata and edition query sorts
			// by.
			t.setOrder(i);
			saveTestata(t);
			dirs[i] = row.get(0);
			marks.append(i == 0 ? "?" : ",?");
		}
		execSQL("DELETE FROM Testate WHERE TES_Directory NOT IN (" + marks + ")", dirs);
	}

	/**
	 * @return the stored testata with the probe's directory (or, for a probe without one, its
	 *         ID), or null
	 */
	public Testata getTestata(Testata probe) {
		if (probe == null)
			return null;
		// The directory wins over the ID. A probe with ID 0 and no directory finds nothing, since
		// AUTOINCREMENT IDs start at 1.
		boolean byDir = probe.getDirectory() != null && probe.getDirectory().length() > 0;
		List<Testata> l = testate(byDir ? "TES_Directory = ?" : "TES_ID = ?",
				byDir ? probe.getDirectory() : String.valueOf(probe.getID()));
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * @return the conf's testate, in its order
	 */
	public List<Testata> getTestate() {
		// "1" is an always-true condition, so every stored testata is returned.
		return testate("1");
	}

	public List<Testata> getTestateOfDownloadedEditions() {
		return testate("TES_ID IN (SELECT EDI_Testata FROM Edizioni WHERE " + DOWNLOADED + ")");
	}

	/**
	 * @return the testate that have pages in the favourites (synced or waiting to be added)
	 */
	public List<Testata> getTestateOfPreferiti() {
		return testate("TES_ID IN (SELECT EDI_Testata FROM Edizioni JOIN Pagine ON PAG_Edizione = EDI_ID "
				+ "WHERE PAG_SyncStatus IN (1,2))");
	}

	private List<Testata> testate(String where, String... args) {
		// where is SQL text joined in as is; callers pass their values through args.
		Cursor c = rawQuery("SELECT * FROM Testate WHERE " + where + " ORDER BY TES_Order", args);
		List<Testata> l = new ArrayList<Testata>();
		while (c.moveToNext())
			l.add(testata(c));
		c.close();
		return l;
	}

	private static Testata testata(Cursor c) {
		// Columns are read by name, so the same cursor works for the plain query and for the
		// joined ones in editions and pagine.
		Testata t = new Testata(c.getInt(c.getColumnIndex("TES_ID")), c.getString(c.getColumnIndex("TES_Directory")),
				c.getString(c.getColumnIndex("TES_Label")), c.getInt(c.getColumnIndex("TES_HomePurchase")) == 1);
		t.setOrder(c.getInt(c.getColumnIndex("TES_Order")));
		return t;
	}

	// WRONG MOBILE OPERATORS

	/**
	 * Replaces the stored operators with the conf's rows [name, mcc, mnc]. Null changes nothing.
	 */
	public void syncWrongMobileOperators(List<List<String>> rows) {
		if (rows == null)
			return;
		// Clears every row before inserting, so each operator gets a new ID and its order is its
		// position in the conf.
		execSQL("DELETE FROM WrongMobileOperators", new Object[0]);
		for (int i = 0; i < rows.size(); i++) {
			MobileOperator m = new MobileOperator(0, rows.get(i).get(0), rows.get(i).get(1), rows.get(i).get(2));
			m.setOrder(i);
			saveMobileOperator(m);
		}
	}

	// EDITIONS

	/**
	 * @return the stored edition with the probe's key in testata t (which may be a wrapped one),
	 *         or null
	 */
	public Edizione getEdition(Testata t, Edizione probe) {
		Testata stored = getTestata(t);
		if (stored == null || probe == null || probe.getKey() == null)
			return null;
		List<Edizione> l = editions("EDI_Testata = ? AND EDI_Key = ?", String.valueOf(stored.getID()), probe.getKey());
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * Fetches the testata's editions from the server (setting urlEdizioni, $1 the testata's
	 * directory: a JSON array of objects with "key" and the keys Edizione.setInformations reads),
	 * stores them, keeping what only the device knows (owned, downloaded pages), and puts them in
	 * the testata in the server's order. Without an answer: the stored editions of the testata.
	 * It waits for the server, so not on the UI thread.
	 */
	public List<Edizione> loadEditions(Testata t) {
		Object template = getSetting("urlEdizioni");
		Object res = null;
		if (template != null && template.toString().length() > 0) {
			// The directory goes into the URL as it is, without encoding.
			ContentRequest r = new ContentRequest(template.toString().replace("$1", t.getDirectory()), MIME.JSON);
			r.syncRequest = true;
			res = ContentCenter.getInstance().newRequest(r);
		}
		List<Edizione> l = new ArrayList<Edizione>();
		if (res instanceof JSONWrapper && ((JSONWrapper) res).getWrappedObject() instanceof JSONArray) {
			JSONArray a = ((JSONWrapper) res).getArray();
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.optJSONObject(i);
				if (o == null || o.optString("key").length() == 0)
					continue;
				// Starts from the stored edition when there is one, so values the server does not
				// send keep their device values before setInformations lays the server's keys over
				// them.
				Edizione e = getEdition(t, new Edizione(o.optString("key"), null, null, t, null));
				if (e == null)
					e = new Edizione(o.optString("key"), null, null, t, null);
				e.setInformations(o);
				checkEdition(e);
				l.add(e);
			}
		} else {
			Testata stored = getTestata(t);
			if (stored != null)
				l = editions("EDI_Testata = ? AND EDI_Label IS NOT NULL", String.valueOf(stored.getID()));
		}
		// The testata's own list is replaced, in the order returned.
		t.getEdizioni().clear();
		for (Edizione e : l)
			t.addEdizione(e);
		return l;
	}

	/**
	 * @return the editions kept on the device, newest first: those with a downloaded page and the
	 *         user's own
	 */
	public List<Edizione> getDownloadedEditions() {
		return editions(DOWNLOADED);
	}

	private List<Edizione> editions(String where, String... args) {
		Cursor c = rawQuery("SELECT * FROM Edizioni JOIN Testate ON EDI_Testata = TES_ID WHERE " + where
				+ " ORDER BY EDI_Key DESC, TES_Order", args);
		List<Edizione> l = new ArrayList<Edizione>();
		while (c.moveToNext()) {
			Edizione e = new Edizione(c.getString(c.getColumnIndex("EDI_Key")), null, null, testata(c), null);
			// The row is rebuilt into the keys the server uses, so stored and fetched editions
			// both go through setInformations.
			JSONObject info = new JSONObject();
			try {
				info.put("label", c.getString(c.getColumnIndex("EDI_Label")));
				info.put("thumbUrl", c.getString(c.getColumnIndex("EDI_ThumbUrl")));
				info.put("description", c.getString(c.getColumnIndex("EDI_Description")));
				info.put("productID", c.getString(c.getColumnIndex("EDI_Product")));
				info.put("price", c.getString(c.getColumnIndex("EDI_Price")));
				// A comma list of 0-based page indexes, such as "0,1,4".
				info.put("downloadedPages", c.getString(c.getColumnIndex("EDI_DownloadedPages")));
				info.put("totalPages", c.getInt(c.getColumnIndex("EDI_TotalPages")));
				info.put("consultabile", c.getInt(c.getColumnIndex("EDI_Consultabile")) == 1);
				info.put("owned", c.getInt(c.getColumnIndex("EDI_Owned")) == 1);
				info.put("homePurchase", c.getInt(c.getColumnIndex("EDI_HomePurchase")) == 1);
			} catch (JSONException ex) {
				// Not thrown for these values.
			}
			e.setInformations(info);
			l.add(e);
		}
		c.close();
		return l;
	}

	/**
	 * Inserts or updates the edition's row (its testata must be stored) and adds a row for each
	 * downloaded page that has none.
	 */
	public void checkEdition(Edizione e) {
		Testata t = e == null ? null : getTestata(e.getHeading());
		if (t == null)
			return;
		execSQL("INSERT OR IGNORE INTO Edizioni (EDI_Testata, EDI_Key) VALUES (?,?)", new Object[] { t.getID(), e.getKey() });
		execSQL("UPDATE Edizioni SET EDI_Label = ?, EDI_ThumbUrl = ?, EDI_Description = ?, EDI_Product = ?, EDI_Price = ?, "
				+ "EDI_Consultabile = ?, EDI_Owned = ?, EDI_HomePurchase = ?, EDI_TotalPages = ?, EDI_DownloadedPages = ? "
				+ "WHERE EDI_Testata = ? AND EDI_Key = ?",
				new Object[] { e.getLabel(), e.getThumbUrl(), e.getDescription(), e.getProductID(), e.getProductPrice(),
						e.isConsultabile() ? 1 : 0, e.isOwned() ? 1 : 0, e.isHomePurchaseEnabled() ? 1 : 0, e.getTotalPages(),
						TextUtils.join(",", e.getDownloadedPages()), t.getID(), e.getKey() });
		// Page rows are numbered from 1, so downloaded index 4 adds page 5 with that index's image
		// and page URLs; rows already there are not changed.
		for (int idx : e.getDownloadedPages())
			execSQL("INSERT OR IGNORE INTO Pagine (PAG_Edizione, PAG_Number, PAG_ThumbUrl, PAG_PageUrl) VALUES (" + EDITION_ID + ",?,?,?)",
					new Object[] { t.getID(), e.getKey(), idx + 1, e.getDownloadImagePageRequest(idx).url, e.getDownloadPageRequest(idx).url });
	}

	public void addToOwnedEditions(Edizione e) {
		e.setOwned(true);
		checkEdition(e);
	}

	/**
	 * @return true when the stored edition of that date ("yyyy-MM-dd" or "yyyyMMdd") has the
	 *         section's pages, firstPage (from 1) and the next ones up to pages, all downloaded
	 *         (pages 0: all its pages)
	 */
	public boolean isCompletedDownload(String testataDir, String date, int firstPage, int pages) {
		Edizione e = getEdition(Testata.getWrappedTestata(testataDir), new Edizione(date, null, null, null, null));
		// firstPage 3 with pages 2 gives last 4 and checks indexes 2 and 3. pages 0 runs up to the
		// total. A missing edition gives last 0, so the loop never touches e.
		int last = e == null ? 0 : pages > 0 ? firstPage + pages - 1 : e.getTotalPages();
		for (int n = firstPage; n <= last; n++)
			if (!e.getDownloadedPages().contains(n - 1))
				return false;
		// An empty range, such as an edition with no known total, counts as not complete.
		return last >= firstPage;
	}

	/**
	 * Deletes the edition's row and its pages' rows (not the files).
	 */
	public void deleteEdition(Edizione e) {
		Testata t = getTestata(e.getHeading());
		if (t == null)
			return;
		Object[] args = { t.getID(), e.getKey() };
		// The pages go first, while the edition row still exists for the subquery to find their
		// edition.
		execSQL("DELETE FROM Pagine WHERE PAG_Edizione = " + EDITION_ID, args);
		execSQL("DELETE FROM Edizioni WHERE EDI_Testata = ? AND EDI_Key = ?", args);
	}

	/**
	 * Stores the logged-in user's editions from the server (setting urlEdizioniUtente, $1 the
	 * user's token: a JSON array of edition objects with "testata", the keys setInformations reads),
	 * then forgets the downloaded pages whose PDF is no longer on disk. On the UI thread it runs
	 * on a thread of its own.
	 */
	public void syncDownloadedEditions() {
		// On the main thread the same method runs again on a new thread and this call returns at
		// once, so the caller must not expect the database to be updated yet.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					syncDownloadedEditions();
				}
			}).start();
			return;
		}
		// Without a logged-in user the server is skipped, but the pruning below still runs.
		Object res = User.getInstance().isLogged() ? userRequest("urlEdizioniUtente", MIME.JSON) : null;
		if (res instanceof JSONWrapper && ((JSONWrapper) res).getWrappedObject() instanceof JSONArray) {
			JSONArray a = ((JSONWrapper) res).getArray();
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.optJSONObject(i);
				Testata t = o == null ? null : getTestata(Testata.getWrappedTestata(o.optString("testata")));
				if (t == null || o.optString("key").length() == 0)
					continue;
				Edizione e = getEdition(t, new Edizione(o.optString("key"), null, null, t, null));
				if (e == null)
					e = new Edizione(o.optString("key"), null, null, t, null);
				e.setInformations(o);
				checkEdition(e);
			}
		}
		for (Edizione e : getDownloadedEditions()) {
			List<Integer> kept = new ArrayList<Integer>();
			for (int idx : e.getDownloadedPages()) {
				// A page stays only while the file of its page request exists on disk.
				String path = FilesystemManager.getInstance().getLocalPathForRequest(e.getDownloadPageRequest(idx));
				if (path != null && new File(path).exists())
					kept.add(idx);
			}
			// The row is rewritten only when a page was dropped.
			if (kept.size() != e.getDownloadedPages().size()) {
				try {
					e.setInformations(new JSONObject().put("downloadedPages", TextUtils.join(",", kept)));
				} catch (JSONException ex) {
					// Not thrown for a String.
				}
				checkEdition(e);
			}
		}
	}

	// FAVOURITES: without a logged-in user they stay on the device; with one, each change goes to
	// the server (settings urlPreferitiAdd and urlPreferitiRemove, $1 the user's token, $2 the
	// testata's directory, $3 the edition's key, $4 the page number; answered "ok"), whose list
	// (urlPreferitiList, $1: a JSON array of {testata, edizione, pagina}) is taken after a login.

	/**
	 * @return whether the page counts as added (Pagina.save then stores it with status 1)
	 */
	public boolean addToPreferiti(Pagina p) {
		// Without a user, the change is always accepted and stays on the device.
		return !User.getInstance().isLogged() || preferitiRequest("urlPreferitiAdd", p);
	}

	/**
	 * @return whether the page counts as removed (Pagina.save then stores it with status 0)
	 */
	public boolean removeFromPreferiti(Pagina p) {
		return !User.getInstance().isLogged() || preferitiRequest("urlPreferitiRemove", p);
	}

	private boolean preferitiRequest(String setting, Pagina p) {
		Object res = userRequest(setting, MIME.TEXT, p.getEdizione().getHeading().getDirectory(), p.getEdizione().getKey(),
				String.valueOf(p.getPageNumber()));
		// Only the answer "ok", after trimming, counts; no answer or any other text is a failure.
		return res != null && res.toString().trim().equals("ok");
	}

	/**
	 * Set at login and logout: the next syncPreferiti takes the user's list.
	 */
	public void setPreferitiChanged() {
		preferitiChanged = true;
	}

	public boolean isPreferitiChanged() {
		return preferitiChanged;
	}

	/**
	 * Settles the pages waiting to be added (2) or removed (-1): with a logged-in user through the
	 * server, where after a login the device's favourites go too, and the server's list then
	 * replaces them; without one on the device, where after a logout the favourites, which were
	 * the user's, are dropped. It waits for the server, so not on the UI thread.
	 */
	public synchronized void syncPreferiti() {
		// The flag is read and cleared at the start; if the list cannot be fetched it is set again
		// below, so the next call retries.
		boolean changed = preferitiChanged;
		preferitiChanged = false;
		if (!User.getInstance().isLogged()) {
			// Without a user, pending additions simply become favourites. The next line drops
			// pending removals, and after a logout every favourite.
			execSQL("UPDATE Pagine SET PAG_SyncStatus = 1 WHERE PAG_SyncStatus = 2", new Object[0]);
			execSQL("UPDATE Pagine SET PAG_SyncStatus = 0 WHERE " + (changed ? "PAG_SyncStatus <> 0" : "PAG_SyncStatus = -1"), new Object[0]);
			return;
		}
		// After a login every page not at 0, including synced ones, goes to the server; otherwise
		// only the pending ones do.
		for (Pagina p : pagine(changed ? "PAG_SyncStatus <> 0" : "PAG_SyncStatus IN (2,-1)")) {
			if (p.getSyncStatus() == 1)
				addToPreferiti(p);
			else
				p.save();
		}
		Object res = changed ? userRequest("urlPreferitiList", MIME.JSON) : null;
		if (res instanceof JSONWrapper && ((JSONWrapper) res).getWrappedObject() instanceof JSONArray) {
			JSONArray a = ((JSONWrapper) res).getArray();
			// Synced favourites are reset before the server's list is applied, so that list
			// replaces them instead of being added to them.
			execSQL("UPDATE Pagine SET PAG_SyncStatus = 0 WHERE PAG_SyncStatus = 1", new Object[0]);
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.optJSONObject(i);
				Testata t = o == null ? null : getTestata(Testata.getWrappedTestata(o.optString("testata")));
				if (t != null) {
					Pagina p = new Pagina(new Edizione(o.optString("edizione"), null, null, t, null), o.optInt("pagina"), null, null, null);
					p.setSyncStatus(1);
					savePagina(p);
				}
			}
		} else if (changed) {
			preferitiChanged = true;
		}
	}

	/**
	 * @return the favourite pages (synced or waiting to be added) of the testata, newest edition
	 *         first
	 */
	public List<Pagina> getPreferiti(Testata t) {
		Testata stored = getTestata(t);
		// A testata that is not stored gives an empty list rather than null.
		return stored == null ? new ArrayList<Pagina>() : pagine("PAG_SyncStatus IN (1,2) AND EDI_Testata = ?", String.valueOf(stored.getID()));
	}

	private List<Pagina> pagine(String where, String... args) {
		Cursor c = rawQuery("SELECT * FROM Pagine JOIN Edizioni ON PAG_Edizione = EDI_ID JOIN Testate ON EDI_Testata = TES_ID WHERE "
				+ where + " ORDER BY EDI_Key DESC, TES_Order, PAG_Number", args);
		List<Pagina> l = new ArrayList<Pagina>();
		while (c.moveToNext()) {
			Pagina p = new Pagina(new Edizione(c.getString(c.getColumnIndex("EDI_Key")), null, null, testata(c), null),
					c.getInt(c.getColumnIndex("PAG_Number")), c.getString(c.getColumnIndex("PAG_ThumbUrl")),
					c.getString(c.getColumnIndex("PAG_Label")), c.getString(c.getColumnIndex("PAG_PageUrl")));
			p.setSyncStatus(c.getInt(c.getColumnIndex("PAG_SyncStatus")));
			l.add(p);
		}
		c.close();
		return l;
	}

	// Waits for the answer to the setting's URL, with $1 the logged-in user's token and $2... the
	// arguments, URL-encoded; null without the setting or an answer.
	private Object userRequest(String setting, MIME mime, String... args) {
		Object template = getSetting(setting);
		if (template == null || template.toString().length() == 0)
			return null;
		// $1 is filled before $2, $3 and so on. Uri.encode escapes "$", so no value can bring in a
		// placeholder. For a favourite, the directory, key and page number fill $2, $3 and $4.
		String url = template.toString().replace("$1", Uri.encode(User.getInstance().getEncryptedUserID()));
		for (int i = 0; i < args.length; i++)
			url = url.replace("$" + (i + 2), Uri.encode(args[i]));
		ContentRequest r = new ContentRequest(url, mime);
		r.syncRequest = true;
		return ContentCenter.getInstance().newRequest(r);
	}

	// TABLES (DbHelper builds them by reflection: each enum declares getInit, the table's first
	// field ending in "TMS" and in "ID" feed the trigger, so only the primary key ends in "ID")

	public enum Impostazioni implements DbHelperCreator {
		/**
		 * Each constant is a column and its init text is the column's definition.
		 */
		IMP_ID("INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT NULL"), IMP_Key("VARCHAR(100) UNIQUE"), IMP_Value("TEXT"), IMP_Type(
				"VARCHAR(50)");

		private final String init;

		private Impostazioni(String init) {
			this.init = init;
		}

		@Override
		public String getInit() {
			return init;
		}
	}

	public enum WrongMobileOperators implements DbHelperCreator {
		WMO_ID("INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT NULL"), WMO_Name("TEXT"), WMO_MCC("VARCHAR(10)"), WMO_MNC(
				"VARCHAR(10)"), WMO_Order("INTEGER");

		private final String init;

		private WrongMobileOperators(String init) {
			this.init = init;
		}

		@Override
		public String getInit() {
			return init;
		}
	}

	public enum Testate implements DbHelperCreator {
		TES_ID("INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT NULL"), TES_Directory("VARCHAR(100) UNIQUE"), TES_Label("TEXT"), TES_HomePurchase(
				"INTEGER DEFAULT 1"), TES_Order("INTEGER DEFAULT 0"), TES_TMS("DATETIME");

		private final String init;

		private Testate(String init) {
			this.init = init;
		}

		@Override
		public String getInit() {
			return init;
		}
	}

	public enum Edizioni implements DbHelperCreator {
		EDI_ID("INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT NULL"), EDI_Testata("INTEGER"), EDI_Key("VARCHAR(20)"), EDI_Label(
				"TEXT"), EDI_ThumbUrl("TEXT"), EDI_Description("TEXT"), EDI_Product("TEXT"), EDI_Price("TEXT"), EDI_Consultabile(
				"INTEGER DEFAULT 0"), EDI_Owned("INTEGER DEFAULT 0"), EDI_HomePurchase("INTEGER DEFAULT 0"), EDI_TotalPages(
				"INTEGER DEFAULT 0"), EDI_DownloadedPages("TEXT DEFAULT ''"), EDI_TMS("DATETIME"), _EXTRA(
				"UNIQUE(EDI_Testata, EDI_Key)");

		private final String init;

		private Edizioni(String init) {
			this.init = init;
		}

		@Override
		public String getInit() {
			return init;
		}
	}

	public enum Pagine implements DbHelperCreator {
		PAG_ID("INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT NULL"), PAG_Edizione("INTEGER"), PAG_Number("INTEGER"), PAG_ThumbUrl(
				"TEXT"), PAG_Label("TEXT"), PAG_LabelFavourites("TEXT"), PAG_PageUrl("TEXT"), PAG_SyncStatus(
				"INTEGER DEFAULT 0"), PAG_TMS("DATETIME"), _EXTRA("UNIQUE(PAG_Edizione, PAG_Number)");

		private final String init;

		private Pagine(String init) {
			this.init = init;
		}

		@Override
		public String getInit() {
			return init;
		}
	}
}
