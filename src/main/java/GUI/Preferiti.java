package GUI;

import android.content.Context;

/**
 * The favourites tab. It shows nothing yet.
 */
public class Preferiti extends Tab {

	public Preferiti(Context context) {
		super(context, "Preferiti");
		init();
	}
}
