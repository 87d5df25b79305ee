package garriRel.Networking;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;

import garriRel.Helper.UniversalGetter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

/**
 * Classe che si occupa delle API di data managing. E' utilizzata per
 * comunicazioni con i server.
 * 
 */
public class APIManager {
    /**
     * La frase json stampata per indicare l&rsquo;errore dalla rete o dal dati
     */
    private static String errorJsonString = "{\"Status\":\"KO\",\"Message\":\"$Error$\"}";

    /**
     * tiny url per servizio di shortener per url.
     * 
     */
    private static String tinyUrl = "http://tinyurl.com/api-create.php?url=$Url";
    /**
     * istanza
     */
    private static APIManager instance = null;
    /**
     * handler per azioni async
     */
    private final Handler handler = new Handler();

    /**
     * costruttore vuoto classe singleton.
     */
    private APIManager() {
        super();
    }

    /**
     * metodo interno per operazioni preliminari alla richiesta. Al momento
     * &egrave; inutile.
     * 
     * @param url indirizzo
     * @return l'indirizzo
     */
    private String parseUrl(final String url) {

        return url;

    }

    /**
     * per avere la response con un altro indirizzo url.
     * 
     * @param listener il listener che riceve la risposta
     * @param url indirizzo
     * 
     */
    public void getTinyUrl(final String url, APIManagerResponseListener listener) {
        Getter myGetter=new Getter();
        GetterItem myItem=new GetterItem();
        // The $Url placeholder is replaced with the url encoded as a query value.
        myItem.url=tinyUrl.replace("$Url", Uri.encode(url));
        myItem.listener=listener;
        myItem.needsCookie=false;
        myItem.needsCrypt=false;
        // The parser passes the raw body to the String overload. The JSONObject overload is not
        // called from here.
        myItem.setParser(new APIManagerResponseParser() {
            
            @Override
            public void responseReceived(GetterItem item) {
                // This runs on the thread started in onPostExecute, not on the UI thread, so the
                // listener has to move any UI work to the UI thread itself.
                item.listener.responseReceived(item.response);
            }
        });
        myGetter.execute(myItem);

    }

    /**
     * richiesta della stringa dell&rsquo;id del device.
     * 
     * @return the Android id
     */
    public String getId() {
        // Needs UniversalGetter to hold an activity or context. Otherwise getContext returns null
        // and this call throws.
        return Settings.System.getString(UniversalGetter.getContext().getContentResolver(),
                "android_id");
    }

    /**
     * metodo per encryptare una request string. Al momento la restituisce
     * invariata.
     * 
     * @param request richista
     * @return la stringa
     */
    public String getRequest(final String request) {

        return request;

    }

    /**
     * restituisce il cookie utilizzato dall&rsquo;app.
     * 
     * @return al momento sempre null
     */
    public String getCookie() {
        return null;
    }

    /**
     * per ricavare l&rsquo;istanza della classe.
     * 
     * @return APImanager
     */
    public static APIManager getInstance() {
        if (instance == null) {
            instance = new APIManager();
        }
        return instance;
    }

    /**
     * tipi di errore.
     * 
     */
    private enum ErrorType {
        PARSE, NETWORK
    }

    /**
     * listner per rispondere alle richieste del manager
     * 
     */
    public interface APIManagerResponseListener {
        void responseReceived(String body);

        void responseReceived(JSONObject root);
    }
    private interface APIManagerResponseParser{
        void responseReceived(GetterItem i);
    }
    /**
     * Holds one request's flags and, after doInBackground, its response body. Both flags default
     * to true.
     */
    private final class GetterItem {
        
        public String url;
        private boolean needsCookie = true;
        private boolean needsCrypt = true;
        public String response;
        public APIManagerResponseListener listener;
        private APIManagerResponseParser parser;

        public APIManagerResponseParser getParser() {
            return parser;
        }

        public void setParser(APIManagerResponseParser parser) {
            // A null parser is ignored and the previous one is kept.
            if(parser!=null)this.parser = parser;
        }
    }

    /**
     * classe per ottenere la risposta del server in background.
     *
     */
    private class Getter extends AsyncTask<GetterItem, String, GetterItem> {

        /**
         * scorre gli header della risposta; al momento non ne conserva nessuno.
         */
        private void getCookie(final URLConnection connection) {
            // The loop ends at the first index where both key and value are null. Index 0 usually
            // holds the status line with a null key, so both must be checked to get past it.
            for (int i = 0;; i++) {
                final String headerName = connection.getHeaderFieldKey(i);
                final String headerValue = connection.getHeaderField(i);
                if (headerName == null && headerValue == null) {
                    break;
                }
            }

        }
        /**
         * Only the first item is processed. Any further items are ignored.
         */
        @Override
        protected GetterItem doInBackground(GetterItem... params) {
            String url = params[0].url;
            // getRequest currently returns the url unchanged.
            if (params[0].needsCrypt)
                url = getRequest(url);
            StringBuffer result = new StringBuffer();
            try {
                final URLConnection connection = new URL(url).openConnection();
                if (params[0].needsCookie)
                    getCookie(connection);

                // Lines are joined without separators, so a body "a\nb" becomes "ab".
                try (BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()), 8192)) {
                    String line;
                    while ((line = rd.readLine()) != null) {
                        result.append(line);
                    }
                }

            } catch (final Exception e) {
                e.printStackTrace();
                // On any failure the response becomes the error JSON with the exception message
                // inserted. For example, a message "timeout" gives
                // {"Status":"KO","Message":"timeout"}.
                result = new StringBuffer(errorJsonString.replace("$Error$", String.valueOf(e.getMessage())));
            }
            params[0].response=result.toString();
            return params[0];
        }

        @Override
        protected void onPostExecute(final GetterItem i) {
            // Without both a listener and a parser, the response is dropped.
            if (i.listener != null && i.getParser() != null) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        i.getParser().responseReceived(i);
                    }
                }).start();

            }
        }

    }
}
