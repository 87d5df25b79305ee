/*
 * Interpolates a target's floats to fixed end values, starting from values captured at the tween's
 * first update past the delay. update adds each delta to elapsed and loops, so one large delta can
 * finish several plays and fire the callback for each.
 */
package aurelienribon.tweenengine;

/**
 * Moves a target's float values linearly to end values over a duration (milliseconds), after a start delay,
 * and plays again a number of times after a repeat delay. Each repeat waits the start delay again, so a
 * repeated TweenGroup keeps its sequence. TweenManager drives it; the callback fires at the end of each play.
 */
public class Tween {
	/** What a tween animates. */
	public interface Tweenable {
		float[] getTweenValues();
		void setTweenValues(float[] values);
	}

	/** Told at the end of each play. */
	public interface Callback {
		void onPlayEnded(Tween tween);
	}

	private final Tweenable target;
	private final int duration;
	private final float[] endValues;
	private float[] startValues;
	private int delay, repeatCount, repeatDelay;
	private Callback callback;
	/**
	 * playStart is the point in elapsed time where the current play's delay begins; plays counts
	 * completed plays.
	 */
	private int elapsed, playStart, plays;
	private boolean finished;

	public Tween(Tweenable target, int durationMillis, float... endValues) {
		this.target = target;
		this.duration = durationMillis;
		this.endValues = endValues;
	}

	public int getDuration() { return duration; }
	public int getDelay() { return delay; }

	/** Adds d milliseconds to the start delay. */
	public Tween delay(int d) { delay += d; return this; }

	/** Plays the tween times more after the first play, waiting delayMillis (then the start delay) before each. */
	public Tween repeat(int times, int delayMillis) { repeatCount = times; repeatDelay = delayMillis; return this; }

	public Tween setCallback(Callback callback) { this.callback = callback; return this; }

	/** Rewinds the tween to its beginning; the start values are read again when it next plays. */
	public Tween start() {
		elapsed = playStart = plays = 0;
		startValues = null;
		finished = false;
		return this;
	}

	boolean isFinished() { return finished; }

	/** Advances the tween by delta milliseconds. */
	void update(int delta) {
		elapsed += delta;
		while (!finished) {
			// For example, with delay 100, duration 500 and elapsed 350 on the first play, t is
			// 250, so progress is 0.5.
			int t = elapsed - playStart - delay;
			if (t < 0) return;
			// Repeats reuse these values, so every play runs from the same start.
			if (startValues == null) startValues = target.getTweenValues().clone();
			if (t < duration) { apply((float) t / duration); return; }
			apply(1);
			if (callback != null) callback.onPlayEnded(this);
			// With repeatCount 2, the third play finishes the tween; otherwise the next play
			// starts after this play's delay, duration and repeat delay.
			if (plays++ >= repeatCount) finished = true;
			else playStart += delay + duration + repeatDelay;
		}
	}

	private void apply(float p) {
		float[] v = new float[endValues.length];
		// Only endValues.length values are written, so startValues needs at least that many.
		for (int i = 0; i < v.length; i++) v[i] = startValues[i] + (endValues[i] - startValues[i]) * p;
		target.setTweenValues(v);
	}
}
