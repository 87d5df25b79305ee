/*
 * Shows a server web page inside a tab, with an optional back and forward bar above it. The url
 * field decides what load() shows: the constructor sets it from the tab's setting, and bindObject,
 * setSearchInfo and loadRegistration replace it. Only load and loadRegistration actually load a
 * page. The link hook compares each clicked link's host with the host of url, so replacing url
 * also changes which links count as external. unload releases the WebView and then the Home
 * attached through setHome.
 */
package GUI;

import Configs.ConfigsWithDefaults;

import BrilaRen.Edizione;

import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import garriRel.Utils.IDUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A tab that shows a web page of the publisher's server: the page of the setting "urlTab<ID>", or
 * the Shop page of one edition (setting shop_singola_edizione, $1 edition key, $2 testata
 * directory), a search result (urlRisultatiRicerca) or the registration page (urlRegistrazione).
 * An optional bar above the page goes back and forward.
 */
public class WebViewTab extends Tab {
	private final VNPWebView webView;
	private final LinearLayout webNavigationBar;
	/**
	 * The page load() shows and the host that external links are measured against; while it is
	 * null, load does nothing and every link stays inside the WebView.
	 */
	private String url;
	private boolean openExternalUrlInNewWindow = false;
	private Home home = null;

	public WebViewTab(Context context, String ID) {
		super(context, ID);
		// The cast expects the setting to be stored as text; it is null when the tab has neither a
		// stored value nor a default.
		url = (String) VNPDatabaseCenter.getInstance().getSetting("urlTab" + ID);

		webNavigationBar = new LinearLayout(context);
		// The bar needs an ID of its own because the WebView is laid out BELOW it.
		webNavigationBar.setId(IDUtils.getNewID());
		webNavigationBar.setBackgroundColor(Color.LTGRAY);
		// Hidden until setShowNavigationBar(true), so by default the page fills the tab.
		webNavigationBar.setVisibility(View.GONE);
		webView = new VNPWebView(context, true);
		webView.setWebViewClient(new VNPWebView.Client() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				// The base client decides first, and a link it handles is never checked here.
				if (super.shouldOverrideUrlLoading(view, link))
					return true;
				// A link stays in the WebView when the option is off, when there is no page url,
				// when it has no host (a mailto: link, for example) or when its host equals the
				// page's. Say the page is on host A: a link to host B then goes to the next lines,
				// while a link to host A loads in place.
				if (!openExternalUrlInNewWindow || url == null || Uri.parse(link).getHost() == null
						|| Uri.parse(link).getHost().equals(Uri.parse(url).getHost()))
					return false;
				// The external link opens through an ACTION_VIEW intent, and returning true keeps
				// the WebView from loading it too.
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				return true;
			}
		});
		webNavigationBar.addView(button("Indietro", new OnClickListener() {
			public void onClick(View v) {
				// Does nothing at the start of the history, so extra taps are harmless.
				if (webView.canGoBack())
					webView.goBack();
			}
		}));
		webNavigationBar.addView(button("Avanti", new OnClickListener() {
			public void onClick(View v) {
				if (webView.canGoForward())
					webView.goForward();
			}
		}));
		// The bar takes only its own height at the top, and the WebView fills the rest of the tab
		// below it.
		addView(webNavigationBar, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, webNavigationBar.getId());
		addView(webView, params);
		init();
	}

	private Button button(String text, OnClickListener listener) {
		Button b = new Button(getContext());
		b.setText(text);
		b.setOnClickListener(listener);
		return b;
	}

	/**
	 * The native Home that the "homeweb" page drives; it is unloaded with the tab.
	 */
	public void setHome(Home home) {
		this.home = home;
	}

	public void setShowNavigationBar(boolean show) {
		webNavigationBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setHtml5CacheEnabled() {
		webView.setHtml5CacheEnabled();
	}

	/**
	 * When set, links to another host than the tab's page open in the browser.
	 */
	public void setOpenExternalUrlInNewWindow(boolean openExternalUrlInNewWindow) {
		this.openExternalUrlInNewWindow = openExternalUrlInNewWindow;
	}

	/**
	 * An Edizione makes the tab show that edition's Shop page, when shop_singola_edizione is set.
	 */
	public void bindObject(Object object) {
		// The template is read for any object, but url changes only for an Edizione, and only when
		// the template is not empty; otherwise the tab keeps its previous page.
		String template = VNPDatabaseCenter.getInstance().getSetting(ConfigsWithDefaults.SHOP_SINGOLA_EDIZIONE).toString();
		if (object instanceof Edizione && template.length() > 0) {
			Edizione edition = (Edizione) object;
			// Each value is URL-encoded before it is put in, so a key "K 1" becomes "K+1". An
			// edition without a testata gets an empty $2.
			url = template.replace("$1", encode(edition.getKey())).replace("$2",
					encode(edition.getHeading() == null ? "" : edition.getHeading().getDirectory()));
		}
	}

	/**
	 * Makes the tab show the result page of a search hit: urlRisultatiRicerca with $1 edition key,
	 * $2 testata directory, $3 date, $4 page number and $5 the searched words.
	 */
	public void setSearchInfo(String edizioneChiave, String stampatoreChiave, String date, String paginaNumero, String queryTerms) {
		// The "" default makes url an empty string rather than null when there is no search URL.
		// URLEncoder turns "$" into "%24", so a value can never bring in a placeholder that a
		// later replace would fill.
		url = VNPDatabaseCenter.getInstance().getSetting("urlRisultatiRicerca", "").toString().replace("$1", encode(edizioneChiave))
				.replace("$2", encode(stampatoreChiave)).replace("$3", encode(date)).replace("$4", encode(paginaNumero))
				.replace("$5", encode(queryTerms));
	}

	private static String encode(String s) {
		try {
			// A null value becomes "", so "a b&c" encodes to "a+b%26c" and null to "". UTF-8 is a
			// charset every Java platform supports, so the catch does not run in practice.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	public void load() {
		if (url != null)
			webView.loadUrl(url);
	}

	public void loadRegistration() {
		// Unlike the other setters, this one loads the page at once.
		url = (String) VNPDatabaseCenter.getInstance().getSetting("urlRegistrazione");
		load();
	}

	@Override
	public void reloadTab() {
		// Reloads whatever page the WebView shows now, which after navigation may differ from url.
		webView.reload();
	}

	@Override
	public void unload() {
		// Loading stops before Tab's own unload and the WebView is destroyed after it. After this
		// the WebView must not be used again, so neither load nor reloadTab may follow.
		webView.stopLoading();
		super.unload();
		webView.destroy();
		if (home != null)
			home.unload();
	}
}
