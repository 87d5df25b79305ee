/*
 * onCreate builds the layout and starts a worker thread that runs loadPages and then showPages on
 * the UI thread. loadPages fills four parallel lists that every tab-bar action reads, indexed by a
 * page's position among the pages shown, not by its page number. The actions that need the pager
 * return early while adapter is null, that is, before showPages has run. Only one panel is open at
 * a time: showPanel closes the current one before adding another, and Back closes it before
 * leaving. onDestroy releases the page views and hands the current-activity role back to the
 * launcher.
 */
package team.vc.liberoedicola;

import BrilaRen.Edizione;
import BrilaRen.PageLink;
import BrilaRen.Pagina;
import BrilaRen.Testata;

import Configs.ConfigsWithDefaults;

import GUI.HorizontalPagedView;
import GUI.MultimediaDownloadProgress;
import GUI.PlusSelector;
import GUI.RelativeLayoutVisibleListener;
import GUI.SfoglioTabBar;
import GUI.SfoglioTabBarDelegate;

import GarleNo.VNPDatabaseCenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.Canvas.PageOverlay;
import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.PageViewAdapter;
import com.artifex.mupdfdemo.PdfViewPager;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.Listeners.ContentRequestImageCallback;
import garriRel.ContentCenter.Listeners.ContentRequestJSONCallback.JSONWrapper;
import garriRel.Events.ItemVisibleEvent;
import garriRel.Helper.UniversalGetter;
import garriRel.Utils.IDUtils;
import garriRel.Utils.UnitUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.vc.liberoedicola.PdfOverlays.VnpPageOverlayInterface;

/**
 * The reader of an edition. Its Intent carries the edition's key (EXTRA_EDITION), its testata's
 * directory (EXTRA_HEADING) and optionally the page to open at, from 1 (EXTRA_PAGE). It shows the
 * pages it can have: the downloaded ones from the file cache, the others as far as the server
 * lets them be seen (the preview of an edition not bought), each with the overlays of the links
 * in the page's article data; one page at a time, two side by side in landscape. The reader tab
 * bar's buttons act on the pages shown.
 */
public class MuPdfActivity extends Activity implements SfoglioTabBarDelegate {
	/**
	 * Intent extra keys; EXTRA_PAGE is also the key under which the saved state stores the page.
	 */
	public static final String EXTRA_EDITION = "edition", EXTRA_HEADING = "heading", EXTRA_PAGE = "page";

	/**
	 * Found from the key and directory, or built bare in onCreate when it is not found.
	 */
	private Edizione edition;
	/**
	 * The page number, from 1, to open once the pages are shown.
	 */
	private int startPage;
	// The pages shown, in order: file path, number from 1, links and article data.
	private final List<String> files = new ArrayList<String>();
	/**
	 * Page numbers are kept because pages that fail to load are skipped: if page 2 fails, index 1
	 * holds number 3. All four lists are filled together and always have the same length.
	 */
	private final List<Integer> numbers = new ArrayList<Integer>();
	private final List<List<PageLink>> links = new ArrayList<List<PageLink>>();
	private final List<JSONObject> pagesData = new ArrayList<JSONObject>();

	/**
	 * main holds content and, once the pages are shown, the tab bar; content holds the pager, the
	 * message and the open panel.
	 */
	private RelativeLayout main, content;
	private PdfViewPager pager;
	private PageViewAdapter adapter;
	private SfoglioTabBar tabBar;
	private TextView message;
	/**
	 * The open panel, or null when there is none.
	 */
	private View panel;

