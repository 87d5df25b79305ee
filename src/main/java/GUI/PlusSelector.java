/*
 * Shows a Tab's extra buttons as a ListView of icon-and-label rows, one per button ID string.
 * pushButtons appends IDs to the list that backs the adapter and installs a click listener. That
 * listener tags the clicked row with its ID, so the caller's OnClickListener can read the ID with
 * getTag(). Rows are rendered lazily, and isInSfoglio and backColor are read at that moment, so
 * they should be set before the list is shown or refreshed.
 */
package GUI;

import Configs.DeviceInfo;

import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.MIME;
import garriRel.Helper.UniversalGetter;

import java.util.ArrayList;

import team.vc.liberoedicola.R;
import team.vc.liberoedicola.VNPApplication;

public class PlusSelector extends Tab {

	private ListView list = null;
	/**
	 * The adapter keeps this same list as its data, so changes here show up after
	 * notifyDataSetChanged.
	 */
	private final ArrayList<String> buttons = new ArrayList<String>();
	private ButtonAdapter plusAdapter = null;
	private boolean isInSfoglio = false;
	private int backColor;

	public PlusSelector(Context context) {
		super(context, "plus");
		init();
	}

	public PlusSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PlusSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}


	public void setIsInSfoglio(boolean status) {
		isInSfoglio = status;
	}

	/**
	 * Only records the colour. getView applies it as the background of each row's icon ImageView.
	 */
	public void setBackgroundColor(int color) {
		backColor = color;
	}

	@Override
	public void init() {
		list = new ListView(getContext());
		list.setBackgroundColor(Color.BLACK);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		plusAdapter = new ButtonAdapter(getContext(),R.layout.row,buttons);
		list.setAdapter(plusAdapter);
		addView(list, params);
	}

	/**
	 * Method for push buttons in arrayList.
	 * 
	 * @param ids The buttons to push in arrayList.
	 * @param listener The event for buttons.
	 */
	public void pushButtons(ArrayList<String> ids, final OnClickListener listener) {
		// Appends without removing duplicates. Each call replaces the previous item listener.
		buttons.addAll(ids);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Puts the button ID on the row view so the caller's OnClickListener can read it
				// with getTag().
				view.setTag(buttons.get(position));
				listener.onClick(view);
			}			
		});
		// Needed because the backing list was changed directly rather than through the adapter.
		plusAdapter.notifyDataSetChanged();
	}


	private class ButtonAdapter extends ArrayAdapter<String> {
		private ArrayList<String> items;

		public ButtonAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled convertView is reused, and only a missing one causes R.layout.row to be
			// inflated.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) UniversalGetter.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row, null);
			}

			TextView bottomtext = (TextView) v.findViewById(R.id.bottomtext);
			if (bottomtext != null) {
				// The label key is "strTab" + ID, the same key NavigationButton uses for its
				// title.
				String label = (String)VNPDatabaseCenter.getInstance().getSetting("strTab"+items.get(position));
				bottomtext.setText(label);	
			}
			
			bottomtext.setTypeface(VNPApplication.getInstance().getFont());
			
			ImageView imageView = (ImageView) v.findViewById(R.id.icon);
			imageView.setBackgroundColor(backColor);
			ContentRequest request = new ContentRequest();
			if (isInSfoglio) {
				// A throwaway NavigationButton is built only to reuse its ID-to-altID mapping. IDs
				// outside that mapping give a null altID and therefore a null key.
				NavigationButton button = new NavigationButton(PlusSelector.this.getContext(), items.get(position));
				request.url =  (String) VNPDatabaseCenter.getInstance().getSetting(button.getAltID());
			} else {
				request.url =  (String) VNPDatabaseCenter.getInstance().getSetting("tab"+items.get(position));
			}
			request.mime = MIME.IMAGE;
			request.cache = ContentRequest.CacheStates.CACHE;
			// syncRequest is set so that newRequest returns the bitmap directly inside getView.
			request.syncRequest = true;
			Bitmap icon = (Bitmap) ContentCenter.getInstance().newRequest(request);
			if (icon != null) {
				// Same halving rule as NavigationButton for icons taller than 40 px, but here only
				// two device types keep the full size.
				if (icon.getHeight() > 40) {
					int width = icon.getWidth()/2;
					int height = icon.getHeight()/2;
					if (DeviceInfo.getDeviceInfo() == DeviceInfo.DeviceType.GALAXYBP || DeviceInfo.getDeviceInfo().equals(DeviceInfo.DeviceType.GALAXYBBP)) {
						width = icon.getWidth();
						height = icon.getHeight();
					}
					Bitmap resized = Bitmap.createScaledBitmap(icon, width, height, false);
					imageView.setImageBitmap(resized);
				} else {
					imageView.setImageBitmap(icon);
				}
			} else {
				imageView.setImageBitmap(icon);
			}
			return v;
		}
	}	

}
