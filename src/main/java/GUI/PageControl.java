/*
 * Draws a row of page-indicator dots, where one dot uses the selected drawable and the rest use
 * the unselected one. Both drawables are loaded and tinted once in the constructor, and each
 * ImageView shares the same two instances. setNumberOfPages must run before setCurrentPage, which
 * moves the selection only within 0..numberOfPages-1.
 */
package GUI;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import garriRel.Utils.UnitUtils;

import team.vc.liberoedicola.R;

public class PageControl extends LinearLayout {

	private Drawable selectedItem = null;
	private Drawable unselectedItem = null;
	private int pageIndex = 0;
	private int numberOfPages = 0;
	
	
	
	@SuppressWarnings("deprecation")
	public PageControl(Context context, String selectedColor, String unselectedColor) {
		
		super(context);
		
		// getDrawable(int, Theme) throws NoSuchMethodError on older platforms, so the one-argument
		// overload is the fallback.
		try {
			selectedItem = getResources().getDrawable(R.drawable.pagecontrolitemselected, null);
		} catch (NoSuchMethodError e) {
			selectedItem = getResources().getDrawable(R.drawable.pagecontrolitemselected);
		}
		
		int color = ColorUtil.parseColor(selectedColor);
		LightingColorFilter filter = new LightingColorFilter(color, color);
		selectedItem.setColorFilter(filter);
		try {
			unselectedItem = getResources().getDrawable(R.drawable.pagecontrolitem, null);
		} catch (NoSuchMethodError e) {
			unselectedItem = getResources().getDrawable(R.drawable.pagecontrolitem);
		}
		
		color = ColorUtil.parseColor(unselectedColor);
		filter = new LightingColorFilter(color, color);
		unselectedItem.setColorFilter(filter);
		
	}
	
	
	
	/**
	 * Rebuilds the dots from scratch and resets the selection to page 0. Each dot is tagged with
	 * its index as a string and spaced 5dp on each side. A count of zero or less leaves the
	 * control empty.
	 */
	public void setNumberOfPages(int nofP) {
		this.numberOfPages = nofP;
		pageIndex = 0;
		removeAllViews();
		if (this.getChildCount() == 0) {
			for (int i=0; i<numberOfPages; i++) {
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				ImageView image = new ImageView(this.getContext());
				if (pageIndex == i) {
					image.setImageDrawable(selectedItem);
				} else {
					image.setImageDrawable(unselectedItem);
				}
				image.setTag(String.valueOf(i));
				params.gravity = Gravity.CENTER_VERTICAL;
				params.leftMargin = UnitUtils.dpToPX(5.0f);
				params.rightMargin = UnitUtils.dpToPX(5.0f);
				addView(image, params);
			}
		}
	}
	
	/**
	 * Out-of-range indexes are ignored, so with 3 pages setCurrentPage(3) does nothing. The old
	 * dot is cleared before the new one is set, so selecting the current page leaves it selected.
	 */
	public void setCurrentPage(int i) {
		if (i<0 || (i>=numberOfPages)) {
			return;
		} else {
			ImageView actual = ((ImageView) this.getChildAt(pageIndex));
			pageIndex = i;
			actual.setImageDrawable(unselectedItem);
			actual = ((ImageView) this.getChildAt(pageIndex));
			actual.setImageDrawable(selectedItem);
		}
	}
	
}
