/*
 * Keeps results of content requests in memory in three maps keyed by ContentRequest: two levels
 * that hold values strongly and one that holds them through SoftReference. A caller stores a value
 * with push under a cache state and reads it back with get, which counts as a retain. Each entry
 * tracks active requests, total requests and last access time, and release lowers the active
 * count. A daemon timer, a thread started by push and release(Object) all run cleanCache. When
 * used heap reaches 6 MB, it evicts inactive soft entries, recycling Bitmaps, until heap falls
 * below that.
 */
package garriRel.ContentCenter;

import android.graphics.Bitmap;

import garriRel.Utils.ArraysMod;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class CacheManager extends FilesystemManager {

	private static CacheManager instance;

	/**
	 * Field initializers run before this body, so the timer and task already exist here; the first
	 * cleaner run comes 30 s after construction and then every 30 s.
	 */
	protected CacheManager() {
		instance = this;
		cleanerTimer.schedule(cleaner, OBJECT_TIMEOUT, OBJECT_TIMEOUT);
	}

	// Permacache, gets never cleaned up by the cleaner
	private final Map<ContentRequest, CachedObjectWrapper<Object>> permacache_lv1 = Collections.synchronizedMap(new HashMap<ContentRequest, CachedObjectWrapper<Object>>());
	/**
	 * Entries here are dropped and their Bitmap recycled as soon as a release brings the active
	 * count to zero or below, unlike level 1, which release never empties.
	 */
	private final Map<ContentRequest, CachedObjectWrapper<Object>> permacache_lv2 = Collections.synchronizedMap(new HashMap<ContentRequest, CachedObjectWrapper<Object>>());
	/**
	 * Values are softly reachable, so the GC may clear them at any time; entries with cleared
	 * referents are pruned lazily by get, contains, removeAndFree(Object) and cleanCache.
	 */
	private final Map<ContentRequest, CachedObjectWrapper<SoftReference<Object>>> cache = Collections.synchronizedMap(new HashMap<ContentRequest, CachedObjectWrapper<SoftReference<Object>>>());

	// Cache cleaner thread
	private final long OBJECT_TIMEOUT = 30000;
	/**
	 * Measured against the whole JVM used heap (total minus free), not against the size of the
	 * cache: 6 × 1048576 = 6291456 bytes.
	 */
	private final long MAX_HEAP = 6 * 1048576; // 6MB
	/**
	 * A daemon thread, so a pending timer does not keep the process alive.
	 */
	private final Timer cleanerTimer = new Timer("CacheManager.Cleaner", true);
	/**
	 * Lets only one cleanCache pass run at a time; a call that finds a pass underway returns at
	 * once without cleaning.
	 */
	private AtomicBoolean cleaning = new AtomicBoolean();

	/**
	 * If no instance exists, it calls ContentCenter.getInstance() and then returns whatever the
	 * constructor stored in the static field.
	 */
	public static CacheManager getInstance() {
		if (instance == null) {
			ContentCenter.getInstance();
		}
		return instance;
	}

	/**
	 * One task object serves both the periodic timer and the threads that push starts, since the
	 * Thread calls run directly.
	 */
	private final TimerTask cleaner = new TimerTask() {
		@Override
		public void run() {
			cleanCache();
		}
	};

	private final Comparator<Map.Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>>> comparator = getComparator();

	/**
	 * Returns 1 (left sorts after right) if any condition of the first block holds, before the
	 * second block is tested. Example: left accessed at 100 with 2 total requests and right at 200
	 * with 5 gives 1, because left is older, even though left has fewer requests.
	 */
	private Comparator<Map.Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>>> getComparator() {

		return new Comparator<Map.Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>>>() {

			@Override
			public int compare(Map.Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>> lhs, Map.Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>> rhs) {

				CachedObjectWrapper<SoftReference<Object>> left = lhs.getValue();
				CachedObjectWrapper<SoftReference<Object>> right = rhs.getValue();

				if ((right.object.get() == null && left.object.get() != null) ||
						left.lastAccessTime < right.lastAccessTime ||
						left.totalRequests > right.totalRequests) {
					return 1;
				}

				if ((right.object.get() != null && left.object.get() == null) ||
						left.lastAccessTime > right.lastAccessTime ||
						left.totalRequests < right.totalRequests) {
					return -1;
				}

				return 0;

			}
		};
	}

	public void cleanCache() {

		if (cleaning.compareAndSet(false, true)) {
			try {
				// Used heap is read before deciding anything, so with usage below 6 MB the pass
				// ends without touching the cache.
				long usedHeap = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

				if (usedHeap >= MAX_HEAP) {

					// Sorting a copy lets the loop remove entries from the live map without
					// disturbing the iteration.
					List<Map.Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>>> entries = new ArrayList<>(cache.entrySet());
					ArraysMod.sort(entries, comparator);

					for (Map.Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>> entry : entries) {

						// Entries still held (active count above zero) with a live referent are
						// skipped, so a busy cache can stay above the limit.
						if (entry.getValue().isInactive()) {

							SoftReference<Object> ref = entry.getValue().object;
							tryToFreeBitmap(ref == null ? null : ref.get());

							cache.remove(entry.getKey());

							// Collection is requested after each eviction and heap is measured
							// again, so eviction stops as soon as usage drops below the limit.
							System.gc();

							usedHeap = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

							// free heap until used heap is okay again
							if (usedHeap < MAX_HEAP) {
								break;
							}
						}
					}

				}

			} finally {
				// Resetting the flag in finally keeps a thrown exception from blocking every later
				// pass.
				cleaning.set(false);
			}

		}
	}

	/**
	 * Only an object whose runtime class is exactly Bitmap is recycled; null and other types are
	 * left alone.
	 */
	private void tryToFreeBitmap(Object obj) {

		if (obj != null) {

			if (obj.getClass() == Bitmap.class) {
				((Bitmap) obj).recycle();
			}

		}

	}

	/**
	 * Finds the wrapper whose value matches rhs, either by the wrapper's own equals or, for soft
	 * entries, by comparing the live referent. Entries with cleared referents found on the way are
	 * removed, but only when no match ends the scan early.
	 */
	private <T> Object contains(Map<ContentRequest, CachedObjectWrapper<T>> map, Object rhs) {

		Set<Map.Entry<ContentRequest, CachedObjectWrapper<T>>> entries = map.entrySet();
		List<ContentRequest> requestsToBeRemoved = new ArrayList<>();

		for (Map.Entry<ContentRequest, CachedObjectWrapper<T>> entry : new ArrayList<>(entries)) {

			// For soft entries the stored object is a SoftReference, so this test does not match a
			// plain value and the referent check below does.
			if (entry.getValue().equals(rhs)) {
				return entry.getValue();
			} else if (entry.getValue().object != null && entry.getValue().object.getClass() == SoftReference.class) {

				Object refValue = ((SoftReference<?>) entry.getValue().object).get();

				if (refValue != null) {

					if (refValue.equals(rhs)) {
						return entry.getValue();
					}

				} else {
					requestsToBeRemoved.add(entry.getKey());
				}

			}

		}

		for (ContentRequest request : requestsToBeRemoved) {
			map.remove(request);
		}

		return null;
	}

	/**
	 * This will remove the ContentRequest from the Cache and free any objects in it
	 * 
	 * @param request
	 *            The ContentRequest to free
	 */
	public void removeAndFree(ContentRequest request) {

		if (permacache_lv1.containsKey(request)) {
			CachedObjectWrapper<Object> wrapper = permacache_lv1.get(request);
			tryToFreeBitmap(wrapper.object);
			// Nulling the object makes any other holder of this wrapper see it as inactive.
			wrapper.object = null;
			permacache_lv1.remove(request);
		}

		if (permacache_lv2.containsKey(request)) {
			CachedObjectWrapper<Object> wrapper = permacache_lv2.get(request);
			tryToFreeBitmap(wrapper.object);
			wrapper.object = null;
			permacache_lv2.remove(request);
		}

		if (cache.containsKey(request)) {
			CachedObjectWrapper<SoftReference<Object>> wrapper = cache.get(request);
			tryToFreeBitmap(wrapper.object.get());
			wrapper.object = null;
			cache.remove(request);
		}

	}

	/**
	 * This will remove any Objects that match the given object and will free them so they can be removed
	 * 
	 * @param object
	 *            The object to free
	 */
	public void removeAndFree(Object object) {

		// Scans the soft cache first, removing matches and any entries whose referent was cleared,
		// then removes matching entries from both permanent levels.
		Set<Map.Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>>> cacheEntries = cache.entrySet();
		List<ContentRequest> requestsToBeRemoved = new ArrayList<>();

		for (Map.Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>> entry : new ArrayList<>(cacheEntries)) {

			Object refValue = entry.getValue().object.get();

			if (refValue != null) {

				if (refValue.equals(object)) {
					tryToFreeBitmap(refValue);
					requestsToBeRemoved.add(entry.getKey());
				}

			} else {
				requestsToBeRemoved.add(entry.getKey());
			}

		}

		for (ContentRequest request : requestsToBeRemoved) {
			cache.remove(request);
		}

		Set<Map.Entry<ContentRequest, CachedObjectWrapper<Object>>> permacacheEntries = permacache_lv1.entrySet();
		requestsToBeRemoved = new ArrayList<>();

		for (Map.Entry<ContentRequest, CachedObjectWrapper<Object>> entry : new ArrayList<>(permacacheEntries)) {
			if (entry.getValue().equals(object)) {
				tryToFreeBitmap(entry.getValue().object);
				requestsToBeRemoved.add(entry.getKey());
			}
		}

		for (ContentRequest request : requestsToBeRemoved) {
			permacache_lv1.remove(request);
		}

		permacacheEntries = permacache_lv2.entrySet();
		requestsToBeRemoved = new ArrayList<>();

		for (Map.Entry<ContentRequest, CachedObjectWrapper<Object>> entry : new ArrayList<>(permacacheEntries)) {
			if (entry.getValue().equals(object)) {
				tryToFreeBitmap(entry.getValue().object);
				requestsToBeRemoved.add(entry.getKey());
			}
		}

		for (ContentRequest request : requestsToBeRemoved) {
			permacache_lv2.remove(request);
		}

	}

	/**
	 * Drops the entries from every level without recycling anything, so the caller keeps
	 * responsibility for the value.
	 */
	public void remove(ContentRequest request) {

		if (permacache_lv1.containsKey(request)) {
			permacache_lv1.remove(request);
		}

		if (permacache_lv2.containsKey(request)) {
			permacache_lv2.remove(request);
		}

		if (cache.containsKey(request)) {
			cache.remove(request);
		}

	}

	/**
	 * this will release cached object by reference and not by its contentrequest
	 */
	public void release(Object object) {

		if (object == null) {
			return;
		}

		// The first attempt's exceptions trigger one identical retry; if that retry throws too,
		// the soft-cache update is skipped.
		try {
			// contains scans a copy of the entries, so a concurrent change cannot break it. Failures of
			// the second attempt are swallowed.
			CachedObjectWrapper<SoftReference<Object>> wrapper = (CachedObjectWrapper<SoftReference<Object>>) contains(cache, object);

			if (wrapper != null) {
				wrapper.lastAccessTime = System.currentTimeMillis();
				wrapper.activeRequests--;
				// The cleaner runs synchronously on the caller's thread here.
				cleanCache();
			}
			// Retry once if the first attempt failed
		} catch (Exception e) {

			try {
				CachedObjectWrapper<SoftReference<Object>> wrapper = (CachedObjectWrapper<SoftReference<Object>>) contains(cache, object);

				if (wrapper != null) {
					wrapper.lastAccessTime = System.currentTimeMillis();
					wrapper.activeRequests--;
					cleanCache();
				}
			} catch (Exception ignored) {
			}

		}

		// Only the first matching level-1 entry is updated, and it stays cached even at zero
		// active requests.
		CachedObjectWrapper<Object> wrapper = (CachedObjectWrapper<Object>) contains(permacache_lv1, object);
		if (wrapper != null) {
			wrapper.lastAccessTime = System.currentTimeMillis();
			wrapper.activeRequests--;
		}

		// Every matching level-2 entry is decremented, and each that becomes inactive is recycled
		// and removed.
		Set<Map.Entry<ContentRequest, CachedObjectWrapper<Object>>> entries = permacache_lv2.entrySet();
		List<ContentRequest> requestsToBeRemoved = new ArrayList<>();

		for (Map.Entry<ContentRequest, CachedObjectWrapper<Object>> entry : new ArrayList<>(entries)) {
			if (entry.getValue().equals(object)) {

				entry.getValue().lastAccessTime = System.currentTimeMillis();
				entry.getValue().activeRequests--;

				if (entry.getValue().isInactive()) {

					tryToFreeBitmap(entry.getValue().object);
					requestsToBeRemoved.add(entry.getKey());

				}

			}
		}

		for (ContentRequest request : requestsToBeRemoved) {
			permacache_lv2.remove(request);
		}

	}

	/**
	 * This will just decrease the active request count and update the last access time
	 */
	public void release(ContentRequest request) {

		if (permacache_lv1.containsKey(request)) {
			CachedObjectWrapper<Object> wrapper = permacache_lv1.get(request);
			wrapper.activeRequests--;
			wrapper.lastAccessTime = System.currentTimeMillis();
		}

		if (permacache_lv2.containsKey(request)) {

			CachedObjectWrapper<Object> wrapper = permacache_lv2.get(request);

			wrapper.activeRequests--;
			wrapper.lastAccessTime = System.currentTimeMillis();

			// Level 2 frees at zero here, while soft-cache entries below stay until the cleaner
			// evicts them.
			if (wrapper.isInactive()) {
				tryToFreeBitmap(wrapper.object);
				wrapper.object = null;
				permacache_lv2.remove(request);
			}

		}

		if (cache.containsKey(request)) {
			CachedObjectWrapper<SoftReference<Object>> wrapper = cache.get(request);
			wrapper.activeRequests--;
			wrapper.lastAccessTime = System.currentTimeMillis();
		}

	}

	/**
	 * This will just increase the active request count and update the last access time
	 */
	public void retain(ContentRequest request) {

		// Updates every level that holds the request; a request stored in more than one level is
		// counted in each.
		if (permacache_lv1.containsKey(request)) {
			CachedObjectWrapper<Object> wrapper = permacache_lv1.get(request);
			wrapper.activeRequests++;
			wrapper.totalRequests++;
			wrapper.lastAccessTime = System.currentTimeMillis();
		}

		if (permacache_lv2.containsKey(request)) {

			CachedObjectWrapper<Object> wrapper = permacache_lv2.get(request);

			wrapper.activeRequests++;
			wrapper.totalRequests++;
			wrapper.lastAccessTime = System.currentTimeMillis();
		}

		if (cache.containsKey(request)) {
			CachedObjectWrapper<SoftReference<Object>> wrapper = cache.get(request);
			wrapper.activeRequests++;
			wrapper.totalRequests++;
			wrapper.lastAccessTime = System.currentTimeMillis();
		}

	}

	/**
	 * Removes all entries of permacache level 1 and frees their bitmaps
	 */
	public void clearAndFreePermacacheLv1() {
		// Iterates over a key copy; a null from remove means another thread removed the entry
		// first, so there is nothing to free.
		Set<ContentRequest> keys = permacache_lv1.keySet();
		for (ContentRequest request : new ArrayList<>(keys)) {
			CachedObjectWrapper<Object> wrapper = permacache_lv1.remove(request);
			if (wrapper != null) {
				tryToFreeBitmap(wrapper.object);
			}
		}
	}

	/**
	 * Removes all entries of permacache level 2 and frees their bitmaps
	 */
	public void clearAndFreePermacacheLv2() {
		Set<ContentRequest> keys = permacache_lv2.keySet();
		for (ContentRequest request : new ArrayList<>(keys)) {
			CachedObjectWrapper<Object> wrapper = permacache_lv2.remove(request);
			if (wrapper != null) {
				tryToFreeBitmap(wrapper.object);
			}
		}
	}

	/**
	 * Clears level 1 only and recycles nothing, unlike clearAndFreePermacacheLv1.
	 */
	public void clearPermacache() {
		permacache_lv1.clear();
	}

	/**
	 * A new wrapper starts with one active request and zero total requests, so the pushed value
	 * counts as held until released. put replaces any entry whose request is equal (same mime and
	 * URL), without recycling the old value.
	 */
	public void push(ContentRequest request, Object value, ContentRequest.CacheStates state) {

		switch (state) {

		case CACHE:
			cache.put(request, new CachedObjectWrapper<SoftReference<Object>>(new SoftReference<>(value)));
			break;

		case PERMACACHE_LV1:
			permacache_lv1.put(request, new CachedObjectWrapper<>(value));
			break;

		case PERMACACHE_LV2:
			permacache_lv2.put(request, new CachedObjectWrapper<>(value));
			break;

		// NOCACHE stores nothing and skips the cleaner thread; every other state, including the
		// default branch, starts it.
		case NOCACHE:
			return;

		default:
			break;
		}

		// Run the cleaner after an object has been pushed
		new Thread(cleaner, "CacheManager.CleanerOnPush").start();

	}

	/**
	 * True only for a Bitmap that is not recycled; values of any other type count as invalid, so
	 * get drops them and returns null.
	 */
	private boolean isObjectValid(Object obj) {
		if (obj.getClass() == Bitmap.class) {
			Bitmap bmp = (Bitmap) obj;
			if (bmp != null && !bmp.isRecycled()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This returns the object from memory, you have to cast the object manually!
	 * 
	 * @param request
	 *            The ContentRequest to look up
	 * @return The cached object or null
	 */
	public Object get(ContentRequest request) {

		// The soft cache is checked first, and if it holds the key the method returns from there
		// even when the value is gone, without consulting the permanent levels.
		if (cache.containsKey(request)) {

			CachedObjectWrapper<SoftReference<Object>> wrapper = cache.get(request);

			if (wrapper != null && wrapper.object != null) {

				Object refValue = wrapper.object.get();

				if (refValue != null) {
					if (!isObjectValid(refValue)) {
						cache.remove(request);
						return null;
					} else {
						// A hit counts as a retain, so the caller is expected to release it later.
						wrapper.lastAccessTime = System.currentTimeMillis();
						wrapper.totalRequests++;
						wrapper.activeRequests++;
						return refValue;
					}
				} else {
					// The referent was cleared by the GC, so the stale entry is removed and null
					// is returned.
					cache.remove(request);
				}
			}

			return null;
		}

		// Permanent levels are reached only when the soft cache has no entry for the request.
		if (permacache_lv1.containsKey(request)) {
			CachedObjectWrapper<Object> wrapper = permacache_lv1.get(request);
			if (!isObjectValid(wrapper.object)) {
				permacache_lv1.remove(request);
				return null;
			} else {
				wrapper.lastAccessTime = System.currentTimeMillis();
				wrapper.totalRequests++;
				wrapper.activeRequests++;
				return wrapper.object;
			}
		}

		if (permacache_lv2.containsKey(request)) {
			CachedObjectWrapper<Object> wrapper = permacache_lv2.get(request);
			if (!isObjectValid(wrapper.object)) {
				permacache_lv2.remove(request);
				return null;
			} else {
				wrapper.lastAccessTime = System.currentTimeMillis();
				wrapper.totalRequests++;
				wrapper.activeRequests++;
				return wrapper.object;
			}
		}

		return null;
	}

	/**
	 * Holds a cached value with its usage counters; an inner class, so each wrapper belongs to the
	 * manager that created it.
	 */
	private class CachedObjectWrapper<T> {

		public long lastAccessTime = System.currentTimeMillis();
		public T object = null;
		public int totalRequests = 0;
		public int activeRequests = 1;

		public CachedObjectWrapper(T object) {
			this.object = object;
		}

		/**
		 * Inactive means no active requests, a null value or a cleared soft referent; only such
		 * entries can be evicted by cleanCache.
		 */
		public boolean isInactive() {
			if (activeRequests <= 0 || object == null || (object.getClass() == SoftReference.class && (((SoftReference<?>) object).get() == null))) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (object == null ? 0 : object.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {

			if (this == obj) {
				return true;
			}

			if (obj == null) {
				return false;
			}

			if (getClass() != obj.getClass()) {
				if (object == null || object.getClass() != obj.getClass()) {
					return false;
				}

				if (object == null) {
					if (obj != null) {
						return false;
					}
				}

				else if (!object.equals(obj)) {
					return false;
				}

				return true;
			}

			// Two wrappers are equal when their stored values are equal or both null, regardless
			// of counters.
			CachedObjectWrapper<?> other = (CachedObjectWrapper<?>) obj;

			if (object == null) {

				if (other.object != null) {
					return false;
				}

			} else if (!object.equals(other.object)) {
				return false;
			}

			return true;
		}

	}

}
