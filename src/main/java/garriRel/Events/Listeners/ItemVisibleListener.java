package garriRel.Events.Listeners;

import garriRel.Events.ItemVisibleEvent;

import java.util.EventListener;

/**
 * Told when an item is about to be shown or hidden.
 */
public interface ItemVisibleListener extends EventListener {
	void visibilityStateChanged(ItemVisibleEvent event);
}
