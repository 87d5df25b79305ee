package garriRel.ContentCenter.Listeners;

/**
 * Marker for the typed result callbacks of a ContentRequest (image, JSON, XML, text).
 * ContentCenter picks the method to call from the callback's sub-interface.
 */
public interface ContentRequestCallback {
}
