/*
 * Downloads the bytes of a ContentRequest over a URLConnection and reports progress and failures
 * through the request's listeners, returning null on most failure paths. The request URL is first
 * passed through APIManager when crypting is needed, then through the preparse handler, before the
 * connection is opened. Whether the announced Content-Length is trusted depends on the operator
 * list given to setWrongMobileOperators. The inner CookieStorer task parses Set-Cookie headers
 * into the cookie store shared with the ContentCenter's CookieManager, and storeCookies blocks
 * until that task has run.
 */
package garriRel.ContentCenter.APIVersion;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.CookieManager;
import garriRel.ContentCenter.Listeners.ContentRequestFailedListener;
import garriRel.Helper.Develop;
import garriRel.Helper.UniversalGetter;
import garriRel.Networking.APIManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;

/**
 * API 10 is used to download data over an HTTP connection.
 * A single {@link garriRel.ContentCenter.ContentRequest} can downloaded with the  {@link #download(garriRel.ContentCenter.ContentRequest) download()} method.
 * Also method for downloading and receiving a direct response is available see {@link #downloadSync(garriRel.ContentCenter.ContentRequest) downloadSync()}.
 * To receive further feedback like download progressin a {@link garriRel.ContentCenter.ContentRequest}.there are several Listeners:
 * {@link garriRel.ContentCenter.Listeners.ContentRequestFailedListener ContentRequestFailedListener},
 * {@link garriRel.ContentCenter.Listeners.ContentRequestStartedListener ContentRequestStartedListener},
 * {@link garriRel.ContentCenter.Listeners.ContentRequestUpdateProgressListener ContentRequestUpdateProgressListener}
 */
public class API10 implements APIBase {
	/**
	 * Taken from the ContentCenter singleton when the object is built.
	 */
	CookieManager cookieManager = ContentCenter.getInstance().getCookieManager();
	/**
	 * Store maps host to cookie name to that cookie's attributes; CookieStorer writes into it.
	 */
	Map<String, Map<String, Map<String, String>>> store = cookieManager.getCookieStore();
	/**
	 * Null turns the operator check off; each entry is read by its "mcc" and "mnc" keys.
	 */
	private List<Hashtable<String, String>> wrongMobileOperators = null;

	@Override
	public byte[] downloadSync(ContentRequest cr) {
		// Behaves exactly like download, so it blocks as well.
		return download(cr);
	}

