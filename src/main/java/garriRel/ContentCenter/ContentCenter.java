/*
 * Answers each request from the first source that has it: local resource, memory cache, saved
 * file, then network. Network work runs inline for a sync request, or otherwise on a cached pool
 * of daemon threads. During the download, fetch swaps in a wrapper for the failure listener so
 * that only the first failure is passed on. It then saves the bytes, decodes them by MIME, caches
 * the result, calls the callback and finally the success listener. refreshThreads keeps at most
 * one worker per request list, claimed through an identity set.
 */
package garriRel.ContentCenter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import garriRel.ContentCenter.APIVersion.API10;
import garriRel.ContentCenter.APIVersion.API11;
import garriRel.ContentCenter.APIVersion.APIBase;
import garriRel.ContentCenter.Listeners.ContentRequestCallback;
import garriRel.ContentCenter.Listeners.ContentRequestFailedListener;
import garriRel.ContentCenter.Listeners.ContentRequestFailedListener.FailType;
import garriRel.ContentCenter.Listeners.ContentRequestImageCallback;
import garriRel.ContentCenter.Listeners.ContentRequestJSONCallback;
import garriRel.ContentCenter.Listeners.ContentRequestJSONCallback.JSONWrapper;
import garriRel.ContentCenter.Listeners.ContentRequestTextCallback;
import garriRel.ContentCenter.Listeners.ContentRequestXMLCallback;
import garriRel.Networking.NetworkChecker;
import garriRel.Networking.WebkitCookieManagerProxy;

import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The content loader. newRequest answers a ContentRequest from a local resource, the memory cache
 * or the saved file, and otherwise downloads it: on the calling thread for a syncRequest (the
 * parsed result is returned), else on a worker thread, delivering the result through the
 * request's callback and listeners. Results follow the MIME: Bitmap, File (PDF), JSONWrapper,
 * Document (XML), String (HTML, TEXT) or byte[].
 */
public class ContentCenter extends CacheManager {

	/**
	 * Assigned in the constructor, which getInstance is the only code to call.
	 */
	private static ContentCenter instance;

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public APIBase downloadFunctions;

	private final CookieManager cookieManager = new CookieManager();

