/*
 * Downloads the bytes behind a ContentRequest over a URLConnection and reports start, progress and
 * failure to the request's listeners. downloadSync does the work on the calling thread, while
 * download runs the same steps in the Downloader AsyncTask and waits for its result. Both paths
 * check the shared wrongMobileOperators list, which decides whether the declared content length is
 * read and checked. storeCookies parses Set-Cookie response headers into the store map shared with
 * the ContentCenter cookie manager, keyed by host and then by cookie name.
 */
package garriRel.ContentCenter.APIVersion;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.CookieManager;
import garriRel.ContentCenter.Listeners.ContentRequestFailedListener.FailType;
import garriRel.Helper.Develop;
import garriRel.Helper.UniversalGetter;
import garriRel.Networking.APIManager;
import garriRel.Networking.WebkitCookieManagerProxy;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;

public class API11 implements APIBase {

    /**
     * Background copy of the downloadSync steps with two differences: the mime check result is
     * ignored, and a failed connect reports IO_EXCEPTION and yields an empty ByteArr.
     */
    public class Downloader extends AsyncTask<ContentRequest, Void, ByteArr> {


        /**
         * Only params[0] is used. The returned ByteArr is never null, but its result is null on
         * most failures.
         */
        protected ByteArr doInBackground(ContentRequest... params) {

            ContentRequest request = params[0];

            BufferedInputStream bis = null;
            InputStream is = null;
            byte[] buffer = null;
            // A value of -1 means the length is unknown, which selects the growing-buffer path
            // below.
            int contentLenght = -1;

            try {
                Develop.log(getClass(), "DWN CR: 1");

                String url = request.url;
                // The crypt transform runs first, so preparseUrl receives the already transformed
                // URL.
                if (request.needsCrypt) {
                    url = APIManager.getInstance().getRequest(url);
                }
                if (request.preparseHandler != null) {
                    url = request.preparseHandler.preparseUrl(url);
                }

                Develop.log(getClass(), "URL-->" + url);
                URLConnection connection = new URL(url).openConnection();

                Develop.log(getClass(), "DWN OPENED CONNECTION");

                // Connecting may take up to 5 seconds, and each read may block up to 60 seconds
                // before an IOException is thrown.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(60 * 1000);

                if (request.downloadStartedListener != null) {
                    request.downloadStartedListener.onContentRequestStarted(request);
                }

                Develop.log(getClass(), "DWN CR: 1/2");

                if (request.needsCookie) {
                    Develop.log(getClass(), "DWN CR: c5");
                    // The cast expects the default CookieHandler to be a WebkitCookieManagerProxy.
                    // A ClassCastException or a null handler lands in the generic catch below and
                    // is reported as INVALID_MIME.
                    WebkitCookieManagerProxy manager = (WebkitCookieManagerProxy) CookieHandler.getDefault();
                    if (manager.getCookies().size() > 0) {
                        Develop.log(getClass(), "DWN CR: ADD " + manager.getCookies().size() + " Cookies to Connection");
                        connection.setRequestProperty("Cookie", TextUtils.join("; ", manager.getCookies()));
                    }
                }

                Develop.log(getClass(), "DWN CR: 2");

                try {
                    connection.connect();
                } catch (Exception e) {
                    Develop.log(getClass(), "DWN EXCEPTION CONNECTED " + e);
                    if (request.downloadFailedListener != null) {
                        // A connect failure is reported as IO_EXCEPTION and yields a ByteArr whose
                        // result is null.
                        request.downloadFailedListener.onContentRequestFailed(request, FailType.IO_EXCEPTION);
                    }
                    return new ByteArr();
                }

                Develop.log(getClass(), "DWN CONNECTED");

                String mime = null;
                // Any failure while reading the header leaves mime null.
                try {
                    mime = connection.getContentType();
                } catch (Exception e) {
                }

                // If mime is invaild the request will be NOT canceled!!!
                request.mime.isValid(mime);


                is = connection.getInputStream();
                contentLenght = -1;

                boolean forceToDownloadSlowly = false;
                // getNetworkOperator returns MCC followed by MNC, so an entry with mcc "262" and
                // mnc "01" matches the code "26201". A missing key concatenates as "null" and
                // never matches.
                if (wrongMobileOperators != null) {
                    TelephonyManager telephonyManager = ((TelephonyManager) UniversalGetter.getContext()
                            .getSystemService(Context.TELEPHONY_SERVICE));
                    String carrierNameCode = telephonyManager.getNetworkOperator();
                    for (Hashtable<String, String> operatorInfo : wrongMobileOperators) {
                        String operatorCode = operatorInfo.get("mcc") + operatorInfo.get("mnc");
                        if (operatorCode.equals(carrierNameCode)) {
                            forceToDownloadSlowly = true;
                            break;
                        }
                    }
                }

                // The declared length is used only when the list is non-null, non-empty and the
                // current operator is not in it. With no list, or with a matching operator,
                // contentLenght stays -1 and the stream is read to its end without a length check.
                if (!forceToDownloadSlowly && wrongMobileOperators != null && wrongMobileOperators.size() > 0) {
                    contentLenght = connection.getContentLength();
                }

                // The first progress call always reports 0 read, 0 chunk and the length, or -1
                // when it is unknown.
                if (request.downloadUpdateProgressListener != null) {
                    request.downloadUpdateProgressListener.onContentRequestUpdateProgress(request, 0, 0, contentLenght);
                }

                if (contentLenght > 0) {
                    // Content length known: read into a stream and check the total afterwards

                    byte[] newByte = new byte[1024 * 10];
                    int alreadyReadedLenght = 0;

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int bytesRead;
                    // Reads are made in chunks of up to 10240 bytes. A read returning 0 also ends
                    // the loop.
                    while ((bytesRead = is.read(newByte)) > 0) {
                        alreadyReadedLenght += bytesRead;
                        // The chunk is counted before the cancel check but never written. Unless
                        // that chunk completed the content, the length check below then also
                        // reports DATA_LENGHT after CANCELED.
                        if (request.canceled) {
                            if (request.downloadFailedListener != null) {
                                request.downloadFailedListener.onContentRequestFailed(request, FailType.CANCELED);
                            }
                            break;
                        }
                        if (request.downloadUpdateProgressListener != null) {
                            request.downloadUpdateProgressListener.onContentRequestUpdateProgress(request, alreadyReadedLenght, bytesRead, contentLenght);
                        }
                        baos.write(newByte, 0, bytesRead);
                        baos.flush();
                    }

                    buffer = baos.toByteArray();
                    baos.close();

                    // For a declared length of 25000, reads of 10240, 10240 and 4520 sum to 25000
                    // and the bytes are kept. A connection that closes after 20480 bytes fails
                    // here.
                    if (alreadyReadedLenght != contentLenght) {
                        if (request.downloadFailedListener != null) {
                            request.downloadFailedListener.onContentRequestFailed(request, FailType.DATA_LENGHT);
                        }
                        buffer = null;
                        return new ByteArr();
                    }
                } else {
                    // Content length unknown: grow the buffer chunk by chunk until the end of the stream

                    bis = new BufferedInputStream(is, 8192);

                    // Each chunk reallocates buffer to the combined size. For 20000 bytes in full
                    // reads, the sizes go 8192, 16384 and then 20000.
                    buffer = new byte[0];
                    byte[] newByte = new byte[8192];
                    int alreadyReadedLenght = 0;

                    int b = 0;
                    // The loop runs until read returns -1. On cancel, the bytes copied so far stay
                    // in buffer and are returned.
                    while ((b = bis.read(newByte)) >= 0) {
                        alreadyReadedLenght += b;
                        if (request.canceled) {
                            if (request.downloadFailedListener != null) {
                                request.downloadFailedListener.onContentRequestFailed(request, FailType.CANCELED);
                            }
                            break;
                        }
                        if (request.downloadUpdateProgressListener != null) {
                            request.downloadUpdateProgressListener.onContentRequestUpdateProgress(request, alreadyReadedLenght, b, contentLenght);
                        }

                        // Only the first b bytes of newByte hold data from this read, so only that
                        // prefix is appended.
                        byte[] new_ba = new byte[buffer.length + b];
                        System.arraycopy(buffer, 0, new_ba, 0, buffer.length);
                        System.arraycopy(newByte, 0, new_ba, buffer.length, b);

                        buffer = new_ba;

                        newByte = new byte[8192];
                    }
                }
            } catch (MalformedURLException e) {
                if (request.downloadFailedListener != null) {
                    request.downloadFailedListener.onContentRequestFailed(request, FailType.MALFORMED_URL);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Develop.log(getClass(), "CR: Error 2 --> " + e.getMessage());
                if (request.downloadFailedListener != null) {
                    request.downloadFailedListener.onContentRequestFailed(request, FailType.IO_EXCEPTION);
                }
            } catch (Exception e) {
                // This catches everything not matched above, including runtime exceptions from the
                // cookie cast, a URL transform or a listener, and reports it as INVALID_MIME.
                e.printStackTrace();
                if (request.downloadFailedListener != null) {
                    request.downloadFailedListener.onContentRequestFailed(request, FailType.INVALID_MIME);
                }
            } finally {
                // is is closed before bis, which wraps it. A close failure is ignored so that it
                // cannot replace the result.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (bis != null) {
                        bis.close();
                    }
                } catch (IOException e) {

                }
            }
            // After a MalformedURLException or an IOException raised before any bytes were copied,
            // buffer is null and so is result.
            ByteArr arr = new ByteArr();
            arr.result = buffer;
            return arr;
        }
    }

    /**
     * Holder for the AsyncTask result. It lets an empty result be returned as an object whose
     * array is null.
     */
    public class ByteArr {
        public byte[] result = null;
    }

    /**
     * Each entry holds "mcc" and "mnc" strings. While this field is null, no declared content
     * length is read.
     */
    private List<Hashtable<String, String>> wrongMobileOperators = null;

    CookieManager cookieManager;
    /**
     * This is the cookie store taken from the ContentCenter cookie manager, mapping host to cookie
     * name to a map of the cookie value and its attributes. CookieStorer writes into it.
     */
    Map<String, Map<String, Map<String, String>>> store;

    /**
     * ContentCenter.getInstance() must already provide a cookie manager, because the store is
     * fetched once here.
     */
    public API11() {
        cookieManager = ContentCenter.getInstance().getCookieManager();
        store = cookieManager.getCookieStore();
    }

    /**
     * Returns the downloaded bytes, or null on a failed connect, an invalid non-null mime, a
     * length mismatch or an early exception. Listener calls happen on the caller's thread.
     */
    public byte[] downloadSync(ContentRequest request) {
        BufferedInputStream bis = null;
        InputStream is = null;
        byte[] buffer = null;

        try {
            Develop.log(getClass(), "DWN CR: 1");

            String url = request.url;
            if (request.needsCrypt) {
                url = APIManager.getInstance().getRequest(url);
            }
            if (request.preparseHandler != null) {
                url = request.preparseHandler.preparseUrl(url);
            }

            Develop.log(getClass(), "URL-->" + url);
            URLConnection connection = new URL(url).openConnection();

            Develop.log(getClass(), "DWN OPENED CONNECTION");

            connection.setConnectTimeout(5000);
            connection.setReadTimeout(60 * 1000);

            if (request.downloadStartedListener != null) {
                request.downloadStartedListener.onContentRequestStarted(request);
            }

            Develop.log(getClass(), "DWN CR: 1/2");

            if (request.needsCookie) {
                Develop.log(getClass(), "DWN CR: c5");
                WebkitCookieManagerProxy manager = (WebkitCookieManagerProxy) CookieHandler.getDefault();
                if (manager.getCookies().size() > 0) {
                    Develop.log(getClass(), "DWN CR: ADD " + manager.getCookies().size() + " Cookies to Connection");
                    connection.setRequestProperty("Cookie", TextUtils.join("; ", manager.getCookies()));
                }
            }

            Develop.log(getClass(), "DWN CR: 2");

            try {
                connection.connect();
            } catch (Exception e) {
                Develop.log(getClass(), "DWN EXCEPTION CONNECTED");
                // Unlike the Downloader, no listener is told about a failed connect here. The
                // caller only sees null.
                return null;
            }

            Develop.log(getClass(), "DWN CONNECTED");

            String mime = null;
            try {
                mime = connection.getContentType();
            } catch (Exception e) {
            }

            // A null mime passes even when isValid rejects it. Only a concrete mismatching type
            // fails the request, with INVALID_MIME and a null result.
            if (!request.mime.isValid(mime)) {
                if (mime != null) {
                    Develop.log(getClass(), "11 [INVALID_MIME] (" + request.url + ") EXPECTED: " + request.mime + " RECEIVED: " + mime);

                    if (request.downloadFailedListener != null) {
                        request.downloadFailedListener.onContentRequestFailed(request, FailType.INVALID_MIME);
                    }
                    return null;
                }
            }


            is = connection.getInputStream();
            int contentLenght = -1;

            boolean forceToDownloadSlowly = false;
            if (wrongMobileOperators != null) {
                TelephonyManager telephonyManager = ((TelephonyManager) UniversalGetter.getContext()
                        .getSystemService(Context.TELEPHONY_SERVICE));
                String carrierNameCode = telephonyManager.getNetworkOperator();
                for (Hashtable<String, String> operatorInfo : wrongMobileOperators) {
                    String operatorCode = operatorInfo.get("mcc") + operatorInfo.get("mnc");
                    if (operatorCode.equals(carrierNameCode)) {
                        forceToDownloadSlowly = true;
                        break;
                    }
                }
            }

            // Same rule as in the Downloader: the length is read only for a non-empty list with no
            // matching operator.
            if (!forceToDownloadSlowly && wrongMobileOperators != null && wrongMobileOperators.size() > 0) {
                contentLenght = connection.getContentLength();
            }

            if (request.downloadUpdateProgressListener != null) {
                request.downloadUpdateProgressListener.onContentRequestUpdateProgress(request, 0, 0, contentLenght);
            }

            if (contentLenght > 0) {
                // Content length known: read into a stream and check the total afterwards

                byte[] newByte = new byte[1024 * 10];
                int alreadyReadedLenght = 0;

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int bytesRead;
                while ((bytesRead = is.read(newByte)) > 0) {
                    alreadyReadedLenght += bytesRead;
                    if (request.canceled) {
                        if (request.downloadFailedListener != null) {
                            request.downloadFailedListener.onContentRequestFailed(request, FailType.CANCELED);
                        }
                        break;
                    }
                    if (request.downloadUpdateProgressListener != null) {
                        request.downloadUpdateProgressListener.onContentRequestUpdateProgress(request, alreadyReadedLenght, bytesRead, contentLenght);
                    }
                    baos.write(newByte, 0, bytesRead);
                    baos.flush();
                }

                buffer = baos.toByteArray();
                baos.close();

                // A cancel usually lands here as well, because the skipped chunk was counted, so
                // the caller gets null.
                if (alreadyReadedLenght != contentLenght) {
                    if (request.downloadFailedListener != null) {
                        request.downloadFailedListener.onContentRequestFailed(request, FailType.DATA_LENGHT);
                    }
                    buffer = null;
                    return null;
                }
            } else {
                // Content length unknown: grow the buffer chunk by chunk until the end of the stream

                bis = new BufferedInputStream(is, 8192);

                buffer = new byte[0];
                byte[] newByte = new byte[8192];
                int alreadyReadedLenght = 0;

                int b = 0;
                // As in the Downloader, a cancel keeps the partial buffer and returns it.
                while ((b = bis.read(newByte)) >= 0) {
                    alreadyReadedLenght += b;
                    if (request.canceled) {
                        if (request.downloadFailedListener != null) {
                            request.downloadFailedListener.onContentRequestFailed(request, FailType.CANCELED);
                        }
                        break;
                    }
                    if (request.downloadUpdateProgressListener != null) {
                        request.downloadUpdateProgressListener.onContentRequestUpdateProgress(request, alreadyReadedLenght, b, contentLenght);
                    }

                    byte[] new_ba = new byte[buffer.length + b];
                    System.arraycopy(buffer, 0, new_ba, 0, buffer.length);
                    System.arraycopy(newByte, 0, new_ba, buffer.length, b);

                    buffer = new_ba;

                    newByte = new byte[8192];
                }
            }
        } catch (MalformedURLException e) {
            if (request.downloadFailedListener != null) {
                request.downloadFailedListener.onContentRequestFailed(request, FailType.MALFORMED_URL);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Develop.log(getClass(), "CR: Error 2 --> " + e.getMessage());
            if (request.downloadFailedListener != null) {
                request.downloadFailedListener.onContentRequestFailed(request, FailType.IO_EXCEPTION);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (request.downloadFailedListener != null) {
                Develop.log(getClass(), "EXC" + e);
                request.downloadFailedListener.onContentRequestFailed(request, FailType.INVALID_MIME);
            }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {

            }
        }
        // After a MalformedURLException or IOException this is whatever buffer held at the time,
        // often null.
        return buffer;
    }

    /**
     * Runs the Downloader on AsyncTask.THREAD_POOL_EXECUTOR and blocks the calling thread until it
     * finishes, so it must not be called from a task on that same pool that it would wait on.
     */
    public byte[] download(ContentRequest request) {
        Downloader downloader = new Downloader();
        try {
            // result.result is null on most failures. An interruption or an exception escaping
            // doInBackground returns null as well.
            ByteArr result = downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request).get();
            return result.result;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Parses every Set-Cookie header of a connection into store. It always returns true, so the
     * result carries no success information.
     */
    class CookieStorer extends AsyncTask<URLConnection, Void, Boolean> {

        protected Boolean doInBackground(URLConnection... params) {

            try {
                URLConnection connection = params[0];
                URL url = connection.getURL();

                Map<String, Map<String, String>> cookiesPerUrl = null;
                // Cookies are grouped per host only, so the same host with different paths or
                // ports shares one map.
                if (store.containsKey(url.getHost())) {
                    cookiesPerUrl = store.get(url.getHost());
                } else {
                    cookiesPerUrl = new HashMap<String, Map<String, String>>();
                    store.put(url.getHost(), cookiesPerUrl);
                }

                // Header keys are read from index 1 until the first null key, so the header at
                // index 0 is never inspected.
                for (int i = 1; connection.getHeaderFieldKey(i) != null; i++) {
                    String hName = connection.getHeaderFieldKey(i);

                    if (hName.equalsIgnoreCase("Set-Cookie")) {
                        Map<String, String> cookiesMap = new HashMap<String, String>();
                        StringTokenizer st = new StringTokenizer(connection.getHeaderField(i), ";");

                        // the first name/value pair in the string is the cookie
                        // name and value, so it is handled as a special case:

                        if (st.hasMoreTokens()) {
                            String token = st.nextToken();
                            // With "id=42; Path=/" this stores cookiesPerUrl["id"] = {"id": "42",
                            // "path": "/"}. Attribute keys are trimmed and lowercased.
                            String name = token.substring(0, token.indexOf('='));
                            String value = token.substring(token.indexOf('=') + 1, token.length());
                            // A later cookie with the same name replaces the whole earlier entry,
                            // attributes included. The name and value of the first token are not
                            // trimmed.
                            cookiesPerUrl.put(name, cookiesMap);
                            cookiesMap.put(name, value);
                        }

                        // A flag attribute with no '=', such as HttpOnly, is stored with an empty
                        // value.
                        while (st.hasMoreTokens()) {
                            String token = st.nextToken();
                            int eq = token.indexOf('=');
                            cookiesMap.put((eq < 0 ? token : token.substring(0, eq)).trim().toLowerCase(),
                                    eq < 0 ? "" : token.substring(eq + 1, token.length()));
                        }
                    }
                }

            } catch (Exception ex) {
                // A failure, such as a first token without '=' that makes substring throw, stops
                // processing of the remaining headers. Entries stored before it remain in store.
                ex.printStackTrace();
            }
            return true;
        }
    }

    /**
     * Blocks until CookieStorer finishes. execute uses AsyncTask's default serial executor, so
     * this waits behind any other task queued there. A null connection is ignored.
     */
    @Override
    public void storeCookies(URLConnection connection) {
        try {
            if (connection != null) {
                new CookieStorer().execute(connection).get();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * The list is shared by reference, so later changes to it are seen by both download paths.
     */
    @Override
    public void setWrongMobileOperators(List<Hashtable<String, String>> wrongMobileOperators) {
        this.wrongMobileOperators = wrongMobileOperators;
    }

}
