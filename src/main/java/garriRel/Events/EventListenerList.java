/*
 * Each change builds a new array and swaps it in, so an array that getListenerList returned
 * earlier never changes under a caller who is iterating it.
 */
package garriRel.Events;

import java.util.ArrayList;
import java.util.List;

/**
 * A thread-safe list of typed listeners. getListenerList returns a snapshot that alternates
 * the listener class and the listener: [Class, listener, Class, listener, ...].
 */
public class EventListenerList {
	private Object[] listeners = new Object[0];

	/**
	 * A null listener is ignored; the same pair added twice is stored twice.
	 */
	public synchronized <T> void add(Class<T> t, T l) {
		if (l == null) return;
		List<Object> copy = new ArrayList<Object>(java.util.Arrays.asList(listeners));
		copy.add(t);
		copy.add(l);
		listeners = copy.toArray();
	}

	public synchronized <T> void remove(Class<T> t, T l) {
		// Walks the pairs from the end, so when pairs are duplicated only the latest one added is
		// removed; the class must be the same object and the listener must be equal.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == t && listeners[i + 1].equals(l)) {
				List<Object> copy = new ArrayList<Object>(java.util.Arrays.asList(listeners));
				// The listener at i + 1 is removed before the class at i, so that i still points
				// at the class.
				copy.remove(i + 1);
				copy.remove(i);
				listeners = copy.toArray();
				return;
			}
		}
	}

	public synchronized Object[] getListenerList() {
		return listeners;
	}

	public synchronized void clear() {
		listeners = new Object[0];
	}
}
