/*
 * ContentCenter calls this after saving and after any result callback, passing the FileSpecs
 * returned by manageRWOperation.
 */
package garriRel.ContentCenter.Listeners;

import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.FilesystemManager;

/**
 * Told when a request was downloaded and saved as its save state asks (file has no path for DONT_SAVE).
 */
public interface ContentRequestSuccessListener {

	void onContentRequestSuccessListener(ContentRequest cr, FilesystemManager.FileSpecs file);
}
