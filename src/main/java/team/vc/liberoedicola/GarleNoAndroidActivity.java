package team.vc.liberoedicola;

import Configs.ConfigsWithDefaults;
import GarleNo.VNPDatabaseCenter;
import GarleNo.VNPHelper;
import Networking.VersioningCenter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import garriRel.Events.Listeners.UpdateEndedListener;
import garriRel.Events.UpdateFailedEvent;
import garriRel.Events.UpdateSucceededEvent;
import garriRel.Helper.UniversalGetter;
import garriRel.Utils.RGBColor;
import garriRel.Utils.UnitUtils;

import team.vc.liberoedicola.GUI.DoubleProgress;

/**
 * The launcher: shows the splash with the sync's progress while VersioningCenter brings the
 * configuration up to date, then hands on to the main screen, or tells the user when the app
 * cannot start.
 */
public class GarleNoAndroidActivity extends Activity implements UpdateEndedListener {
	private static GarleNoAndroidActivity instance = null;

	private LinearLayout splash;
	private DoubleProgress progressBar;
	private ProgressBar progressLoading;
	private TextView labelLoading;

	public static GarleNoAndroidActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		UniversalGetter.setInstancer(this);

		splash = new LinearLayout(this);
		splash.setOrientation(LinearLayout.VERTICAL);
		splash.setGravity(Gravity.CENTER);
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

		progressBar.setIndeterminate(true);
		VersioningCenter updater = VersioningCenter.getInstance();
		updater.setProgressBar(progressBar);
		updater.setProgressLoading(progressLoading);
		updater.setLabaelLoading(labelLoading);
		updater.addUpdateEndedListener(this);
		updater.startUpdate();
	}

	@Override
	protected void onDestroy() {
		VersioningCenter.getInstance().removeUpdateEndedListener(this);
		if (instance == this) {
			instance = null;
			UniversalGetter.setInstancer(null);
			UniversalGetter.setContext(getApplicationContext());
		}
		super.onDestroy();
	}

	@Override
	public void onUpdateFailed(UpdateFailedEvent e) {
		runOnUiThread(new Runnable() {
			public void run() {
				progressBar.setVisibility(View.GONE);
				progressLoading.setVisibility(View.GONE);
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
			}
		});
	}
}
