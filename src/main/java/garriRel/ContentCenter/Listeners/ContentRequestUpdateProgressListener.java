/*
 * A progress hook for a ContentRequest; when totalBytes is -1, no percentage can be worked out,
 * only the byte counts.
 */
package garriRel.ContentCenter.Listeners;

import garriRel.ContentCenter.ContentRequest;

/**
 * Told as a request's bytes arrive: bytes so far, bytes of the last chunk, total (-1 when unknown).
 */
public interface ContentRequestUpdateProgressListener {

	void onContentRequestUpdateProgress(ContentRequest cr, int downloadedBytes, int chunkBytes, int totalBytes);
}
