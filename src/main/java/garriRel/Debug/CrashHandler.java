/*
 * Implements the uncaught-exception callback, whose body takes no action on the exception.
 */
package garriRel.Debug;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    @Override
	public void uncaughtException(Thread thread, Throwable ex) {
	}
}
