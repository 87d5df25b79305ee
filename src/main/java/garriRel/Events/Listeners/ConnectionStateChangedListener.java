package garriRel.Events.Listeners;

import garriRel.Events.ConnectionStateChangedEvent;

import java.util.EventListener;

/**
 * Told when the device goes on or off line.
 */
public interface ConnectionStateChangedListener extends EventListener {
	void connectionStateChanged(ConnectionStateChangedEvent e);
}
