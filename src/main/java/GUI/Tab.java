package GUI;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * A page of the main tab bar. Its content is built by init(), which subclasses call once they are
 * ready, not by the constructors.
 */
public class Tab extends RelativeLayout {

	public Tab(Context context) {
		super(context);
	}
}
