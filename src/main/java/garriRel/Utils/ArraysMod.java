/*
 * sort copies the list into an array, merge-sorts it with a clone of that array as scratch space,
 * and writes the result back through the list's iterator, so the list must support set; an empty
 * list is left untouched.
 */
package garriRel.Utils;

import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

/**
 * A stable in-place merge sort for lists that, unlike Collections.sort, never throws when the
 * comparator is inconsistent: it only ever compares and moves elements.
 */
public class ArraysMod {

	@SuppressWarnings("unchecked")
	public static <T> void sort(List<T> list, Comparator<? super T> c) {
		Object[] a = list.toArray();
		mergeSort(a.clone(), a, 0, a.length, (Comparator<Object>) c);
		ListIterator<T> it = list.listIterator();
		for (Object o : a) {
			it.next();
			it.set((T) o);
		}
	}

	// Sorts dest[low, high) using src, which holds the same elements there, as scratch space.
	private static void mergeSort(Object[] src, Object[] dest, int low, int high, Comparator<Object> c) {
		if (high - low < 2) {
			return;
		}
		// Shifting with >>> 1 keeps mid correct even when low + high overflows int.
		int mid = (low + high) >>> 1;
		// Each half is sorted into src, using dest as scratch, and the halves are then merged back
		// into dest; the two roles swap at every level of recursion.
		mergeSort(dest, src, low, mid, c);
		mergeSort(dest, src, mid, high, c);
		for (int i = low, p = low, q = mid; i < high; i++) {
			// On a tie the left run wins, which keeps equal elements in their order. Example
			// [2,1]: compare(2,1) > 0 takes 1, then q reaches high and 2 follows.
			if (q >= high || (p < mid && c.compare(src[p], src[q]) <= 0)) {
				dest[i] = src[p++];
			} else {
				dest[i] = src[q++];
			}
		}
	}
}
