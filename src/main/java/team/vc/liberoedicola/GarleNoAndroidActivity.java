/*
 * onCreate builds the splash, gives its progress views to the VersioningCenter singleton,
 * registers for the end of the update and starts it. The end arrives through onUpdateFailed or
 * onUpdateSucceeded, which switch to the UI thread before touching any view. A success replaces
 * the splash with the main layout, once only; a failure leaves the splash up with a message. The
 * static instance lets other screens find the launcher and give the current-activity role back to
 * it, and onDestroy undoes both the registration and that role.
 */
package team.vc.liberoedicola;

import Configs.ConfigsWithDefaults;
import GarleNo.VNPDatabaseCenter;
import GarleNo.VNPHelper;
import GUI.NavigationBar;
import Networking.VersioningCenter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import garriRel.Events.Listeners.UpdateEndedListener;
import garriRel.Events.UpdateFailedEvent;
import garriRel.Events.UpdateSucceededEvent;
import garriRel.Helper.UniversalGetter;
import garriRel.Utils.IDUtils;
import garriRel.Utils.RGBColor;
import garriRel.Utils.UnitUtils;

import team.vc.liberoedicola.GUI.DoubleProgress;

/**
 * The launcher: shows the splash with the sync's progress while VersioningCenter brings the
 * configuration up to date, then hands on to the main screen (the tab bar of the conf's tabs
 * under the open tab), or tells the user when the app cannot start.
 */
public class GarleNoAndroidActivity extends Activity implements UpdateEndedListener {
	/**
	 * Set in onCreate and cleared in onDestroy only while it is still this activity, so
	 * BaseActivity and MuPdfActivity see null once the launcher is gone.
	 */
	private static GarleNoAndroidActivity instance = null;

	private LinearLayout splash;
	private DoubleProgress progressBar;
	private ProgressBar progressLoading;
	private TextView labelLoading;
	/**
	 * Stays null until the update succeeds; onUpdateSucceeded relies on this to build the main
	 * screen only once.
	 */
	private NavigationBar navigationBar = null;

	public static GarleNoAndroidActivity getInstance() {
		return instance;
	}

	/**
	 * @return the main tab bar, or null while the splash shows
	 */
	public NavigationBar getNavigationBar() {
		return navigationBar;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		UniversalGetter.setInstancer(this);

		splash = new LinearLayout(this);
		splash.setOrientation(LinearLayout.VERTICAL);
		splash.setGravity(Gravity.CENTER);
		// The splash colour comes from a stored setting, which is cast to RGBColor.
		splash.setBackgroundColor(((RGBColor) VNPDatabaseCenter.getInstance().getSetting(ConfigsWithDefaults.BGSPLASHSCREEN)).getColor());
		TextView name = new TextView(this);
		name.setText(R.string.app_name);
		name.setTextColor(Color.WHITE);
		name.setTextSize(28);
		name.setGravity(Gravity.CENTER);
		splash.addView(name);
		progressBar = new DoubleProgress(this);
		splash.addView(progressBar, new LinearLayout.LayoutParams(UnitUtils.dpToPX(240), UnitUtils.dpToPX(20)));
		progressLoading = new ProgressBar(this);
		progressLoading.setVisibility(View.INVISIBLE);
		splash.addView(progressLoading);
		labelLoading = new TextView(this);
		labelLoading.setTextColor(Color.WHITE);
		labelLoading.setGravity(Gravity.CENTER);
		splash.addView(labelLoading);
		setContentView(splash);

		// The bar starts indeterminate; from here on VersioningCenter holds it and the two loading
		// views.
		progressBar.setIndeterminate(true);
		VersioningCenter updater = VersioningCenter.getInstance();
		updater.setProgressBar(progressBar);
		updater.setProgressLoading(progressLoading);
		updater.setLabaelLoading(labelLoading);
		// The listener is added before startUpdate, so an update that ends straight away still
		// reaches this screen.
		updater.addUpdateEndedListener(this);
		updater.startUpdate();
	}

	@Override
	protected void onDestroy() {
		// Removed so that an update ending after this screen is gone does not call into it.
		VersioningCenter.getInstance().removeUpdateEndedListener(this);
		// The bar is unloaded only when it exists and a tab is open.
		if (navigationBar != null && navigationBar.getActiveTab() != null)
			navigationBar.unload();
		// A newer launcher may already have replaced instance; in that case the role stays with
		// it.
		if (instance == this) {
			instance = null;
			UniversalGetter.setInstancer(null);
			UniversalGetter.setContext(getApplicationContext());
		}
		super.onDestroy();
	}

	@Override
	public void onUpdateFailed(UpdateFailedEvent e) {
		// Update events may arrive off the UI thread; runOnUiThread runs the code at once when
		// they do not.
		runOnUiThread(new Runnable() {
			public void run() {
				progressBar.setVisibility(View.GONE);
				progressLoading.setVisibility(View.GONE);
				// The stored strNoConnection text is shown, or the English default when it is
				// missing.
				labelLoading.setText(VNPDatabaseCenter.getInstance().getSetting("strNoConnection", "Connection not available!").toString());
				VNPHelper.noConnection();
			}
		});
	}

	@Override
	public void onUpdateSucceeded(UpdateSucceededEvent e) {
		runOnUiThread(new Runnable() {
			public void run() {
				progressBar.setVisibility(View.GONE);
				progressLoading.setVisibility(View.GONE);
				// Skips a second success and also an activity that is finishing.
				if (navigationBar == null && !isFinishing())
					showMainScreen();
			}
		});
	}

	/**
	 * Replaces the splash with the tab bar at the bottom and the tabs' space above it; the bar
	 * opens the first tab once laid out.
	 */
	private void showMainScreen() {
		RelativeLayout main = new RelativeLayout(this);
		RelativeLayout swapper = new RelativeLayout(this);
		navigationBar = new NavigationBar(this, swapper);
		// A generated id, which the ABOVE rule below needs.
		navigationBar.setId(IDUtils.getNewID());
		// The bar is 56 dp tall across the bottom; the swapper fills the height above it.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, UnitUtils.dpToPX(56));
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		main.addView(navigationBar, params);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ABOVE, navigationBar.getId());
		main.addView(swapper, params);
		setContentView(main);
	}
}
