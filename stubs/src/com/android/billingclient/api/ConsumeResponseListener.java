package com.android.billingclient.api;

/**
 * Stand-in (stubs/) for the billing library's consume callback (1.x shape).
 */
public interface ConsumeResponseListener {
	void onConsumeResponse(int responseCode, String purchaseToken);
}
