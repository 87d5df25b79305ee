package garriRel.Events;

import java.util.EventObject;

/**
 * Event when the update has failed
 * 
 */
public class UpdateFailedEvent extends EventObject {

	/**
	 * Carries only its source; listeners get no failure details.
	 */
	public UpdateFailedEvent(Object source) {
		super(source);
	}

}
