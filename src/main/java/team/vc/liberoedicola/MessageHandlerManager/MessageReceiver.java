/*
 * Implement it and register with MessageHandlerManager.listenToMessage; calls arrive on the main
 * thread.
 */
package team.vc.liberoedicola.MessageHandlerManager;

/**
 * Receives the in-app messages it listens to.
 */
public interface MessageReceiver {
	void messageReceived(Object sender, String message, Object object);
}
