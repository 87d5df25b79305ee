package team.vc.liberoedicola.PdfOverlays;

import BrilaRen.PageLink;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artifex.mupdfdemo.Canvas.PageOverlay;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.FilesystemManager;
import garriRel.ContentCenter.Listeners.ContentRequestImageCallback;
import garriRel.ContentCenter.MIME;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overlay of a photo gallery link (multimedia://{"images":[{"url":...},...]}): the photos one at a
 * time in the link's rectangle, with "n/total"; a tap shows the next one. Downloaded copies are
 * preferred to the remote photos.
 */
public class GalleryPageOverlay extends PageOverlay {
	private final List<String> urls = new ArrayList<String>();
	private final ImageView image;
	private final TextView counter;
	private int current = 0;

	public GalleryPageOverlay(Context context, Activity pdfActivity, Object data) {
		super(context, pdfActivity, data);
		String link = ((PageLink) data).url;
		try {
			JSONArray images = new JSONObject(link.substring(link.indexOf("multimedia://") + "multimedia://".length())).getJSONArray("images");
			for (int i = 0; i < images.length(); i++)
				urls.add(images.getJSONObject(i).getString("url"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		setBackgroundColor(Color.BLACK);
		image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(image, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		counter = new TextView(context);
		counter.setTextColor(Color.WHITE);
		counter.setBackgroundColor(Color.argb(128, 0, 0, 0));
		counter.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_BOTTOM);
		params.addRule(ALIGN_PARENT_RIGHT);
		addView(counter, params);
		showImage();
	}

	// Shows photo "current": the downloaded copy at once, else the remote one when it arrives.
	private void showImage() {
		// With no photos the counter gets no text and nothing is loaded; onClick also does nothing
		// then, since it needs more than one photo.
		if (urls.isEmpty())
			return;
		counter.setText((current + 1) + "/" + urls.size());
		final String url = urls.get(current);
		String path = FilesystemManager.getInstance().getLocalPathForRequest(PageLink.getDownloadRequest(url));
		if (path != null) {
			image.setImageBitmap(BitmapFactory.decodeFile(path));
			return;
		}
		// For a remote photo, whatever newRequest returns is shown at once, and the callback
		// replaces it when the download finishes.
		ContentRequest r = new ContentRequest(url, MIME.IMAGE);
		r.cache = ContentRequest.CacheStates.CACHE;
		r.downloadCallback = new ContentRequestImageCallback() {
			public void onDownloadFinished(final Bitmap content, ContentRequest request) {
				post(new Runnable() {
					public void run() {
						// A late photo is dropped if the user has tapped on to another one
						// meanwhile; post moves the change onto the view's UI thread.
						if (url.equals(urls.get(current)))
							image.setImageBitmap(content);
					}
				});
			}
		};
		Bitmap bitmap = (Bitmap) ContentCenter.getInstance().newRequest(r);
		image.setImageBitmap(bitmap);
	}

	@Override
	public void onClick() {
		if (urls.size() > 1) {
			// With three photos current goes 0, 1, 2, 0; with one photo it never changes.
			current = (current + 1) % urls.size();
			showImage();
		}
	}
}
