/*
 * Builds the favourites from the local database in load(), which throws away and rebuilds every
 * section, so the constructor, reloadTab and the callback after a sync all reach the same state.
 * Each Section ties a PreferitiSectionView to its ThumbableAdapter. The delegate callbacks map a
 * view back to its Section so they can edit that adapter. A deletion first changes the adapter on
 * the UI thread, then hands the items to a background thread that updates the database and the
 * disk.
 */
package GUI;

import BrilaRen.Edizione;
import BrilaRen.Pagina;
import BrilaRen.Testata;
import BrilaRen.Thumbable;

import GarleNo.VNPDatabaseCenter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import garriRel.ContentCenter.FilesystemManager;
import garriRel.Utils.UnitUtils;

import java.util.ArrayList;
import java.util.List;

import team.vc.liberoedicola.MuPdfActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The favourites tab: what the user keeps, one PreferitiSectionView per testata, first the
 * downloaded editions, then the favourite pages (a kind with none shows one empty section). A tap
 * opens the reader on the edition, or at the page; deleting takes an edition off the device, or a
 * page out of the favourites.
 */
public class Preferiti extends Tab implements PreferitiSectionView.PreferitiSectionViewDelegate {

	// A section: its view, its items, its testata (null for an empty kind) and its kind.
	private static class Section {
		PreferitiSectionView view;
		ThumbableAdapter adapter;
		Testata testata;
		/**
		 * True for the downloaded editions, false for the favourite pages; a delete-by-filters
		 * only groups sections of the same kind.
		 */
		boolean editions;
	}

	private final LinearLayout list;
	/**
	 * Kept in step with list's children, in the same order, and rebuilt together with them.
	 */
	private final List<Section> sections = new ArrayList<Section>();

