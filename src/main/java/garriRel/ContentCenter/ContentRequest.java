package garriRel.ContentCenter;

import garriRel.ContentCenter.Listeners.ContentRequestCallback;
import garriRel.ContentCenter.Listeners.ContentRequestFailedListener;
import garriRel.ContentCenter.Listeners.ContentRequestPreparseUrl;
import garriRel.ContentCenter.Listeners.ContentRequestStartedListener;
import garriRel.ContentCenter.Listeners.ContentRequestSuccessListener;
import garriRel.ContentCenter.Listeners.ContentRequestUpdateProgressListener;

/**
 * This class should be used to get resources from the ContentCenter
 */
public class ContentRequest {

	// Basic URL
	public String url = null;

	// General options
	public boolean needsCookie = true;
	public boolean needsCrypt = false;
	public CacheStates cache = CacheStates.NOCACHE;
	public FileSystemStates save = FileSystemStates.DONT_SAVE;

	// Callbacks
	public ContentRequestStartedListener downloadStartedListener = null;
	public ContentRequestUpdateProgressListener downloadUpdateProgressListener = null;
	public ContentRequestSuccessListener downloadSuccessListener = null;
	public ContentRequestCallback downloadCallback = null;
	public ContentRequestFailedListener downloadFailedListener = null;

	// For some requests, the MIME type cannot be figured out by the URL, so we give a little hand
	public MIME mime = null;

	// Download again if the device is connected
	public boolean redownloadIfConnected = false;

	// Synchronous request, blocks the caller thread
	public boolean syncRequest = false;

	// Handler to preprocess the URL of the request
	public ContentRequestPreparseUrl preparseHandler = null;

	// If enabled, the content is only downloaded
	public boolean justDownload = false;

	// Objects bound to the request by the caller
	public Object bindObject = null;
	public Object bindObject2 = null;
	public boolean canceled = false;
	private int status = WAITING;
	/**
	 * Status codes are negative. A new request starts as WAITING.
	 */
	public final static int WAITING = -1, STARTED = -2, PAUSED = -3, COMPLETED = -4, FAILED = -5;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public ContentRequest() {
	}

	public ContentRequest(String url) {

		this.url = url;

		// The url must not be null. The first MIME in declaration order whose type prefixes the
		// lowercased url wins, and UNKNOWNTYPE is never picked by prefix. Requests built this way
		// default to CACHE.
		String url_lower = this.url.toLowerCase();
		for (MIME mime : MIME.values()) {
			if (url_lower.startsWith(mime.getUrlType()) && mime != MIME.UNKNOWNTYPE) {
				this.mime = mime;
				break;
			}
		}
		this.cache = CacheStates.CACHE;

		if (this.mime == null) {
			this.mime = MIME.UNKNOWNTYPE;
		}

	}

	/**
	 * Unlike the one-argument form, the url is not inspected, mime may stay null, and caching
	 * stays NOCACHE.
	 */
	public ContentRequest(final String url, final MIME mime) {
		this.url = url;
		this.mime = mime;
	}

	public String filteredUrl() {

		if (url.toLowerCase().startsWith(mime.getUrlType())) {
			return url.replaceFirst("(?i)^" + mime.getUrlType() + "://", "");
		}

		return url;
	}

	/**
	 * Checks if the URL points to locally available data
	 * 
	 * @return True if it is local, False otherwise
	 */
	public boolean isLocal() {

		try {

			String url_lower = url.toLowerCase();
			for (MIME mime : MIME.values()) {
				// The first prefix match decides, including UNKNOWNTYPE. Any exception, such as a
				// null url, yields false.
				if (url_lower.startsWith(mime.getUrlType())) {
					return mime.isOnlyLocal();
				}
			}

		} catch (Exception ignore) {
		}

		return false;
	}

	public String getCleanURL() {
		return url;
	}

	@Override
	public int hashCode() {

		final int prime = 31;
		int result = 1;

		result = prime * result + ((mime == null) ? 0 : mime.hashCode());
		// Only mime and url take part, matching equals(), so requests that differ in callbacks,
		// cache state or status share one cache entry.
		result = prime * result + ((url == null) ? 0 : getCleanURL().hashCode());

		return result;
	}

	/**
	 * Compares two ContentRequest and returns true if they are the same
	 */
	@Override
	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false;
		}

		ContentRequest other = (ContentRequest) obj;

		if (mime != other.mime) {
			return false;
		}

		if (url == null) {
			if (other.url != null) {
				return false;
			}
		} else if (!getCleanURL().equals(other.getCleanURL())) {
			return false;
		}

		return true;
	}

	public static enum CacheStates {
		NOCACHE, CACHE, PERMACACHE_LV1, PERMACACHE_LV2;
	}

	public static enum FileSystemStates {
		SAVE, SAVE_IN_TMP, DONT_SAVE;
	}

}