	// One thread per running request: a callback may block until another request's listener fires.
	private final ExecutorService workers = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ContentCenter.Worker");
			// Daemon threads never keep the process from exiting on their own.
			t.setDaemon(true);
			return t;
		}
	});

	// Request lists that a worker is draining.
	private final Set<ContentRequestList> drainedLists = Collections.newSetFromMap(new IdentityHashMap<ContentRequestList, Boolean>());

	private ContentCenter() {
		// Set first: API10/API11 ask for the instance while they are built.
		instance = this;
		// The default handler is replaced only when it is not already a WebkitCookieManagerProxy.
		if (!(CookieHandler.getDefault() instanceof WebkitCookieManagerProxy)) {
			CookieHandler.setDefault(new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL));
		}
		// Honeycomb and later use API11; earlier platforms use API10.
		downloadFunctions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? new API11() : new API10();
	}

	public static synchronized ContentCenter getInstance() {
		if (instance == null) {
			new ContentCenter();
		}
		return instance;
	}

	public CookieManager getCookieManager() {
		return cookieManager;
	}

	/**
	 * Returns the object at once when it is local, cached or saved (null mime counts as
	 * UNKNOWNTYPE), or downloaded by a syncRequest; otherwise returns null and delivers later. A
	 * justDownload request is always downloaded on a worker, saved, and reported to its success or
	 * failure listener only. A missing url is reported as MALFORMED_URL.
	 */
	public Object newRequest(final ContentRequest cr) {
		if (cr == null) {
			return null;
		}
		// Set on the request itself, so later stages see UNKNOWNTYPE.
		if (cr.mime == null) {
			cr.mime = MIME.UNKNOWNTYPE;
		}
		// Tested before the url, so a justDownload request without a url fails on the worker, in
		// fetch.
		if (cr.justDownload) {
			submit(cr);
			return null;
		}
		if (cr.url == null) {
			fail(cr, FailType.MALFORMED_URL);
			return null;
		}
		if (cr.isLocal()) {
			return load(cr);
		}
		// NOCACHE skips only the memory cache; the saved file is still tried below.
		Object hit = cr.cache != ContentRequest.CacheStates.NOCACHE ? get(cr) : null;
		if (hit != null) {
			return hit;
		}
		hit = load(cr);
		if (hit != null) {
			// A copy loaded from the saved file goes into the memory cache and is returned; when
			// redownloadIfConnected is set and the network is connected, it is also downloaded
			// again in the background.
			push(cr, hit, cr.cache);
			if (cr.redownloadIfConnected && NetworkChecker.getInstance().isConnected()) {
				submit(cr);
			}
			return hit;
		}
		if (cr.syncRequest) {
			// A sync request blocks the caller through the download and returns the decoded
			// object.
			return fetch(cr, true);
		}
		submit(cr);
		return null;
	}

	/**
	 * Makes sure a worker takes the list's requests one at a time, head first, until it is empty.
	 */
	public void refreshThreads(final ContentRequestList list) {
		// Only the first caller for a list starts a worker; later calls return while that worker
		// drains the list.
		if (!claim(list)) {
			return;
		}
		workers.execute(new Runnable() {
			@Override
			public void run() {
				while (true) {
					ContentRequest cr = list.getNext();
					if (cr != null) {
						fetch(cr, false);
						continue;
					}
					synchronized (drainedLists) {
						drainedLists.remove(list);
					}
					// A request pushed while this worker was leaving is taken here, or by the
					// worker that refreshThreads started.
					if (!list.hasMore() || !claim(list)) {
						return;
					}
				}
			}
		});
	}

	private boolean claim(ContentRequestList list) {
		synchronized (drainedLists) {
			// Set.add returns false when the list is already claimed; lists are compared by
			// identity.
			return drainedLists.add(list);
		}
	}

	private void submit(final ContentRequest cr) {
		// The status stays WAITING until a worker thread picks the request up.
		cr.setStatus(ContentRequest.WAITING);
		workers.execute(new Runnable() {
			@Override
			public void run() {
				fetch(cr, false);
			}
		});
	}

	private void fail(ContentRequest cr, FailType type) {
		cr.setStatus(ContentRequest.FAILED);
		if (cr.downloadFailedListener != null) {
			cr.downloadFailedListener.onContentRequestFailed(cr, type);
		}
	}

	/**
	 * Downloads, saves, decodes and delivers one request; returns the decoded object or null. The
	 * failure listener fires at most once, and never together with the success listener.
	 */
	private Object fetch(final ContentRequest cr, boolean sync) {
		if (cr.url == null || cr.canceled) {
			fail(cr, cr.url == null ? FailType.MALFORMED_URL : FailType.CANCELED);
			return null;
		}
		cr.setStatus(ContentRequest.STARTED);
		final ContentRequestFailedListener listener = cr.downloadFailedListener;
		// Set by the first failure reported during the download, and set again afterwards so that
		// later reports from the download code are dropped.
		final boolean[] failed = { false };
		cr.downloadFailedListener = new ContentRequestFailedListener() {
			@Override
			public void onContentRequestFailed(ContentRequest r, FailType type) {
				synchronized (failed) {
					if (failed[0]) {
						return;
					}
					failed[0] = true;
				}
				if (listener != null) {
					listener.onContentRequestFailed(r, type);
				}
			}
		};
		byte[] data;
		try {
			data = sync ? downloadFunctions.downloadSync(cr) : downloadFunctions.download(cr);
		} finally {
			// The caller's listener is put back even if the download throws.
			cr.downloadFailedListener = listener;
		}
		boolean reported;
		synchronized (failed) {
			// Read and set in one step: a failure already reported has reached the listener, so
			// only the status is set here.
			reported = failed[0];
			failed[0] = true;
		}
		if (reported || data == null || cr.canceled) {
			if (reported) {
				cr.setStatus(ContentRequest.FAILED);
			} else {
				// Null data with no reported failure counts as IO_EXCEPTION, unless the request
				// was canceled in the meantime.
				fail(cr, cr.canceled ? FailType.CANCELED : FailType.IO_EXCEPTION);
			}
			return null;
		}
		// If manageRWOperation fails, neither the callback nor the success listener is reached.
		FileSpecs fs = manageRWOperation(data, cr);
		if (!fs.succeeded) {
			fail(cr, FailType.IO_EXCEPTION);
			return null;
		}
		Object result = null;
		if (!cr.justDownload) {
			result = decode(cr, data, fs);
			if (result != null) {
				// Only parsed results are cached; deliver still runs with null so callbacks can
				// report a parse failure.
				push(cr, result, cr.cache);
			}
			deliver(cr, result, data);
		}
		// The success listener fires after the callback, even when decoding gave null.
		cr.setStatus(ContentRequest.COMPLETED);
		if (cr.downloadSuccessListener != null) {
			cr.downloadSuccessListener.onContentRequestSuccessListener(cr, fs);
		}
		return result;
	}

	// Null when the bytes do not parse as the MIME asks.
	private Object decode(ContentRequest cr, byte[] data, FileSpecs fs) {
		switch (cr.mime) {
		case JPEG:
		case BITMAP:
		case PNG:
		case IMAGE:
			// decodeByteArray returns null for bytes that are not an image.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		case PDF:
			// The result is the saved file, so a PDF needs the path that manageRWOperation
			// reported.
			return fs.fileUrl == null ? null : new File(fs.fileUrl);
		case JSON:
			JSONWrapper json = new JSONWrapper(new String(data, UTF8));
			return json.allOk() ? json : null;
		case XML:
			try {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
			} catch (Exception e) {
				return null;
			}
		case HTML:
		case TEXT:
			return new String(data, UTF8);
		default:
			return data;
		}
	}

	private void deliver(ContentRequest cr, Object result, byte[] data) {
		// A null callback, or one of no known sub-interface, gets nothing; a text callback always
		// gets the bytes as UTF-8, whatever the MIME.
		ContentRequestCallback cb = cr.downloadCallback;
		if (cb instanceof ContentRequestImageCallback) {
			((ContentRequestImageCallback) cb).onDownloadFinished(result instanceof Bitmap ? (Bitmap) result : null, cr);
		} else if (cb instanceof ContentRequestJSONCallback) {
			// A parse failure passes the raw text instead, decoded as UTF-8.
			if (result instanceof JSONWrapper) {
				((ContentRequestJSONCallback) cb).onDownloadFinished((JSONWrapper) result, cr);
			} else {
				((ContentRequestJSONCallback) cb).onDownloadFinishedButFailedParsing(new String(data, UTF8), cr);
			}
		} else if (cb instanceof ContentRequestXMLCallback) {
			if (result instanceof Document) {
				((ContentRequestXMLCallback) cb).onDownloadFinished((Document) result);
			} else {
				((ContentRequestXMLCallback) cb).onDownloadFinishedButFailedParsing(new String(data, UTF8));
			}
		} else if (cb instanceof ContentRequestTextCallback) {
			((ContentRequestTextCallback) cb).onDownloadFinished(new String(data, UTF8));
		}
	}
}
