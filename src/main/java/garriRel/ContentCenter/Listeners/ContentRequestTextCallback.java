/*
 * Extends ContentRequestCallback with the one method through which a text request's result
 * arrives.
 */
package garriRel.ContentCenter.Listeners;

/**
 * Receives the text of an HTML or plain-text request.
 */
public interface ContentRequestTextCallback extends ContentRequestCallback {

	void onDownloadFinished(String content);
}
