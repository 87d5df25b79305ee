/*
 * onCreate wires up the shared context, debug flag, database, cookie handler, content loader and
 * API manager in that order, and records whether the app version changed since the last start. The
 * setters take the store and push values from the server's configuration.
 * checkRegistrationIdForPush and showUpdateMessageIfNewVersionAvailable read those values later,
 * so the setters must run first. Reports, statistics and the push token go out through send, each
 * on its own thread. The font is loaded once and kept.
 */
package team.vc.liberoedicola;

import Configs.ConfigsWithDefaults;
import Configs.Configs;
import GarleNo.VNPDatabaseCenter;
import GarleNo.VNPHelper;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.Helper.Develop;
import garriRel.Helper.UniversalGetter;
import garriRel.Networking.APIManager;
import garriRel.Networking.WebkitCookieManagerProxy;
import garriRel.Utils.DeviceUtils;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The application: sets up what the rest of the app reads (context, database, cookies, content
 * loader) and holds the app-wide state: store version, push token, fonts, statistics and
 * exception reports sent to the publisher's server.
 */
public class VNPApplication extends Application {
	/**
	 * Set in onCreate; getInstance returns null before the application has started.
	 */
	private static VNPApplication instance = null;

	private String storeVersion = null, storeLink = null, newVersionMessage = null, urlPushStoreToken = null;
	private boolean forceReloadConf = false;
	private boolean reloadCarousel = false;
	private Typeface font = null;