	/**
	 * Opens the reader on the edition at page (from 1).
	 */
	public static void open(Context context, Edizione edition, int page) {
		// The Intent carries only the key and the directory, so the reader finds or rebuilds the
		// edition itself.
		Intent i = new Intent(context, MuPdfActivity.class);
		i.putExtra(EXTRA_EDITION, edition.getKey());
		i.putExtra(EXTRA_HEADING, edition.getHeading().getDirectory());
		i.putExtra(EXTRA_PAGE, page);
		context.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UniversalGetter.setInstancer(this);
		PageOverlay.setPageOverlayInterface(new VnpPageOverlayInterface());
		String key = getIntent().getStringExtra(EXTRA_EDITION), dir = getIntent().getStringExtra(EXTRA_HEADING);
		// The saved state wins, so a recreated reader reopens at the page that was shown; with
		// neither saved state nor the extra, it opens at page 1.
		startPage = savedInstanceState != null ? savedInstanceState.getInt(EXTRA_PAGE) : getIntent().getIntExtra(EXTRA_PAGE, 1);
		edition = Edizione.getEdition(key, dir);
		// The fallback has only the key and the wrapped testata; its other fields are null.
		if (edition == null)
			edition = new Edizione(key, null, null, Testata.getWrappedTestata(dir), null);

		main = new RelativeLayout(this);
		main.setBackgroundColor(Color.DKGRAY);
		// Created now and given an id because content's ABOVE rule needs that id; it is added to
		// main only in showPages.
		tabBar = new SfoglioTabBar(this, this);
		tabBar.setId(IDUtils.getNewID());
		content = new RelativeLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ABOVE, tabBar.getId());
		main.addView(content, params);
		pager = new PdfViewPager(this);
		content.addView(pager, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		message = new TextView(this);
		message.setTextColor(Color.WHITE);
		message.setGravity(Gravity.CENTER);
		// Shows the loading text until showPages replaces it or hides it.
		message.setText(setting("strLoading", "Caricamento in corso..."));
		content.addView(message, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		setContentView(main);

		// loadPages makes blocking requests, so it runs off the UI thread; showPages then runs on
		// the UI thread, unless the reader is already finishing.
		new Thread(new Runnable() {
			public void run() {
				loadPages();
				runOnUiThread(new Runnable() {
					public void run() {
						if (!isFinishing())
							showPages();
					}
				});
			}
		}).start();
	}

	/**
	 * Returns the stored setting as text, or defaultValue when it is missing.
	 */
	private static String setting(String key, String defaultValue) {
		return VNPDatabaseCenter.getInstance().getSetting(key, defaultValue).toString();
	}

	// Off the UI thread: the edition's page count when not all its pages are downloaded, then each
	// page's PDF (from the cache or the server, which refuses what a preview may not see) and
	// its article data.
	private void loadPages() {
		// Fetches more information when the page count is unknown (0) or when pages are missing,
		// for example 12 downloaded out of 20.
		if (edition.getTotalPages() == 0 || edition.getDownloadedPages().size() < edition.getTotalPages())
			edition.getAdditionalInformations();
		// getTotalPages is read again on every pass, so it reflects any count the fetch above
		// brought.
		for (int idx = 0; idx < edition.getTotalPages(); idx++) {
			ContentRequest pdf = edition.getDownloadPageRequest(idx);
			// A synchronous request, so the return value of newRequest is the result that is
			// checked below.
			pdf.syncRequest = true;
			Object file = ContentCenter.getInstance().newRequest(pdf);
			// Anything other than a File means the page is skipped, and its number does not appear
			// in numbers.
			if (!(file instanceof File))
				continue;
			ContentRequest articles = edition.getDownloadArticleRequest(idx);
			articles.syncRequest = true;
			Object json = ContentCenter.getInstance().newRequest(articles);
			// Without usable article data the page is still shown, with an empty object: no links,
			// section, summary flag or articles.
			JSONObject data = json instanceof JSONWrapper && ((JSONWrapper) json).getObject() != null ? ((JSONWrapper) json).getObject() : new JSONObject();
			PointF size;
			try {
				// The size of the PDF's first page is passed to every PageLink of the page; a file
				// that MuPDFCore cannot open is skipped like a refused one.
				size = new MuPDFCore(this, ((File) file).getPath()).getPageSize(0);
			} catch (Exception e) {
				continue;
			}
			// The four adds stay together so that the lists stay aligned.
			files.add(((File) file).getPath());
			numbers.add(idx + 1);
			pagesData.add(data);
			links.add(parseLinks(data, size));
		}
	}

	/**
	 * The page's links from its article data: "links", each {id, category, type, url, rect:
	 * [left, top, width, height] in percent of the page, iconPosition, nativeOverlay, autoplay,
	 * forceView}.
	 */
	private static List<PageLink> parseLinks(JSONObject data, PointF size) {
		// A link missing id, url, type, category or a rect of four numbers throws and is skipped,
		// while the others are kept; iconPosition defaults to "center" and the three flags default
		// to false.
		List<PageLink> result = new ArrayList<PageLink>();
		JSONArray array = data.optJSONArray("links");
		for (int i = 0; array != null && i < array.length(); i++) {
			try {
				JSONObject l = array.getJSONObject(i);
				JSONArray r = l.getJSONArray("rect");
				PageLink link = new PageLink(l.getString("id"), new float[] { size.x, size.y }, l.optString("iconPosition", "center"),
						l.getString("url"), l.getString("type"), l.getString("category"),
						new float[] { (float) r.getDouble(0), (float) r.getDouble(1), (float) r.getDouble(2), (float) r.getDouble(3) });
				link.nativeOverlay = l.optBoolean("nativeOverlay");
				link.autoplay = l.optBoolean("autoplay");
				link.forceView = l.optBoolean("forceView");
				result.add(link);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * With no pages, the message changes and the tab bar is never added, so no tab action can run.
	 */
	private void showPages() {
		if (files.isEmpty()) {
			message.setText(setting("strNessunaPagina", "Nessuna pagina disponibile."));
			return;
		}
		message.setVisibility(View.GONE);
		// The sections and multimedia buttons appear only when the pages' data has sections or
		// multimedia links.
		if (hasSections())
			tabBar.showSectionsButton();
		int multimedia = getMultimediaLinks().size();
		if (multimedia > 0)
			tabBar.showMultimediaButton(multimedia);
		// The bar's height is a stored setting in dp, parsed from its text as a float.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				UnitUtils.dpToPX(Float.parseFloat(VNPDatabaseCenter.getInstance().getSetting(ConfigsWithDefaults.TABBAR_SFOGLIO_HEIGHT).toString())));
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		main.addView(tabBar, params);
		// The adapter gets the file paths and the links at the same indices.
		adapter = new PageViewAdapter(this, files.toArray(new String[files.size()]), links);
		pager.setAdapter(adapter);
		// The overlays follow the page chosen at once, before the pager's scroll settles on it.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				adapter.setShownItem(position);
			}
		});
		// Turns startPage into an index; indexOf gives -1 when that page is not shown, and the
		// first page opens instead. Example: startPage 5 with numbers [1,2,4,5] gives index 3.
		goToPage(Math.max(0, numbers.indexOf(startPage)));
	}

	private void goToPage(int index) {
		// Turns a page index into a pager item through the adapter, because in landscape one item
		// holds two pages; the jump is not animated.
		pager.setCurrentItem(adapter.getItemOfPage(index), false);
	}

	/**
	 * Turns by delta pages (delta items in landscape), within the edition.
	 */
	public void turnPage(int delta) {
		// Clamped to the items: with 10 items, item 9 and delta +1 stays at 9.
		if (adapter != null)
			pager.setCurrentItem(Math.max(0, Math.min(adapter.getCount() - 1, pager.getCurrentItem() + delta)), true);
	}

	// The index of the (first) page shown.
	private int currentIndex() {
		// The adapter maps the current item back to the index of its first page.
		return adapter.getFirstPageOfItem(pager.getCurrentItem());
	}

	@Override
	protected void onResume() {
		super.onResume();
		UniversalGetter.setInstancer(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Before the pages are shown, the requested startPage is saved; afterwards, the number of
		// the page shown, for example 3 at index 1 when page 2 was skipped.
		outState.putInt(EXTRA_PAGE, adapter == null ? startPage : numbers.get(currentIndex()));
	}

	@Override
	public void onBackPressed() {
		// Back closes an open panel first and leaves the reader only when no panel is open.
		if (panel != null)
			closePanel();
		else
			super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Releases each item view the adapter has created; items with no view are skipped.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			if (adapter.getItemView(i) != null)
				adapter.getItemView(i).releaseResources();
		// Only a reader that still holds the role hands it back, to the launcher or, without one,
		// to the application context.
		if (UniversalGetter.getActivity() == this) {
			UniversalGetter.setInstancer(GarleNoAndroidActivity.getInstance());
			if (GarleNoAndroidActivity.getInstance() == null)
				UniversalGetter.setContext(getApplicationContext());
		}
		super.onDestroy();
	}

	// PANELS: a view over the pages (a list, the pages strip, the Plus selector); Back closes it.

	private void showPanel(View view, RelativeLayout.LayoutParams params) {
		// Closing first keeps at most one panel in content.
		closePanel();
		panel = view;
		content.addView(view, params);
	}

	private void closePanel() {
		if (panel != null)
			content.removeView(panel);
		panel = null;
	}

	// A list of the labels over the pages; a tap runs the action with the label's position.
	private void showList(List<String> labels, final ListAction action) {
		ListView list = new ListView(this);
		list.setBackgroundColor(Color.WHITE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				closePanel();
				action.run(position);
			}
		});
		showPanel(list, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	private interface ListAction {
		void run(int position);
	}

	/**
	 * Uses the stored page number, not index + 1, because pages may have been skipped.
	 */
	private String pageLabel(int index) {
		return setting("strPagina", "Pagina") + " " + numbers.get(index);
	}

	/**
	 * Returns pairs of [page index, link index]: a page at index 2 with multimedia as its links 0
	 * and 3 gives [2,0] and [2,3].
	 */
	private List<int[]> getMultimediaLinks() {
		List<int[]> result = new ArrayList<int[]>();
		for (int p = 0; p < links.size(); p++)
			for (int l = 0; l < links.get(p).size(); l++)
				if (PageLink.CATEGORY_MULTIMEDIA.equals(links.get(p).get(l).category))
					result.add(new int[] { p, l });
		return result;
	}

	// SFOGLIOTABBAR DELEGATE

	@Override
	public void onTabHomeClicked() {
		finish();
	}

	/**
	 * The edition's sections: the first page of each "sezione" named in the pages' data.
	 */
	@Override
	public void onTabSectionsClicked() {
		// Only the first page of each section is listed, and labels and pages stay aligned:
		// sections Cronaca, Cronaca, Sport give labels [Cronaca, Sport] and pages [0, 2].
		closePanel();
		final List<Integer> pages = new ArrayList<Integer>();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < pagesData.size(); i++) {
			String section = pagesData.get(i).optString("sezione", "");
			if (section.length() > 0 && !labels.contains(section)) {
				labels.add(section);
				pages.add(i);
			}
		}
		showList(labels, new ListAction() {
			public void run(int position) {
				goToPage(pages.get(position));
			}
		});
	}

	/**
	 * Goes to the page whose data says it is the summary.
	 */
	@Override
	public void onTabSommarioClicked() {
		// Goes to the first page marked as the summary; when none is marked, nothing happens.
		closePanel();
		for (int i = 0; i < pagesData.size(); i++)
			if (pagesData.get(i).optBoolean("sommario")) {
				goToPage(i);
				return;
			}
	}

	@Override
	public void onTabNoteClicked() {
		// The bar never shows a notes button.
	}

	/**
	 * The edition's multimedia links, by page, with their title (else their type); a tap opens the
	 * link in the multimedia screen. Meanwhile the multimedia the pages show natively are checked,
	 * and those not yet on the device are downloaded for reading offline.
	 */
	@Override
	public void onTabMultimediaClicked() {
		closePanel();
		final List<int[]> multimedia = getMultimediaLinks();
		List<String> labels = new ArrayList<String>();
		for (int[] m : multimedia) {
			PageLink link = links.get(m[0]).get(m[1]);
			String title = link.type;
			try {
				title = new JSONObject(link.url.substring(link.url.indexOf("multimedia://") + "multimedia://".length())).optString("title", title);
			} catch (JSONException e) {
				// The type names it.
			}
			// For example "Pagina 3 - Video", with the stored word for page.
			labels.add(pageLabel(m[0]) + " - " + title);
		}
		showList(labels, new ListAction() {
			public void run(int position) {
				Intent i = new Intent(MuPdfActivity.this, MultimediaActivity.class);
				// The url is looked up again by the tapped position in multimedia, whose order
				// matches labels.
				i.putExtra("url", links.get(multimedia.get(position)[0]).get(multimedia.get(position)[1]).url);
				i.putExtra("fromOverlay", true);
				i.putExtra("template", getSharedPreferences("TEMPLATES", MODE_PRIVATE).getString("TEMPLATE_ARTICOLO", null));
				startActivity(i);
			}
		});
		// The check runs in its own dialog while the list stays open behind it.
		final MultimediaDownloadProgress check = new MultimediaDownloadProgress(this);
		check.setEdition(edition);
		final AlertDialog checking = new AlertDialog.Builder(this).setView(check).show();
		check.setAlertDialog(checking);
		check.setOnCheckCompletionAction(new Runnable() {
			public void run() {
				// A check closed with Cancel goes no further.
				if (!checking.isShowing())
					return;
				checking.dismiss();
				if (!check.getCheckedOverlaysToDownload().isEmpty())
					downloadMultimedia();
			}
		});
		check.startCheck();
	}

	// Downloads the native multimedia not yet on the device, with its progress; Cancel stops it.
	private void downloadMultimedia() {
		final MultimediaDownloadProgress download = new MultimediaDownloadProgress(this);
		download.setEdition(edition);
		// Cancelling the dialog, with Back or its Cancel, stops the download.
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(download).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				download.cancel();
			}
		}).show();
		download.setAlertDialog(dialog);
		download.setOnDownloadCompletionAction(new Runnable() {
			public void run() {
				dialog.dismiss();
			}
		});
		download.startDownload();
	}

	/**
	 * The articles of the page shown ("articoli" of its data, by "titolo"); a tap opens the
	 * article in the multimedia screen with the article template.
	 */
	@Override
	public void onTabArticoliClicked() {
		closePanel();
		if (adapter == null)
			return;
		// Articles of the page shown (the left one in landscape); a page with no "articoli" gives
		// an empty list.
		final JSONArray articles = pagesData.get(currentIndex()).optJSONArray("articoli");
		List<String> labels = new ArrayList<String>();
		for (int i = 0; articles != null && i < articles.length(); i++)
			labels.add(articles.optJSONObject(i).optString("titolo"));
		showList(labels, new ListAction() {
			public void run(int position) {
				Intent i = new Intent(MuPdfActivity.this, MultimediaActivity.class);
				i.putExtra("jsonArticle", articles.optJSONObject(position).toString());
				i.putExtra("template", getSharedPreferences("TEMPLATES", MODE_PRIVATE).getString("TEMPLATE_ARTICOLO", null));
				startActivity(i);
			}
		});
	}

	/**
	 * A strip of the pages' images, each loaded when it is added; a tap goes to the page.
	 */
	@Override
	public void onTabPagesPreviewClicked() {
		closePanel();
		// Thumbnails load only when first made visible; loaded limits this to the first time.
		HorizontalPagedView<RelativeLayoutVisibleListener> strip = new HorizontalPagedView<RelativeLayoutVisibleListener>(this);
		strip.setBackgroundColor(Color.argb(200, 0, 0, 0));
		for (int i = 0; i < files.size(); i++) {
			final int index = i;
			RelativeLayoutVisibleListener thumb = new RelativeLayoutVisibleListener(this) {
				@Override
				public void visibilityStateChanged(ItemVisibleEvent event) {
					if (loaded || !event.needsToBeShow())
						return;
					loaded = true;
					final ImageView image = new ImageView(getContext());
					addView(image, new RelativeLayout.LayoutParams(UnitUtils.dpToPX(90), UnitUtils.dpToPX(120)));
					TextView label = new TextView(getContext());
					label.setText(String.valueOf(numbers.get(index)));
					label.setTextColor(Color.WHITE);
					label.setBackgroundColor(Color.argb(160, 0, 0, 0));
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					addView(label, params);
					// Requests the cached page image by its zero-based index; a bitmap that is
					// already at hand is set at once, otherwise the callback sets it later, posted
					// to the image's thread.
					ContentRequest r = edition.getDownloadImagePageRequest(numbers.get(index) - 1);
					r.cache = ContentRequest.CacheStates.CACHE;
					r.downloadCallback = new ContentRequestImageCallback() {
						public void onDownloadFinished(final Bitmap content, ContentRequest request) {
							image.post(new Runnable() {
								public void run() {
									image.setImageBitmap(content);
								}
							});
						}
					};
					Bitmap bitmap = (Bitmap) ContentCenter.getInstance().newRequest(r);
					if (bitmap != null)
						image.setImageBitmap(bitmap);
					// The tap is only wired once the thumbnail has loaded.
					setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							closePanel();
							goToPage(index);
						}
					});
				}
			};
			thumb.setPadding(UnitUtils.dpToPX(4), UnitUtils.dpToPX(4), UnitUtils.dpToPX(4), UnitUtils.dpToPX(4));
			strip.pushView(thumb);
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, UnitUtils.dpToPX(136));
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		showPanel(strip, params);
	}

	/**
	 * Adds the page shown (the left one in landscape) to the favourites: its Pagina, synced with
	 * the server off the UI thread, then stored as a favourite.
	 */
	@Override
	public void onTabPreferitiClicked() {
		closePanel();
		if (adapter == null)
			return;
		int index = currentIndex();
		// The Pagina gets the edition, the page number, the URLs of its image and its PDF, and the
		// edition's label.
		final Pagina page = new Pagina(edition, numbers.get(index), edition.getDownloadImagePageRequest(numbers.get(index) - 1).url,
				edition.getLabel(), edition.getDownloadPageRequest(numbers.get(index) - 1).url);
		new Thread(new Runnable() {
			public void run() {
				// Runs off the UI thread; the toast is shown only after this call returns.
				page.setSyncStatus(2, true);
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(MuPdfActivity.this, setting("strPaginaAggiuntaPreferiti", "Pagina aggiunta ai preferiti."), Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}

	@Override
	public void onTabRicercaClicked() {
		// The bar never shows a search button.
	}

	/**
	 * Shares the image of the page shown, with the edition's name.
	 */
	@Override
	public void onTabShareClicked() {
		closePanel();
		if (adapter == null)
			return;
		// Shares the URL of the page image as plain text, with the edition's label as the subject.
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, edition.getLabel());
		send.putExtra(Intent.EXTRA_TEXT, edition.getDownloadImagePageRequest(numbers.get(currentIndex()) - 1).url);
		startActivity(Intent.createChooser(send, setting("strTabSfoglioShare", "Condividi")));
	}

	/**
	 * Shows the Plus selector over the pages; a choice comes back as one of the callbacks.
	 */
	@Override
	public void onTabMoreClicked(PlusSelector selector, RelativeLayout.LayoutParams params) {
		// The selector is opened as a panel, so Back or another panel closes it.
		showPanel(selector, params);
	}

	@Override
	public boolean hasSummary() {
		// Used by the tab bar; true when any page is marked as the summary.
		for (JSONObject data : pagesData)
			if (data.optBoolean("sommario"))
				return true;
		return false;
	}

	@Override
	public boolean hasSections() {
		for (JSONObject data : pagesData)
			if (data.optString("sezione", "").length() > 0)
				return true;
		return false;
	}
}
