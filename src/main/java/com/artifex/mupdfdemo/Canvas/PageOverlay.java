/*
 * A view laid over a region of a PDF page. A static PageOverlayInterface, set once through
 * setPageOverlayInterface, turns an opaque parameter into a class name, the overlay's data and its
 * LinkInfo rectangle. getCanvas builds the named class through its (Context, Activity, Object)
 * constructor, so the interface must be set before any overlay is made. Subclasses fill in the
 * empty hooks.
 */
package com.artifex.mupdfdemo.Canvas;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.artifex.mupdfdemo.LinkInfo;

public class PageOverlay extends RelativeLayout {
	private static PageOverlayInterface pageOverlayInterface;

	protected Activity pdfActivity;
	protected LinkInfo linkInfo;
	protected Object data;
	private boolean scaled = false;

	public PageOverlay(Context context, Activity pdfActivity, Object param) {
		super(context);
		this.pdfActivity = pdfActivity;
		this.data = pageOverlayInterface.parseData(param);
		this.linkInfo = pageOverlayInterface.parseRect(param);
		// loadData runs before a subclass's own field initializers and constructor body, so an
		// override sees only the fields set above.
		loadData();
	}

	/**
	 * Returns null when no interface is set, when the class cannot be loaded or built, or when it
	 * is not a PageOverlay; such exceptions are printed, not thrown.
	 */
	public static PageOverlay getCanvas(Context context, Activity pdfActivity, Object param) {
		PageOverlay c = null;

		try {
			if (pageOverlayInterface != null) {
				String cn = pageOverlayInterface.getClassName(param);
				Class<?> canvasClass = Class.forName(cn);

				Object instance = canvasClass.getConstructor(Context.class, Activity.class, Object.class).newInstance(context, pdfActivity, param);
				if (instance instanceof PageOverlay) {
					c = (PageOverlay) instance;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}

	public static void setPageOverlayInterface(PageOverlayInterface pageOverlayInterface) {
		PageOverlay.pageOverlayInterface = pageOverlayInterface;
	}

	public static PageOverlayInterface getPageOverlayInterface() {
		return pageOverlayInterface;
	}

	public void loadData() {

	}

	public void onClick() {

	}

	public void onForceView() {

	}

	public void scale(float factor) {

	}

	public boolean mustHide() {
		return true;
	}

	public void onHide() {

	}

	public void onShow() {

	}
	
	public void reload() {
		//A possible overridable
	}

	public LinkInfo getLinkInfo() {
		return linkInfo;
	}

	public Object getData() {
		return data;
	}

	public boolean isScaled() {
		return scaled;
	}

	/**
	 * Scales linkInfo at most once per overlay; scaled is set before the interface check, so later
	 * calls do nothing even when hasScale was false.
	 */
	public void rescale(float zoom, float factor) {
		if (!isScaled()) {
			scaled = true;
			if (pageOverlayInterface != null && pageOverlayInterface.hasScale()) {
				linkInfo.scale(zoom, factor);
			}
		}
	}

	/**
	 * Compares the point against the view's on-screen bounds, edges included; with left 100 and
	 * width 50, x from 100 through 150 counts.
	 */
	public boolean contains(int x, int y) {
		boolean contained = false;
		int[] xy = new int[2];
		this.getLocationOnScreen(xy);
		int left = xy[0];
		int top = xy[1];
		int right = left + this.getWidth();
		int bottom = top + this.getHeight();
		if (left <= x && right >= x && top <= y && bottom >= y) {
			contained = true;
		}
		return contained;
	}
	
	public void release() {
		removeAllViews();
		pdfActivity = null;
	}
}
