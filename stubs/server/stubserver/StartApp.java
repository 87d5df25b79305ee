package stubserver;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import team.vc.liberoedicola.GarleNoAndroidActivity;

/**
 * The README's start command: runs the app's launcher in Robolectric with the stubs/ server up,
 * waits until the app settles, writes the screen to target/screen.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		GarleNoAndroidActivity activity = AppHost.launch().get();
		AppHost.settle(activity, Integer.getInteger("settle.seconds", 60));
		AppHost.screenshot(activity, new File("target/screen.png"));
		System.out.println("Screen (target/screen.png) shows:\n" + AppHost.texts(activity.getWindow().getDecorView()));
	}
}
