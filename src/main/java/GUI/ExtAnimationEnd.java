/*
 * Implemented by code that must act once a zoom finishes.
 */
package GUI;

import android.widget.ImageView;

/**
 * Told when a ZoomAnimation has ended, with the view it zoomed.
 */
public interface ExtAnimationEnd {
	void animationHasEnd(ImageView view);
}
