/*
 * Keeps one current ContentRequest at a time. load() drops the previous image through unload(),
 * builds a cached image request, and shows the answer either at once, when newRequest returns a
 * Bitmap, or later from the download callback posted to the main looper. The request field marks
 * which load is current, and show() compares its argument with it.
 */
package GUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.Listeners.ContentRequestImageCallback;
import garriRel.ContentCenter.MIME;

/**
 * An ImageView showing the image at a URL, loaded through ContentCenter (kept in memory and, with
 * save, on disk). load() may run again after setUrl: an answer that arrives for an older load is
 * dropped. T is the kind of thing the image stands for (Edizione for a cover).
 */
public class ImageThumb<T> extends ImageView {

	private String url;
	private final boolean save;
	private ContentRequest request = null;
	private Bitmap bitmap = null;

	public ImageThumb(Context context, String url, boolean save) {
		super(context);
		this.url = url;
		this.save = save;
		// Without it setMaxWidth/setMaxHeight have no effect.
		setAdjustViewBounds(true);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Shows the image at once when it is in memory or on disk, else when it has been downloaded.
	 */
	public void load() {
		// unload first: it clears request, so a late answer for the previous load fails show's
		// check and is released.
		unload();
		final ContentRequest cr = new ContentRequest();
		// The url is read now, so a setUrl made before this call takes effect.
		cr.url = url;
		cr.mime = MIME.IMAGE;
		cr.cache = ContentRequest.CacheStates.CACHE;
		cr.save = save ? ContentRequest.FileSystemStates.SAVE : ContentRequest.FileSystemStates.DONT_SAVE;
		cr.downloadCallback = new ContentRequestImageCallback() {
			@Override
			public void onDownloadFinished(final Bitmap bmp, ContentRequest r) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						// Posted to the main looper so that setImageBitmap always runs on the UI
						// thread, whatever thread the callback arrives on.
						show(cr, bmp);
					}
				});
			}
		};
		request = cr;
		Object o = ContentCenter.getInstance().newRequest(cr);
		if (o instanceof Bitmap)
			show(cr, (Bitmap) o);
	}

	private void show(ContentRequest cr, Bitmap bmp) {
		if (cr != request) {
			// An outdated bitmap goes straight back to ContentCenter, since no view will hold it.
			ContentCenter.getInstance().release(bmp);
			return;
		}
		bitmap = bmp;
		setImageBitmap(bmp);
	}

	/**
	 * Clears the image and hands the bitmap back to ContentCenter.
	 */
	public void unload() {
		request = null;
		setImageDrawable(null);
		// The drawable is cleared before the bitmap is released, so the view does not keep drawing
		// a released bitmap.
		ContentCenter.getInstance().release(bitmap);
		bitmap = null;
	}
}
