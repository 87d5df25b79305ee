package garriRel.Helper;

import android.util.Log;

/**
 * Classe che gestisce le operazioni di log in fase di sviluppo.
 * 
 */
public class Develop {
    /**
     * Stato del log
     */
    private static boolean debug = true;

    /**
     * per abilitare o disabilitare lo stato del log a runtime.
     * 
     * @param b true se debugAttivo
     */
    public static void setDebugActive(final boolean b) {
        // Applies to both log overloads. While false, nothing reaches Log.
        debug = b;
    }

    /**
     * controllo dello stato del log.
     * 
     * @return lo stato del log.
     */
    public static boolean isDebugActive() {
        return debug;
    }

    /**
     * logga a VERBOSE fino all&lsquo;ultima sottoclasse il messaggio msg
     * 
     * @param c classe da cui proviene il messaggio
     * @param msg il messaggio da stampare
     */
    public static void log(final Class c, final String msg) {
        if (isDebugActive()) {
            final String n = c.getSimpleName();
            // Anonymous classes have an empty simple name, so the tag falls back to the enclosing
            // class. For example, an anonymous class inside Foo logs under "VNP-Foo".
            Log.v("VNP-" + (n.equals("") ? c.getEnclosingClass().getSimpleName() : n), msg);
        }

    }  
    
    /**
     * logga ad ERROR fino all&lsquo;ultima sottoclasse il messaggio msg
     * 
     * @param c classe da cui proviene il messaggio
     * @param msg il messaggio da stampare
     * @param tr la throwable scatenata
     */
    public static void log(final Class c, final String msg, final Exception tr) {
        if (isDebugActive()) {
            final String n = c.getSimpleName();
            // Uses the same tag rule as the verbose overload.
            Log.e("VNP-" + (n.equals("") ? c.getEnclosingClass().getSimpleName() : n), msg, tr);
        }

    } 

}
