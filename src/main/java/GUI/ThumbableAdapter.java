/*
 * Keeps its own copy of the items, so removals here never touch the caller's list, and getItems
 * hands out another copy. Every change to the items goes through changed(), which refreshes the
 * views and then notifies the delegate; switching delete mode only refreshes the views. Each
 * thumbnail reports its delete taps to this adapter, which forwards them to its delegate.
 */
package GUI;

import BrilaRen.Thumbable;

import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a favourites carousel: one CarouselThumbView per Thumbable, showing its delete
 * button in delete mode (or always, with the setting showAlwaysDeleteImageOnThumb). It passes the
 * delete taps to its delegate and tells it when the items change.
 */
public class ThumbableAdapter extends BaseAdapter implements CarouselThumbView.CarouselThumbViewDelegate {
	public interface ThumbableAdapterDelegate {
		void onDeleteButtonClicked(Thumbable row);

		void onThumbableAdapterChanged();
	}

	private final Context context;
	private final List<Thumbable> items;
	private final int thumbWidth, thumbHeight;
	private final Bitmap defaultImage;
	private ThumbableAdapterDelegate delegate = null;
	private boolean deleteModeActive = false;

	/**
	 * @param defaultImage shown when a thumbnail cannot be loaded
	 */
	public ThumbableAdapter(Context context, List<? extends Thumbable> items, int thumbWidth, int thumbHeight, Bitmap defaultImage) {
		this.context = context;
		// A copy, so later removals leave the caller's list unchanged.
		this.items = new ArrayList<Thumbable>(items);
		this.thumbWidth = thumbWidth;
		this.thumbHeight = thumbHeight;
		this.defaultImage = defaultImage;
	}

	public void setThumbableAdapterDelegate(ThumbableAdapterDelegate delegate) {
		this.delegate = delegate;
	}

	public void setDeleteModeActive(boolean active) {
		deleteModeActive = active;
		// Only the views are redrawn; the delegate is not told, because the items did not change.
		notifyDataSetChanged();
	}

	public List<Thumbable> getItems() {
		// A copy, so a caller can still use the items after clear(); Preferiti.clear relies on
		// this.
		return new ArrayList<Thumbable>(items);
	}

	public void remove(Thumbable item) {
		items.remove(item);
		changed();
	}

	public void clear() {
		items.clear();
		changed();
	}

	private void changed() {
		notifyDataSetChanged();
		if (delegate != null)
			delegate.onThumbableAdapterChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift after a removal.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is a CarouselThumbView; otherwise a new one is
		// built with the fixed thumbnail size.
		CarouselThumbView thumb = convertView instanceof CarouselThumbView ? (CarouselThumbView) convertView
				: new CarouselThumbView(context, this, thumbWidth, thumbHeight, defaultImage);
		// The delegate is set again on recycled views as well.
		thumb.setCarouselThumbViewDelegate(this);
		thumb.setObject(items.get(position));
		// The setting is read on every call; any value other than "true" (in any case) keeps the
		// button hidden unless delete mode is on.
		if (deleteModeActive || Boolean.parseBoolean(VNPDatabaseCenter.getInstance().getSetting("showAlwaysDeleteImageOnThumb", "false").toString()))
			thumb.showDeleteButton();
		else
			thumb.hideDeleteButton();
		return thumb;
	}

	@Override
	public void onDeleteButtonPressed(Thumbable object) {
		// With no delegate, the tap is ignored.
		if (delegate != null)
			delegate.onDeleteButtonClicked(object);
	}
}
