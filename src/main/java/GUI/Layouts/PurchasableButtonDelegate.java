/*
 * Implemented by the page that owns the button; the button only calls these two methods.
 */
package GUI.Layouts;

/**
 * What an edition's purchase button asks of its page: the main action (preview, download or read)
 * and the confirmed purchase.
 */
public interface PurchasableButtonDelegate {
	void onAnteprimaClick();

	void onAcquistaClick();
}
