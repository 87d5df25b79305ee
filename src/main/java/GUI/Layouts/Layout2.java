/*
 * Keeps three things in step with the editions list inherited from LayoutParent: one Layout2Page
 * per edition in pages, a gallery adapter that serves those same pages, and a PageControl with one
 * dot per page. showEditions rebuilds all three together. ChangeItemOnCarouselDelegate is the
 * gallery's selection listener. The sections slider is filled by loadUrlForThumbSections and shown
 * or hidden by showThumbSections and hideThumbSections. Every ImageThumb made for the slider is
 * kept in sectionThumbs so its bitmap can be released.
 */
package GUI.Layouts;

import GUI.ExtendedGallery;
import GUI.Home;
import GUI.ImageThumb;
import GUI.PageControl;

import BrilaRen.Edizione;

import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.MIME;
import garriRel.Utils.IDUtils;
import garriRel.Utils.UnitUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "single" layout: one edition at a time in a carousel (an ExtendedGallery of Layout2Pages,
 * one edition a swipe) with a dot per edition and, over its bottom, the slider of the selected
 * edition's section thumbnails.
 */
public class Layout2 extends LayoutParent {

	private final ExtendedGallery gallery;
	private final PageControl pageControl;
	private final HorizontalScrollView slider;
	private final LinearLayout sections;
	/**
	 * The index in pages matches the index in editions, and the adapter relies on that.
	 */
	private final List<Layout2Page> pages = new ArrayList<Layout2Page>();
	/**
	 * Kept so their bitmaps can be released when the slider is refilled or the layout unloads.
	 */
	private final List<ImageThumb<Edizione>> sectionThumbs = new ArrayList<ImageThumb<Edizione>>();

