/*
 * Runs the section download of a free edition end to end. The Home page's button opens
 * SectionsToDownloadChooser listing the server's sections; the chosen sections are fetched by
 * DownloadIssueInBackground, unpacked into pages, page images and articles, and recorded in the
 * Pagine and Edizioni tables. Later steps call DownloadIssueInBackground directly with
 * setSectionsToDownload, an optional setProgressBar, then start and join: once against a local
 * socket that stops mid-body, and once with every section. These check that a partial archive
 * leaves no files and that sections already stored are skipped. Files are checked through
 * FilesystemManager's local paths, and server traffic through the stub server's request log.
 */
package Networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import GUI.ExtendedGallery;
import GUI.Layouts.Layout2;
import GUI.SectionsToDownloadChooser;

import BrilaRen.Edizione;

import GarleNo.VNPDatabaseCenter;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.FilesystemManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.AppHost;
import stubserver.StubServer;
import team.vc.liberoedicola.GUI.DoubleProgress;

/**
 * The download of the free edition gazzetta 20240116 (8 pages; sections from pages 1, 3 and 6)
 * from its Home page against the stubs/ server: the chooser with the server's sections, Cancel,
 * two sections downloaded and unpacked, a download cut short that is not unpacked, then a download
 * that skips what is on the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DownloadIssueInBackgroundTest {

	/**
	 * A request counts as stored only when it maps to a local path and that path is a regular
	 * file.
	 */
	private static boolean stored(ContentRequest r) {
		String path = FilesystemManager.getInstance().getLocalPathForRequest(r);
		return path != null && new File(path).isFile();
	}

	// Taps the page's main button and waits for the chooser it shows.
	private static SectionsToDownloadChooser choose(final ExtendedGallery gallery) {
		// Resetting first makes getLatestAlertDialog return the chooser opened by this tap, not a
		// dialog left over from an earlier step.
		ShadowAlertDialog.reset();
		gallery.getSelectedView().findViewById("anteprimaButton".hashCode()).performClick();
		assertTrue(AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until a section name appears in the dialog, which shows the chooser has
				// been filled with the server's sections.
				return ShadowAlertDialog.getLatestAlertDialog() != null
						&& AppHost.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Sport");
			}
		}, 20));
		return AppHost.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), SectionsToDownloadChooser.class);
	}

	private static boolean requested(String part) {
		for (String r : StubServer.start().requests())
			if (r.contains(part))
				return true;
		return false;
	}

	@Test
	public void downloadsTheChosenSectionsOnce() throws Exception {
		final Activity activity = AppHost.launch().get();
		assertTrue(AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Layout2 home = AppHost.find(activity.getWindow().getDecorView(), Layout2.class);
				return home != null && AppHost.texts(home).contains("Giovedì 18 gennaio 2024");
			}
		}, 60));
		Layout2 home = AppHost.find(activity.getWindow().getDecorView(), Layout2.class);
		final ExtendedGallery gallery = AppHost.find(home, ExtendedGallery.class);
		// Index 2 selects the older free edition, as the assert below confirms; settle gives the
		// selection time to render its page.
		gallery.setSelection(2);
		AppHost.settle(activity, 3);
		assertTrue(AppHost.texts(gallery.getSelectedView()).contains("Martedì 16 gennaio 2024\nSCARICA"));

		// The chooser lists the server's sections; Cancel downloads nothing.
		SectionsToDownloadChooser chooser = choose(gallery);
		assertTrue(AppHost.texts(chooser).contains("Prima pagina\nCronaca\nSport\n"));
		// Annulla must close the chooser without any section URL being requested or a progress bar
		// being added to the page.
		AppHost.findText(chooser, "Annulla").performClick();
		AppHost.settle(activity, 2);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(requested("/sections/gazzetta/"));
		assertNull(AppHost.find(gallery.getSelectedView(), DoubleProgress.class));

		// Two sections chosen: downloaded with the progress bar, unpacked, and the edition is read.
		chooser = choose(gallery);
		ListView list = AppHost.find(chooser, ListView.class);
		// The first two rows are ticked: the sections starting at pages 1 and 3.
		AppHost.find(list.getChildAt(0), CheckBox.class).setChecked(true);
		AppHost.find(list.getChildAt(1), CheckBox.class).setChecked(true);
		AppHost.findText(chooser, "OK").performClick();
		final DoubleProgress bar = AppHost.find(gallery.getSelectedView(), DoubleProgress.class);
		assertNotNull(bar);
		assertTrue(AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bar.getVisibility() == View.GONE && AppHost.texts(gallery.getSelectedView()).contains("LEGGI");
			}
		}, 60));
		// At the end the bar is gone and full. statusText is private, so it is read by reflection.
		assertEquals(100, bar.getProgress());
		java.lang.reflect.Field status = DoubleProgress.class.getDeclaredField("statusText");
		status.setAccessible(true);
		assertEquals("2/2   La Gazzetta - pagine disponibili", status.get(bar));
		assertTrue(requested("/sections/gazzetta/20240116/1.tar.gz") && requested("/sections/gazzetta/20240116/3.tar.gz"));
		// The third section, which was not chosen, must never have been requested.
		assertFalse(requested("/sections/gazzetta/20240116/6.tar.gz"));

		Edizione e = Edizione.getEdition("20240116", "gazzetta");
		assertTrue(e.isOwned());
		// Page indexes are zero-based: the sections starting at pages 1 and 3 cover pages 1 to 5,
		// which are indexes 0 to 4, while index 5, the first page of the third section, stays
		// absent.
		assertEquals("[0, 1, 2, 3, 4]", e.getDownloadedPages().toString());
		for (int i = 0; i < 5; i++)
			assertTrue(stored(e.getDownloadPageRequest(i)) && stored(e.getDownloadImagePageRequest(i)));
		assertTrue(stored(e.getDownloadArticleRequest(2)));
		assertFalse(stored(e.getDownloadPageRequest(5)));
		// The database must agree: five Pagine rows are joined to this edition key.
		Cursor c = VNPDatabaseCenter.getInstance().rawQuery("SELECT PAG_Number FROM Pagine JOIN Edizioni ON PAG_Edizione = EDI_ID "
				+ "WHERE EDI_Key = '20240116' ORDER BY PAG_Number", new String[0]);
		assertEquals(5, c.getCount());
		c.close();
		assertTrue(VNPDatabaseCenter.getInstance().getDownloadedEditions().contains(e));

		// With the bar: a section of a newspaper the device does not know, and a download cut short,
		// which is not unpacked.
		final byte[] six = new URL(StubServer.start().base() + "/sections/gazzetta/20240116/6.tar.gz").openStream().readAllBytes();
		// Port 0 lets the system pick a free port. The real bytes of the third section were read
		// above, so this socket can send half of them.
		final ServerSocket cut = new ServerSocket(0);
		// Serves a single connection. It reads the request, announces one chunk half the archive's
		// length, sends those bytes and closes, so the chunked body never reaches its end.
		new Thread(() -> {
			try (Socket s = cut.accept()) {
				s.getInputStream().read(new byte[8192]);
				s.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(six.length / 2) + "\r\n").getBytes("UTF-8"));
				s.getOutputStream().write(six, 0, six.length / 2);
			} catch (Exception x) {
			}
		}).start();
		DownloadIssueInBackground failing = new DownloadIssueInBackground();
		// The first entry names a testata the device does not know and has an empty URL; the
		// second points page 6 at the broken socket. Neither may leave a page file or image for
		// index 5.
		failing.setSectionsToDownload(new JSONArray().put(new JSONObject("{name:altra,date:'20240116',totalPages:1,url:''}"))
				.put(new JSONObject("{name:gazzetta,date:'20240116',page:6,totalPages:3}").put("url", "http://127.0.0.1:" + cut.getLocalPort() + "/6.tar.gz")));
		failing.setProgressBar(bar);
		failing.start();
		// join waits at most 30 s; the socket is closed only after that, so the serving thread's
		// accept is not cut short.
		failing.join(30000);
		AppHost.settle(activity, 2);
		cut.close();
		assertFalse(stored(e.getDownloadPageRequest(5)) || stored(e.getDownloadImagePageRequest(5)));

		// All three sections again: only the one not on the device is fetched.
		StubServer.start().clear();
		// The request log was cleared on the line above, so the checks below see only this run's
		// fetches.
		String base = StubServer.start().base();
		// The server's own list of sections for the edition, read whole using the \A delimiter.
		JSONArray all = new JSONArray(new Scanner(new URL(base + "/sections/edizione?testata=gazzetta&key=20240116").openStream(), "UTF-8")
				.useDelimiter("\\A").next());
		DownloadIssueInBackground d = new DownloadIssueInBackground();
		d.setSectionsToDownload(all);
		d.start();
		d.join(30000);
		assertTrue(requested("/6.tar.gz"));
		// Sections 1 and 3 are already on the device, so only section 6 is fetched, and the
		// edition ends with all 8 pages.
		assertFalse(requested("/1.tar.gz") || requested("/3.tar.gz"));
		assertEquals(8, Edizione.getEdition("20240116", "gazzetta").getDownloadedPages().size());

		// The server refuses a section of an edition nobody bought.
		assertEquals(403, ((HttpURLConnection) new URL(base + "/sections/gazzetta/20240118/1.tar.gz").openConnection()).getResponseCode());
	}
}
