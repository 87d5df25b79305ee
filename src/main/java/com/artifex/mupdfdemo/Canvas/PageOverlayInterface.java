/*
 * Turns an overlay parameter into its class name, data and link rectangle.
 */
package com.artifex.mupdfdemo.Canvas;

import com.artifex.mupdfdemo.LinkInfo;

public interface PageOverlayInterface {
	public Object parseData(Object obj);
	public LinkInfo parseRect(Object obj);
	public String getClassName(Object obj);
	public boolean hasScale();
}
