/*
 * Renders one page of the core into a bitmap fitted to the view with its aspect ratio kept, and
 * rebuilds the link overlays over that bitmap whenever the fitted size changes. setPage and
 * onSizeChanged both lead to render, which waits until both a page size and a non-zero view size
 * are known. setShown passes visibility on to the overlays, and overlays, bitmap and core are each
 * released by their own method.
 */
package com.artifex.mupdfdemo;

import BrilaRen.PageLink;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.artifex.mupdfdemo.Canvas.PageOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a PDF file: the page drawn by its MuPDFCore to fit the view, centred, with the page
 * overlays of its links laid over the page's rectangle. Its virtual page is the page's index in
 * the edition (-1 until set, or for an empty slot).
 */
public class MuPDFPageView extends RelativeLayout {
	private MuPDFCore core;
	private RenderableObject parent;
	private final ImageView image;
	private final RelativeLayout overlaysLayer;
	private final List<PageOverlay> overlays = new ArrayList<PageOverlay>();
	private List<PageLink> links = new ArrayList<PageLink>();
	private Activity activity;
	private Bitmap bitmap;
	private PointF size;
	private int page;
	private int virtualPage = -1;
	/**
	 * Size of the last bitmap drawn; render stops early when the fitted size is unchanged.
	 */
	private int renderedWidth, renderedHeight;
	/**
	 * Whether the page is on screen; overlays built while it is shown are shown at once.
	 */
	private boolean shown = false;

	/**
	 * @param filePickerSupport not used (null)
	 * @param parentSize not used: the page fits the size the view gets
	 * @param sharedHqBm not used: a zoomed patch is never drawn
	 */
	public MuPDFPageView(Context c, Object filePickerSupport, MuPDFCore core, Point parentSize, Bitmap sharedHqBm) {
		super(c);
		this.core = core;
		setBackgroundColor(Color.LTGRAY);
		image = new ImageView(c);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		// Both children start at 0x0 and get the page's size in render, centred, so the grey
		// background frames the page.
		addView(image, centred(0, 0));
		overlaysLayer = new RelativeLayout(c);
		addView(overlaysLayer, centred(0, 0));
	}

	private static LayoutParams centred(int w, int h) {
		LayoutParams lp = new LayoutParams(w, h);
		lp.addRule(CENTER_IN_PARENT);
		return lp;
	}

	public void setParentContainer(RenderableObject parent) {
		this.parent = parent;
	}

	public int getVirtualPage() {
		return virtualPage;
	}

	public void setVirtualPage(int virtualPage) {
		this.virtualPage = virtualPage;
	}

	/**
	 * The links whose overlays the page shows, built for the given (reader) activity.
	 */
	public void setLinks(List<PageLink> links, Activity activity) {
		// The overlays are built from these links only when render next draws a new bitmap.
		this.links = links;
		this.activity = activity;
	}

	/**
	 * @return the overlays now on the page
	 */
	public List<PageOverlay> getOverlays() {
		return overlays;
	}

	/**
	 * Shows the page's page of the core as empty until setPage gives its size.
	 */
	public void blank(int page) {
		this.page = page;
		// Without a size, render returns early, so the page stays empty until setPage.
		size = null;
		image.setImageBitmap(null);
	}

	/**
	 * Draws the page, of the given size in points, as soon as the view has its size.
	 */
	public void setPage(int page, PointF size) {
		this.page = page;
		this.size = size;
		// Forces a redraw even when the new page fits at the old size.
		renderedWidth = 0;
		render();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Posted: the layout pass that brought the size must end before the children change.
		post(new Runnable() {
			public void run() {
				render();
			}
		});
	}

	// Draws the page at the largest size that fits, then lays the overlays over it.
	private void render() {
		if (core == null || size == null || getWidth() == 0 || getHeight() == 0)
			return;
		// For example, a 600x800 point page in a 1200x1200 view gives min(2, 1.5) = 1.5, so the
		// bitmap is 900x1200.
		float scale = Math.min(getWidth() / size.x, getHeight() / size.y);
		// At least one pixel each way, since a bitmap cannot be created with a zero side.
		int w = Math.max(1, Math.round(size.x * scale)), h = Math.max(1, Math.round(size.y * scale));
		if (w == renderedWidth && h == renderedHeight)
			return;
		renderedWidth = w;
		renderedHeight = h;
		// The image lets go of the old bitmap before the bitmap is recycled.
		releaseBitmaps();
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		core.drawPage(bitmap, page, w, h, 0, 0, w, h);
		image.setImageBitmap(bitmap);
		image.setLayoutParams(centred(w, h));
		overlaysLayer.setLayoutParams(centred(w, h));
		releaseOverlays();
		for (PageLink link : links) {
			final PageOverlay o = PageOverlay.getCanvas(activity, activity, link);
			// Links for which getCanvas gives no overlay are skipped.
			if (o == null)
				continue;
			// rescale is given the bitmap's size; the resulting rect sets the overlay's size and
			// margins within the layer, which has the bitmap's size.
			o.rescale(w, h);
			RectF r = o.getLinkInfo().rect;
			LayoutParams lp = new LayoutParams(Math.round(r.width()), Math.round(r.height()));
			lp.leftMargin = Math.round(r.left);
			lp.topMargin = Math.round(r.top);
			overlaysLayer.addView(o, lp);
			o.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					o.onClick();
				}
			});
			overlays.add(o);
			if (shown)
				show(o);
		}
		if (parent != null)
			parent.finishRendering();
	}

	private static void show(PageOverlay o) {
		o.onShow();
		o.reload();
	}

	/**
	 * Tells the overlays whether the page is on screen: they show (and load) or hide.
	 */
	public void setShown(boolean shown) {
		// Only a change notifies the overlays, so repeated calls do not reload them.
		if (this.shown == shown)
			return;
		this.shown = shown;
		for (PageOverlay o : overlays) {
			if (shown)
				show(o);
			else
				o.onHide();
		}
	}

	/**
	 * Nothing to do: no zoomed patch is ever drawn.
	 */
	public void removeHq() {
	}

	/**
	 * Drops the overlays. It may be called more than once.
	 */
	public void releaseResources() {
		releaseOverlays();
	}

	/**
	 * Each overlay is hidden before it is released.
	 */
	private void releaseOverlays() {
		for (PageOverlay o : overlays) {
			o.onHide();
			o.release();
		}
		overlays.clear();
		overlaysLayer.removeAllViews();
	}

	public void releaseBitmaps() {
		image.setImageBitmap(null);
		if (bitmap != null)
			bitmap.recycle();
		bitmap = null;
	}

	public void releaseCore() {
		if (core != null)
			core.onDestroy();
		core = null;
	}
}
