/*
 * Attached to a VNPWebView through a GestureDetector; onFling decides whether a horizontal fling
 * belongs to the web page or to the reader.
 */
package GUI;

import android.view.GestureDetector;
import android.view.MotionEvent;

import team.vc.liberoedicola.MuPdfActivity;

/**
 * Reads the gestures on a page's web overlay: a mainly horizontal fling that the web page cannot
 * scroll any further turns the reader's page (leftwards to the next one); every touch still
 * reaches the web view.
 */
public class VNPWebviewGestureListener extends GestureDetector.SimpleOnGestureListener {
	private final VNPWebView webView;
	private final MuPdfActivity reader;

	public VNPWebviewGestureListener(VNPWebView webView, MuPdfActivity reader) {
		this.webView = webView;
		this.reader = reader;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A negative velocityX (moving left) gives direction 1 and a positive one gives -1;
		// velocityX = -800 with velocityY = 200 turns to the next page.
		int direction = velocityX < 0 ? 1 : -1;
		// Vertical or equal flings, and flings the page can still scroll, are left to the web
		// view.
		if (Math.abs(velocityX) <= Math.abs(velocityY) || webView.canScrollHorizontally(direction))
			return false;
		reader.turnPage(direction);
		return true;
	}
}
