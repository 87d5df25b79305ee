/*
 * Each test launches the app, waits for the activity's NavigationBar to have an active tab and
 * keeps the bar in bar. Taps go through performClick followed by an idle main looper, so posted
 * work is done before the asserts. Web tabs are checked by the URL their VNPWebView last loaded
 * and by fetching that URL from the stub server. The tests cover switching tabs and the Plus list,
 * a bar built from an altered tab structure, the web tab's callback URLs and search.
 */
package GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import BrilaRen.Edizione;
import BrilaRen.Testata;

import Configs.ConfigsWithDefaults;

import GarleNo.VNPDatabaseCenter;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import stubserver.AppHost;
import stubserver.StubServer;
import team.vc.liberoedicola.AnalyticsTracker;
import team.vc.liberoedicola.GarleNoAndroidActivity;

/**
 * The main screen's tab bar, web tabs and search, started from the launcher against the stubs/
 * server. The 320 px wide bar holds three tabs and Plus; the other three visible tabs go behind Plus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp-mdpi")
public class NavigationBarTest {
	private NavigationBar bar;

	private void start() {
		final GarleNoAndroidActivity activity = AppHost.launch().get();
		// The bar and its active tab are polled until both exist.
		assertTrue(AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getNavigationBar() != null && activity.getNavigationBar().getActiveTab() != null;
			}
		}, 60));
		bar = activity.getNavigationBar();
	}

	private static void tap(View v) {
		v.performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	private String loadedUrl() {
		// Robolectric's shadow keeps the last URL passed to loadUrl on the active tab's
		// VNPWebView.
		return Shadows.shadowOf(AppHost.find(bar.getActiveTab(), VNPWebView.class)).getLastLoadedUrl();
	}

	private static String fetch(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		// The "\A" delimiter matches only the start of the input, so next() returns the whole body
		// as one token.
		String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return text;
	}

	@Test
	public void tabBarShowsTheVisibleTabsOpensTheFirstAndSwitches() {
		start();
		// Three tabs and Altro, the Plus button, fit in the 320 px bar.
		assertEquals("Edicola\nPreferiti\nNegozio\nAltro\n", AppHost.texts(bar));
		Tab home = bar.getActiveTab();
		assertEquals("Home", home.tabID);

		tap(bar.findViewWithTag("Preferiti"));
		assertTrue(bar.getActiveTab() instanceof Preferiti);
		// The old tab is taken out of the container when another one opens, so its parent is null.
		assertNull(home.getParent());
		assertTrue(AnalyticsTracker.getInstance().getTrackedActions().contains(AnalyticsTracker.CHANGE_TAB + "|Preferiti"));

		tap(bar.findViewWithTag("Plus"));
		Tab plus = bar.getActiveTab();
		ListView list = AppHost.find(plus, ListView.class);
		assertEquals("Cerca\nAccount\nInfo\n", AppHost.texts(list));
		// Item 1 of the Plus list is Account, which opens the MyAccount tab and removes the Plus
		// tab.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("MyAccount", bar.getActiveTab().tabID);
		assertNull(plus.getParent());

		// openTab reaches a tab behind Plus by its id, without going through the list.
		bar.openTab("Ricerca");
		assertTrue(bar.getActiveTab() instanceof Ricerca);

		((NavigationButton) bar.findViewWithTag("Shop")).setBadgeValue(3);
		assertTrue(AppHost.texts(bar).contains(" 3 "));
	}

	@Test
	public void barWithHiddenAndMissingTabsOpensTheRightOnes() throws Exception {
		start();
		// Shop hidden before the first tab, Home configured lower-case and no MyAccount.
		VNPDatabaseCenter db = VNPDatabaseCenter.getInstance();
		Object tabs = db.getSetting(ConfigsWithDefaults.TABSSTRUCTURE);
		// The altered structure stays in the database only while the second bar is built, and is
		// put back straight after.
		db.setSetting(ConfigsWithDefaults.TABSSTRUCTURE.getKey(), new JSONArray(
				"[{ID:Shop,Visible:false,Type:web},{ID:home,Visible:true,Type:static},"
				+ "{ID:Preferiti,Visible:true,Type:static},{ID:Ricerca,Visible:true,Type:static}]"));
		RelativeLayout swapper = new RelativeLayout(bar.getContext());
		NavigationBar other = new NavigationBar(bar.getContext(), swapper);
		db.setSetting(ConfigsWithDefaults.TABSSTRUCTURE.getKey(), tabs);
		other.layout(0, 0, 320, 56);
		// Home still opens, although it is configured as "home" and comes after the hidden Shop.
		assertTrue(other.getActiveTab() instanceof Home);

		// Buying an edition or opening the registration leaves the tab as it is.
		other.buyEdition(new Edizione("20240118", null, null, Testata.getWrappedTestata("gazzetta"), null));
		other.openRegistration();
		assertTrue(other.getActiveTab() instanceof Home);

		other.openTab("Preferiti");
		other.openHome();
		assertTrue(other.getActiveTab() instanceof Home);
		// After switching to Preferiti and back, the swapper holds only the Home tab.
		assertEquals(1, swapper.getChildCount());
	}

	@Test
	public void webTabLoadsItsPageFromTheServer() throws Exception {
		start();
		String base = StubServer.start().base();
		tap(bar.findViewWithTag("Shop"));
		assertEquals(base + "/pages/shop.html", loadedUrl());
		assertTrue(fetch(loadedUrl()).contains("Negozio"));

		// The app's callback URLs: an edition's shop page, and the login tab.
		assertTrue(VNPWebView.processCallbackUrl("shop://gazzetta/20240118", null));
		assertEquals(base + "/pages/shop.html?edizione=20240118&testata=gazzetta", loadedUrl());
		assertTrue(VNPWebView.processCallbackUrl("inapp://login", null));
		assertEquals(base + "/pages/myaccount.html", loadedUrl());
	}

	@Test
	public void searchListsTheServersHitsAndOpensTheResultPage() throws Exception {
		start();
		bar.openTab("Ricerca");
		final Ricerca ricerca = (Ricerca) bar.getActiveTab();
		AppHost.find(ricerca, EditText.class).setText("ACQUEDOTTO");
		AppHost.find(ricerca, Button.class).performClick();
		final ListView hits = AppHost.find(ricerca, ListView.class);
		assertTrue(AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return hits.getChildCount() > 0;
			}
		}, 20));
		assertEquals("Nuovo acquedotto in via Roma\nLa Gazzetta - 2024-01-18 - pag. 1\n"
				+ "Nuovo acquedotto in via Roma\nLa Gazzetta - 2024-01-15 - pag. 3\n", AppHost.texts(hits));

		// Row 1 is the 15 January hit on page 3, and its values make up the query of the result
		// page.
		hits.performItemClick(hits.getChildAt(1), 1, 1);
		assertEquals("risultatiRicerca", bar.getActiveTab().tabID);
		String url = loadedUrl();
		assertEquals(StubServer.start().base() + "/search/risultati?edizione=20240115&testata=gazzetta&data=2024-01-15&pagina=3&q=ACQUEDOTTO", url);
		assertTrue(fetch(url).contains("I lavori per il nuovo acquedotto partono"));
	}
}
