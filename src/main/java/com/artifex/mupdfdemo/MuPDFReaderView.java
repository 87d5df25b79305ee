/*
 * Fills a page layout with views from an adapter and rebuilds it each time the displayed index
 * changes.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.widget.Adapter;

/**
 * Shows the page views of its adapter side by side, from the displayed index on: one page, or the
 * two pages of a landscape spread.
 */
public class MuPDFReaderView extends PageLayout {
	private Adapter adapter;

	public MuPDFReaderView(Context context) {
		super(context);
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Replaces the pages with the adapter's views from index i to its last one.
	 */
	public void setDisplayedViewIndex(int i) {
		// setAdapter must come first; each view is requested with no view to reuse and must be a
		// MuPDFPageView.
		clear();
		for (int k = i; k < adapter.getCount(); k++)
			addPage((MuPDFPageView) adapter.getView(k, null, this));
	}
}
