/*
 * Event carrying the pressed card view, typed as a RelativeLayout subclass, and its card index.
 */
package garriRel.Events;

import android.widget.RelativeLayout;

import java.util.EventObject;

public class CardPressedEvent <T extends RelativeLayout> extends EventObject {
	
	private T item = null;
	/**
	 * Stays 0 until setCardIndex is called.
	 */
	private int cardIndex = 0;

	public CardPressedEvent(Object source,T pItem) {
		super(source);
		item = pItem;
	}
	
	public T getItem(){
		return item;
	}
	
	public void setCardIndex(int index){
		this.cardIndex  = index;
	}
	
	public int getCardIndex(){
		return this.cardIndex;
	}

}
