/*
 * Launches the app against the stub server and takes Home through one session. It waits for the
 * carousel, checks the first edition and the dots, swipes twice with the clock moved on, marks an
 * edition owned and sends "refreshCarousel", then switches to the grid. The last step restarts
 * without the server, so the grid layout and the editions must come back from what the first run
 * stored.
 */
package GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import GUI.Layouts.Layout2;
import GUI.Layouts.Layout3;

import BrilaRen.Edizione;

import GarleNo.VNPDatabaseCenter;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import stubserver.AppHost;
import stubserver.StubServer;
import team.vc.liberoedicola.GarleNoAndroidActivity;
import team.vc.liberoedicola.MessageHandlerManager.MessageHandlerManager;

/**
 * Home, the newsstand, started from the launcher against the stubs/ server: the first testata's
 * editions (stubs/data/edizioni/gazzetta.json) in the carousel, a swipe, the reload on
 * "refreshCarousel", and the switch to the grid, kept on the next start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeTest {

	// Waits until the activity's Home shows a layout of that kind holding the newest edition.
	private static <T extends View> T home(final ActivityController<GarleNoAndroidActivity> c, final Class<T> kind) {
		// The condition is polled until it holds or AppHost's limit runs out; the find is then
		// repeated, so the caller gets the layout that passed.
		assertTrue(AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				T layout = AppHost.find(c.get().getWindow().getDecorView(), kind);
				return layout != null && AppHost.texts(layout).contains("Giovedì 18 gennaio 2024");
			}
		}, 60));
		return AppHost.find(c.get().getWindow().getDecorView(), kind);
	}

	// Runs the main looper with its clock moving, for the delayed work.
	private static void run(final Callable<Boolean> until) {
		assertTrue(AppHost.waitWithClock(until, 20));
	}

	private static Drawable dot(PageControl dots, int i) {
		return ((ImageView) dots.getChildAt(i)).getDrawable();
	}

	private static void swipeLeft(ExtendedGallery gallery) {
		long t = SystemClock.uptimeMillis();
		// A drag from x 600 to x 100 with a velocity of −4000 px/s to the left, which moves the
		// gallery on by one edition.
		gallery.onFling(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 300, 0),
				MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 300, 0), -4000, 0);
		// The scroll animation ends by the time the looper runs it (with the clock standing still it
		// would never end).
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
	}

	@Test
	public void homeShowsTheEditionsSwipesReloadsAndKeepsTheLayout() {
		ActivityController<GarleNoAndroidActivity> c = AppHost.launch();
		Layout2 single = home(c, Layout2.class);
		// The editions shown must have come from the stub server's request for the gazzetta
		// testata.
		assertTrue(StubServer.start().requests().contains("/edizioni?testata=gazzetta"));

		// The newest edition, with its label and the preview status (nobody bought it), and a dot
		// for each of the four.
		final ExtendedGallery gallery = AppHost.find(single, ExtendedGallery.class);
		assertEquals(4, gallery.getCount());
		String shown = AppHost.texts(gallery.getSelectedView());
		assertTrue(shown, shown.contains("Giovedì 18 gennaio 2024\n€ 1.50\nANTEPRIMA"));
		PageControl dots = AppHost.find(single, PageControl.class);
		assertEquals(4, dots.getChildCount());
		// The first dot's drawable marks the selected edition; after the swipe the same drawable
		// must sit on the second dot.
		Drawable on = dot(dots, 0);

		// A swipe moves one edition, the dots follow and the sections of that edition show.
		swipeLeft(gallery);
		final HorizontalScrollView slider = AppHost.find(single, HorizontalScrollView.class);
		run(new Callable<Boolean>() {
			public Boolean call() {
				return gallery.getSelectedItemPosition() == 1 && slider.getVisibility() == View.VISIBLE;
			}
		});
		assertSame(on, dot(dots, 1));
		assertNotSame(on, dot(dots, 0));
		assertTrue(AppHost.texts(gallery.getSelectedView()).contains("Mercoledì 17 gennaio 2024"));
		assertEquals("Prima pagina\nCronaca\nSport\n", AppHost.texts(slider));

		// The free edition may be downloaded; once on the device, "refreshCarousel" reloads Home
		// and it may be read.
		swipeLeft(gallery);
		run(new Callable<Boolean>() {
			public Boolean call() {
				return gallery.getSelectedItemPosition() == 2;
			}
		});
		assertTrue(AppHost.texts(gallery.getSelectedView()).contains("Martedì 16 gennaio 2024\nSCARICA"));
		// The edition is marked owned in the database before the message is sent, so the reload
		// reads it and the label turns from SCARICA to LEGGI.
		VNPDatabaseCenter.getInstance().addToOwnedEditions(Edizione.getEdition("20240116", "gazzetta"));
		MessageHandlerManager.sharedManager().sendMessage(this, "refreshCarousel", null);
		run(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.texts(gallery.getSelectedView()).contains("Martedì 16 gennaio 2024\nLEGGI");
			}
		});

		// The grid replaces the carousel, and the next start opens it again, offline with the
		// editions stored at the last load.
		AppHost.findText(single, "Griglia").performClick();
		Layout3 grid = home(c, Layout3.class);
		// The grid lists the older editions in date order, newest first.
		assertTrue(AppHost.texts(grid).contains("Mercoledì 17 gennaio 2024\nMartedì 16 gennaio 2024\nLunedì 15 gennaio 2024"));
		// Destroying the activity and stopping the server leaves only the stored data for the
		// restart.
		c.destroy();
		StubServer.stop();
		home(AppHost.open(), Layout3.class);
	}
}
