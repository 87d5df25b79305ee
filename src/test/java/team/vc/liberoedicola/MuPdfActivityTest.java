/*
 * Opens the reader from the Home carousel of the app started against the stub server, and checks
 * paging, overlays, the tab bar, favourites and landscape spreads. The helpers poll with
 * AppHost.waitFor, or with AppHost.waitWithClock wherever the pager has to scroll. Each one looks
 * its view up again in the window's decor view once the wait is over. A test reaches the reader in
 * one of two ways. It can tap an edition's button in Home and build the activity from the Intent
 * that Home started. Or it can build that Intent itself with the edition, heading and optional
 * page extras.
 */
package team.vc.liberoedicola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import BrilaRen.Edizione;

import GUI.ExtendedGallery;
import GUI.PlusSelector;
import GUI.VNPWebView;

import GarleNo.VNPDatabaseCenter;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.artifex.mupdfdemo.Canvas.PageOverlay;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.artifex.mupdfdemo.PageViewAdapter;
import com.artifex.mupdfdemo.PdfViewPager;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

import stubserver.AppHost;
import stubserver.StubServer;
import team.vc.liberoedicola.MessageHandlerManager.MessageHandlerManager;
import team.vc.liberoedicola.PdfOverlays.VideoPageOverlay;
import team.vc.liberoedicola.PdfOverlays.WebviewPageOverlay;

