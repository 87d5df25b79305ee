/*
 * Receives the failed request and a FailType; ContentCenter reports MALFORMED_URL, CANCELED and
 * IO_EXCEPTION.
 */
package garriRel.ContentCenter.Listeners;

import garriRel.ContentCenter.ContentRequest;

/**
 * Told when a request could not be downloaded, with the reason.
 */
public interface ContentRequestFailedListener {

	void onContentRequestFailed(ContentRequest cr, FailType type);

	public enum FailType {
		INVALID_MIME, CANCELED, DATA_LENGHT, MALFORMED_URL, IO_EXCEPTION
	}
}
