package GUI;

import android.content.Context;

/**
 * A tab that shows a web page of the publisher's server.
 */
public class WebViewTab extends Tab {
	protected final String ID;

	public WebViewTab(Context context, String ID) {
		super(context);
		this.ID = ID;
	}
}
