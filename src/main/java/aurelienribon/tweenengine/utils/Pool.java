/*
 * Recycles objects: get hands back the most recently freed one, or asks getNew for a fresh one
 * when none is kept.
 */
package aurelienribon.tweenengine.utils;

import java.util.ArrayList;

public abstract class Pool<T> {
	private final ArrayList<T> objects;

	public Pool(int size) {
		objects = new ArrayList<T>(size);
	}

	protected abstract T getNew();

	public T get() {
		return objects.isEmpty() ? getNew() : objects.remove(objects.size()-1);
	}
	/**
	 * Freeing an object already held is ignored, so it is kept once.
	 */
	public void free(T object) { if (!objects.contains(object)) objects.add(object); };
	public void clear() { objects.clear(); }
	public int size() {return objects.size();}
}
