/*
 * Callbacks SfoglioTabBar needs: one per tab ID that onClick dispatches, onTabMoreClicked
 * receiving the overflow PlusSelector to display, and hasSummary, which decides whether the
 * summary tab is built.
 */
package GUI;

import android.widget.RelativeLayout;

public interface SfoglioTabBarDelegate {
	public void onTabHomeClicked();
	public void onTabSectionsClicked();
	public void onTabSommarioClicked();
	public void onTabNoteClicked();
	public void onTabMultimediaClicked();
	public void onTabArticoliClicked();
	public void onTabPagesPreviewClicked();
	public void onTabPreferitiClicked();
	public void onTabRicercaClicked();
	public void onTabShareClicked();
	public void onTabMoreClicked(PlusSelector selector, RelativeLayout.LayoutParams params);
	
	public boolean hasSummary();
	public boolean hasSections();
}
