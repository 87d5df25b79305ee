/*
 * Event carrying a new page index, set once in the constructor and read back through getNewNumber.
 */
package garriRel.Events;

import java.util.EventObject;

/**
 * Change the animation new page number
 * 
 */
public class PageIndexChangedEvent extends EventObject {

	private int newNunber = 0;
	
	public PageIndexChangedEvent(Object source, int newPageNumber) {
		super(source);
		newNunber = newPageNumber;
	}

	public int getNewNumber() {
		return newNunber;
	}

}
