/*
 * Declares a single no-argument callback, onReloadedCarousel, for implementers to receive.
 */
package GUI.Layouts;

public interface CarouselReloadedDelegate {
	
	public void onReloadedCarousel();

}