/**
 * The reader opened from Home against the stubs/ server (gazzetta's editions; the pages' links in
 * stubs/data/edizioni/gazzetta/KEY/NNN.json): the preview of an edition nobody bought, and a
 * downloaded edition read, turned, marked, left, and opened again in landscape at a page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MuPdfActivityTest {

	// Home's carousel once it shows the editions, with the edition at position selected.
	private static ExtendedGallery home(final ActivityController<GarleNoAndroidActivity> c, final int position, final String shows) {
		// The carousel fills asynchronously, so the check retries until it has more than position
		// items, the wanted item is selected and shows is found in its texts.
		assertTrue(AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ExtendedGallery gallery = AppHost.find(c.get().getWindow().getDecorView(), ExtendedGallery.class);
				if (gallery == null || gallery.getCount() <= position)
					return false;
				if (gallery.getSelectedItemPosition() != position)
					gallery.setSelection(position);
				return gallery.getSelectedView() != null && AppHost.texts(gallery.getSelectedView()).contains(shows);
			}
		}, 60));
		// Looked up again here because the callable cannot hand its local variable out.
		return AppHost.find(c.get().getWindow().getDecorView(), ExtendedGallery.class);
	}

	// Taps the selected edition's main button and starts the reader it asks for.
	private static ActivityController<MuPdfActivity> openFromHome(ActivityController<GarleNoAndroidActivity> c, ExtendedGallery gallery) {
		// The button is found by the id "anteprimaButton".hashCode(), so the Home item must give
		// its view an id built the same way. Robolectric only records the Intent that the click
		// starts; the reader is then built and set up from that Intent.
		gallery.getSelectedView().findViewById("anteprimaButton".hashCode()).performClick();
		Intent intent = Shadows.shadowOf(c.get()).getNextStartedActivity();
		assertEquals(MuPdfActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MuPdfActivity.class, intent).setup();
	}

	// The reader's pager once its pages are there.
	private static PdfViewPager pages(final ActivityController<MuPdfActivity> reader) {
		assertTrue(AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				PdfViewPager pager = AppHost.find(reader.get().getWindow().getDecorView(), PdfViewPager.class);
				// Ready once the adapter exists and the current item's view has been built; a null
				// item view means the page is not there yet.
				return pager.getAdapter() != null && ((PageViewAdapter) pager.getAdapter()).getItemView(pager.getCurrentItem()) != null;
			}
		}, 60));
		return AppHost.find(reader.get().getWindow().getDecorView(), PdfViewPager.class);
	}

	// Runs the main looper with its clock moving (the pager's scroll) until the condition holds.
	private static void run(final Callable<Boolean> until) {
		// Unlike the plain waits, this also moves the main looper's clock, so scrolls and other
		// timed work can finish within the 20 given here.
		assertTrue(AppHost.waitWithClock(until, 20));
	}

	// The overlay of that kind on the item's pages, once they have drawn.
	private static <T extends PageOverlay> T overlay(final PdfViewPager pager, final int item, final Class<T> type) {
		run(new Callable<Boolean>() {
			public Boolean call() {
				// Overlays are attached to an item's view only once it has drawn, so the search is
				// repeated inside run.
				return AppHost.find(((PageViewAdapter) pager.getAdapter()).getItemView(item), type) != null;
			}
		});
		return AppHost.find(((PageViewAdapter) pager.getAdapter()).getItemView(item), type);
	}

	/**
	 * A synthetic drag at one fifth of the height: down at 90% of the width, then five moves 20 ms
	 * apart to 75, 60, 45, 30 and 15%, then up at 15% at 120 ms. That is 75% of the width in 120
	 * ms, which the test expects to turn exactly one page.
	 */
	private static void swipeLeft(View v) {
		long t = SystemClock.uptimeMillis();
		float w = v.getWidth(), y = v.getHeight() / 5f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w * (0.9f - 0.15f * i), y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, w * 0.15f, y, 0));
	}

	@Test
	public void thePreviewOfAnEditionNobodyBoughtShowsTheFirstPagesOnly() {
		ActivityController<GarleNoAndroidActivity> c = AppHost.launch();
		// Item 0 is the edition that Home offers only as a preview.
		ActivityController<MuPdfActivity> reader = openFromHome(c, home(c, 0, "Giovedì 18 gennaio 2024\n€ 1.50\nANTEPRIMA"));
		PdfViewPager pager = pages(reader);
		// The preview pager holds two items, and the stub server's log must show the request for
		// that edition's 3.pdf page file.
		assertEquals(2, pager.getAdapter().getCount());
		assertTrue(StubServer.start().requests().contains("/edizioni/gazzetta/20240118/3.pdf"));
		// The tab bar's close button shows its icon from the server's versioned images.
		ImageView icon = AppHost.find(reader.get().getWindow().getDecorView().findViewWithTag("SfoglioHome"), ImageView.class);
		assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());
	}

	@Test
	public void theMoreButtonOffersOnlyTheTabsTheReaderShows() {
		// 20240117 has no sections and no multimedia: the narrow bar offers neither under its more button.
		home(AppHost.launch(), 0, "Giovedì 18 gennaio 2024\n€ 1.50\nANTEPRIMA");
		// Home is loaded first so that the app is started and synced, and then the reader is built
		// directly from an Intent with no page extra.
		ActivityController<MuPdfActivity> reader = Robolectric.buildActivity(MuPdfActivity.class, new Intent(RuntimeEnvironment.getApplication(), MuPdfActivity.class)
				.putExtra(MuPdfActivity.EXTRA_EDITION, "20240117").putExtra(MuPdfActivity.EXTRA_HEADING, "gazzetta")).setup();
		pages(reader);
		// The Plus button opens a PlusSelector, and the ListView items it holds are the tab tags
		// on offer, compared through their toString order.
		reader.get().getWindow().getDecorView().findViewWithTag("Plus").performClick();
		ListView list = AppHost.find(AppHost.find(reader.get().getWindow().getDecorView(), PlusSelector.class), ListView.class);
		List<Object> offered = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			offered.add(list.getAdapter().getItem(i));
		assertEquals("[SfoglioArticoli, SfoglioShare]", offered.toString());
	}

	@Test
	public void aDownloadedEditionIsReadTurnedMarkedLeftAndShownTwoPagesInLandscape() {
		ActivityController<GarleNoAndroidActivity> c = AppHost.launch();
		home(c, 2, "Martedì 16 gennaio 2024\nSCARICA");
		// The edition downloaded as the download leaves it: its page files saved and recorded.
		Edizione e = Edizione.getEdition("20240116", "gazzetta");
		for (int i = 0; i < e.getTotalPages(); i++) {
			ContentRequest pdf = e.getDownloadPageRequest(i);
			pdf.syncRequest = true;
			assertTrue(ContentCenter.getInstance().newRequest(pdf) instanceof File);
			e.addDownloadedPage(pdf, i);
		}
		VNPDatabaseCenter.getInstance().addToOwnedEditions(e);
		MessageHandlerManager.sharedManager().sendMessage(this, "refreshCarousel", null);
		// The same item must now show LEGGI instead of SCARICA before its button is tapped.
		ActivityController<MuPdfActivity> reader = openFromHome(c, home(c, 2, "Martedì 16 gennaio 2024\nLEGGI"));

		// Page 1, whose video plays and pauses on a tap.
		PdfViewPager pager = pages(reader);
		// In portrait this edition has eight items, one page each, and the reader opens on item 0,
		// which is page 1.
		assertEquals(8, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		VideoPageOverlay video = overlay(pager, 0, VideoPageOverlay.class);
		// Each tap toggles the VideoView, first starting it and then pausing it, as recorded by
		// Robolectric's ShadowVideoView.
		video.performClick();
		assertEquals(ShadowVideoView.START, Shadows.shadowOf(AppHost.find(video, VideoView.class)).getCurrentVideoState());
		video.performClick();
		assertEquals(ShadowVideoView.PAUSE, Shadows.shadowOf(AppHost.find(video, VideoView.class)).getCurrentVideoState());

		// A swipe shows page 2, whose web overlay loads its page.
		swipeLeft(pager);
		assertEquals(1, pager.getCurrentItem());
		// The overlay is present once item 1 has drawn, but its web view loads asynchronously, so
		// the wait looks for a loaded URL ending in /pages/overlay.html.
		final VNPWebView web = AppHost.find(overlay(pager, 1, WebviewPageOverlay.class), VNPWebView.class);
		run(new Callable<Boolean>() {
			public Boolean call() {
				String url = Shadows.shadowOf(web).getLastLoadedUrl();
				return url != null && url.endsWith("/pages/overlay.html");
			}
		});

		// The favourites button makes page 2 a favourite; the back button leaves for Home.
		reader.get().getWindow().getDecorView().findViewWithTag("SfoglioPreferiti").performClick();
		assertTrue(AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Cursor row = VNPDatabaseCenter.getInstance().rawQuery("SELECT PAG_SyncStatus FROM Pagine JOIN Edizioni ON PAG_Edizione = EDI_ID "
						+ "WHERE EDI_Key = '20240116' AND PAG_Number = 2", null);
				boolean favourite = row.moveToFirst() && row.getInt(0) == 1;
				row.close();
				return favourite;
			}
		}, 10));
		// Tapping the Home tab finishes the reader; destroy then releases it before the next one
		// is built.
		reader.get().getWindow().getDecorView().findViewWithTag("SfoglioHome").performClick();
		assertTrue(reader.get().isFinishing());
		reader.destroy();

		// Opened at page 3 (as from a favourite page) in landscape: pages 3 and 4 side by side.
		RuntimeEnvironment.setQualifiers("+land");
		Intent atPage = new Intent(RuntimeEnvironment.getApplication(), MuPdfActivity.class).putExtra(MuPdfActivity.EXTRA_EDITION, "20240116")
				.putExtra(MuPdfActivity.EXTRA_HEADING, "gazzetta").putExtra(MuPdfActivity.EXTRA_PAGE, 3);
		pager = pages(Robolectric.buildActivity(MuPdfActivity.class, atPage).setup());
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		MuPDFReaderView spread = ((PageViewAdapter) pager.getAdapter()).getItemView(1);
		assertEquals(2, spread.getPagesCount());
		assertEquals(2, spread.getPage(0).getVirtualPage());
		assertEquals(3, spread.getPage(1).getVirtualPage());
	}
}
