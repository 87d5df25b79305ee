/*
 * Keeps the live tweens in a locked list. update takes a snapshot of the list and the elapsed
 * milliseconds under the lock, advances each tween in the snapshot outside it, then removes the
 * finished ones under the lock again.
 */
package aurelienribon.tweenengine;

import java.util.ArrayList;

/**
 * Runs tweens until they finish. update() measures the time since its previous call itself. Tweens may be
 * added from any thread while another thread calls update(); tweens are updated outside the lock, so their
 * callbacks may add tweens.
 */
public class TweenManager {
	private final ArrayList<Tween> tweens = new ArrayList<Tween>();
	private long lastTime = now();

	private static long now() { return System.nanoTime() / 1000000; }

	public synchronized void add(Tween t) {
		// Time spent idle does not count for a tween added to an empty manager.
		if (tweens.isEmpty()) lastTime = now();
		tweens.add(t);
	}

	public synchronized void add(TweenGroup g) {
		for (int i = 0; i < g.tweens.size(); i++) add(g.tweens.get(i));
	}

	public synchronized int getTweenCount() { return tweens.size(); }

	/** Advances every tween by the time since the previous update and drops the finished ones. */
	public void update() {
		ArrayList<Tween> running;
		int delta;
		synchronized (this) {
			long now = now();
			// Every tween gets the same delta; tweens added after the snapshot wait for the next
			// update.
			delta = (int) (now - lastTime);
			lastTime = now;
			running = new ArrayList<Tween>(tweens);
		}
		for (int i = 0; i < running.size(); i++) running.get(i).update(delta);
		synchronized (this) {
			// Only tweens in the snapshot are checked, so a tween added during this update stays
			// in the list until a later pass.
			for (int i = 0; i < running.size(); i++) if (running.get(i).isFinished()) tweens.remove(running.get(i));
		}
	}
}
