package garriRel.Events;

import java.util.EventObject;

/**
 * Item visible Event if it hasn't been shown, this event is fired. Can be used
 * to seen which item are shown and so on... Set the preload boolean to true
 * if you want to centralise the preload
 */

public class ItemVisibleEvent extends EventObject {
	private boolean visible = false;
	private boolean itemPreloadConfig = false;
	private boolean preload = false;

	/**
	 * Constructor
	 * 
	 * @param source
	 * @param makeVisible
	 * @param itemPreload
	 * @param preloadByParent
	 */
	public ItemVisibleEvent(Object source, boolean makeVisible,
			boolean itemPreload, boolean preloadByParent) {
		// Argument order differs from field order: itemPreload goes to getItemPreloadConfig(),
		// preloadByParent to preload().
		super(source);
		this.visible = makeVisible;
		this.preload = preloadByParent;
		this.itemPreloadConfig = itemPreload;
	}

	/**
	 * Constructor
	 * 
	 * @param source
	 * @param makeVisible
	 */
	public ItemVisibleEvent(Object source, boolean makeVisible) {
		// Neither preload flag is set.
		this(source, makeVisible, false, false);
	}

	/**
	 * Retrun true if the item needs to be shown
	 * 
	 * @return
	 */
	public boolean needsToBeShow() {
		return this.visible;
	}

	/**
	 * Return true if this event needs to preload the item
	 * 
	 * @return
	 */
	public boolean preload() {
		return this.preload;
	}

	/**
	 * Get the preloadConfig
	 * 
	 * @return
	 */
	public boolean getItemPreloadConfig() {
		return this.itemPreloadConfig;
	}

}
