/*
 * A single shared instance, obtained through getInstance, collects the action records;
 * setCurrentEdition affects every record made after it, until it is set again.
 */
package team.vc.liberoedicola;

import BrilaRen.Edizione;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the analytics service, which is not on this host: it keeps the screen name and
 * records the actions it is told, in order, as "action|label".
 */
public class AnalyticsTracker {
	/**
	 * Action names to pass as the first argument of trackAction.
	 */
	public static final String OPEN_NEWSSTAND = "open_newsstand", CHANGE_TAB = "change_tab", CHANGE_LAYOUT = "change_layout",
			END_CHECKOUT_HOME = "end_checkout_home", END_CHECKOUT_SHOP = "end_checkout_shop",
			CHECKOUT_CANCELED = "checkout_canceled", CHECKOUT_COMPLETED = "checkout_completed";
	private static AnalyticsTracker instance = null;

	private String screenName = null;
	private Edizione currentEdition = null;
	/**
	 * Synchronized so that trackAction may be called from any thread.
	 */
	private final List<String> actions = Collections.synchronizedList(new ArrayList<String>());

	public static synchronized AnalyticsTracker getInstance() {
		if (instance == null)
			instance = new AnalyticsTracker();
		return instance;
	}

	public void trackAction(String action, String label) {
		// Example: with an edition whose key is "E1", trackAction(CHANGE_TAB, "home") records
		// "change_tab|home|E1"; with no edition it records "change_tab|home". A null label is
		// recorded as "null".
		actions.add(action + "|" + label + (currentEdition != null ? "|" + currentEdition.getKey() : ""));
	}

	public List<String> getTrackedActions() {
		// Returns the live list, not a copy; Collections.synchronizedList requires a caller to
		// hold the list's lock while iterating it.
		return actions;
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void setCurrentEdition(Edizione edition) {
		this.currentEdition = edition;
	}
}
