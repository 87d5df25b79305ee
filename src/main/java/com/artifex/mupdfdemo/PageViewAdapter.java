package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;

public class PageViewAdapter extends PagerAdapter {

	static Bitmap mSharedHqBm;
	ArrayList<ViewGroup> views;
	Context ctx;
	LayoutInflater inflater;
	public PageViewAdapter(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Returns null on any Exception or OutOfMemoryError, so the core handed onward can be null.
	 */
	private MuPDFCore openFile(String filename) {
		int lastSlashPos = filename.lastIndexOf('/');
		String name = lastSlashPos == -1 ? filename : filename.substring(lastSlashPos + 1);
		String displayName = new String(name);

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
	 * Every call reopens the document and builds a fresh reader view. The container is not used
	 * here.
	 */
	public View createPdfView(ViewGroup container){
		File path = new File(ctx.getExternalFilesDir(null), "151111milano.1.pdf");
		// Going through a Uri and decoding its encoded path yields a plain file path string.
		Uri url = Uri.parse(path.getAbsolutePath());
		String filePath = Uri.decode(url.getEncodedPath());
		MuPDFCore mCore = openFile(filePath);
		MuPDFReaderView mDocView = new MuPDFReaderView(ctx);
        mDocView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mDocView.setAdapter(new SingleDrawAdapter(ctx, mCore));
        mDocView.setDisplayedViewIndex(0);
        return mDocView;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = null;
		v = createPdfView(container);
		// These RelativeLayout params replace the ones set in createPdfView.
		v.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(v);
		return v;
	}

	public PdfViewPager containerPager;

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Log.d("PDF", "Destroy view");
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity check, since instantiateItem returns the view itself as the key.
		return view == (View) object;
	}

	@Override
	public int getCount() {
		// Always five pages, each showing the same document.
		return 5;
	}

	public void release() {
	}
}
