/*
 * A ViewPager with only the code constructor, so it is built in code rather than inflated from
 * XML.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.support.v4.view.ViewPager;

/**
 * The reader's horizontal pager: one item (a MuPDFReaderView) per page, or per pair of pages in
 * landscape.
 */
public class PdfViewPager extends ViewPager {
	public PdfViewPager(Context context) {
		super(context);
	}
}
