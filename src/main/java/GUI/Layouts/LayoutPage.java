package GUI.Layouts;

import GUI.RelativeLayoutVisibleListener;

import BrilaRen.Edizione;

import android.content.Context;
import android.util.AttributeSet;

/**
 * One edition in a Home layout. Its owner builds its views with init() (the constructors do not)
 * and drops them with unload(). It answers the edition's actions: a tap on the cover, the main
 * button (preview, download or read, by the edition's state) and the confirmed purchase.
 */
public class LayoutPage extends RelativeLayoutVisibleListener implements PurchasableButtonDelegate {

	protected Edizione edition = null;

	public LayoutPage(Context context, Edizione edition) {
		super(context);
		this.edition = edition;
	}

	public LayoutPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LayoutPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void init() {
	}

	public void unload() {
		removeAllViews();
	}

	protected void onEditionClick() {
		openEdition();
	}

	@Override
	public void onAnteprimaClick() {
		openEdition();
	}

	@Override
	public void onAcquistaClick() {
		purchaseEdition();
	}

	/**
	 * Opens the edition as its state allows: the preview when it is not consultable, the choice
	 * of sections to download when it is consultable and not on the device, the reader when it is
	 * on the device. Not done yet: the download and the reader come with their own issues.
	 */
	protected void openEdition() {
	}

	/**
	 * Buys the edition from Home through the store. Not done yet: it comes with the purchase issue.
	 */
	protected void purchaseEdition() {
	}
}
