package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in (stubs/) for the billing library's product-details callback (1.x shape).
 */
public interface SkuDetailsResponseListener {
	void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
