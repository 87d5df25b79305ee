/*
 * A Runnable that receives its page view through setPageView before run uses it.
 */
package com.artifex.mupdfdemo;

/**
 * Work to run on each page view of a PageLayout (PageLayout.applyChilds sets the page, then runs
 * it).
 */
public abstract class PageRunnable implements Runnable {
	protected MuPDFPageView pageView;

	public void setPageView(MuPDFPageView pageView) {
		this.pageView = pageView;
	}
}
