/*
 * A listener with a single method that takes the request whose download began.
 */
package garriRel.ContentCenter.Listeners;

import garriRel.ContentCenter.ContentRequest;

/**
 * Told when the download of a request starts.
 */
public interface ContentRequestStartedListener {

	void onContentRequestStarted(ContentRequest cr);
}