	/**
	 * Downloads a {@link garriRel.ContentCenter.ContentRequest} synchronized (blocking).
	 */
	@Override
	public byte[] download(ContentRequest cr) {
		Develop.log(getClass(), "DWN START EXECUTOR");
		URLConnection con = null;
		InputStream is = null;
		byte[] data = null;
		BufferedInputStream bis = null;

		try {
			String url = cr.url;
			// Crypting runs before preparsing, so the preparse handler sees the already rewritten
			// URL.
			if (cr.needsCrypt) {
				url = APIManager.getInstance().getRequest(url);
			}

			if (cr.preparseHandler != null) {
				url = cr.preparseHandler.preparseUrl(url);
			}

			URL realUrl = new URL(url);
			con = realUrl.openConnection();
			Develop.log(getClass(), "DWN OPENED CONNECTION");

			// Connect timeout of 5 seconds and read timeout of 60 seconds, in milliseconds.
			con.setConnectTimeout(5000);
			con.setReadTimeout(60 * 1000);
			Develop.log(getClass(), "DWN CONNECTION TIMEOUT ");
			if (cr.downloadStartedListener != null) {
				cr.downloadStartedListener.onContentRequestStarted(cr);
			}

			// Cookie handling must happen before connect(), since request headers cannot be
			// changed on a connected URLConnection.
			if (cr.needsCookie) {
				if (cookieManager.checkValidity(con)) {
					cookieManager.setCookies(con);
				}
				cookieManager.storeCookies(con);
			}

			try {
				con.connect();
			} catch (Exception e) {
				if (cr.downloadFailedListener != null) {
					Develop.log(this.getClass(), "EXC" + e);
					cr.downloadFailedListener.onContentRequestFailed(cr, ContentRequestFailedListener.FailType.IO_EXCEPTION);
				}
				return null;
			}
			Develop.log(getClass(), "DWN CONNECTION CONNECT");
			String mime = con.getContentType();
			// A missing Content-Type never fails this check, because of the null test.
			if (!cr.mime.isValid(mime) && mime != null) {
				Develop.log(this.getClass(), "10 [INVALID_MIME] (" + cr.url + ") EXPECTED: " + cr.mime + " RECEIVED: " + mime);
				if (cr.downloadFailedListener != null) {
					cr.downloadFailedListener.onContentRequestFailed(cr, ContentRequestFailedListener.FailType.INVALID_MIME);
				}
				return null;
			}

			is = con.getInputStream();
			// The network operator string is MCC followed by MNC, so an entry with mcc "123" and
			// mnc "45" matches "12345"; a match leaves len at -1.
			boolean checkLen = false;
			if (wrongMobileOperators != null) {
				String simOpNum = ((TelephonyManager) UniversalGetter.getContext().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
				for (Hashtable<String, String> ht : wrongMobileOperators) {
					if ((ht.get("mcc") + ht.get("mnc")).equals(simOpNum)) {
						checkLen = true;
						break;
					}
				}
			}

			// the announced content length is only used when operators are configured and the current one is not among them
			int len = -1;
			if (!checkLen) {
				if (this.wrongMobileOperators != null && this.wrongMobileOperators.size() > 0) {
					len = con.getContentLength();
				}
			}

			bis = new BufferedInputStream(is, 8 * 1024);

			if (cr.downloadUpdateProgressListener != null) {
				// The first progress call reports zero bytes and the length, which is -1 when
				// unknown.
				cr.downloadUpdateProgressListener.onContentRequestUpdateProgress(cr, 0, 0, len);
			}

			// Unknown length: read until end of stream, growing the array by each chunk, so reads
			// of 8192, 8192 and 100 bytes give 16484 bytes.
			if (len <= 0) {
				bis = new BufferedInputStream(is, 8 * 1024);
				data = new byte[0];
				byte[] buf = new byte[1024 * 8];
				int dwnBytes = 0;
				int numBytesRecieved;

				while ((numBytesRecieved = bis.read(buf)) >= 0) {
					if (cr.canceled) {
						if (cr.downloadFailedListener != null) {
							cr.downloadFailedListener.onContentRequestFailed(cr, ContentRequestFailedListener.FailType.CANCELED);
						}
						// The bytes read so far are dropped, so a canceled download never passes as a
						// result.
						return null;
					}

					dwnBytes += numBytesRecieved;
					if (cr.downloadUpdateProgressListener != null) {
						cr.downloadUpdateProgressListener.onContentRequestUpdateProgress(cr, dwnBytes, numBytesRecieved, len);
					}
					byte[] old = data;
					data = new byte[old.length + numBytesRecieved];
					System.arraycopy(old, 0, data, 0, old.length);
					System.arraycopy(buf, 0, data, old.length, numBytesRecieved);
					buf = new byte[1024 * 8];
				}

				bis.close();

			} else {
				// Known length: each read asks for at most the remaining bytes, so with len 10000
				// the reads request 8192 and then 1808.
				ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8 * 1024));
				byte[] buf = new byte[8 * 1024];
				int dwnBytes = 0;

				while (dwnBytes < len) {
					// Breaking here always leaves dwnBytes below len, so the length check below
					// also reports DATA_LENGHT and returns null.
					if (cr.canceled) {
						// TODO: What should happen when Download is canceled?
						if (cr.downloadFailedListener != null) {
							cr.downloadFailedListener.onContentRequestFailed(cr, ContentRequestFailedListener.FailType.CANCELED);
						}
						break;
					}
					int bytesRead = bis.read(buf, 0, Math.min(buf.length, len - dwnBytes));
					// An early end of stream leaves the data short, which the length check turns
					// into a failure.
					if (bytesRead == -1) {
						break;
					}
					out.write(buf, 0, bytesRead);
					dwnBytes += bytesRead;
					if (cr.downloadUpdateProgressListener != null) {
						cr.downloadUpdateProgressListener.onContentRequestUpdateProgress(cr, dwnBytes, bytesRead, len);
					}
				}
				bis.close();
				data = out.toByteArray();
				// A short body is reported and yields null instead of partial data.
				if (dwnBytes != len) {
					if (cr.downloadFailedListener != null) {
						cr.downloadFailedListener.onContentRequestFailed(cr, ContentRequestFailedListener.FailType.DATA_LENGHT);
					}
					return null;
				}
			}
		} catch (MalformedURLException e) {
			if (cr.downloadFailedListener != null) {
				cr.downloadFailedListener.onContentRequestFailed(cr, ContentRequestFailedListener.FailType.MALFORMED_URL);
			}
		} catch (IOException e) {
			e.printStackTrace();
			Develop.log(this.getClass(), "CR: Error 21 -> " + e.getMessage());
			if (cr.downloadFailedListener != null) {
				cr.downloadFailedListener.onContentRequestFailed(cr, ContentRequestFailedListener.FailType.IO_EXCEPTION);
			}
		} catch (Exception e) {
			if (cr.downloadFailedListener != null) {
				Develop.log(this.getClass(), "EXC" + e);
				cr.downloadFailedListener.onContentRequestFailed(cr, ContentRequestFailedListener.FailType.INVALID_MIME);
			}
		} finally {
			// Both streams are closed again here; close errors are ignored.
			try {
				if (is != null) {
					is.close();
				}
				if (bis != null) {
					bis.close();
				}
			} catch (IOException ioe) {
			}
		}

