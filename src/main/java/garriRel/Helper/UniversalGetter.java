package garriRel.Helper;

import android.app.Activity;
import android.content.Context;

/**
 * Classe creata per avere il contesto globale dell&rsquo;applicazione.
 * Richiamare questa classe fornisce i dati contestuali dell&rsquo;applicazione.
 * 
 */
public class UniversalGetter {
    /**
     * istanza principale dell'activity main
     */
    private static Activity instance = null;
    /**
     * contesto derivato.
     */
    private static Context context = null;

    /**
     * metodo che imposta l'istanza della main activity .
     * 
     * @param aInstance l'instanza della main activity
     */
    public static void setInstancer(final Activity aInstance) {
        instance = aInstance;
        // Clearing the context means that after setInstancer(null), getContext returns null until
        // setContext is called again.
        context = null;
    }

    /**
     * metodo che restituisce il context.
     * 
     * @return l'activity se impostata, altrimenti il contesto impostato
     *         (null se nessuno dei due &egrave; settato).
     */
    public static Context getContext() {
        // A set activity always wins over a context given through setContext.
        return (instance == null) ? context : instance;
    }

    /**
     * per impostare il contesto a livello globale.
     * @param aContext il contesto
     */
    public static void setContext(final Context aContext) {
        // Only visible through getContext while no activity is set.
        context = aContext;
    }

    /**
     * metodo che restituisce l&rsquo;activity.
     * 
     * @return the current activity
     */
    public static Activity getActivity() {
        return instance;
    }

}
