/*
 * A LinearLayout that shows one or more MuPDFPageView pages side by side and keeps them in a list
 * in the order they were added. addPage makes each page a child and sets this layout as its parent
 * container; clear and releaseResources tear the pages down again. addHq counts the pages that
 * have a virtual page, and finishRendering redraws once that count is high enough.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class PageLayout extends LinearLayout implements RenderableObject {
	private ArrayList<MuPDFPageView> pages = new ArrayList<MuPDFPageView>();
	int index = 0;
	/**
	 * Only grows: each addHq call adds the number of pages whose virtual page is 0 or more, and
	 * nothing here resets it.
	 */
	private int currentDrawing;
	
	public PageLayout(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	public void addPage(MuPDFPageView page) {
		pages.add(page);
		page.setParentContainer(this);
		addView(page);
		// In landscape each page gets weight 0.5 so two pages share the width; otherwise the one
		// page takes it all.
		boolean landscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		page.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, landscape ? 0.5f : 1f));
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	public int getPagesCount() {
		return pages.size();
	}

	public MuPDFPageView getPage(int index) {
		return pages.get(index);
	}
	
	/**
	 * Only pages with a virtual page of 0 or more drop their HQ image, free resources and detach
	 * from this layout, but every page leaves the view and the list.
	 */
	public void clear() {
		for (int i = 0; i < pages.size(); i++) {
			MuPDFPageView muPDFPageView = pages.get(i);
			if (muPDFPageView.getVirtualPage() >= 0) {
				Log.d("RELEASESTATUS", "Clear Pagelayout...");
				muPDFPageView.removeHq();
				muPDFPageView.releaseResources();
				muPDFPageView.setParentContainer(null);
			}
		}
		removeAllViews();
		pages.clear();
	}
	
	public ArrayList<MuPDFPageView> getPages() {
		return pages;
	}
	
	@Override
	public void addHq(boolean update) {
		for (int i = 0; i < pages.size(); i++) {
			if (pages.get(i).getVirtualPage() >= 0) {
				currentDrawing++;
			}
		}
	}
	
	@Override
	public void removeHq() {
		
	}
	
	@Override
	public void releaseResources() {
		// Each page frees its resources, bitmaps and core before clear detaches the pages and
		// drops them.
		for (MuPDFPageView p : pages) {
			p.releaseResources();
			p.releaseBitmaps();
			p.releaseCore();
		}
		clear();
	}
	
	/**
	 * The same runnable is reused for every page, so run must read its page view before the next
	 * setPageView call.
	 */
	public void applyChilds(PageRunnable pr) {
		for (int i = 0; i < pages.size(); i++) {
			pr.setPageView(pages.get(i));
			pr.run();
		}
	}
	
	@Override
	public void finishRendering() {
		// With two pages, one addHq call with both pages having a virtual page of 0 or more makes
		// currentDrawing 2, and 2 >= 1 passes. With one page, 0 >= 0 passes even before any addHq
		// call.
		if (currentDrawing >= pages.size() - 1) {
			invalidate();
		}
	}

	@Override
	public void cleanRunningLinkList() {
		
	}
}
