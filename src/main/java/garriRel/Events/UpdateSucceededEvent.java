package garriRel.Events;

import java.util.EventObject;

/**
 * The event to say that an update has succeeded
 * 
 */
public class UpdateSucceededEvent extends EventObject {

	/**
	 * Carries only its source, with no data about the update.
	 */
	public UpdateSucceededEvent(Object source) {
		super(source);
	}

}
