/*
 * Runs the start activity four times in a row against the shared VNPDatabaseCenter and
 * VersioningCenter singletons: offline with nothing stored, online, online with an unchanged
 * configuration, and offline again. Each start waits for the UpdateEndedListener registered at the
 * top of the test to record success or failure in ended. Each step then checks the screen texts
 * and the stored settings and rows. The order matters, because every later step relies on what the
 * earlier starts stored.
 */
package team.vc.liberoedicola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Configs.ConfigsWithDefaults;
import GarleNo.VNPDatabaseCenter;
import Networking.VersioningCenter;

import android.database.Cursor;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.MIME;
import garriRel.Events.Listeners.UpdateEndedListener;
import garriRel.Events.UpdateFailedEvent;
import garriRel.Events.UpdateSucceededEvent;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.AppHost;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GarleNoAndroidActivityTest {
	/**
	 * A one-element array so the anonymous listener can write to it; null means the current
	 * start's update has not finished yet.
	 */
	private final String[] ended = {null};

	/**
	 * Uses AppHost.launch when the server is wanted and AppHost.open when it is not, then blocks
	 * until the update has ended, failing the test otherwise, and lets the activity settle before
	 * returning.
	 */
	private ActivityController<GarleNoAndroidActivity> start(boolean server) {
		// Reset first, so a result left over from the previous start cannot end the wait at once.
		ended[0] = null;
		ActivityController<GarleNoAndroidActivity> c = server ? AppHost.launch() : AppHost.open();
		assertTrue(AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ended[0] != null;
			}
		}, 60));
		AppHost.settle(c.get(), 10);
		return c;
	}

	private String screen(ActivityController<GarleNoAndroidActivity> c) {
		return AppHost.texts(c.get().getWindow().getDecorView());
	}

	@Test
	public void startSyncsTheConfigurationAndLaterStartsFromTheStoredOne() throws Exception {
		VersioningCenter.getInstance().addUpdateEndedListener(new UpdateEndedListener() {
			public void onUpdateFailed(UpdateFailedEvent e) {
				ended[0] = "failed";
			}

			public void onUpdateSucceeded(UpdateSucceededEvent e) {
				ended[0] = "succeeded";
			}
		});
		VNPDatabaseCenter db = VNPDatabaseCenter.getInstance();

		// A first start without the server fails and says so.
		ActivityController<GarleNoAndroidActivity> c = start(false);
		assertEquals("failed", ended[0]);
		assertTrue(screen(c), screen(c).contains("Connection not available!"));
		c.destroy();

		// With the server: the conf, its settings, testate, operators and versioned images are stored.
		c = start(true);
		// The server handle is taken after the start; its configuration checksum and newest
		// timestamp are the values the stored settings must equal.
		StubServer server = StubServer.start();
		assertEquals("succeeded", ended[0]);
		assertEquals(server.confChecksum(), db.getSetting(ConfigsWithDefaults.CHECKSUM));
		assertEquals(server.newestTimestamp(), db.getSetting(ConfigsWithDefaults.TIMESTAMP));
		assertEquals("Edicola di Prova", db.getSetting(ConfigsWithDefaults.NOME));
		// Compared as the Integer 768, whereas paymentCompletedRetrySeconds below is compared as a
		// Float.
		assertEquals(768, db.getSetting(ConfigsWithDefaults.PAGEWIDTH));
		assertEquals(server.base() + "/login", db.getSetting("urlLoginId"));
		// The conf's typing rules: numbers become Floats, true/false Booleans (stored as text), colours
		// come from their _r/_g/_b parts, a tab's first resource is skipped and tabs form TabsStructure.
		assertEquals(10f, db.getSetting("paymentCompletedRetrySeconds"));
		assertEquals("false", db.getSetting("customGraphicEnabled").toString());
		assertEquals("#FAF8F0", db.getSetting(ConfigsWithDefaults.BGCOLORARTICLERSS).toString());
		assertEquals(null, db.getSetting("icona"));
		org.json.JSONObject firstTab = ((org.json.JSONArray) db.getSetting(ConfigsWithDefaults.TABSSTRUCTURE)).getJSONObject(0);
		assertEquals("Home|true|static", firstTab.getString("ID") + "|" + firstTab.getBoolean("Visible") + "|" + firstTab.getString("Type"));
		// Ordered by TES_Order, so the expected string follows the configured order; each row is
		// written as directory|label|homePurchase followed by ";".
		Cursor testate = db.rawQuery("SELECT TES_Directory, TES_Label, TES_HomePurchase FROM Testate ORDER BY TES_Order", null);
		StringBuilder rows = new StringBuilder();
		while (testate.moveToNext())
			rows.append(testate.getString(0)).append('|').append(testate.getString(1)).append('|').append(testate.getInt(2)).append(';');
		testate.close();
		assertEquals("gazzetta|La Gazzetta|1;corriere|Il Corriere del Borgo|0;eco|L'Eco della Valle|1;", rows.toString());
		Cursor operators = db.rawQuery("SELECT COUNT(*) FROM WrongMobileOperators", null);
		operators.moveToFirst();
		assertEquals(1, operators.getInt(0));
		operators.close();
		String logo = (String) db.getSetting("Logo");
		// The logo setting holds a versioned image URL under the server's /img/, and its file must
		// already exist at the path ContentCenter gives for that image request.
		assertTrue(logo, logo.startsWith(server.base() + "/img/"));
		assertTrue(new File(ContentCenter.getInstance().getLocalPathForRequest(new ContentRequest(logo, MIME.IMAGE))).isFile());
		c.destroy();

		// A second start with the conf unchanged gets "ok" and keeps what is stored.
		server.clear();
		c = start(true);
		assertEquals("succeeded", ended[0]);
		assertTrue(server.requests().toString(), server.requests().toString().contains("checksum=" + server.confChecksum()));
		assertEquals("Edicola di Prova", db.getSetting(ConfigsWithDefaults.NOME));
		assertEquals(server.confChecksum(), db.getSetting(ConfigsWithDefaults.CHECKSUM));
		c.destroy();

		// With the server stopped, the stored conf is enough to start.
		StubServer.stop();
		// Without the server, the update still reports success because a configuration is stored,
		// and the connection message does not appear.
		c = start(false);
		assertEquals("succeeded", ended[0]);
		assertTrue(!screen(c).contains("Connection not available!"));
	}
}