		// Null for any failure before reading starts.
		return data;
	}

	@Override
	public void storeCookies(URLConnection con) {
		if (con != null) {
			try {
				// get() makes the caller wait for the background task, so cookies are stored when
				// this returns; interruption and execution errors are ignored.
				new CookieStorer().execute(con).get();
			} catch (InterruptedException | ExecutionException e) {
			}
		}
	}

	@Override
	public void setWrongMobileOperators(List<Hashtable<String, String>> wrongMobileOperators) {
		// Replaces the whole list; passing null turns the check off again.
		this.wrongMobileOperators = wrongMobileOperators;
	}

	/**
	 * Parses every Set-Cookie header of a connection into the per-host cookie map.
	 */
	class CookieStorer extends AsyncTask<URLConnection, Void, Boolean> {
		@Override
		protected Boolean doInBackground(URLConnection... params) {
			try {
				URLConnection connection = params[0];

				String host = connection.getURL().getHost();
				Map<String, Map<String, String>> storedCookies;
				// The per-host map is created on first use and put into the store before parsing.
				if (store.containsKey(host)) {
					storedCookies = store.get(host);
				} else {
					storedCookies = new HashMap<String, Map<String, String>>();
					store.put(host, storedCookies);
				}

				// Index 0 of an HTTP connection is the status line with a null key, so the scan
				// starts at 1 and stops at the first null key.
				for (int i = 1; true; i++) {
					String headerKey = connection.getHeaderFieldKey(i);

					if (headerKey == null) {
						break;
					}

					if (!headerKey.equalsIgnoreCase("Set-Cookie")) {
						continue;
					}

					Map<String, String> storedCookie = new HashMap<String, String>();
					StringTokenizer st = new StringTokenizer(connection.getHeaderField(i), ";");

					// the specification dictates that the first name/value pair
					// in the string is the cookie name and value, so let's handle
					// them as a special case:
					if (st.hasMoreTokens()) {
						// A header "sid=abc; Path=/; HttpOnly" stores under "sid" the map {sid:
						// abc, path: /, httponly: ""}; a later cookie with the same name replaces
						// it. A first token without '=' throws, and the outer catch ends the scan
						// of later headers.
						String token = st.nextToken();
						String name = token.substring(0, token.indexOf('='));
						String value = token.substring(token.indexOf('=') + 1, token.length());
						storedCookies.put(name, storedCookie);
						storedCookie.put(name, value);
					}
					while (st.hasMoreTokens()) {
						String token = st.nextToken();
						// A flag attribute such as HttpOnly has no '=' and is stored with an empty value.
						int eq = token.indexOf('=');
						// Attribute names are trimmed and lower-cased, values are kept as they
						// are.
						storedCookie.put((eq < 0 ? token : token.substring(0, eq)).trim().toLowerCase(), eq < 0 ? "" : token.substring(eq + 1, token.length()));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returns true even after an exception, so the result carries no status.
			return true;
		}
	}
}
