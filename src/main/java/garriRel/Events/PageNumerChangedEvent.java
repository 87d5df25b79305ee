package garriRel.Events;

import java.util.EventObject;

/**
 * The event saying that the number of page has changed
 * 
 */
public class PageNumerChangedEvent extends EventObject {

	private int newNunber = 0;
	
	/**
	 * Carries the new page count, unlike PageIndexChangedEvent, which carries an index.
	 */
	public PageNumerChangedEvent(Object source, int pNewNUmber) {
		super(source);
		newNunber = pNewNUmber;
	}

	public int getNewNumber() {
		return newNunber;
	}

}