	public static VNPApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		UniversalGetter.setContext(this);
		Develop.setDebugActive(Configs.debugActive());
		// The app's tables must exist before ContentCenter opens the database through DatabaseCenter.
		VNPDatabaseCenter.getInstance();
		// The proxy is installed only when another handler is in place, so running this again
		// keeps the existing proxy.
		if (!(CookieHandler.getDefault() instanceof WebkitCookieManagerProxy))
			CookieHandler.setDefault(new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL));
		ContentCenter.getInstance();
		APIManager.getInstance();
		// A new app version asks the server for the whole configuration again.
		SharedPreferences prefs = getSharedPreferences("VNPAPP", Context.MODE_PRIVATE);
		// The stored version defaults to the current one, so a first start does not force a
		// reload. After an update from "1.2" to "1.3" the stored "1.2" differs, and
		// forceReloadConf stays true until the next start.
		forceReloadConf = !getSoftwareVersion().equals(prefs.getString("softwareVersion", getSoftwareVersion()));
		prefs.edit().putString("softwareVersion", getSoftwareVersion()).commit();
	}

	public static int readMemoryRAMAvalaible() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		((ActivityManager) UniversalGetter.getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
		// 1048576 is 1024 × 1024, so the available bytes become whole mebibytes, rounded down.
		return (int) (mi.availMem / 1048576L);
	}

	public String getSoftwareVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			// Any failure gives "0", which compareVersions ranks below any store version with a
			// non-zero part.
			return "0";
		}
	}

	public boolean isForceReloadConf() {
		return forceReloadConf;
	}

	public void setStoreVersion(String storeVersion) {
		this.storeVersion = storeVersion;
	}

	public void setStoreLink(String storeLink) {
		this.storeLink = storeLink;
	}

	public void setNewVersionMessage(String newVersionMessage) {
		this.newVersionMessage = newVersionMessage;
	}

	public void setUrlPushStoreToken(String url) {
		this.urlPushStoreToken = url;
	}

	/**
	 * Sends the push registration to the server when it changed. No push provider runs on this
	 * host: without a registration id from one, the device id stands in for it.
	 */
	public void checkRegistrationIdForPush(String registrationId) {
		if (urlPushStoreToken == null || urlPushStoreToken.equals("")) return;
		final String token = registrationId == null || registrationId.equals("") ? DeviceUtils.getDeviceID() : registrationId;
		final SharedPreferences prefs = getSharedPreferences("VNPAPP", Context.MODE_PRIVATE);
		// The token is saved only in onSent, after the server answers 200, so a failed send is
		// tried again on the next call with the same token.
		if (token.equals(prefs.getString("pushToken", ""))) return;
		send(urlPushStoreToken, "token=" + encode(token) + "&appsn=" + encode(DeviceUtils.getDeviceID()), new Runnable() {
			public void run() {
				prefs.edit().putString("pushToken", token).commit();
			}
		});
	}

	/**
	 * Reports an exception, with the text of the context object when there is one, to the
	 * server's urlExceptionReport.
	 */
	public void sendExceptionToServer(Object ctx, Throwable e) {
		Develop.log(getClass(), "Exception: " + e);
		Object url = VNPDatabaseCenter.getInstance().getSetting("urlExceptionReport");
		if (url == null) return;
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		// A DOM Document is reported by its root element's name and any other object by
		// String.valueOf, so a null context is sent as "null".
		String context = ctx instanceof org.w3c.dom.Document ? ((org.w3c.dom.Document) ctx).getDocumentElement().getNodeName() : String.valueOf(ctx);
		send(url.toString(), "appsn=" + encode(DeviceUtils.getDeviceID()) + "&version=" + encode(getSoftwareVersion())
				+ "&context=" + encode(context) + "&exception=" + encode(trace.toString()), null);
	}

	/**
	 * Tells the conf's StatsUrl that the app was opened, with the device and app version.
	 */
	public void startSendingStatistics() {
		String url = (String) VNPDatabaseCenter.getInstance().getSetting(ConfigsWithDefaults.STATSURL);
		if (url == null || url.equals("")) return;
		send(url, "appsn=" + encode(DeviceUtils.getDeviceID()) + "&version=" + encode(getSoftwareVersion())
				+ "&os=" + encode(android.os.Build.VERSION.RELEASE) + "&action=open", null);
	}

	/**
	 * Posts the form to the url on a background thread; onSent runs when the server answered 200.
	 */
	private void send(final String url, final String form, final Runnable onSent) {
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					con.setDoOutput(true);
					con.setRequestMethod("POST");
					con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = con.getOutputStream();
					out.write(form.getBytes("UTF-8"));
					out.close();
					// onSent runs on this background thread, not the UI thread; any other response
					// code ends without it.
					if (con.getResponseCode() == 200 && onSent != null) onSent.run();
					con.disconnect();
				} catch (Exception e) {
					Develop.log(VNPApplication.class, "Not sent to " + url + ": " + e);
				}
			}
		}, "VNPApplication - send").start();
	}

	private static String encode(String s) {
		try {
			// A null value is sent as an empty one.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The conf's Font, loaded from the app's assets; the system font when the conf names none.
	 */
	public Typeface getFont() {
		if (font == null) {
			String name = (String) VNPDatabaseCenter.getInstance().getSetting(ConfigsWithDefaults.FONT);
			Object loaded = name == null || name.equals("") ? null : ContentCenter.getInstance().newRequest(new ContentRequest("typeface://" + name));
			// Anything other than a Typeface, including no answer, gives Typeface.DEFAULT. Either
			// way the result is kept for the life of the process.
			font = loaded instanceof Typeface ? (Typeface) loaded : Typeface.DEFAULT;
		}
		return font;
	}

	public void syncCookies(android.app.Activity activity) {
		android.webkit.CookieManager.getInstance().flush();
	}

	/**
	 * Offers the store link when the store has a newer version than this one.
	 */
	public void showUpdateMessageIfNewVersionAvailable() {
		// Nothing shows unless the store version is strictly newer: store "1.10" against "1.9"
		// gives 10 − 9 = 1.
		if (storeVersion == null || newVersionMessage == null || compareVersions(storeVersion, getSoftwareVersion()) <= 0) return;
		// Posting to the main looper lets this be called from any thread. The store link is
		// started as a new task because the start comes from the application context.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				VNPHelper.showMessage(newVersionMessage, new Runnable() {
					public void run() {
						if (storeLink != null && !storeLink.equals(""))
							UniversalGetter.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				});
			}
		});
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		// Missing parts count as 0: "2" against "2.0" compares 2 − 2, then 0 − 0, and returns 0.
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = number(i < x.length ? x[i] : "0") - number(i < y.length ? y[i] : "0");
			if (d != 0) return d;
		}
		return 0;
	}

	private static int number(String s) {
		try {
			// Non-digits are dropped, so "3b" reads as 3, and a part with no digits reads as 0
			// through the exception.
			return Integer.parseInt(s.replaceAll("[^0-9]", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean mustReloadCarousel() {
		return reloadCarousel;
	}

	public void setReloadCarousel(boolean reloadCarousel) {
		this.reloadCarousel = reloadCarousel;
	}
}
