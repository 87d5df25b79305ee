/*
 * Every implementer shares the one listenersList, because interface fields are static and final.
 */
package garriRel.Events;

/**
 * Something that fires events to the listeners kept in listenersList.
 */
public interface EventDealer {
	EventListenerList listenersList = new EventListenerList();

	void clearListenersList();
}
