/*
 * Hands out increasing int IDs from a static counter, starting at 1. Instance counters used by
 * nextID start after 0 or the given number, but the constructors are private.
 */
package garriRel.Utils;

import java.util.concurrent.atomic.AtomicInteger;

public class IDUtils {
	public synchronized static int getNewID(){
		return atomicInteger.incrementAndGet();
	}
	private static final AtomicInteger atomicInteger = new AtomicInteger();
	private AtomicInteger atomicIntegerInstanced = null;
	
	private IDUtils(){
		atomicIntegerInstanced = new AtomicInteger(0);
	}
	private IDUtils(int initialNumber){
		atomicIntegerInstanced = new AtomicInteger(initialNumber);
	}
	
	public synchronized int nextID(){
		return atomicIntegerInstanced.incrementAndGet(); 
	}
	
}
