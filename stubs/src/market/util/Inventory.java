package market.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (stubs/) for the in-app billing helper's inventory: the purchases the store holds for
 * the account.
 */
public class Inventory {
	private final List<Purchase> purchases;

	Inventory(List<Purchase> purchases) {
		this.purchases = purchases;
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases);
	}

	/** @return the purchase of that product, or null */
	public Purchase getPurchase(String sku) {
		for (Purchase p : purchases)
			if (p.getSku().equals(sku))
				return p;
		return null;
	}
}
