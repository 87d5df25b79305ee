package garriRel.Networking;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import garriRel.Events.ConnectionStateChangedEvent;
import garriRel.Events.EventListenerList;
import garriRel.Events.Listeners.ConnectionStateChangedListener;
import garriRel.Helper.UniversalGetter;

/**
 * classe singleton per lanciare eventi di cambio stato di connessione. Lancia
 * eventi di tipo {@link ConnectionStateChangedEvent}
 * 
 */
public class NetworkChecker {

    /**
     * l&rsquo;elenco dei listener del cambio stato di connessione
     */
    protected EventListenerList avanzamentoList =
            new EventListenerList();
    /**
     * singleton.
     */
    private static NetworkChecker instance = null;
    /**
     * indica se il device risulta connesso in wifi o su rete mobile.
     */
    private boolean connected = false;

    /**
     * Costruttore singleton.
     */
    private NetworkChecker() {
        // This first check fires an event only if a network is up. No listener can be registered
        // yet, so listeners never hear the initial state and should read isConnected.
        checkConnection();
    }
    

    /**
     * richiesta dell&lsquo;istanza di questa classe.
     * 
     * @return istanza singleton di questa classe
     */
    public static NetworkChecker getInstance() {
        if (instance == null) {
            instance = new NetworkChecker();
            // connected was already set by the constructor, so this second check normally finds no
            // change and fires nothing.
            instance.checkConnection();
        }
        return instance;
    }

    /**
     * resetta l&rsquo;istanza singleton.
     */
    public static void clearInstance() {
        // The next getInstance builds a new instance with an empty listener list. Listeners
        // registered on the old instance are not carried over.
        instance = null;
    }

    /**
     * per sapere se lo stato &egrave; connesso o no.
     * 
     * @return un boolean
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * indica se la rete wifi &egrave; connessa o in connessione.
     * 
     * @return un booleano, false in caso di errore
     */
    public static boolean isWifiConnected() {
        try {
            // "connectivity" is the system service name for ConnectivityManager. Any exception,
            // such as no context being set or null network info, yields false.
            return ((ConnectivityManager) UniversalGetter.getContext().getSystemService("connectivity"))
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * indica se la rete mobile &egrave; connessa o in connessione.
     * 
     * @return un booleano, false in caso di errore
     */
    public static boolean isOthersConnected() {
        try {
            return ((ConnectivityManager) UniversalGetter.getContext().getSystemService("connectivity"))
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * metodo che controlla lo stato della connessione, per aggiornare l&rsquo;attributo
     * connected interno. Se cambia lo stato allora lancia un evento
     * {@link ConnectionStateChangedEvent ConnectionStateChanged}.
     */
    public synchronized void checkConnection() {
        
        // Any exception, such as no context or missing network info, leaves connected unchanged
        // and fires no event.
        try {

            final ConnectivityManager connectivityManager =
                    (ConnectivityManager) UniversalGetter.getContext().getSystemService("connectivity");
            final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            final NetworkInfo othersNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            final boolean connectedEvrywhere =
                    networkInfo.isConnectedOrConnecting() || othersNetworkInfo.isConnectedOrConnecting();
            // Listeners are notified before connected is updated, so isConnected called inside a
            // listener still returns the previous value.
            if (connectedEvrywhere != connected) {
                // Listeners run while this method's lock is held.
                fireConnectionStateChangedEvent(new ConnectionStateChangedEvent(NetworkChecker.this, connectedEvrywhere));
                connected = connectedEvrywhere;
            }
        } catch (Exception e) {}
    }

    /**
     * attacca un listener agli eventi di tipo
     * {@link ConnectionStateChangedListener ConnectionStateChangedListener}.
     * Aggiunge il listener all&rsquo;elenco di cose da notificare quando c&lsquo;&egrave; un
     * evento.
     * 
     * @param listener il listener che attende di essere notificato.
     */
    public void addConnectionStateChangedListener(final ConnectionStateChangedListener listener) {
        avanzamentoList.add(ConnectionStateChangedListener.class,
                listener);
    }

    /**
     * toglie un listner di tipo
     * {@link ConnectionStateChangedListener ConnectionStateChangedListener}.
     * Lo toglie dall&rsquo;elenco delle classi da notificare.
     * 
     * @param listener il listener che vuole smettere di aspettare che venga
     *            notificato.
     */
    public void removeConnectionStateChangedListener(final ConnectionStateChangedListener listener) {
        avanzamentoList.remove(ConnectionStateChangedListener.class, listener);
    }

    /**
     * metodo di notifica dell&rsquo;evento. Notifica tutti i listener del cambio stato di
     * connessione.
     * 
     * @param evt the event
     */
    protected void fireConnectionStateChangedEvent(final ConnectionStateChangedEvent evt) {
        // The array holds pairs of class and listener, hence the step of 2 and the index i + 1.
        // For example, [Class, l1, Class, l2] has length 4 and notifies l1 and l2.
        final Object[] listeners = avanzamentoList.getListenerList();
        int numListeners = listeners.length;
        for (int i = 0; i < numListeners; i += 2) {
            if (listeners[i] == ConnectionStateChangedListener.class) {
                ((ConnectionStateChangedListener) listeners[i + 1]).connectionStateChanged(evt);
            }
        }
    }

}
