/*
 * Opens the multimedia screen by tapping icons that the reader draws for page 4's links, then
 * checks what each kind of link does. A news link fills the article into the template, a
 * downloaded video plays locally, and a gallery URL is loaded with or without the user headers.
 * Closing, login and the reader's Multimedia button are covered as well; that button shows a check
 * dialog followed by a download dialog. Every test goes through reader(), which starts the app,
 * makes sure the article template is stored and builds the reader at page 4. The stub server's
 * request log and the FilesystemManager singleton are shared, so the test that places a video file
 * deletes it again at its end.
 */
package team.vc.liberoedicola;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import BrilaRen.PageLink;

import GUI.MultimediaDownloadProgress;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.artifex.mupdfdemo.Canvas.PageOverlay;

import garriRel.ContentCenter.FilesystemManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import stubserver.AppHost;
import stubserver.StubServer;
import team.vc.liberoedicola.PdfOverlays.IconPageOverlay;

/**
 * The multimedia screen opened from the links of page 4 of gazzetta's 20240116
 * (stubs/data/edizioni/gazzetta/20240116/004.json, contents in stubs/data/multimedia), and the
 * reader's Multimedia button, which checks and downloads the edition's native multimedia.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MultimediaActivityTest {
	/**
	 * Uses the stub server's fixed port, so URLs built here match the ones the app reads from the
	 * stub data.
	 */
	private static final String BASE = "http://127.0.0.1:" + StubServer.PORT;

	// The app started and synced (conf and article template), then the reader at page 4.
	private static ActivityController<MuPdfActivity> reader() {
		ActivityController<GarleNoAndroidActivity> c = AppHost.launch();
		// The first sync finds no template address among the settings yet: the next start fetches it.
		if (!synced(c))
			c = AppHost.open();
		// If even the second start has not stored the template, the test fails here rather than
		// later, when a news link is opened.
		assertTrue(synced(c));
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MuPdfActivity.class).putExtra(MuPdfActivity.EXTRA_EDITION, "20240116")
				.putExtra(MuPdfActivity.EXTRA_HEADING, "gazzetta").putExtra(MuPdfActivity.EXTRA_PAGE, 4);
		return Robolectric.buildActivity(MuPdfActivity.class, i).setup();
	}

	private static boolean synced(final ActivityController<GarleNoAndroidActivity> c) {
		return AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Synced means the navigation bar exists and the TEMPLATES preferences hold
				// TEMPLATE_ARTICOLO.
				return c.get().getNavigationBar() != null && c.get().getSharedPreferences("TEMPLATES", Context.MODE_PRIVATE).contains("TEMPLATE_ARTICOLO");
			}
		}, 30);
	}

	// Runs the main looper with its clock moving until the condition holds.
	private static void run(final Callable<Boolean> until) {
		assertTrue(AppHost.waitWithClock(until, 60));
	}

	// The page overlays under the view.
	private static List<PageOverlay> overlays(View v, List<PageOverlay> found) {
		// A depth-first walk that includes the root and keeps descending below an overlay, so
		// overlays nested inside other views are found too; a view that is not a ViewGroup ends
		// the walk.
		if (v instanceof PageOverlay)
			found.add((PageOverlay) v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			overlays(((ViewGroup) v).getChildAt(i), found);
		return found;
	}

	// Taps the icon of the page's link with that id and starts the multimedia screen it asks for.
	private static MultimediaActivity open(final String id) {
		final MuPdfActivity reader = reader().get();
		final IconPageOverlay[] icon = { null };
		run(new Callable<Boolean>() {
			public Boolean call() {
				// The whole tree is scanned again on every poll, because the icons appear only
				// after page 4 has drawn. Only icon overlays have their data cast to PageLink, and
				// if several icons share the id, the last one found is tapped.
				for (PageOverlay o : overlays(reader.getWindow().getDecorView(), new ArrayList<PageOverlay>()))
					if (o instanceof IconPageOverlay && ((PageLink) o.getData()).id.equals(id))
						icon[0] = (IconPageOverlay) o;
				return icon[0] != null;
			}
		});
		icon[0].performClick();
		// As in Home, Robolectric only records the Intent that was started; the multimedia
		// activity is built and set up from it.
		return Robolectric.buildActivity(MultimediaActivity.class, Shadows.shadowOf(reader).getNextStartedActivity()).setup().get();
	}

	private static WebView web(MultimediaActivity screen) {
		return (WebView) screen.findViewById(R.id.webview);
	}

	@Test
	public void aNewsLinkShowsTheArticleFilledIntoTheTemplate() {
		final MultimediaActivity screen = open("news1");
		run(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the screen hands the web view HTML through loadDataWithBaseURL,
				// which is how the filled template arrives.
				return Shadows.shadowOf(web(screen)).getLastLoadDataWithBaseURL() != null;
			}
		});
		String html = Shadows.shadowOf(web(screen)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<h1>Il nuovo ponte apre a marzo</h1>"));
		assertTrue(html, html.contains("<div class=\"testo\"><p>Il cantiere sul torrente chiude a fine febbraio."));
		// No "$" left means every placeholder of the form $name in the template was replaced.
		assertFalse(html, html.contains("$"));
	}

	@Test
	public void anMp4LinkPlaysTheDownloadedCopyInTheNativePlayer() throws Exception {
		// A copy in the cache dir, registered for the video's download request, makes the link
		// count as already on the device, so the native player gets the local path instead of the
		// URL.
		File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), "video.mp4");
		Files.copy(new File("stubs/data/multimedia/video.mp4").toPath(), copy.toPath());
		FilesystemManager.getInstance().manageRWOperation(copy, PageLink.getDownloadRequest(BASE + "/multimedia/video.mp4"));
		MultimediaActivity screen = open("video2");
		VideoView video = (VideoView) screen.findViewById(R.id.videoview);
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(View.GONE, web(screen).getVisibility());
		assertEquals(copy.getPath(), Shadows.shadowOf(video).getVideoURIString());
		assertEquals(ShadowVideoView.START, Shadows.shadowOf(video).getCurrentVideoState());
		// Left as the other tests expect it: not on the device.
		FilesystemManager.getInstance().deleteFromDisk(PageLink.getDownloadRequest(BASE + "/multimedia/video.mp4"));
	}

	@Test
	public void aFotoLinkLoadsItsGalleryPage() {
		MultimediaActivity screen = open("foto2");
		// The gallery page is loaded from this server with extra headers: app set to "true" and a
		// userId key whose value is not checked.
		assertEquals(BASE + "/multimedia/galleria.html", Shadows.shadowOf(web(screen)).getLastLoadedUrl());
		assertEquals("true", Shadows.shadowOf(web(screen)).getLastAdditionalHttpHeaders().get("app"));
		assertTrue(Shadows.shadowOf(web(screen)).getLastAdditionalHttpHeaders().containsKey("userId"));
		// A gallery on another host gets no user id, token or device serial.
		Shadows.shadowOf(web(screen)).getWebViewClient().shouldOverrideUrlLoading(web(screen),
				"multimedia://{\"type\":\"foto\",\"url\":\"http://example.org/galleria.html\",\"title\":\"Altrove\"}");
		assertEquals("http://example.org/galleria.html", Shadows.shadowOf(web(screen)).getLastLoadedUrl());
		assertFalse(Shadows.shadowOf(web(screen)).getLastAdditionalHttpHeaders().containsKey("userId"));
		assertFalse(Shadows.shadowOf(web(screen)).getLastAdditionalHttpHeaders().containsKey("appSerialNumber"));
	}

	@Test
	public void theAudioToggleOfAnArticleWithoutAudioDoesNothingAndClosingDestroysTheWebView() {
		AppHost.launch();
		// Built directly from extras: a template and an article whose mp3 is empty. The toggle
		// call must simply return without playing anything.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MultimediaActivity.class).putExtra("template", "<h1>$titolo</h1>")
				.putExtra("jsonArticle", "{\"titolo\": \"Senza audio\", \"mp3\": \"\"}");
		ActivityController<MultimediaActivity> screen = Robolectric.buildActivity(MultimediaActivity.class, i).setup();
		((MultimediaActivity.JavaScriptInterface) Shadows.shadowOf(web(screen.get())).getJavascriptInterface("Android")).toggle();
		// Going through pause, stop and destroy in order must end with destroy having been called
		// on the WebView.
		screen.pause().stop().destroy();
		assertTrue(Shadows.shadowOf(web(screen.get())).wasDestroyCalled());
	}

	@Test
	public void theCloseButtonAndTheChiudiLinkCloseTheScreen() {
		MultimediaActivity screen = open("foto2");
		screen.findViewById(R.id.closeButton).performClick();
		assertTrue(screen.isFinishing());

		screen = open("foto2");
		// A return of true means the screen handled the chiudi URL itself, by finishing, instead
		// of loading it.
		assertTrue(Shadows.shadowOf(web(screen)).getWebViewClient().shouldOverrideUrlLoading(web(screen), BASE + "/multimedia/chiudi"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aLoginLinkSignsTheUserIn() {
		MultimediaActivity screen = open("foto2");
		// The log is cleared after the screen opens, so the wait below can only be met by the
		// /login request that the myaccount link with login=true sets off.
		StubServer.start().clear();
		Shadows.shadowOf(web(screen)).getWebViewClient().shouldOverrideUrlLoading(web(screen), BASE + "/pages/myaccount.html?user=1&login=true");
		assertTrue(AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return StubServer.start().requests().contains("/login");
			}
		}, 10));
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-mdpi")
	public void theMultimediaButtonChecksAndDownloadsTheNativeMultimediaForReadingOffline() throws Exception {
		// The wide mdpi qualifiers on this method give the reader a bar where the
		// SfoglioMultimedia button appears; the test waits for it before clearing the log.
		final ActivityController<MuPdfActivity> reader = reader();
		run(new Callable<Boolean>() {
			public Boolean call() {
				return reader.get().getWindow().getDecorView().findViewWithTag("SfoglioMultimedia") != null;
			}
		});
		StubServer.start().clear();

		// The check: page 1's video and page 3's photos are not on the device; page 4's photo is gone (404).
		reader.get().getWindow().getDecorView().findViewWithTag("SfoglioMultimedia").performClick();
		// The check runs in a dialog holding a MultimediaDownloadProgress. It has finished once a
		// newer latest dialog exists and that dialog has closed too, meaning the download that
		// follows is over.
		final Dialog checking = ShadowDialog.getLatestDialog();
		MultimediaDownloadProgress check = AppHost.find(checking.getWindow().getDecorView(), MultimediaDownloadProgress.class);
		run(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != checking && !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		List<String> ids = new ArrayList<String>();
		for (PageLink link : check.getCheckedOverlaysToDownload())
			ids.add(link.id);
		// The ids come in page order, and the photo that answered 404 is not among them.
		assertEquals("[video1, foto1]", ids.toString());

		// The download that followed: the files saved, the bar full.
		Dialog downloading = ShadowDialog.getLatestDialog();
		// The download dialog is closed by now, but its ProgressBar still shows 100.
		assertEquals(100, AppHost.find(downloading.getWindow().getDecorView(), ProgressBar.class).getProgress());
		String video = FilesystemManager.getInstance().getLocalPathForRequest(PageLink.getDownloadRequest(BASE + "/multimedia/video.mp4"));
		// The saved video must match the stub file byte for byte; the gallery image, requested
		// with its width and height in the query, only has to be non-empty.
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/multimedia/video.mp4").toPath()), Files.readAllBytes(new File(video).toPath()));
		assertTrue(new File(FilesystemManager.getInstance().getLocalPathForRequest(PageLink.getDownloadRequest(BASE + "/img/galleria2.png?w=320&h=240"))).length() > 0);

		// A second check finds nothing left, and asks no more for what is gone.
		reader.get().getWindow().getDecorView().findViewWithTag("SfoglioMultimedia").performClick();
		// A second click must open a new dialog that closes by itself, because nothing is left to
		// download; no download dialog follows, so this dialog stays the latest.
		final Dialog second = ShadowDialog.getLatestDialog();
		assertNotSame(downloading, second);
		check = AppHost.find(second.getWindow().getDecorView(), MultimediaDownloadProgress.class);
		run(new Callable<Boolean>() {
			public Boolean call() {
				return !second.isShowing();
			}
		});
		assertTrue(check.getCheckedOverlaysToDownload().isEmpty());
		assertEquals(second, ShadowDialog.getLatestDialog());
		// Counted since the log was cleared: archivio1.jpg was asked for once during the first
		// check and not at all during the second.
		assertEquals(1, Collections.frequency(StubServer.start().requests(), "/multimedia/archivio1.jpg"));
	}
}