	public Preferiti(Context context) {
		super(context, "Preferiti");
		ScrollView scroll = new ScrollView(context);
		list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(list);
		addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Loads at once from local data, so the tab has content while a sync may still be running.
		load();
		// After a login or logout the favourites wait for a sync, which may wait for the server.
		if (VNPDatabaseCenter.getInstance().isPreferitiChanged()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					VNPDatabaseCenter.getInstance().syncPreferiti();
					// post() runs load() on this view's UI thread, because load() replaces views.
					post(new Runnable() {
						@Override
						public void run() {
							load();
						}
					});
				}
			}).start();
		}
		// Called last, after the content exists, as Tab requires.
		init();
	}

	@Override
	public void reloadTab() {
		// Rebuilds before the base hook runs.
		load();
		super.reloadTab();
	}

	private void load() {
		// Both are cleared together, so section() can never return a section whose view has been
		// removed.
		list.removeAllViews();
		sections.clear();
		VNPDatabaseCenter db = VNPDatabaseCenter.getInstance();
		List<Edizione> editions = db.getDownloadedEditions();
		List<Testata> testate = db.getTestateOfDownloadedEditions();
		// An edition belongs to a testata when their directories are equal; the directory is the
		// only key compared.
		for (Testata t : testate) {
			List<Edizione> own = new ArrayList<Edizione>();
			for (Edizione e : editions)
				if (e.getHeading().getDirectory().equals(t.getDirectory()))
					own.add(e);
			addSection(t, true, own);
		}
		// With no testate, one untitled section holds every downloaded edition, or shows its empty
		// label when there are none.
		if (testate.isEmpty())
			addSection(null, true, editions);
		testate = db.getTestateOfPreferiti();
		for (Testata t : testate)
			addSection(t, false, db.getPreferiti(t));
		// With no favourite pages, an empty placeholder section is still shown.
		if (testate.isEmpty())
			addSection(null, false, new ArrayList<Pagina>());
	}

	private void addSection(Testata t, boolean editions, List<? extends Thumbable> items) {
		VNPDatabaseCenter db = VNPDatabaseCenter.getInstance();
		String kind = db.getSetting(editions ? "strPreferitiEdizioni" : "strPreferitiPagine",
				editions ? "Edizioni scaricate" : "Pagine preferite").toString();
		Section s = new Section();
		s.testata = t;
		s.editions = editions;
		// Thumbnails are 120dp high and three quarters as wide; at 2x density that is 240px high
		// and 240 * 3 / 4 = 180px wide. The multiplication comes before the division.
		int height = UnitUtils.dpToPX(120);
		s.adapter = new ThumbableAdapter(getContext(), items, height * 3 / 4, height, null);
		s.view = new PreferitiSectionView(getContext(), UnitUtils.dpToPX(10), 16, height);
		// A titled section reads, for example, "Label - Edizioni scaricate"; an untitled one shows
		// only the kind.
		s.view.setTitleLabelDescription(t == null ? kind : t.getLabel() + " - " + kind);
		s.view.setEmptyLabelDescription(db.getSetting(editions ? "strPreferitiEdizioniVuoto" : "strPreferitiPagineVuoto",
				editions ? "Nessuna edizione scaricata." : "Nessuna pagina preferita.").toString());
		s.view.setEmptyImageUrl((String) db.getSetting("imgPreferitiVuoto"));
		s.view.setCarouselAdapter(s.adapter);
		s.view.setPreferitiSectionViewDelegate(this);
		// init() runs after every setter, so the view is built with its title, labels, adapter and
		// delegate already in place.
		s.view.init();
		list.addView(s.view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		sections.add(s);
	}

	/**
	 * Matches by identity; returns null for a view that is not in the current sections.
	 */
	private Section section(PreferitiSectionView view) {
		for (Section s : sections)
			if (s.view == view)
				return s;
		return null;
	}

	/**
	 * Opens the reader at the favourite page, or at the first page of a downloaded edition.
	 */
	@Override
	public void onItemClicked(PreferitiSectionView controller, Thumbable item) {
		// A Pagina opens its edition at its own page number; any other item is cast to Edizione
		// and opened at page 1.
		Edizione edition = item instanceof Pagina ? ((Pagina) item).getEdizione() : (Edizione) item;
		MuPdfActivity.open(getContext(), edition, item instanceof Pagina ? ((Pagina) item).getPageNumber() : 1);
	}

	@Override
	public void onDeleteItemClicked(PreferitiSectionView controller, Thumbable item) {
		// A one-item list lets a single delete take the same path as a bulk clear.
		List<Thumbable> items = new ArrayList<Thumbable>();
		items.add(item);
		// The adapter is updated first, so the thumbnail goes away at once while the database work
		// runs later on another thread.
		section(controller).adapter.remove(item);
		delete(items);
	}

	/**
	 * With one testata of that kind, empties the section; with more, asks which testata to empty,
	 * or all.
	 */
	@Override
	public void onDeleteByFiltersClicked(PreferitiSectionView controller) {
		// Collects the sections of the tapped section's kind that still have items.
		final List<Section> same = new ArrayList<Section>();
		for (Section s : sections)
			if (s.editions == section(controller).editions && s.adapter.getCount() > 0)
				same.add(s);
		// With none or one such section, the tapped section is emptied directly and no dialog is
		// shown.
		if (same.size() <= 1) {
			clear(section(controller));
			return;
		}
		// The array is one longer than the sections; its last entry means all. With 3 sections,
		// which = 3 selects every section.
		String[] names = new String[same.size() + 1];
		for (int i = 0; i < same.size(); i++)
			names[i] = same.get(i).testata.getLabel();
		names[same.size()] = VNPDatabaseCenter.getInstance().getSetting("strDeleteAllItems", "DELETE ALL").toString();
		new AlertDialog.Builder(getContext()).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An index below the size empties just that one section, through a single-element
				// subList.
				for (Section s : which < same.size() ? same.subList(which, which + 1) : same)
					clear(s);
			}
		}).show();
	}

	private void clear(Section s) {
		// getItems() returns a copy, so the items outlive the clear() on the next line and can
		// still be deleted.
		List<Thumbable> items = s.adapter.getItems();
		s.adapter.clear();
		delete(items);
	}

	// The pages leave the favourites (through the server for a logged-in user), the editions the
	// device: their files, downloaded pages and ownership. Off the UI thread.
	private static void delete(final List<Thumbable> items) {
		// Each call starts its own thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				VNPDatabaseCenter db = VNPDatabaseCenter.getInstance();
				FilesystemManager files = FilesystemManager.getInstance();
				for (Thumbable item : items) {
					if (item instanceof Pagina) {
						((Pagina) item).setSyncStatus(-1, true);
					} else if (item instanceof Edizione) {
						Edizione e = (Edizione) item;
						// For every downloaded page index, the image, page and article files of
						// that page are removed.
						for (int idx : e.getDownloadedPages()) {
							files.deleteFromDisk(e.getDownloadImagePageRequest(idx));
							files.deleteFromDisk(e.getDownloadPageRequest(idx));
							files.deleteFromDisk(e.getDownloadArticleRequest(idx));
						}
						try {
							// The edition's information is reset to no downloaded pages and not
							// owned, then checkEdition is called on it.
							e.setInformations(new JSONObject().put("downloadedPages", "").put("owned", false));
						} catch (JSONException ex) {
							// Not thrown for these values.
						}
						db.checkEdition(e);
					}
				}
			}
		}).start();
	}
}
