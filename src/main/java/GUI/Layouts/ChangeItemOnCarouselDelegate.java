/*
 * Handles selection in an ExtendedGallery. Each selection stores the page index, hides the
 * container's section thumbnails and reloads them for the new position 250 ms later. It then shows
 * them again after a delay read from the settings. The worker field holds the one pending Timer,
 * and a new selection cancels it. As a result, only the latest selection brings the thumbnails
 * back, though every selection still triggers its own delayed load. Nothing happens beyond the
 * page index when thumbnails are off or the delay is negative.
 */
package GUI.Layouts;

import GUI.ExtendedGallery;

import GarleNo.VNPDatabaseCenter;

import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import garriRel.Helper.UniversalGetter;

import java.util.Timer;
import java.util.TimerTask;

public class ChangeItemOnCarouselDelegate implements AdapterView.OnItemSelectedListener {

	private LayoutParent carouselContainer = null;
	private Timer worker = null;
	
	public ChangeItemOnCarouselDelegate(LayoutParent container) {
		carouselContainer = container;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, final int position,
			long id) {
		((ExtendedGallery)parent).setPageIndex(position);
		// The setting is in seconds with default "2"; parseFloat throws NumberFormatException on a
		// non-numeric value. For example, "1.5" becomes 1500 ms at the schedule call.
		float delay = Float.parseFloat(VNPDatabaseCenter.getInstance().getSetting("delaySecondsToOpenSectionsSlider", "2").toString());
		if (VNPDatabaseCenter.getInstance().isShowSectionsThumbnails() && delay>=0) {
			
			// Cancelling the previous Timer drops its pending show task, so rapid scrolling does
			// not reveal thumbnails for an old position.
			if (worker!=null){
				worker.cancel();
				worker.purge();
				worker = null;
			}
			worker = new Timer();
			// Local final copy so the anonymous task can cancel exactly this Timer, even after
			// worker points to a newer one.
			final Timer timer = worker;
			carouselContainer.hideThumbSections();
			UniversalGetter.getActivity().runOnUiThread( new Runnable() {
	
				@Override
				public void run() {
					// The Handler is created inside the UI-thread runnable, so the delayed load
					// also runs on the UI thread.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							carouselContainer.loadUrlForThumbSections(position);
						}
					}, 250);
					
				}
			});
			
			
			
			TimerTask complete = new TimerTask() {
				
				@Override
				public void run() {
					// The one task is the timer's last, so its thread ends.
					timer.cancel();
	            	UniversalGetter.getActivity().runOnUiThread( new Runnable() {
	            		
	            		public void run() {
	            			carouselContainer.showThumbSections();
	            		}
	            		
	            	});
	            	
					
				}
			};
			
				// The delay is converted to milliseconds and truncated, so 0 shows the thumbnails
				// as soon as the Timer thread runs.
				worker.schedule(complete, (long)(delay*1000));
			
			
		}
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

}
