/*
 * A base for tab pages. Subclasses pass tabID to the constructor, build their views, then call
 * init(); requestedOrientation is read through its getter, and reloadTab and unload are hooks that
 * subclasses override as needed.
 */
package GUI;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A page of the main tab bar. Its content is built by init(), which subclasses call once they are
 * ready, not by the constructors. NavigationBar applies the orientation it asks for.
 */
public class Tab extends RelativeLayout {
	/**
	 * Stays null for tabs built through the AttributeSet constructors.
	 */
	protected String tabID = null;
	/**
	 * Stays unspecified unless a subclass sets it.
	 */
	protected int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	public Tab(Context context, String tabID) {
		super(context);
		this.tabID = tabID;
	}

	public Tab(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Tab(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The setting common to every tab, run after the subclass built its content.
	 */
	protected void init() {
	}

	public int getRequestedOrientatin() {
		return requestedOrientation;
	}

	/**
	 * Called when the tab is opened again while shown.
	 */
	public void reloadTab() {
	}

	/**
	 * Called when the tab leaves the screen: it drops its children.
	 */
	public void unload() {
		// Only the child views are removed; subclasses release anything else they hold.
		removeAllViews();
	}

	/**
	 * Raises the advertising view over the content added after it. No ad service runs on this
	 * host, so tabs have none.
	 */
	protected void bringAdvToFront() {
	}
}
