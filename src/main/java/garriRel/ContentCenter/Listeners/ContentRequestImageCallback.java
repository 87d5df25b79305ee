/*
 * ContentCenter calls this after saving the bytes, before the success listener, with the bitmap it
 * decoded.
 */
package garriRel.ContentCenter.Listeners;

import android.graphics.Bitmap;

import garriRel.ContentCenter.ContentRequest;

/**
 * Receives the decoded bitmap of an image request (null when the bytes are no image).
 */
public interface ContentRequestImageCallback extends ContentRequestCallback {

	void onDownloadFinished(Bitmap bmp, ContentRequest cr);
}
