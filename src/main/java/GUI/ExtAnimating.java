/*
 * Implemented by code that follows a zoom while it runs.
 */
package GUI;

/**
 * Told on each frame of a ZoomAnimation but the last, with the current scale factor.
 */
public interface ExtAnimating {
	void animating(float currentScaleFactor);
}
