/*
 * Drives the Preferiti tab and sign-in through Robolectric against the local stub server. Each
 * test launches the activity with start(), signs a user in with login(), then reads the tab's
 * views as joined text and taps them. login() posts the login page's form itself and hands the
 * resulting redirect to the web tab's client, so the app receives the same URL a browser would
 * follow. The helpers click, section, deleteButton and tap find views by their text and their
 * position in the tree, so they depend on the tab's layout order.
 */
package GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import BrilaRen.Edizione;
import BrilaRen.Pagina;
import BrilaRen.Testata;

import Configs.Configs;

import GarleNo.Cypher;
import GarleNo.User;
import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.FilesystemManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import stubserver.AppHost;
import stubserver.StubServer;
import team.vc.liberoedicola.GarleNoAndroidActivity;

/**
 * The Preferiti tab and the user, started from the launcher against the stubs/ server, whose users
 * are in stubs/data/users.txt. The login test runs first: it ends signed out (the User stays
 * between the tests of this class).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PreferitiTest {
	/**
	 * Set by start(); the callbacks below read it, so start() must run before login() or any wait
	 * on the activity.
	 */
	private GarleNoAndroidActivity activity;
	/**
	 * Captured only once the bar has an active tab; openTab() and login() both go through it.
	 */
	private NavigationBar bar;

	/**
	 * The navigation bar appears only some time after launch, so reading it straight away could
	 * give null; polling until it has an active tab avoids that.
	 */
	private void start() {
		activity = AppHost.launch().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getNavigationBar() != null && activity.getNavigationBar().getActiveTab() != null;
			}
		});
		bar = activity.getNavigationBar();
	}

	// Runs the main looper, its clock moving, until the condition holds.
	private static void waitFor(final Callable<Boolean> until) {
		// The test fails outright if the condition is still false when the limit of 30 passed to
		// waitWithClock runs out.
		assertTrue(AppHost.waitWithClock(until, 30));
	}

	// Signs in on the login page of the web tab as its browser would: the page's form, then the
	// page it leads to through the tab's client.
	private void login(String user, String password) throws Exception {
		// openLogin makes the web tab load the login page; the URL it last loaded is fetched
		// directly, to check that the page holds the form posting to /account/login.
		bar.openLogin();
		VNPWebView web = AppHost.find(bar.getActiveTab(), VNPWebView.class);
		String page = Shadows.shadowOf(web).getLastLoadedUrl();
		assertTrue(fetch(page).contains("action=\"/account/login\""));
		// Clearing the server's request log means the later check for /utente/preferiti? can match
		// only requests made after this form post.
		StubServer.start().clear();
		HttpURLConnection post = (HttpURLConnection) new URL(new URL(page), "/account/login").openConnection();
		// Redirects are not followed, so the Location header carrying the login=true marker can be
		// read and given to the app.
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		// Writing the body and then reading a header sends the POST. The credentials are not
		// URL-encoded, so they must contain no & or =.
		post.getOutputStream().write(("user=" + user + "&password=" + password).getBytes("UTF-8"));
		String next = post.getHeaderField("Location");
		assertTrue(next.contains("&login=true"));
		// Calling the client's hook is how the app learns of the login here; false means it leaves
		// the load to the web view, as for an ordinary page.
		assertFalse(Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both the signed-in flag and the app's request for the user's favourites are
				// needed; the log was cleared before the post, so no older request can count.
				return User.getInstance().isLogged() && String.join("\n", StubServer.start().requests()).contains("/utente/preferiti?");
			}
		});
		// Waits for the end of the login's sync of the favourites.
		VNPDatabaseCenter.getInstance().syncPreferiti();
	}

	/**
	 * The \A delimiter matches only at the start of input, so next() returns the whole body; an
	 * empty body would make next() throw NoSuchElementException.
	 */
	private static String fetch(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return text;
	}

	/**
	 * Switches tabs by label, then casts whatever tab is active; this relies on openTab having
	 * made the Preferiti view active by the time it returns.
	 */
	private Preferiti openTab() {
		bar.openTab("Preferiti");
		return (Preferiti) bar.getActiveTab();
	}

	/**
	 * Matches against the joined text of the whole view tree, so expected strings must follow that
	 * joining; the strings below show labels padded with spaces and separated by newlines.
	 */
	private static boolean shows(View v, String text) {
		return AppHost.texts(v).contains(text);
	}

	// Taps the shown button with that text (a TextView in the button's layout).
	private static boolean click(View v, String text) {
		// A hidden view and everything under it is skipped, so a button inside a hidden section is
		// never tapped.
		if (v.getVisibility() != View.VISIBLE)
			return false;
		// Text is compared exactly after trimming, so "Cancella" does not match "Cancella tutto".
		// The click goes to the TextView's parent, the button's layout, and the first match in
		// depth-first order wins.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim()))
			return ((View) v.getParent()).performClick();
		// The loop condition rechecks instanceof on each pass, so a plain view ends the loop at
		// once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (click(((ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}

	/**
	 * The LinearLayout that AppHost.find returns under the tab is taken as the container of
	 * sections. The method returns the first child whose text starts with the title, or null,
	 * which would make a caller's next use of it throw.
	 */
	private static PreferitiSectionView section(View tab, String title) {
		ViewGroup sections = AppHost.find(tab, android.widget.LinearLayout.class);
		for (int i = 0; i < sections.getChildCount(); i++)
			if (AppHost.texts(sections.getChildAt(i)).startsWith(title))
				return (PreferitiSectionView) sections.getChildAt(i);
		return null;
	}

	// A thumbnail's delete button: the fourth child of its container (image, cloud, progress, delete).
	private static View deleteButton(View thumb) {
		// Relies on a fixed child index; any change to the order of children in the thumbnail's
		// layout breaks it.
		return ((ViewGroup) ((ViewGroup) thumb).getChildAt(0)).getChildAt(3);
	}

	// A finger's tap on the view, through the carousel's touch handling, and the time for the tap
	// to be confirmed.
	private static void tap(HorizontalListView list, View v) {
		// A frame first, for the layout of what changed.
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		// Idling the main looper runs the queued layout pass, so the positions read below are
		// current.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		int[] at = new int[2], origin = new int[2];
		v.getLocationInWindow(at);
		list.getLocationInWindow(origin);
		// Coordinates are taken relative to the list, because the list receives the events in its
		// own space, and they aim at v's centre. For example, a 100px-wide view starting 20px into
		// the list gives x = 20 + 50 = 70.
		float x = at[0] - origin[0] + v.getWidth() / 2f, y = at[1] - origin[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event comes 50 ms after the down event at the same point, which makes a short tap
		// and not a drag or a long press.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowSystemClock.advanceBy(Duration.ofMillis(400));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loginThroughTheLoginPagePullsTheUsersItemsAndLogoutClearsThem() throws Exception {
		start();
		final VNPDatabaseCenter db = VNPDatabaseCenter.getInstance();
		// An edition downloaded on the device, with its file.
		Edizione downloaded = new Edizione("20240117", null, null, Testata.getWrappedTestata("corriere"), null);
		// The request for page 0 of this edition determines where its file is stored.
		ContentRequest pdf = downloaded.getDownloadPageRequest(0);
		// Writing a few PDF-header bytes at that path gives the later logout a real file on disk
		// to remove.
		FilesystemManager.getInstance().manageRWOperation("%PDF-1.4".getBytes("UTF-8"), pdf);
		downloaded.addDownloadedPage(pdf, 0);
		// checkEdition records the edition in the database, so it already counts as downloaded
		// before anyone signs in.
		db.checkEdition(downloaded);
		File file = new File(FilesystemManager.getInstance().getLocalPathForRequest(pdf));
		assertTrue(file.exists());

		// mario's edition and favourite pages come with the login.
		login("mario", "rossi");
		// Two testate with favourites and two downloaded editions are expected: the one made above
		// plus the one that comes from the server's account.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return db.getTestateOfPreferiti().size() == 2 && db.getDownloadedEditions().size() == 2;
			}
		});
		// The server's checkLogin answer holds the user id encrypted with Configs.KEY; decrypting
		// it with a Cypher built on that key must give 1001.
		assertEquals("1001", new Cypher("" + Configs.KEY).decrypt(
				new JSONObject(fetch(StubServer.start().base() + "/checkLogin?appsn=x")).getString("userId")));
		Preferiti tab = openTab();
		String shown = AppHost.texts(tab);
		// The whole shown text is the assert message, so a failure prints what the tab held.
		// Downloaded editions come first, one section per testata, then favourite pages per
		// testata, each section with its Cancella button.
		assertTrue(shown, shown.contains("La Gazzetta - Edizioni scaricate\n Cancella \n 16/01/2024 \n"
				+ "Il Corriere del Borgo - Edizioni scaricate\n Cancella \n 17/01/2024 \n"
				+ "La Gazzetta - Pagine preferite\n Cancella \n 17/01/2024 P. 3 \n"
				+ "Il Corriere del Borgo - Pagine preferite\n Cancella \n 18/01/2024 P. 1 \n"));

		// The account page's logout takes them off the tab and the disk, and the server forgets the login.
		assertTrue(VNPWebView.processCallbackUrl("inapp://logout", null));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "FINISHED".equals(activity.getSharedPreferences("CLEANTASK", Context.MODE_PRIVATE).getString("STATUS", null));
			}
		});
		assertFalse(User.getInstance().isLogged());
		assertFalse(file.exists());
		// The tab is opened again, so that it is built from the emptied database.
		final Preferiti after = openTab();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The empty sections and a checkLogin body containing false are polled together;
				// the second is taken to mean the server has forgotten the login.
				return shows(after, "Edizioni scaricate\nNessuna edizione scaricata.\nPagine preferite\nNessuna pagina preferita.")
						&& fetch(StubServer.start().base() + "/checkLogin?appsn=x").contains("false");
			}
		});
	}

	@Test
	public void markedPageShowsUnderItsTestataOpensAndDeletesThroughTheServer() throws Exception {
		start();
		login("lucia", "bianchi");
		// Two pages marked as the reader marks them: each goes to the server.
		Edizione edition = new Edizione("20240118", null, null, Testata.getWrappedTestata("gazzetta"), null);
		// Each page goes through setSyncStatus(2, true) and must read back status 1; the request
		// log is then searched for the upload of page 5.
		for (int n : new int[] { 3, 5 }) {
			Pagina page = new Pagina(edition, n, null, null, null);
			page.setSyncStatus(2, true);
			assertEquals(1, page.getSyncStatus());
		}
		assertTrue(String.join("\n", StubServer.start().requests()).contains("testata=gazzetta&edizione=20240118&pagina=5"));

		// They show under their testata, with their thumbnails and labels; the delete image set
		// for them is not on the device yet.
		VNPDatabaseCenter.getInstance().setSetting("DeletePreferiti", StubServer.start().base() + "/img/delete.png");
		// DeletePreferiti points at an image on the stub server, so the delete buttons' image has
		// to be downloaded. The non-null bitmap checked later confirms that it was.
		final Preferiti tab = openTab();
		assertTrue(AppHost.texts(tab), shows(tab, "La Gazzetta - Pagine preferite\n Cancella \n 18/01/2024 P. 3 \n 18/01/2024 P. 5 \n"));
		// The first child of this section's carousel is the thumbnail for page 3, the first of the
		// two labels shown.
		final HorizontalListView list = AppHost.find(section(tab, "La Gazzetta - Pagine preferite"), HorizontalListView.class);
		final View first = list.getChildAt(0);
		// tap() computes the thumbnail's centre from its size, so the test waits for a drawable,
		// visibility and a positive width first; at width 0 the tap would land on the left edge.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ImageView image = AppHost.find(first, ImageView.class);
				return image.getDrawable() != null && image.getVisibility() == View.VISIBLE && first.getWidth() > 0;
			}
		});

		// A tap opens the reader at that page.
		tap(list, first);
		// getNextStartedActivity takes the recorded intent off the queue, so the later null check
		// sees only activities started after this one.
		Intent reader = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals("team.vc.liberoedicola.MuPdfActivity", reader.getComponent().getClassName());
		assertEquals("20240118", reader.getStringExtra("edition"));
		assertEquals("gazzetta", reader.getStringExtra("heading"));
		// The page number arrives as an int extra; the 0 default would be returned only if the
		// extra were missing, so a missing extra fails here.
		assertEquals(3, reader.getIntExtra("page", 0));

		// Delete mode shows the delete buttons; one's tap deletes that page, on the server too,
		// and opens nothing.
		assertTrue(click(tab, "Cancella"));
		assertEquals(View.VISIBLE, deleteButton(first).getVisibility());
		assertNotNull(((BitmapDrawable) ((ImageView) deleteButton(first)).getDrawable()).getBitmap());
		assertEquals(View.VISIBLE, deleteButton(list.getChildAt(1)).getVisibility());
		// The delete button is tapped through the carousel's touch handling, the same path as the
		// tap that opened the reader, so the null check after it shows that this tap opened no
		// page.
		tap(list, deleteButton(first));
		assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
		// The view updates at once. The removal on the server and in the database finishes later,
		// so both are polled below.
		assertEquals(1, list.getChildCount());
		assertTrue(shows(tab, " 18/01/2024 P. 5 ") && !shows(tab, " 18/01/2024 P. 3 "));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return String.join("\n", StubServer.start().requests()).contains("/utente/preferiti/remove")
						&& VNPDatabaseCenter.getInstance().getPreferiti(Testata.getWrappedTestata("gazzetta")).size() == 1;
			}
		});

		// Delete all empties the section, which shows its empty state.
		assertTrue(click(tab, "Cancella tutto"));
		// The wait needs both the section's empty message and no testata left that has favourites.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return shows(tab, "La Gazzetta - Pagine preferite\nNessuna pagina preferita.")
						&& VNPDatabaseCenter.getInstance().getTestateOfPreferiti().isEmpty();
			}
		});
	}
}
