package com.artifex.mupdfdemo;

import BrilaRen.PageLink;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's pager items over an edition's page files (one-page PDFs, in page order): one page
 * an item, or two side by side in landscape. Each page gets the overlays of its links; the context
 * is the reader activity that hosts them.
 */
public class PageViewAdapter extends PagerAdapter {

	static Bitmap mSharedHqBm;
	ArrayList<ViewGroup> views;
	Context ctx;
	LayoutInflater inflater;
	private final String[] files;
	private final List<List<PageLink>> links;
	private final int pagesPerItem;
	private final SparseArray<MuPDFReaderView> items = new SparseArray<MuPDFReaderView>();

	/**
	 * @param files the page files' paths
	 * @param links each page's links, in the same order
	 */
	public PageViewAdapter(Context ctx, String[] files, List<List<PageLink>> links) {
		this.ctx = ctx;
		this.files = files;
		this.links = links;
		pagesPerItem = ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
	}

	/**
	 * Returns null on any Exception or OutOfMemoryError, so the core handed onward can be null.
	 */
	private MuPDFCore openFile(String filename) {
		System.out.println("Trying to open " + filename);
		try {
			MuPDFCore core = new MuPDFCore(ctx, filename);
			OutlineActivityData.set(null);
			return core;
		} catch (Exception e) {
			System.out.println(e);
			return null;
		} catch (java.lang.OutOfMemoryError e) {
			// out of memory is not an Exception, so we catch it separately.
			System.out.println(e);
			return null;
		}
	}
	
	/**
	 * Opens the item's page files and builds its reader view, whose pages know their index in
	 * the edition and their links.
	 */
	public View createPdfView(ViewGroup container, int position){
		int first = position * pagesPerItem;
		MuPDFCore[] cores = new MuPDFCore[Math.min(pagesPerItem, files.length - first)];
		for (int k = 0; k < cores.length; k++)
			cores[k] = openFile(files[first + k]);
		MuPDFReaderView docView = new MuPDFReaderView(ctx);
        docView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        docView.setAdapter(new SingleDrawAdapter(ctx, cores));
        docView.setDisplayedViewIndex(0);
		for (int k = 0; k < cores.length; k++) {
			docView.getPage(k).setVirtualPage(first + k);
			docView.getPage(k).setLinks(links.get(first + k), (Activity) ctx);
		}
        return docView;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = createPdfView(container, position);
		// These RelativeLayout params replace the ones set in createPdfView.
		v.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(v);
		items.put(position, (MuPDFReaderView) v);
		return v;
	}

	public PdfViewPager containerPager;

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Log.d("PDF", "Destroy view");
		items.remove(position);
		container.removeView((View) object);
		((RenderableObject) object).releaseResources();
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		setShownItem(position);
	}

	/**
	 * The pages of the item at position show their overlays; the others' overlays hide.
	 */
	public void setShownItem(int position) {
		for (int i = 0; i < items.size(); i++) {
			final boolean shown = items.keyAt(i) == position;
			items.valueAt(i).applyChilds(new PageRunnable() {
				public void run() {
					pageView.setShown(shown);
				}
			});
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity check, since instantiateItem returns the view itself as the key.
		return view == object;
	}

	@Override
	public int getCount() {
		return (files.length + pagesPerItem - 1) / pagesPerItem;
	}

	/**
	 * @return the item's reader view while the pager holds it, else null
	 */
	public MuPDFReaderView getItemView(int position) {
		return items.get(position);
	}

	public int getItemOfPage(int pageIndex) {
		return pageIndex / pagesPerItem;
	}

	public int getFirstPageOfItem(int position) {
		return position * pagesPerItem;
	}

	public void release() {
	}
}
