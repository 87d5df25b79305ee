/*
 * Returns the URL string to open in place of the given one.
 */
package garriRel.ContentCenter.Listeners;

/**
 * Rewrites a request's URL just before it is opened.
 */
public interface ContentRequestPreparseUrl {

	String preparseUrl(String url);
}
