/*
 * Holds a link's rectangle, which scale converts in place from page fractions to view pixels.
 */
package com.artifex.mupdfdemo;

import android.graphics.RectF;

/**
 * The rectangle of a link on its page: as built, a fraction (0..1) of the page's width and height;
 * after scale, in the page view's pixels.
 */
public class LinkInfo {
	public final RectF rect;

	public LinkInfo(float left, float top, float right, float bottom) {
		rect = new RectF(left, top, right, bottom);
	}

	/**
	 * Multiplies the horizontal edges by zoom and the vertical ones by factor: for a fractional
	 * rectangle, the page's drawn width and height in pixels.
	 */
	public void scale(float zoom, float factor) {
		// Scaling is in place, so calling scale twice multiplies twice; for example, a fraction of
		// 0.5 with zoom 800 becomes 400.
		rect.left *= zoom;
		rect.right *= zoom;
		rect.top *= factor;
		rect.bottom *= factor;
	}

	@Override
	public String toString() {
		return "LinkInfo" + rect.toShortString();
	}
}
