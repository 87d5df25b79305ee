/*
 * Lets a listener learn how an update ended through two callbacks, one for failure and one for
 * success.
 */
package garriRel.Events.Listeners;

import garriRel.Events.UpdateFailedEvent;
import garriRel.Events.UpdateSucceededEvent;

import java.util.EventListener;

/**
 * Told when a configuration update ends.
 */
public interface UpdateEndedListener extends EventListener {
	void onUpdateFailed(UpdateFailedEvent e);

	void onUpdateSucceeded(UpdateSucceededEvent e);
}
