/*
 * Holds the editions of one testata for Home and keeps them current. loadCurrentHeading takes a
 * snapshot of currentHeading, fetches on a named worker thread and runs prepare() there, then
 * posts back to the main looper, where the result replaces editions and showEditions() lays it
 * out. Two pieces of state are shared across threads: the heading reference and the unloaded flag,
 * both read only in the posted runnable, so a late or superseded load is discarded rather than
 * shown. Each setCurrentHeading starts a fresh load, and unload() is final because no code here
 * clears unloaded.
 */
package GUI.Layouts;

import GUI.ColorUtil;
import GUI.Home;

import BrilaRen.Edizione;
import BrilaRen.Testata;

import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import garriRel.Utils.UnitUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * What Home shows: the editions of the current testata (the first one of the conf at the start),
 * loaded from the server on a worker thread and then laid out by the subclass in showEditions(),
 * and a button that switches Home to the other layout.
 */
public abstract class LayoutParent extends RelativeLayout {

	/**
	 * Kept so the switch button can call switchLayout on the Home that owns this layout.
	 */
	protected final Home home;
	/**
	 * Replaced as a whole on the UI thread and never edited in place here; subclasses read it in
	 * showEditions().
	 */
	protected List<Edizione> editions = new ArrayList<Edizione>();
	/**
	 * Stays null when the conf lists no testate, and then every load returns at once.
	 */
	private Testata currentHeading = null;
	/**
	 * Once set, every pending load result is ignored; nothing here sets it back to false.
	 */
	private boolean unloaded = false;

	public LayoutParent(Context context, Home home) {
		super(context);
		this.home = home;
		setBackgroundColor(color("layoutBackgroundColor", "0x222222"));
		// The first testata of the database list is the starting one; an empty list leaves the
		// layout with no heading.
		List<Testata> testate = VNPDatabaseCenter.getInstance().getTestate();
		if (!testate.isEmpty())
			currentHeading = testate.get(0);
	}

	/**
	 * Lays out the editions list; called on the UI thread after each load and by refresh().
	 */
	protected abstract void showEditions();

	public void loadCurrentHeading() {
		loadCurrentHeading(null);
	}

	/**
	 * Reloads the current testata's editions, then calls the delegate (may be null) once they are
	 * shown. A load that ends after unload() or a change of testata is dropped.
	 */
	public void loadCurrentHeading(final CarouselReloadedDelegate delegate) {
		// The snapshot records which heading this load is for. If setCurrentHeading(B) runs while
		// A is loading, A's result arrives with heading A != currentHeading B and is dropped, and
		// only B's own load is shown.
		final Testata heading = currentHeading;
		if (heading == null)
			return;
		new Thread(new Runnable() {
			public void run() {
				// A blocking call, so it stays off the UI thread.
				final List<Edizione> loaded = VNPDatabaseCenter.getInstance().loadEditions(heading);
				// Runs on the worker before posting, so slow preparation never blocks the UI; it
				// runs even when the result is later dropped.
				prepare();
				// Posting to the main looper keeps showEditions() and every view change on the UI
				// thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						// The check runs when the result is about to be shown, not when it was
						// fetched, so an unload or a heading change made meanwhile wins.
						if (unloaded || heading != currentHeading)
							return;
						editions = loaded;
						showEditions();
						// The delegate is called only after a shown load; a dropped load never
						// calls it.
						if (delegate != null)
							delegate.onReloadedCarousel();
					}
				});
			}
		}, "LayoutParent.load").start();
	}

	/**
	 * Runs on the loading thread before the editions are shown: what the pages need ready.
	 */
	protected void prepare() {
	}

	/**
	 * Shows the editions again as they are now (after their state changed), without asking the
	 * server.
	 */
	public void refresh() {
		// Reuses the editions already held, with no thread and no delegate call.
		showEditions();
	}

	public Testata getCurrentHeading() {
		return currentHeading;
	}

	public void setCurrentHeading(Testata heading) {
		currentHeading = heading;
		// Each change starts its own thread, so several loads can be in flight; only the one that
		// matches the current heading is shown.
		loadCurrentHeading();
	}

	/**
	 * Drops the editions and every view. Subclasses unload their pages first.
	 */
	public void unload() {
		// The flag is set first, so a load that was already posted returns early.
		unloaded = true;
		// The list is replaced with a new one rather than cleared.
		editions = new ArrayList<Edizione>();
		removeAllViews();
	}

	// The section-thumbnail slider of the selected edition (ChangeItemOnCarouselDelegate): a layout
	// without one ignores these.
	void hideThumbSections() {
	}

	/**
	 * The position is ignored here.
	 */
	void loadUrlForThumbSections(int position) {
	}

	void showThumbSections() {
	}

	/**
	 * Adds, over the content, the button that tells Home to leave this layout (2 or 3).
	 */
	protected void addSwitchButton(String textKey, String defaultText, final int layout) {
		// A plain TextView acts as the button: it has a click listener, padding and colours from
		// the settings.
		TextView b = new TextView(getContext());
		b.setText(VNPDatabaseCenter.getInstance().getSetting(textKey, defaultText).toString());
		b.setTextSize(16);
		b.setPadding(UnitUtils.dpToPX(12), UnitUtils.dpToPX(8), UnitUtils.dpToPX(12), UnitUtils.dpToPX(8));
		b.setTextColor(color("layoutButtonForegroundColor", "0xFFFFFF"));
		b.setBackgroundColor(color("layoutButtonBackgroundColorBottom", "0x000000"));
		b.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				home.switchLayout(layout);
			}
		});
		// Pinned to the top-right corner with an 8dp margin; views added after it would be drawn
		// over it.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.topMargin = lp.rightMargin = UnitUtils.dpToPX(8);
		addView(b, lp);
	}

	// A colour setting, written "0xRRGGBB".
	static int color(String key, String defaultValue) {
		// Every "0x" becomes "#", so a setting such as "0x222222" reaches ColorUtil.parseColor as
		// "#222222".
		return ColorUtil.parseColor(VNPDatabaseCenter.getInstance().getSetting(key, defaultValue).toString().replace("0x", "#"));
	}
}
