/*
 * Every page load goes through Client, which asks the static processCallbackUrl whether to
 * intercept; false lets the WebView load the URL itself. processCallbackUrl checks in a fixed
 * order: the login marker, logout, then the schemes that need the NavigationBar, so logout works
 * even with no activity. Gestures are observed rather than consumed: the detector sees each event
 * and the WebView still handles it.
 */
package GUI;

import BrilaRen.Edizione;
import BrilaRen.Testata;

import GarleNo.InappRestoreBillingListener;
import GarleNo.User;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import market.util.IabHelper;
import market.util.IabResult;

import team.vc.liberoedicola.GarleNoAndroidActivity;

/**
 * The app's WebView: it keeps navigation inside itself, hands the app's own callback URLs
 * (inapp://login, shop://, the "&login=true" of the login page) to processCallbackUrl, and passes
 * touches to a GestureDetector when one is given.
 */
public class VNPWebView extends WebView {
	private GestureDetector gestureDetector = null;

	/**
	 * @param javaScript whether the pages may run JavaScript
	 */
	public VNPWebView(Context context, boolean javaScript) {
		super(context);
		getSettings().setJavaScriptEnabled(javaScript);
		// Without this client, links would leave the view instead of reaching processCallbackUrl.
		setWebViewClient(new Client());
	}

	/**
	 * Turns on the pages' DOM storage and databases, and lets cached pages serve when valid.
	 */
	public void setHtml5CacheEnabled() {
		getSettings().setDomStorageEnabled(true);
		getSettings().setDatabaseEnabled(true);
		getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector's result is ignored; super always handles the event too.
		if (gestureDetector != null)
			gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	/**
	 * Acts on one of the app's callback URLs:
	 * "inapp://login" opens the login tab, "inapp://logout" signs the user out; "shop://" opens the Shop tab, and
	 * "shop://<testata dir>/<edition key>" opens it for that edition; a URL with
	 * "&login=true" (the login page's answer) makes User fetch the logged-in user, and the page
	 * still loads. "inappbilling://restore" restores the store's purchases (InappRestoreBillingListener).
	 * 
	 * @param view the web view the URL comes from; may be null
	 * @return true when the URL was handled, so the caller neither loads it nor stays on screen
	 */
	public static boolean processCallbackUrl(String url, WebView view) {
		// A null URL is never handled.
		if (url == null)
			return false;
		// Checked first and anywhere in the URL; returning false lets the page load go on.
		if (url.contains("&login=true")) {
			User.getInstance().login();
			return false;
		}
		if (url.startsWith("inapp://logout")) {
			User.getInstance().logout();
			return true;
		}
		// The bar comes through the activity singleton. With no activity or no bar, the remaining
		// schemes are not handled and the WebView loads the URL itself.
		NavigationBar bar = GarleNoAndroidActivity.getInstance() == null ? null : GarleNoAndroidActivity.getInstance().getNavigationBar();
		if (bar == null)
			return false;
		if (url.startsWith("inapp://login")) {
			bar.openLogin();
			return true;
		}
		if (url.startsWith("shop://")) {
			String[] parts = url.substring("shop://".length()).split("/");
			if (parts.length == 2)
				bar.buyEdition(new Edizione(parts[1], null, null, Testata.getWrappedTestata(parts[0]), null));
			else
				bar.openShop();
			return true;
		}
		if (url.startsWith("inappbilling://restore")) {
			// A progress dialog with empty text, dismissed here if setup fails, and otherwise
			// handed to the listener.
			final ProgressDialog progress = ProgressDialog.show(GarleNoAndroidActivity.getInstance(), "", "");
			final IabHelper helper = new IabHelper(GarleNoAndroidActivity.getInstance());
			// Setup runs asynchronously, and the inventory is queried only when it succeeds.
			helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (result.isSuccess())
						helper.queryInventoryAsync(new InappRestoreBillingListener(helper, progress));
					else
						progress.dismiss();
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * Loads pages in the view itself, except the callback URLs that processCallbackUrl handles.
	 */
	public static class Client extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return processCallbackUrl(url, view);
		}
	}
}
