package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * The page views of one or more one-page PDF files (one core each), in order: view i shows page 0
 * of core i. A null core (a file that did not open) gives a page view that stays blank.
 */
public class SingleDrawAdapter extends BaseAdapter {
	private final MuPDFCore[] mCores;
	private final Context mContext;
	private final SparseArray<PointF> mPageSizes = new SparseArray<>();
	/**
	 * Static, so every adapter shares this bitmap and releaseBitmaps recycles it for all. Nulling
	 * it stops a second recycle.
	 */
	private static Bitmap mSharedHqBm;

	public void releaseBitmaps() {
		if (mSharedHqBm != null)  mSharedHqBm.recycle();
		mSharedHqBm = null;
	}

	public SingleDrawAdapter(Context c, MuPDFCore... cores) {
		mContext = c;
		mCores = cores;
	}

	@Override
	public int getCount() {
		return mCores.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView,  final ViewGroup parent) {

		// A new view is built on every call and convertView is ignored. Its size is the parent's
		// current size, which is 0 before layout.
		final MuPDFCore core = mCores[position];
		final MuPDFPageView pageView =
				new MuPDFPageView(mContext, null, core, new Point(parent.getWidth(), parent.getHeight()), mSharedHqBm);
		pageView.blank(0);
		if (core == null)
			return pageView;

		// The page size is read off the UI thread. onPostExecute runs on the UI thread, where the
		// view may be touched.
		new AsyncTask<Void, Void, PointF>() {
			protected PointF doInBackground(Void... v) {
				return core.getPageSize(0);
			}
			protected void onPostExecute(PointF result) {
				super.onPostExecute(result);
				mPageSizes.put(position, result);
				pageView.setPage(0, result);
			}
		}.execute();
		return pageView;
	}
}
