package stubserver;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import team.vc.liberoedicola.GarleNoAndroidActivity;

/**
 * The app's host here: starts the launcher under Robolectric against the stubs/ server, lets the
 * main looper run while the app's threads work, and reads what the screen shows.
 */
public class AppHost {

	/** Starts the stubs/ server, then the launcher activity. */
	public static ActivityController<GarleNoAndroidActivity> launch() {
		StubServer.start();
		return open();
	}

	/** Starts the launcher activity the way the launcher icon does. */
	public static ActivityController<GarleNoAndroidActivity> open() {
		// A device has an ANDROID_ID; Robolectric's has none until it is set.
		android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, "5a1e0b1c2d3e4f50");
		return Robolectric.buildActivity(GarleNoAndroidActivity.class).setup();
	}

	/**
	 * How long the screen must stay unchanged to count as settled: clearly longer than the pauses of the
	 * app's loading, such as the splash's while the configuration sync fetches its images.
	 */
	private static final long QUIET_MILLIS = 5000;

	/** Runs the main looper until what the screen shows has not changed for QUIET_MILLIS (at most the given seconds). */
	public static void settle(final Activity activity, int seconds) {
		final String[] last = {null};
		final long[] stableSince = {0};
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String now = describe(activity.getWindow().getDecorView());
				if (!now.equals(last[0])) {
					last[0] = now;
					stableSince[0] = System.currentTimeMillis();
				}
				return System.currentTimeMillis() - stableSince[0] > QUIET_MILLIS;
			}
		}, seconds);
	}

	/** Runs the main looper until the condition holds, for at most the given seconds; tells whether it held. */
	public static boolean waitFor(Callable<Boolean> condition, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		try {
			while (System.currentTimeMillis() < end) {
				Shadows.shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) return true;
				Thread.sleep(50);
			}
			return condition.call();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** As waitFor, with the main looper's clock moving meanwhile, so that delayed work runs too. */
	public static boolean waitWithClock(final Callable<Boolean> condition, int seconds) {
		return waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
				return condition.call();
			}
		}, seconds);
	}

	/** The first TextView under v that shows the text, or null. */
	public static View findText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = findText(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The first view of that type in the tree under v, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return (T) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The texts of the visible TextViews under the view, one a line. */
	public static String texts(View v) {
		StringBuilder out = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
		return out.toString();
	}

	private static String describe(View v) {
		StringBuilder out = new StringBuilder(v.getClass().getName()).append(v.getVisibility());
		if (v instanceof TextView) out.append(((TextView) v).getText());
		if (v instanceof android.widget.ProgressBar) out.append(((android.widget.ProgressBar) v).getProgress());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append('[').append(describe(((ViewGroup) v).getChildAt(i))).append(']');
		return out.toString();
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
