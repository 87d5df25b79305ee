/*
 * Lets a web home page read and change the native home's testata, reload it while reporting to a
 * CarouselReloadedDelegate, and switch its layout by number.
 */
package team.vc.liberoedicola;

import BrilaRen.Testata;
import GUI.Layouts.CarouselReloadedDelegate;

/**
 * The native home that a web home page drives: the testata it shows and its layout.
 */
public interface VNPWebviewClientDelegate {
	Testata getCurrentHeading();

	void setCurrentHeading(Testata heading);

	void reloadCurrentHeading(CarouselReloadedDelegate delegate);

	void switchLayout(int layout);
}
