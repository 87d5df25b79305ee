/*
 * Tests the settings store, syncing of testate with the configuration, Cypher's decryption and
 * TypesUtils.isNumeric, using fresh VNPDatabaseCenter instances. Settings are written by one
 * instance and read back by a second, to check that values keep their types across the file, that
 * a key set to null reads back as its default, and that unknown keys give null or the fallback
 * passed in.
 */
package GarleNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import BrilaRen.Testata;

import Configs.ConfigsWithDefaults;

import garriRel.Utils.RGBColor;
import garriRel.Utils.TypesUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VNPDatabaseCenterTest {
	// Each test opens its own instance: the static one can still point at an earlier test's file.

	@Test
	public void settingsComeBackWithTheirTypeOrTheDefault() throws Exception {
		VNPDatabaseCenter db = new VNPDatabaseCenter();
		db.setSetting(ConfigsWithDefaults.TIMESTAMP.getKey(), 1234567890123L);
		db.setSetting("aFloat", 80.5f);
		db.setSetting("aColor", new RGBColor("#12AB34"));
		db.setSetting("anArray", new JSONArray("[{\"ID\":\"home\"}]"));
		db.setSetting("aBoolean", Boolean.TRUE);
		db.setSetting(ConfigsWithDefaults.PAGEWIDTH.getKey(), 768);
		// Setting null after 768 removes the stored value, so the read below gives PAGEWIDTH's
		// default of 0 and not 768.
		db.setSetting(ConfigsWithDefaults.PAGEWIDTH.getKey(), null);

		// A new instance reads the rows back from the file.
		db = new VNPDatabaseCenter();
		assertEquals(1234567890123L, (long) (Long) db.getSetting(ConfigsWithDefaults.TIMESTAMP));
		assertEquals(80.5f, (Float) db.getSetting("aFloat"), 0f);
		assertEquals("#12AB34", ((RGBColor) db.getSetting("aColor")).toHexString());
		assertEquals("home", ((JSONArray) db.getSetting("anArray")).getJSONObject(0).getString("ID"));
		// A Boolean comes back as the string "true" and not as a Boolean, unlike the long, float,
		// colour and array above.
		assertEquals("true", db.getSetting("aBoolean"));
		assertEquals(Integer.valueOf(0), db.getSetting(ConfigsWithDefaults.PAGEWIDTH));
		// FontColorHome was never set by this test, yet it reads back as #FFFFFF, so lookups by
		// string key also fall back to a default.
		assertEquals("#FFFFFF", ((RGBColor) db.getSetting("FontColorHome")).toHexString());
		assertNull(db.getSetting("noSuchKey"));
		assertEquals("x", db.getSetting("noSuchKey", "x"));
	}

	@Test
	public void syncTestateFollowsTheConf() {
		VNPDatabaseCenter db = new VNPDatabaseCenter();
		// Each call replaces the list of testate. After the second call b is gone, and c, listed
		// first, gets order 0 with its new label and flag; the null call leaves everything as it
		// was.
		db.syncTestate(Arrays.asList(row("b", "B", "true"), row("a", "A", "false"), row("c", "C", "false")));
		db.syncTestate(Arrays.asList(row("c", "C2", "true"), row("a", "A", "false")));
		db.syncTestate(null);

		assertNull(db.getTestata(Testata.getWrappedTestata("b")));
		Testata c = db.getTestata(Testata.getWrappedTestata("c"));
		Testata a = db.getTestata(Testata.getWrappedTestata("a"));
		assertEquals(0, c.getOrder());
		assertEquals("C2", c.getLabel());
		assertTrue(c.isHomePurchaseEnabled());
		assertEquals(1, a.getOrder());
		assertFalse(a.isHomePurchaseEnabled());
	}

	@Test
	public void cypherDecryptGivesNullForGarbageOrAnotherKey() {
		// A round trip with the same key returns the text. Text that is not ciphertext, or
		// ciphertext made with another key, decrypts to null instead of throwing.
		Cypher cypher = new Cypher("YOUR_KEY_HERE");
		assertEquals("42", cypher.decrypt(cypher.encrypt("42")));
		assertNull(cypher.decrypt("not encrypted"));
		assertNull(new Cypher("other").decrypt(cypher.encrypt("42")));
	}

	@Test
	public void onlyPlainDecimalsAreNumeric() {
		// A sign and a decimal point are accepted, but hex literals and exponent notation are not.
		assertTrue(TypesUtils.isNumeric("-12.5"));
		assertFalse(TypesUtils.isNumeric("0xFF000000"));
		assertFalse(TypesUtils.isNumeric("1e5"));
	}

	/**
	 * Builds a row in the order syncTestate reads it: directory, label, then the home-purchase
	 * flag as a string.
	 */
	private static List<String> row(String dir, String label, String homePurchase) {
		return Arrays.asList(dir, label, homePurchase);
	}
}
