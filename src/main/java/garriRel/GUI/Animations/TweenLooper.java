/*
 * Runs one background thread that calls update on a TweenManager roughly every 20 ms, so added
 * tweens and groups advance over time. When no tweens remain, the thread blocks on this object's
 * monitor until addT or addG adds work and calls notify. A shutdown hook clears the active flag so
 * the loop ends. getInstance creates the single instance on first use, and constructing it starts
 * the thread.
 */
package garriRel.GUI.Animations;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenGroup;
import aurelienribon.tweenengine.TweenManager;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TweenLooper extends Thread {

    /**
     * The manager that the class synchronizes
     */
    private TweenManager      manager  = null;
    /**
     * the run boolean
     */
    private boolean           active   = true;
    /**
     * The looper timeout
     */
    private final long        timeout  = 20;
    /**
     * The runnable used by the Runtime shutDownHook
     */
    private final Runnable    onClose  = new Runnable() {
                                           @Override
                                           public void run() {
                                               // The loop checks this flag before each update, so
                                               // it stops after the iteration in progress.
                                               active = false;
                                           }
                                       };

    /**
     * The main constructor of the class.
     */
    private TweenLooper() {
        init();
    }

    private void init() {
        manager = new TweenManager();
        Runtime.getRuntime().addShutdownHook(new Thread(onClose));
        // start is called last, after manager is assigned, so run never sees a null manager.
        start();
    }

    @Override
    public void run() {
        while (active) {
            manager.update();
            // Blocking while idle keeps the loop from waking every 20 ms with nothing to update.
            if(manager.getTweenCount()==0){
                waitFor();
            }
            try {
                Thread.sleep(timeout);
            } catch (final InterruptedException ex) {
                ex.printStackTrace();
                // An interrupt during the sleep stops the loop for good.
                active = false;
            }
        }
    }

    public synchronized void waitFor() {
        try {
            // Checked again under the monitor, so an addT between run's check and here still wakes the thread.
            if (manager.getTweenCount() == 0) wait();
        } catch (final InterruptedException ex) {
            Logger.getLogger(TweenLooper.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public synchronized void wakeThread() {
        notify();
    }

    public void addT(final Tween t) {
        // The tween is added before the wake-up, so the recheck in waitFor sees a count above
        // zero.
        manager.add(t);
        wakeThread();
    }

    public void addG(final TweenGroup g) {
        manager.add(g);
        wakeThread();
    }

    private static class TweenLooperHolder {
        /**
         * The JVM initializes this holder class on the first getInstance call, which creates the
         * instance once and lazily.
         */
        private static final TweenLooper INSTANCE = new TweenLooper();
    }

    public static TweenLooper getInstance() {
        return TweenLooperHolder.INSTANCE;
    }
}
