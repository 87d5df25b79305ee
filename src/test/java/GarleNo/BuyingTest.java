/*
 * Exercises in-app purchases of editions with Robolectric against the test store classes and the
 * stub server: buying from Home through the price and confirm buttons, restoring purchases, the
 * BillingManager listener callbacks and Security.verifyPurchase. Before each test, the store's
 * test purchase, the stored purchase records and the server's request log are cleared, so each
 * outcome depends only on what that test sets. A test that sets a purchase with
 * IabHelper.setPurchaseForTest gets a paid answer from the store; with none set, the store shows
 * its payment failure. Results are read from dialog messages, the server's request log and the
 * edition's state.
 */
package GarleNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import GUI.ExtendedGallery;
import GUI.VNPWebView;

import BrilaRen.Edizione;

import GarleNo.billing.BillingManager;
import GarleNo.billing.Security;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.android.billingclient.api.BillingClient;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import market.util.IabHelper;
import market.util.Purchase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.AppHost;
import stubserver.Purchases;
import stubserver.StubServer;
import team.vc.liberoedicola.AnalyticsTracker;
import team.vc.liberoedicola.MessageHandlerManager.MessageHandlerManager;

/**
 * Buying editions against the store stand-ins (stubs/src) and the stubs/ server: from Home's
 * carousel (the newest gazzetta edition, € 1.50, not consultable), the restore, the billing-client
 * flow and the signature check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BuyingTest {

	/**
	 * Runs before every test, so no purchase, record or request from an earlier test can leak into
	 * the next one.
	 */
	@Before
	public void storeAndServerKnowNoPurchase() {
		IabHelper.setPurchaseForTest(null);
		Purchases.clear();
		StubServer.start().clear();
	}

	// The store's purchase JSON of a gazzetta edition, carrying the payload a Home purchase sends.
	private static Purchase purchase(String orderId, String key) throws Exception {
		// The product id joins the testata and the edition key with a dot, and the same id sits in
		// the payload and in the purchase. The token is derived from the order id, so order X with
		// key K gives productId gazzetta.K and purchaseToken token-X.
		String payload = new JSONObject().put("edition", key).put("heading", "gazzetta").put("purchaseProductID", "gazzetta." + key)
				.put("isConsumable", false).toString();
		return new Purchase(new JSONObject().put("orderId", orderId).put("productId", "gazzetta." + key)
				.put("purchaseToken", "token-" + orderId).put("developerPayload", payload).toString());
	}

	// Starts the app and waits for Home's carousel on the newest edition.
	private static ExtendedGallery home() {
		// Waits up to 60 for the carousel's selected page to show the newest edition's date line
		// before returning the carousel.
		final View root = AppHost.launch().get().getWindow().getDecorView();
		assertTrue(AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ExtendedGallery g = AppHost.find(root, ExtendedGallery.class);
				return g != null && g.getSelectedView() != null && AppHost.texts(g.getSelectedView()).contains("Giovedì 18 gennaio 2024");
			}
		}, 60));
		return AppHost.find(root, ExtendedGallery.class);
	}

	// Taps the page's price, which turns into the confirm button, and confirms.
	private static void buy(View page) {
		// Views are found by an id equal to the String hashCode of their name. The first tap turns
		// the price into the confirm text, which is checked before the second tap.
		tap(page.findViewById("priceText".hashCode()));
		assertTrue(AppHost.texts(page).contains("€ 1.50 - ACQUISTA"));
		tap(page.findViewById("acquistaButton".hashCode()));
	}

	private static void tap(View v) {
		// Idling the main looper runs whatever the click queued, so the next check sees its
		// effects.
		v.performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	// Waits for a shown dialog with that message.
	private static AlertDialog dialog(final String message) {
		assertTrue(message, AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest dialog is checked, and it must be showing with exactly this
				// message; an earlier dialog with the same message does not count once another
				// dialog has replaced it.
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && message.equals(String.valueOf(Shadows.shadowOf(d).getMessage()));
			}
		}, 30));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	// Waits until Home has reloaded the carousel and its newest edition's page shows the text.
	private static void reloaded(final ExtendedGallery gallery, final View before, final String text) {
		assertTrue(text, AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View now = gallery.getSelectedView();
				// now != before demands a new page view, so a carousel that kept its old view
				// would not pass even if the text matched.
				return now != null && now != before && AppHost.texts(now).contains(text);
			}
		}, 30));
	}

	private static boolean completionSent() {
		// Searches the log for any request beginning with /purchase/completed; since the log is
		// cleared before each test, only this test's requests count.
		for (String r : StubServer.start().requests())
			if (r.startsWith("/purchase/completed"))
				return true;
		return false;
	}

	@Test
	public void unpaidPurchaseShowsTheStoresFailureAndTheEditionStaysInPreview() {
		ExtendedGallery gallery = home();
		View page = gallery.getSelectedView();
		buy(page);
		// With no test purchase set, the store shows its payment-failure dialog. Confirming it
		// must record a checkout cancel in analytics and must send nothing to the server.
		tap(dialog(IabHelper.STORE_PAYMENT_FAILED).getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(AnalyticsTracker.getInstance().getTrackedActions().toString().contains(AnalyticsTracker.CHECKOUT_CANCELED));
		assertFalse(completionSent());
		// The refresh is triggered by a message, so the test can check that the reloaded page
		// still shows the price and preview after the failed buy.
		MessageHandlerManager.sharedManager().sendMessage(this, "refreshCarousel", null);
		reloaded(gallery, page, "Giovedì 18 gennaio 2024\n€ 1.50\nANTEPRIMA");
	}

	@Test
	public void paidPurchaseReachesTheServerAndThePageTurnsToDownload() throws Exception {
		IabHelper.setPurchaseForTest(purchase("GPA.1234-5678-9012-34567", "20240118"));
		ExtendedGallery gallery = home();
		View page = gallery.getSelectedView();
		buy(page);
		dialog("Acquisto completato: Giovedì 18 gennaio 2024.");
		// The success dialog has already appeared by this point, and the completion request must
		// be in the server's log.
		assertTrue(completionSent());
		reloaded(gallery, page, "Giovedì 18 gennaio 2024\nSCARICA");
	}

	@Test
	public void restoreOnANewInstallBringsThePurchaseBack() throws Exception {
		// The store holds an earlier purchase; this install and the server know nothing of it.
		IabHelper.setPurchaseForTest(purchase("GPA.2222-3333-4444-55555", "20240117"));
		home();
		// Before the restore, the older edition is not consultable: neither the app nor the server
		// knew of the store's purchase.
		assertFalse(Edizione.getEdition("20240117", "gazzetta").isConsultabile());
		assertTrue(VNPWebView.processCallbackUrl("inappbilling://restore", null));
		dialog("Acquisti ripristinati: Mercoledì 17 gennaio 2024.");
		assertTrue(AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Edizione.getEdition("20240117", "gazzetta").isConsultabile();
			}
		}, 30));
	}

	@Test
	public void billingClientFlowAnswersUnpaid() {
		// A bare Activity is built for BillingManager; none of the app's own screens are needed.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> heard = new ArrayList<String>();
		BillingManager manager = new BillingManager(activity, new BillingManager.BillingUpdatesListener() {
			public void onBillingClientSetupFinished() {
				heard.add("setup");
			}

			public void onConsumeFinished(String token, int result) {
				heard.add("consumed");
			}

			public void onPurchasesUpdated(List<com.android.billingclient.api.Purchase> purchases) {
				heard.add(purchases.size() + " purchases");
			}

			public void onUserCancel() {
				heard.add("cancelled");
			}
		});
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		manager.initiatePurchaseFlow("gazzetta.20240118", BillingClient.SkuType.INAPP);
		tap(dialog(BillingClient.STORE_PAYMENT_FAILED).getButton(AlertDialog.BUTTON_POSITIVE));
		// The list fixes both the order and the count of callbacks: setup, two updates carrying no
		// purchases, then the cancel that follows confirming the failure dialog.
		assertEquals(Arrays.asList("setup", "0 purchases", "0 purchases", "cancelled"), heard);
	}

	@Test
	public void purchaseWhoseSignatureDoesNotVerifyIsRefused() throws Exception {
		// A throwaway key pair stands for the store's signing key, only to sign here.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair store = generator.generateKeyPair();
		String key = Base64.encodeToString(store.getPublic().getEncoded(), Base64.NO_WRAP);
		String json = purchase("GPA.1234-5678-9012-34567", "20240118").getOriginalJson();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(store.getPrivate());
		signer.update(json.getBytes("UTF-8"));
		// The signature covers the exact UTF-8 bytes of the JSON and is base64-encoded without
		// line breaks, the same form in which verifyPurchase receives it.
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

		assertTrue(Security.verifyPurchase(key, json, signature));
		// Changing the edition key inside the JSON while keeping the signature must make
		// verification fail, so the check covers the body.
		assertFalse(Security.verifyPurchase(key, json.replace("20240118", "20240117"), signature));
		try {
			// With this key string verifyPurchase has to throw IOException; a normal return of
			// either true or false reaches fail().
			Security.verifyPurchase("CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE", json, signature);
			fail("the app's placeholder key verified a purchase");
		} catch (IOException refused) {
		}
	}
}
