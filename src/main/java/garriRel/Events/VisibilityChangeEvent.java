package garriRel.Events;

import java.util.EventObject;

/**
 * Event for the item is visible and if it needs to be shown
 * 
 */
public class VisibilityChangeEvent extends EventObject {
	private boolean show = false;

	/**
	 * True asks for the item to be shown, false asks for it to be hidden.
	 */
	public VisibilityChangeEvent(Object source, boolean showRequested) {
		super(source);
		this.show = showRequested;
	}

	public boolean needsToBeShow() {
		return show;
	}

}
