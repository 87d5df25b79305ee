/*
 * Puts a page's full-screen view over the container when the web view asks for it, and takes it
 * off again when the page leaves full screen. customView holds the one view on show, so a second
 * request while it is up is refused through its callback.
 */
package team.vc.liberoedicola;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.RelativeLayout;

/**
 * The chrome client of the multimedia screen's web view: a page's full-screen view (an HTML5
 * video) is shown over the screen's container until the page leaves full screen.
 */
public class MyChromeClient extends WebChromeClient {
	private final RelativeLayout container;
	private View customView = null;

	/**
	 * @param activity the screen that holds the container
	 */
	public MyChromeClient(Activity activity, RelativeLayout container) {
		this.container = container;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// Only one full-screen view is shown at a time: the new view's callback is told at once
		// that it is hidden, so the page goes back to its inline view.
		if (customView != null) {
			callback.onCustomViewHidden();
			return;
		}
		customView = view;
		view.setBackgroundColor(Color.BLACK);
		container.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onHideCustomView() {
		if (customView != null)
			container.removeView(customView);
		customView = null;
	}
}
