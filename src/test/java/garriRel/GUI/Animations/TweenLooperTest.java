/*
 * Checks that TweenLooper runs the tweens and tween groups added to it through to the end without
 * the test driving them. The test reads the looper's private TweenManager by reflection and polls
 * it until it holds no tweens, for at most 250 × 20 ms (about five seconds). It then checks the
 * number of end callbacks and each target's final value.
 */
package garriRel.GUI.Animations;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenGroup;
import aurelienribon.tweenengine.TweenManager;

@RunWith(RobolectricTestRunner.class)
public class TweenLooperTest {
	/**
	 * Holds the single value the tweens write; it is volatile because the test thread reads it
	 * while the looper writes it.
	 */
	static class Box implements Tween.Tweenable {
		volatile float[] v = {0};
		public float[] getTweenValues() { return v; }
		public void setTweenValues(float[] values) { v = values; }
	}

	@Test
	public void runsTweensAndGroupsToTheEnd() throws Exception {
		final AtomicInteger ends = new AtomicInteger();
		Tween.Callback count = new Tween.Callback() {
			public void onPlayEnded(Tween tween) { ends.incrementAndGet(); }
		};
		Box single = new Box(), grouped = new Box();
		TweenLooper looper = TweenLooper.getInstance();
		// 3 plays of the single tween, 2 plays of each of the 2 sequenced tweens: 7 ends in all.
		looper.addT(new Tween(single, 100, 5).delay(30).repeat(2, 20).setCallback(count));
		looper.addG(new TweenGroup().pack(new Tween(grouped, 100, 10).setCallback(count),
				new Tween(grouped, 100, 20).setCallback(count)).sequence().delay(50).repeat(1, 50));

		Field f = TweenLooper.class.getDeclaredField("manager");
		f.setAccessible(true);
		TweenManager manager = (TweenManager) f.get(looper);
		for (int i = 0; i < 250 && manager.getTweenCount() > 0; i++) Thread.sleep(20);

		assertEquals(0, manager.getTweenCount());
		assertEquals(7, ends.get());
		// The last writer decides each value: the single tween leaves 5, and in the group,
		// sequence() runs the second tween last, so it leaves 20.
		assertEquals(5f, single.v[0], 0f);
		assertEquals(20f, grouped.v[0], 0f);
	}
}
