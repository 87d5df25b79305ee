package aurelienribon.tweenengine;

import java.util.ArrayList;

/**
 * The group is a generic container that you can use to do
 * your tween recipes.
 *
 */
public class TweenGroup {
	final ArrayList<Tween> tweens = new ArrayList<Tween>(10);

	/**
	 * Replaces any previously packed tweens. The argument order is the order that sequence()
	 * chains them in.
	 */
	public TweenGroup pack(Tween... tweens) {
		this.tweens.clear();
		for (int i = 0; i < tweens.length; i++) this.tweens.add(tweens[i]);
		return this;
	}

	/**
	 * Make the tweens play in sequence. The startDelay of
	 * the first tween is used as the whole start delay of
	 * the group.
	 *
	 * Note that sequencing a repeating tween makes no sense.
	 */
	public TweenGroup sequence() {
		// Starts at index 1 so the first tween keeps its own delay as the group's start delay.
		// Going in ascending order means prev's delay is already updated. Example: first delay
		// 100, duration 500; second duration 300 gets 600; third gets 900.
		for (int i=1; i<tweens.size(); i++) {
			Tween ti = tweens.get(i);
			Tween prev =tweens.get(i-1);
			ti.delay(prev.getDuration() + prev.getDelay());
		}
		return this;
	}

	/**
	 * Start the tweens
	 */
	public TweenGroup start() {
		int sz = tweens.size();
		for (int i=0; i<sz; i++) {
			tweens.get(i).start();
		}
		return this;
	}

	/**
	 * Delay all tweens by the same amount
	 */
	public TweenGroup delay(int d) {
		int sz = tweens.size();
		for (int i=0; i<sz; i++) {
			tweens.get(i).delay(d);
		}
		return this;
	}

	/**
	 * Make the group as a whole repeat. You must be
	 * mindful about what will actually repeat because
	 * in the case of parallel tweens, people might
	 * expect only the ones with a repetition to repeat.
	 */
	public TweenGroup repeat(int times, int delayMillis) {
		// Each tween's repeat delay pads it out to the group's longest end time, so all tweens
		// restart together. Example: group end 1000, delayMillis 200, tween delay 100 and duration
		// 500 gives a repeat delay of 600.
		int duration = computeDuration();
		int sz = tweens.size();
		for (int i=0; i<sz; i++) {
			Tween t = tweens.get(i);
			t.repeat(times, duration + delayMillis - (t.getDuration() + t.getDelay()));
		}
		return this;
	}

	/**
	 * Latest delay plus duration among the tweens, or 0 for an empty group.
	 */
	private int computeDuration() {
		int retval = 0;
		int sz = tweens.size();
		for (int i=0; i<sz; i++) {
			Tween t = tweens.get(i);
			retval = Math.max(retval, t.getDelay() + t.getDuration());
		}
		return retval;
	}
}
