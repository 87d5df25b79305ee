package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in (stubs/) for the billing library's purchase-outcome callback (1.x shape); purchases may
 * be null.
 */
public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
