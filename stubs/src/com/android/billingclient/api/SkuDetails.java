package com.android.billingclient.api;

/**
 * Stand-in (stubs/) for the billing library's product details (1.x shape); the stand-in store
 * lists none, so it holds nothing.
 */
public class SkuDetails {
}
