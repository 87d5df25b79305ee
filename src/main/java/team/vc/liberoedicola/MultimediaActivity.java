/*
 * Shows a news article, a web page or a video on one screen: a WebView renders either a URL, an
 * article built from JSON and an HTML template, or ready HTML from the launching Intent, and a
 * VideoView takes over for links ending in .mp4. onCreate reads its inputs from the Intent extras
 * and then from saved state, sets up the WebView and passes the input to parseUrl or showArticolo.
 * Links clicked in the page go through shouldOverrideUrlLoading, which handles the custom schemes,
 * sharing and closing. Article audio uses one MediaPlayer that is shared by a background creator
 * thread, the page's JavaScript toggle and the lifecycle methods, all locking on the activity.
 */
package team.vc.liberoedicola;

import Configs.ConfigsWithDefaults;
import Configs.DeviceInfo;

import GUI.ColorUtil;
import GUI.VNPWebView;

import BrilaRen.PageLink;

import GarleNo.User;
import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.FilesystemManager;
import garriRel.ContentCenter.Listeners.ContentRequestImageCallback;
import garriRel.ContentCenter.Listeners.ContentRequestTextCallback;
import garriRel.ContentCenter.MIME;
import garriRel.Helper.UniversalGetter;
import garriRel.Utils.DeviceUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity predefinita responsabile della visualizzazione delle notizie in formato multimediale
 * @category Activity
 */
public class MultimediaActivity extends BaseActivity {

	/**
	 * webview che utilizzaimo per visualizzare i contenuti della notizia
	 */
	private WebView multimediaView;
	/**
	 * flag booleano di controllo per webview
	 */
	private boolean webviewLoaded = false;
	/**
	 * flag di controllo sulla provienienza della richiesta
	 * fromOverlay verraà settato in true solo quando la
	 * richiesta proviene dall'overlayer
	 */
	private boolean fromOverlay = false;
	/**
	 * URL richiesto per la pagina web
	 */
	private String url = "";
	/**
	 * HTML template passed to showArticolo, whose $name placeholders are replaced with article
	 * fields; kept across recreation by onSaveInstanceState.
	 */
	private String template = "";
	/**
	 * JSON text of the article; onCreate renders it when url is null, and share.app links read
	 * shareThumb, shareTitle and shareLink from it.
	 */
	private String jsonArticle = null;
	/**
	 * Ready HTML, loaded as is only when both url and jsonArticle are null.
	 */
	private String html = "";
	/**
	 * recupero il tipo di multimedia richiesto
	 * (confrontato con PageLink.NEWS, PageLink.FILE, PageLink.VIDEO e PageLink.FOTO)
	 */
	private String type = "";
	/**
	 * se true nasconde il logo della top bar
	 */
	private boolean hideLogoTopBar = false;


	/**
	 * Loading overlay, shown while a page or share thumbnail loads and hidden by onPageFinished
	 * and by the locally handled links.
	 */
	private LinearLayout loadingView;

	/** Video View Stuff */
	private VideoView videoView;
	/**
	 * Video of the custom view container; onBackPressed stops it, removes it from the container
	 * and sets it back to null.
	 */
	private VideoView mVideoView;
	/**
	 * Hidden when the VERSIONE setting starts with 3; the video MediaController shows and hides it
	 * along with its own controls.
	 */
	private RelativeLayout topBar;
	private ImageView logo;

	/**
	 * When non-null, onBackPressed treats the screen as showing a custom view and restores
	 * mContentView instead of leaving.
	 */
	private FrameLayout mCustomViewContainer;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private RelativeLayout mContentView;

	private long enqueue;

	/**
	 * Volatile because it is assigned on a worker thread in showArticolo and read on the UI thread
	 * and the JavaScript thread; it stays null until MediaPlayer.create returns, and also if
	 * create returns null.
	 */
	private volatile MediaPlayer player = null;

	/**
	 * Whether audio is playing, as far as this class knows; it is flipped under the activity lock
	 * and written into the template as $wasPlaying.
	 */
	private boolean isPlaying;

