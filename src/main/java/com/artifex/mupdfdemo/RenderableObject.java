/*
 * Lets the reader treat a single page and a layout of pages the same way when rendering and
 * releasing them.
 */
package com.artifex.mupdfdemo;

/**
 * Something the reader renders: one page view or the layout of the pages shown together. Page
 * views call finishRendering on their container once they have drawn.
 */
public interface RenderableObject {
	public void addHq(boolean update);

	public void removeHq();

	public void releaseResources();

	public void finishRendering();

	public void cleanRunningLinkList();
}