	public Layout2(Context context, Home home) {
		super(context, home);
		gallery = new ExtendedGallery(context);
		gallery.setSpacing(0);
		// Alpha 1 keeps the side pages fully opaque instead of faded.
		gallery.setUnselectedAlpha(1);
		gallery.setAdapter(new BaseAdapter() {
			public int getCount() {
				return pages.size();
			}

			public Object getItem(int position) {
				// The item is the edition, while the view is the prebuilt page at the same index.
				return editions.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			// A page a little narrower than the gallery, so that its neighbours are children too: the
			// gallery only moves to a child.
			public View getView(int position, View convertView, ViewGroup parent) {
				pages.get(position).setLayoutParams(new Gallery.LayoutParams(parent.getWidth() - UnitUtils.dpToPX(24), LayoutParams.MATCH_PARENT));
				// convertView is ignored and the prebuilt page is always returned, so each page
				// keeps its own views across calls.
				return pages.get(position);
			}
		});
		gallery.setOnItemSelectedListener(new ChangeItemOnCarouselDelegate(this));
		addView(gallery, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Colors come from settings as text; colorText turns "0x" into "#" for the PageControl.
		pageControl = new PageControl(context, colorText("layoutPageControlSelectedColor", "0xFFFFFF"),
				colorText("layoutPageControlUnselectedColor", "0x808080"));
		// A generated id so that the slider can be placed ABOVE the dots.
		pageControl.setId(IDUtils.getNewID());
		pageControl.setGravity(Gravity.CENTER);
		gallery.setPageControl(pageControl);
		RelativeLayout.LayoutParams lpP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, UnitUtils.dpToPX(20));
		lpP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lpP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpP.bottomMargin = UnitUtils.dpToPX(6);
		addView(pageControl, lpP);

		slider = new HorizontalScrollView(context);
		sections = new LinearLayout(context);
		slider.addView(sections);
		slider.setBackgroundColor(0xCC000000);
		// Hidden until showThumbSections finds at least one section.
		slider.setVisibility(GONE);
		RelativeLayout.LayoutParams lpS = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpS.addRule(RelativeLayout.ABOVE, pageControl.getId());
		addView(slider, lpS);

		addSwitchButton("strLayoutMultiple", "Griglia", 2);
		loadCurrentHeading();
	}

	/**
	 * Layout2Page takes the button and shadow images without waiting: they are fetched (and
	 * saved) here first.
	 */
	@Override
	protected void prepare() {
		// A missing setting leaves the url null.
		for (String key : new String[] { "layoutButtonLabelBig", "layoutOmbraBig" }) {
			Object url = VNPDatabaseCenter.getInstance().getSetting(key);
			ContentRequest cr = new ContentRequest();
			cr.url = url == null ? null : url.toString();
			cr.mime = MIME.IMAGE;
			cr.cache = ContentRequest.CacheStates.CACHE;
			cr.save = ContentRequest.FileSystemStates.SAVE;
			cr.syncRequest = true;
			// A blocking request whose bitmap is released at once: only the caching and saving are
			// wanted, not the image.
			ContentCenter.getInstance().release(ContentCenter.getInstance().newRequest(cr));
		}
	}

	/**
	 * One page per edition, the dots, and the same position selected as before (if still there).
	 */
	@Override
	protected void showEditions() {
		// Read before the pages are dropped. -1, meaning nothing is selected, becomes 0.
		int selected = Math.max(0, gallery.getSelectedItemPosition());
		// The old pages unload their views before the new ones are built.
		unloadPages();
		for (Edizione e : editions) {
			Layout2Page page = new Layout2Page(getContext(), e);
			page.init();
			pages.add(page);
		}
		((BaseAdapter) gallery.getAdapter()).notifyDataSetChanged();
		pageControl.setNumberOfPages(pages.size());
		if (!pages.isEmpty()) {
			// Example: position 5 was selected and there are now 3 editions, so 2 is selected.
			selected = Math.min(selected, pages.size() - 1);
			gallery.setSelection(selected);
			gallery.setPageIndex(selected);
		}
	}

	@Override
	void hideThumbSections() {
		slider.setVisibility(GONE);
	}

	/**
	 * Fills the slider with the sections of the edition at position: the image of each section's
	 * first page (setting imgPaginaSpecifica) over its name.
	 */
	@Override
	void loadUrlForThumbSections(int position) {
		unloadSections();
		// An out-of-range position leaves the slider empty, since it was cleared above.
		if (position < 0 || position >= editions.size())
			return;
		Edizione e = editions.get(position);
		JSONArray list = e.getSections();
		for (int i = 0; i < list.length(); i++) {
			JSONObject s = list.optJSONObject(i);
			LinearLayout item = new LinearLayout(getContext());
			item.setOrientation(LinearLayout.VERTICAL);
			item.setGravity(Gravity.CENTER_HORIZONTAL);
			ImageThumb<Edizione> thumb = new ImageThumb<Edizione>(getContext(),
					e.getDownloadImagePageRequest(s.optInt("page", 1) - 1).url, true);
			thumb.load();
			sectionThumbs.add(thumb);
			item.addView(thumb, new LinearLayout.LayoutParams(UnitUtils.dpToPX(60), UnitUtils.dpToPX(80)));
			TextView name = new TextView(getContext());
			name.setText(s.optString("value"));
			name.setTextColor(Color.WHITE);
			name.setTextSize(12);
			name.setSingleLine(true);
			item.addView(name);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.setMargins(UnitUtils.dpToPX(6), UnitUtils.dpToPX(6), UnitUtils.dpToPX(6), UnitUtils.dpToPX(6));
			sections.addView(item, lp);
		}
	}

	@Override
	void showThumbSections() {
		// An edition with no sections never shows an empty bar.
		if (sections.getChildCount() > 0)
			slider.setVisibility(VISIBLE);
	}

	@Override
	public void unload() {
		// Pages and section thumbs are released before LayoutParent's own unload.
		unloadPages();
		unloadSections();
		super.unload();
	}

	private void unloadPages() {
		for (Layout2Page page : pages)
			page.unload();
		pages.clear();
	}

	private void unloadSections() {
		for (ImageThumb<Edizione> thumb : sectionThumbs)
			thumb.unload();
		sectionThumbs.clear();
		sections.removeAllViews();
	}

	private static String colorText(String key, String defaultValue) {
		// Example: "0x808080" becomes "#808080". Every "0x" in the value is replaced, not only a
		// leading one.
		return VNPDatabaseCenter.getInstance().getSetting(key, defaultValue).toString().replace("0x", "#");
	}
}