	/**
	 * Pauses and rewinds to the start only when isPlaying is set, then clears it. It is
	 * synchronized on the activity, like toggle and the release blocks, so the player cannot be
	 * released while it is being paused.
	 */
	public synchronized void stopPlayer() {
		if (isPlaying) {
			player.pause(); //pause the media player

			player.seekTo(0);

			isPlaying = !isPlaying;
		}
	}




	/**
	 * Bound to the page as "Android" in onCreate, so page scripts can call Android.toggle().
	 */
	public class JavaScriptInterface {

		JavaScriptInterface() {}

		@JavascriptInterface
		public void toggle() {
			// JavascriptInterface methods run on a WebView thread, not the UI thread, so this
			// locks the same monitor as stopPlayer and the release code. Pausing also seeks to 0,
			// so the next toggle restarts the audio from the beginning.
			synchronized (MultimediaActivity.this) {
				// no player yet (still being created) or an article without audio
				if (player == null)
					return;
				if (isPlaying) {
					player.pause(); //pause the media player

					player.seekTo(0);


				} else {
					player.start(); //start the media player
				}
				isPlaying = !isPlaying;
			}
		}


	}

	/**
	 * Builds the article HTML in one of two ways. When testo is non-null and VERSIONE does not
	 * start with 3, it fills the given template by replacing "$" plus each JSON key. Otherwise it
	 * reads templateArt.html from the assets, fills a fixed set of placeholders, decodes titolo
	 * and testo from Base64 and loads the result into the WebView itself. On a JSONException the
	 * HTML is returned as far as it was filled; any other Throwable is rethrown. It is called from
	 * a worker thread in onCreate and from the UI thread in parseUrl.
	 */
	public String showArticolo (String testo, final JSONObject news) {
		String html = testo;
		try {
			Iterator<String> i = null;
			if (testo != null && !VNPDatabaseCenter.getInstance().getSetting(ConfigsWithDefaults.VERSIONE).toString().startsWith("3")) {
				try {
					// getString throws JSONException when there is no mp3 key, which skips every
					// later substitution in this branch.
					if (!news.getString("mp3").equals("")) {
						html = html.replace("$isaudio", "1");
						html = html.replace("$wasPlaying", isPlaying + "");
						final Uri audioUri = Uri.parse(news.getString("mp3"));
						// A player that is already playing is kept, so the audio goes on when the
						// article is rendered again; otherwise the old one is released under the
						// lock and a new one is created.
						if ((player != null && !player.isPlaying()) || player == null) {
							synchronized (this) {
								if (player != null)
									player.release();
								player = null;
							}
							// MediaPlayer.create prepares the source before it returns, so it runs
							// on its own thread; until it returns, player is null and toggle does
							// nothing.
							Thread t = new Thread(new Runnable() {
								@Override
								public void run() {
									player = MediaPlayer.create(MultimediaActivity.this, audioUri);

								}
							});
							t.start();
						}
					} else {
						// Without audio, $srcaudio becomes "#" and $isaudio becomes "0".
						html = html.replace("$isaudio", "0").replace("$srcaudio", "#");
						html = html.replace("$wasPlaying", isPlaying + "");
					}

					// Each key becomes a placeholder; for example the key firma with value "Rossi"
					// turns every "$firma" into "Rossi".
					i = news.keys();

					while (i.hasNext()) {
						String name = i.next();

						if (name.equals("occhiello") && news.getString(name).length() > 0) {
							Log.d("OCCHIELLO", news.getString(name));
						}
						String text = news.getString(name);
						html = html.replace("$" + name, text);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} else {
				// readLine strips line endings, so the system line separator is appended after
				// each line to keep the template's lines.
				BufferedReader in = null;
				try {
					StringBuffer news_html = new StringBuffer();

					try {
						in = new BufferedReader(new InputStreamReader(UniversalGetter.getActivity().getAssets().open("templateArt.html")));

						String str = null;

						while ((str = in.readLine()) != null) {
							news_html.append(str);
							String newLine = System.getProperty("line.separator");
							news_html.append(newLine);
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					} finally {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// On this path the testo argument is not used; the HTML always starts from the
					// asset.
					html = news_html.toString();

					if (!news.getString("mp3").equals("")) {
						html = html.replace("$isaudio", "1");
						html = html.replace("$wasPlaying", isPlaying + "");
						final Uri audioUri = Uri.parse(news.getString("mp3"));
						if ((player != null && !player.isPlaying()) || player == null) {
							synchronized (this) {
								if (player != null)
									player.release();
								player = null;
							}
							Thread t = new Thread(new Runnable() {
								@Override
								public void run() {
									player = MediaPlayer.create(MultimediaActivity.this, audioUri);

								}
							});
							t.start();
						}
					} else {
						html = html.replace("$isaudio", "0").replace("$srcaudio", "#");
						html = html.replace("$wasPlaying", isPlaying + "");
					}

					// titolo is decoded with the platform default charset, testo as UTF-8; empty
					// strings are left undecoded.
					String titolo = news.getString("titolo");
					if (!titolo.equals("")) {
						byte[] data = Base64.decode(titolo, Base64.DEFAULT);
						titolo = new String(data);
					}
					html = html.replace("$titolo", titolo);

					// The same sottotitolo value fills both $sottotitolo and $sezione.
					String sezione = news.getString("sottotitolo");
					html = html.replace("$sottotitolo", sezione);
					html = html.replace("$sezione", sezione);

					html = html.replace("$firma", news.getString("firma"));

					String testoArticolo = news.getString("testo");
					if (!testoArticolo.equals("")) {
						byte[] data = Base64.decode(testoArticolo, Base64.DEFAULT);
						try {
							testoArticolo = new String(data, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					html = html.replace("$testo", testoArticolo);

					// Column count comes from getNumeroColonneArticoli for this activity.
					html = html.replace("$numColumns", String.valueOf(VNPDatabaseCenter.getInstance().getNumeroColonneArticoli(this)));

					final String htmlNew = html;

					// This path loads the page itself on the UI thread and also returns the same
					// HTML.
					this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							multimediaView.loadDataWithBaseURL(null, htmlNew, null, "UTF-8", null);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		} catch (Throwable throwable) {
			// Lets any Throwable, checked ones included, leave the method unwrapped.
			throw rethrow(throwable);
		}
		return html;
	}




	/**
	 * rilancia qualsiasi eccezione senza doverla dichiarare
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
		// The cast to T is erased, so x itself is thrown; the RuntimeException return type only
		// lets callers write "throw rethrow(x)".
		throw (T)x;
	}

	/**
	 * verifica che il file si trovi all'interno della cartella indicata
	 */
	private static boolean isInsideFolder(File folder, File file) {
		// Canonical paths resolve ".." and symbolic links, and the trailing separator stops a file
		// in "/a/GarleNo2" from matching the folder "/a/GarleNo". It returns false when either
		// path cannot be resolved.
		try {
			String folderPath = folder.getCanonicalPath();
			if (!folderPath.endsWith(File.separator)) {
				folderPath = folderPath + File.separator;
			}
			return file.getCanonicalPath().startsWith(folderPath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * verifica che l'url sia sul server dell'app, il solo a cui vanno le credenziali dell'utente
	 */
	private boolean isAppServer(String url) {
		// Only hosts are compared, ignoring case; scheme, port and path do not matter, and a URL
		// with no host gives false.
		String host = Uri.parse(url).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(getString(R.string.vnp_app_url)).getHost());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads these after the Intent extras, so after recreation the saved values win;
		// hideLogoTopBar is not saved and always comes from the Intent.
		outState.putBoolean("fromOverlay", fromOverlay);
		outState.putString("url", url);
		outState.putString("jsonArticle", jsonArticle);
		outState.putString("template", template);
		outState.putString("html", html);

	}
	/**
	 * checkConnection
	 * @return true se connesso, altrimenti false
	 */
	public boolean isOnline() {
		// Also counts a network that is still connecting as online.
		ConnectivityManager cm = (ConnectivityManager) getSystemService (Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return (ni != null && ni.isConnectedOrConnecting());
	}
	/**
	 * Only the .mp4 suffix counts: "clip.mp4" gives video/mp4, but "clip.mp4?x=1" gives text/html.
	 */
	public String getContentTypeFromUrl (String url) {
		String mimeType = "";
		if (url.endsWith(".mp4")) {
			mimeType = "video/mp4";
		} else {
			mimeType = "text/html";
		}
		return mimeType;
	}
	/**
	 * Sets up the top bar, close button and logo, reads the inputs, configures the WebView and its
	 * client, then loads url, else jsonArticle, else html, in that order of priority.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.multimedia);

		topBar = (RelativeLayout) findViewById(R.id.topbar);

		// A setting stored as "0x…" gets the 0x replaced by "#" before ColorUtil.parseColor.
		String topBarBgColor = VNPDatabaseCenter.getInstance().getSetting("topBarBackgroundColor", "0xFF000000").toString().replaceAll("0x", "#");
		topBar.setBackgroundColor(ColorUtil.parseColor(topBarBgColor));
		ImageButton closeButton = (ImageButton) findViewById(R.id.closeButton);
		// The close button image is requested through ContentCenter with cache and save; when the
		// request returns null, the bundled close drawable is used.
		ContentRequest cr = new ContentRequest();
		cr.url = (String) VNPDatabaseCenter.getInstance().getSetting("CloseButtonPulse");
		cr.mime = MIME.IMAGE;
		cr.cache = ContentRequest.CacheStates.CACHE;
		cr.save = ContentRequest.FileSystemStates.SAVE;
		Bitmap closeBT = (Bitmap)ContentCenter.getInstance().newRequest(cr);
		if (closeBT != null) {
			closeButton.setImageBitmap(closeBT);
		} else {
			closeButton.setImageResource(R.drawable.close);
		}


		// Keys missing from the extras leave url, template, jsonArticle and html as null, which
		// changes the branch taken at the end of onCreate.
		if (getIntent() != null && getIntent().getExtras() != null) {
			fromOverlay = getIntent().getExtras().getBoolean("fromOverlay", false);
			url = (String) getIntent().getExtras().get("url");
			template = (String) getIntent().getExtras().get("template");
			jsonArticle = (String) getIntent().getExtras().get("jsonArticle");
			html = (String) getIntent().getExtras().get("html");
			hideLogoTopBar = getIntent().getExtras().getBoolean("hideLogoTopBar", false);
		}
		if (savedInstanceState != null) {
			fromOverlay = savedInstanceState.getBoolean("fromOverlay", false);
			url = (String) savedInstanceState.get("url");
			template = (String) savedInstanceState.get("template");
			jsonArticle = (String) savedInstanceState.get("jsonArticle");
			html = (String) savedInstanceState.get("html");
		}

		multimediaView = (WebView) findViewById(R.id.webview);
		videoView = (VideoView) findViewById(R.id.videoview);
		loadingView = (LinearLayout) findViewById(R.id.loadingContainer);
		logo = (ImageView) findViewById(R.id.logo);

		// The logo is only cached, not saved to the filesystem like the close button.
		ContentRequest logoRequest = new ContentRequest();
		logoRequest.url = (String) VNPDatabaseCenter.getInstance().getSetting(ConfigsWithDefaults.LOGO);
		logoRequest.mime = MIME.IMAGE;
		logoRequest.cache = ContentRequest.CacheStates.CACHE;
		Bitmap logoBitmap = (Bitmap)ContentCenter.getInstance().newRequest(logoRequest);

		logo.setScaleType(ImageView.ScaleType.FIT_START);
		logo.setImageBitmap(logoBitmap);

		if (hideLogoTopBar) {
			logo.setVisibility(View.GONE);
		}

		TextView loadingText = (TextView) findViewById(R.id.loadingText);
		loadingText.setText((String) VNPDatabaseCenter.getInstance().getSetting("strCaricamento"));

		//sincronizza i cookie per la webview
		VNPApplication.getInstance().syncCookies(this);

		multimediaView.setNetworkAvailable(isOnline());
		// JavaScript is enabled further down, which the page needs to call this binding.
		multimediaView.addJavascriptInterface(new JavaScriptInterface(), "Android");

		multimediaView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Marks the WebView as loaded, so later navigations no longer show the overlay,
				// then hides the overlay.
				if (view != null) {
					webviewLoaded = true;

					loadingView.setVisibility(View.INVISIBLE);

					super.onPageFinished(view, url);
				}
			}

			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from loading the link; false lets it load. The
				// checks run in this order: decoding, video, login, chiudi, custom schemes, share,
				// then the default.
				String decodedUrl = "";

				try {
					decodedUrl = URLDecoder.decode(url, "UTF-8");
				} catch (UnsupportedEncodingException ex) {
					// When the link cannot be decoded, a toast with the text from the settings is
					// shown and the link is blocked.
					Toast.makeText(UniversalGetter.getContext(),VNPDatabaseCenter.getInstance().getSetting("strPurchaseOkButResponseFailed", "Your purchase is succesfully completed but we can't open the edition at the moment. Please restart the app to download the edition you purchased. Thank you!").toString(),Toast.LENGTH_LONG).show();
					return true;
				}

				// Video links hide the WebView and play in the VideoView instead.
				if (getContentTypeFromUrl(decodedUrl).startsWith("video")) {

					multimediaView.setVisibility(View.GONE);
					multimediaView.stopLoading();
					videoView.setVisibility(View.VISIBLE);

					// The top bar appears and disappears together with the playback controls.
					MediaController myController = new MediaController(MultimediaActivity.this) {
						@Override
						 public void show() {
							super.show();
							if (topBar != null) {
								topBar.setVisibility(View.VISIBLE);
							}
						}
						@Override
						 public void hide() {
							super.hide();
							if (topBar != null) {
								topBar.setVisibility(View.GONE);
							}
						}
					};
					videoView.setMediaController(myController);
					// A locally downloaded copy is preferred; when none exists, the decoded URL is
					// streamed.
					String pathVideo = FilesystemManager.getInstance().getLocalPathForRequest(PageLink.getDownloadRequest(decodedUrl));

					if (pathVideo == null) {
						pathVideo = decodedUrl;
					}
					videoView.setVideoURI(Uri.parse(pathVideo));
					videoView.start();
					loadingView.setVisibility(View.INVISIBLE);
					return false;
				} else if (decodedUrl.contains("&login=true")) {
					User.getInstance().login();
					return false;
				}

				if (VNPDatabaseCenter.getInstance().getSetting(ConfigsWithDefaults.VERSIONE).toString().startsWith("3")) {
					topBar.setVisibility(View.GONE);
				}

				// The overlay is shown only until the first page has finished.
				if (!webviewLoaded) {
					loadingView.setVisibility(View.VISIBLE);
					webviewLoaded = false;
				}



				// Any link ending in "chiudi" closes the screen just as Back does.
				if (decodedUrl.endsWith("chiudi")) {
					MultimediaActivity.this.onBackPressed();
					return true;
				} else if (decodedUrl.startsWith("multimedia://")) {
					parseUrl(decodedUrl);
					loadingView.setVisibility(View.INVISIBLE);
					return true;
				} else if (decodedUrl.startsWith("inappbilling://")){
					// When processCallbackUrl returns true, the activity is left through
					// onBackPressed.
					if (VNPWebView.processCallbackUrl(decodedUrl, multimediaView))
						MultimediaActivity.this.onBackPressed();

					return true;
				} else if (decodedUrl.startsWith("shop://")){
					if (VNPWebView.processCallbackUrl(decodedUrl, multimediaView))
						MultimediaActivity.this.onBackPressed();
					return true;
				} else if (decodedUrl.startsWith("inapp://login")){
					return VNPWebView.processCallbackUrl(decodedUrl, multimediaView);
				} if (decodedUrl.contains("share.app")) {
					if (jsonArticle != null) {
						try {
							final JSONObject jsonArticleObject = new JSONObject(jsonArticle);
							final String shareThumb = jsonArticleObject.getString("shareThumb");
							ContentRequest cr = new ContentRequest();
							cr.url = shareThumb;
							cr.mime = MIME.IMAGE;
							cr.cache = ContentRequest.CacheStates.CACHE;
							cr.downloadCallback = new ContentRequestImageCallback() {
								@Override
								public void onDownloadFinished(Bitmap contentResult, ContentRequest req) {
									try {
										// Files go under the app's external files directory, in a
										// GarleNo folder that is created if missing.
										String fileLocalPath = getExternalFilesDir(null).getAbsolutePath() + "//GarleNo/";
										new File(fileLocalPath).mkdirs();

										// The file name comes from shareTitle; a title such as
										// "../x" resolves outside the folder, so isInsideFolder
										// rejects it and sharing stops.
										String thumbPath = fileLocalPath + jsonArticleObject.getString("shareTitle") + "_thumb.jpg";
										File file = new File(thumbPath);
										if (!isInsideFolder(new File(fileLocalPath), file)) {
											loadingView.setVisibility(View.INVISIBLE);
											return;
										}
										//salva la miniatura in JPEG
										OutputStream fOutputStream = null;
										try {
											fOutputStream = new FileOutputStream(file);
											// JPEG quality is 90 out of 100.
											contentResult.compress(Bitmap.CompressFormat.JPEG, 90, fOutputStream);
											fOutputStream.flush();
											fOutputStream.close();
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										}


										loadingView.setVisibility(View.INVISIBLE);

										// Empty recipient list, so no address is filled in the
										// chooser's target.
										final String[] to = {};
										Intent share = new Intent(Intent.ACTION_SEND);
										share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

										share.putExtra(Intent.EXTRA_EMAIL, to);
										share.putExtra(Intent.EXTRA_SUBJECT, jsonArticleObject.getString("shareTitle"));
										share.putExtra(Intent.EXTRA_TEXT, jsonArticleObject.getString("shareLink"));
										share.setType("image/*");
										startActivityForResult(Intent.createChooser(share, VNPDatabaseCenter.getInstance().getSetting("strMandaRitaglio", "Manda il ritaglio").toString()), 9999);
									} catch (JSONException ex) {
										ex.printStackTrace();
									}
								}
							};
							loadingView.setVisibility(View.VISIBLE);
							ContentCenter.getInstance().newRequest(cr);
						} catch (JSONException ex) {
							ex.printStackTrace();
						}
					}
					loadingView.setVisibility(View.INVISIBLE);
					return true;
				} else {
					// For VERSIONE 3 pages, links containing "/apps/3." hide the top bar and all
					// others show it.
					if (VNPDatabaseCenter.getInstance().getSetting(ConfigsWithDefaults.VERSIONE).toString().startsWith("3")) {
						if (decodedUrl.contains("/apps/3.")) {
							topBar.setVisibility(View.GONE);
						} else {
							topBar.setVisibility(View.VISIBLE);
						}
					}
					return false;
				}
			}
		});

		// VERSIONE 3 hides the top bar; other versions fit the page to the screen width through
		// overview mode and a wide viewport.
		if (VNPDatabaseCenter.getInstance().getSetting(ConfigsWithDefaults.VERSIONE).toString().startsWith("3")) {
			topBar.setVisibility(View.GONE);
		} else {
			multimediaView.getSettings().setLoadWithOverviewMode(true);
			multimediaView.getSettings().setUseWideViewPort(true);
		}

		// DOM storage and file access are enabled for the loaded pages.
		multimediaView.getSettings().setAppCacheEnabled(true);
		multimediaView.getSettings().setDomStorageEnabled(true);
		multimediaView.getSettings().setAllowFileAccess(true);

		multimediaView.getSettings().setBuiltInZoomControls(false);
		multimediaView.getSettings().setJavaScriptEnabled(true);
		// MyChromeClient receives the container layout from the multimedia layout.
		multimediaView.setWebChromeClient(new MyChromeClient(this, (RelativeLayout)findViewById(R.id.container)));

		if (url != null) {
			parseUrl(url);
		} else if (jsonArticle != null) {
			try {
				loadingView.setVisibility(View.VISIBLE);
				final JSONObject objArticle = new JSONObject (jsonArticle);

				// showArticolo may read assets and block, so it runs off the UI thread; only the
				// final load goes back to the UI thread.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						final String htmlArticle = showArticolo(template, objArticle);
						MultimediaActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								multimediaView.loadDataWithBaseURL(null, htmlArticle, null, "UTF-8", null);
							}
						});
					}
				});
				t.start();
			} catch (JSONException e) {
				e.printStackTrace();
			}



		} else {
			multimediaView.loadDataWithBaseURL(null, html, null, "UTF-8", null);
		}
	}



	/**
	 * Returns what follows the first "=": "id=5" gives "5". With no "=", indexOf gives -1, so the
	 * whole string is returned.
	 */
	public String getValue(String att) {
		return att.substring(att.indexOf("=") + 1);
	}


	public void parseUrl(String link) {

		if (link.startsWith("multimedia://")) {
			String jsonText = link.substring(link.indexOf("multimedia://") + 13);
			try {
				JSONObject jsonObj = new JSONObject (jsonText);
				type = jsonObj.getString("type");
				url = jsonObj.getString("url");
				jsonObj.getString("title");

				// News: the article JSON is downloaded and rendered with showArticolo on the UI
				// thread once the download finishes.
				if (type.equals(PageLink.NEWS)) {
					ContentRequest newsCR = new ContentRequest();
					newsCR.url = url;
					newsCR.mime = MIME.HTML;
					newsCR.cache = ContentRequest.CacheStates.CACHE;
					newsCR.downloadCallback = new ContentRequestTextCallback() {
						@Override
						public void onDownloadFinished (String contentResult) {
							try {
								JSONObject news = new JSONObject (contentResult);

								MultimediaActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String art = showArticolo(template, news);
										multimediaView.loadDataWithBaseURL(null, art, null, "UTF-8", null);
									}
								});

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					};
					ContentCenter.getInstance().newRequest(newsCR);
				}  else if (type.equals(PageLink.FILE)) {
					if (!url.endsWith(".pdf")) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
						startActivity(browserIntent);
					}

				} else {

					// A .mp4 URL plays in the VideoView whatever the type is; the url field is
					// replaced by the local path when one exists.
					if (getContentTypeFromUrl(url).startsWith("video")) {

						multimediaView.setVisibility(View.GONE);
						videoView.setVisibility(View.VISIBLE);

						MediaController myController = new MediaController(MultimediaActivity.this) {
							@Override
							 public void show() {
								super.show();
								if (topBar != null) {
									topBar.setVisibility(View.VISIBLE);
								}
							}
							@Override
							 public void hide() {
								super.hide();
								if (topBar != null) {
									topBar.setVisibility(View.GONE);
								}
							}
						};
						videoView.setMediaController(myController);
						String pathVideo = FilesystemManager.getInstance().getLocalPathForRequest(PageLink.getDownloadRequest(url));
						if (pathVideo != null) {
							url = pathVideo;
						}
						videoView.setVideoURI(Uri.parse(url));
						videoView.start();
						loadingView.setVisibility(View.INVISIBLE);

						return;
					} else if (type.equals(PageLink.VIDEO)) {
						multimediaView.getSettings().setBuiltInZoomControls(false);
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
							UniversalGetter.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						} else {
							UniversalGetter.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
						}
					} else if (type.equals(PageLink.FOTO)) {
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
							UniversalGetter.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						} else {
							UniversalGetter.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
						}
					}

					// One timestamp is shared by both encrypted values, and the user and device
					// headers are sent only to the app server's host.
					long timestamp = (new Date()).getTime();
					Map<String, String> extraHeaders = new HashMap<String, String>();
					if (isAppServer(url)) {
						extraHeaders.put("userId", User.getInstance().getEncryptedUserIDWithToken(String.valueOf(timestamp)));
						extraHeaders.put("appSerialNumber", DeviceUtils.getDeviceID());
						extraHeaders.put("appNoCache", User.getInstance().getEncryptedToken(String.valueOf(timestamp)));
					}
					// These two headers are sent on every load.
					extraHeaders.put("app", "true");
					extraHeaders.put("device", DeviceInfo.getDeviceInfo().getTag() );
					multimediaView.loadUrl(url, extraHeaders);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Loads the url field, not link; onCreate calls this with url, so the two are the same
			// there.
			type = PageLink.VIDEO;
			long timestamp = (new Date()).getTime();
			Map<String, String> extraHeaders = new HashMap<String, String>();
			if (isAppServer(url)) {
				extraHeaders.put("userId", User.getInstance().getEncryptedUserIDWithToken(String.valueOf(timestamp)));
				extraHeaders.put("appSerialNumber", DeviceUtils.getDeviceID());
				extraHeaders.put("appNoCache", User.getInstance().getEncryptedToken(String.valueOf(timestamp)));
			}
			extraHeaders.put("app", "true");
			extraHeaders.put("device", DeviceInfo.getDeviceInfo().getTag() );
			multimediaView.loadUrl(url, extraHeaders);
		}
	}

	/**
	 * Blanks the WebView and stops the audio before going back.
	 */
	public void chiudi(View v) {
		multimediaView.loadUrl(null);
		stopPlayer();
		MultimediaActivity.this.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("TEST", "ChangeOrientation");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause() {
		super.onPause();
		try{
			// WebView.onPause is called by reflection; any failure is reported through
			// sendExceptionToServer and otherwise ignored.
			final Class<?> c = Class.forName("android.webkit.WebView");
			final Method m = c.getMethod("onPause", (Class[]) null);
			m.invoke(multimediaView, (Object[]) null);
		} catch (final Exception e){
			VNPApplication.getInstance().sendExceptionToServer(null, e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		multimediaView.onResume();
	}


	@Override
	public void onBackPressed() {
		// Back does one of three things: close a custom view, leave an inline video for the
		// WebView, or stop the audio and leave the activity.
		if(mCustomViewContainer != null) {
	         mCustomViewContainer.setVisibility(View.GONE);

	         if (mVideoView == null) {
	 	        mCustomViewContainer.setVisibility(View.GONE);
	 	        mCustomViewCallback.onCustomViewHidden();
	 	        mContentView.setVisibility(View.VISIBLE);
	 	        setContentView(mContentView);
	         } else {
		         mVideoView.stopPlayback();
		         mVideoView.setVisibility(View.GONE);
		         mCustomViewContainer.removeView(mVideoView);
		         mVideoView = null;
		         mCustomViewContainer.setVisibility(View.GONE);
		         mCustomViewCallback.onCustomViewHidden();
		         mContentView.setVisibility(View.VISIBLE);
		         setContentView(mContentView);
	         }
	 		mCustomViewContainer = null;

	      } else if (videoView.getVisibility() == View.VISIBLE && !fromOverlay) {
	         videoView.setVisibility(View.GONE);
	         multimediaView.setVisibility(View.VISIBLE);
	      } else {
	    	  stopPlayer();
	         super.onBackPressed();
	      }

	}
	@Override
	public void onDetachedFromWindow() {
	// An IllegalArgumentException from the superclass is only printed.
	try {
		super.onDetachedFromWindow();
	} catch (IllegalArgumentException e) {
		e.printStackTrace();
	}
	}

	@Override
	protected void onDestroy() {
	super.onDestroy();
	// Released under the lock so toggle and stopPlayer never use a released player.
	synchronized (this) {
		if (player != null)
			player.release();
		player = null;
	}
	// The WebView is destroyed last, after the player is released.
	multimediaView.destroy();

	}
}
