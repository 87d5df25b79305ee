/*
 * Clears downloaded editions in the background: for each edition the database lists as downloaded,
 * it deletes every page's image, PDF and article files and then the edition's rows. Once all
 * editions are done, it records the finished state in private preferences, so other code can check
 * that the cleanup ran.
 */
package GarleNo;

import BrilaRen.Edizione;

import android.content.Context;
import android.os.AsyncTask;

import garriRel.ContentCenter.FilesystemManager;

/**
 * Runs after a logout: deletes the downloaded editions (the files of every page's image, PDF and
 * articles, and the editions' and pages' rows), then sets the "CLEANTASK" preference "STATUS" to
 * "FINISHED".
 */
public class CleanTask extends AsyncTask<Void, Void, Void> {
	private final Context context;

	public CleanTask(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		VNPDatabaseCenter db = VNPDatabaseCenter.getInstance();
		FilesystemManager files = FilesystemManager.getInstance();
		for (Edizione e : db.getDownloadedEditions()) {
			// The page count is the larger of the edition's total and its highest downloaded index
			// plus one. With a total of 0 and downloaded pages {0, 5} it is 6, so files beyond the
			// known total are removed too.
			int pages = e.getTotalPages();
			for (int idx : e.getDownloadedPages())
				pages = Math.max(pages, idx + 1);
			for (int idx = 0; idx < pages; idx++) {
				files.deleteFromDisk(e.getDownloadImagePageRequest(idx));
				files.deleteFromDisk(e.getDownloadPageRequest(idx));
				files.deleteFromDisk(e.getDownloadArticleRequest(idx));
			}
			// The rows go only after the files, because the file requests are built from the
			// edition.
			db.deleteEdition(e);
		}
		// Written only after every edition is done; an exception earlier leaves the status unset.
		// commit() writes synchronously on this background thread.
		context.getSharedPreferences("CLEANTASK", Context.MODE_PRIVATE).edit().putString("STATUS", "FINISHED").commit();
		return null;
	}
}
