package com.android.billingclient.api;

/**
 * Stand-in (stubs/) for the billing library's connection callback (1.x shape).
 */
public interface BillingClientStateListener {
	void onBillingSetupFinished(int responseCode);

	void onBillingServiceDisconnected();
}
