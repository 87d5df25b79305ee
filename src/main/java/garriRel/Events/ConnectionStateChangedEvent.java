/*
 * Event whose only payload is whether the connection is up, fixed at construction and read through
 * isConnected.
 */
package garriRel.Events;

import java.util.EventObject;

/**
 * Event when the connection has changed
 *
 */
public class ConnectionStateChangedEvent extends EventObject {

	private boolean connected = false;
	
	public ConnectionStateChangedEvent(Object source,boolean myConnected) {
		super(source);
		this.connected = myConnected;
	}

	public boolean isConnected(){
		return this.connected;
	}
}
