/*
 * Keeps UniversalGetter's current activity pointing at the screen in front, and hands the role
 * back to the launcher, or to the application context, as screens close.
 */
package team.vc.liberoedicola;

import android.app.Activity;
import android.os.Bundle;

import garriRel.Helper.UniversalGetter;

/**
 * The base of the app's secondary screens: while one is on screen, UniversalGetter gives it as the
 * current activity; when it goes and no other screen took its place, the launcher is the current
 * one again.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UniversalGetter.setInstancer(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set again on resume, because another screen may have taken the role while this one was
		// behind it.
		UniversalGetter.setInstancer(this);
	}

	@Override
	protected void onDestroy() {
		// Only the screen that still holds the role gives it away; a newer screen keeps it.
		if (UniversalGetter.getActivity() == this) {
			UniversalGetter.setInstancer(GarleNoAndroidActivity.getInstance());
			// With no launcher the instancer becomes null, so the application context is kept as
			// the context instead.
			if (GarleNoAndroidActivity.getInstance() == null)
				UniversalGetter.setContext(getApplicationContext());
		}
		super.onDestroy();
	}
}
