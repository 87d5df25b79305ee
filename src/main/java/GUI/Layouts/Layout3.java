/*
 * Builds the grid from horizontal LinearLayout rows, each with a weight sum equal to the column
 * count, so every cell has weight 1 and an equal share. showEditions drops the previous cells and
 * rows and rebuilds them all. The cells are kept in a list so unload can release each cover's
 * bitmap. Each cell is an anonymous LayoutPage: its init builds the cover and label, and its
 * unload releases the cover.
 */
package GUI.Layouts;

import Configs.DeviceInfo;

import GUI.Home;
import GUI.ImageThumb;

import BrilaRen.Edizione;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import garriRel.Utils.DeviceUtils;
import garriRel.Utils.IDUtils;
import garriRel.Utils.UnitUtils;

import team.vc.liberoedicola.VNPApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The "multiple" layout: every edition of the testata at once, a scrolling grid of covers with
 * their labels (two a row on a phone, three on a tablet). A tap on a cover is the edition's tap.
 */
public class Layout3 extends LayoutParent {

	private final LinearLayout grid;
	private final List<LayoutPage> cells = new ArrayList<LayoutPage>();

	public Layout3(Context context, Home home) {
		super(context, home);
		ScrollView scroll = new ScrollView(context);
		grid = new LinearLayout(context);
		grid.setOrientation(LinearLayout.VERTICAL);
		// Room for the switch button above the first row.
		grid.setPadding(0, UnitUtils.dpToPX(52), 0, UnitUtils.dpToPX(8));
		scroll.addView(grid);
		addView(scroll, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addSwitchButton("strLayoutSingle", "Sfoglia", 3);
		loadCurrentHeading();
	}

	@Override
	protected void showEditions() {
		unloadCells();
		// Example: 7 editions on a phone give rows of 2, 2, 2 and 1. The last row keeps a weight
		// sum of 2, so its single cell takes half the width.
		int columns = DeviceInfo.isTablet() ? 3 : 2;
		LinearLayout row = null;
		for (int i = 0; i < editions.size(); i++) {
			// A row starts at every multiple of columns. Because i = 0 always starts one, row is
			// set before any cell is added.
			if (i % columns == 0) {
				row = new LinearLayout(getContext());
				row.setWeightSum(columns);
				grid.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			// The cover's maximum width is the screen width split by columns, less 16 dp for the 8
			// dp margin on each side.
			LayoutPage cell = cell(editions.get(i), DeviceUtils.getWidth() / columns - UnitUtils.dpToPX(16));
			cell.init();
			cells.add(cell);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
			lp.setMargins(UnitUtils.dpToPX(8), UnitUtils.dpToPX(8), UnitUtils.dpToPX(8), UnitUtils.dpToPX(8));
			row.addView(cell, lp);
		}
	}

	@Override
	public void unload() {
		unloadCells();
		super.unload();
	}

	private void unloadCells() {
		for (LayoutPage cell : cells)
			cell.unload();
		cells.clear();
		grid.removeAllViews();
	}

	// A cell: the cover (at most maxWidth wide) and the label under it.
	private LayoutPage cell(Edizione e, final int maxWidth) {
		return new LayoutPage(getContext(), e) {
			// Set in init, so init must run before unload, which uses it.
			private ImageThumb<Edizione> cover = null;

			@Override
			protected void init() {
				cover = new ImageThumb<Edizione>(getContext(), edition.getThumbUrl(), true);
				cover.setId(IDUtils.getNewID());
				// These max sizes work because ImageThumb turns on adjustViewBounds.
				cover.setMaxWidth(maxWidth);
				cover.setMaxHeight(UnitUtils.dpToPX(220));
				cover.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						onEditionClick();
					}
				});
				cover.load();
				RelativeLayout.LayoutParams lpC = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lpC.addRule(RelativeLayout.CENTER_HORIZONTAL);
				addView(cover, lpC);
				TextView label = new TextView(getContext());
				label.setText(edition.getLabel());
				label.setTextColor(color("layoutLabelColor", "0xFFFFFF"));
				label.setTypeface(VNPApplication.getInstance().getFont());
				label.setGravity(Gravity.CENTER);
				RelativeLayout.LayoutParams lpL = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// BELOW refers to the cover's generated id.
				lpL.addRule(RelativeLayout.BELOW, cover.getId());
				addView(label, lpL);
			}

			@Override
			public void unload() {
				// The bitmap is released before super removes the views.
				cover.unload();
				super.unload();
			}
		};
	}
}
