/*
 * Unlike the library's class, this one has no getters, so nothing can read back what the builder
 * set.
 */
package com.android.billingclient.api;

import java.util.ArrayList;

/**
 * Stand-in (stubs/) for the billing library's purchase request (1.x shape): product, type and the
 * products it replaces.
 */
public class BillingFlowParams {
	private String sku;
	private String type;
	private ArrayList<String> oldSkus;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private final BillingFlowParams params = new BillingFlowParams();

		public Builder setSku(String sku) {
			params.sku = sku;
			return this;
		}

		public Builder setType(String type) {
			params.type = type;
			return this;
		}

		public Builder setOldSkus(ArrayList<String> oldSkus) {
			params.oldSkus = oldSkus;
			return this;
		}

		public BillingFlowParams build() {
			return params;
		}
	}
}
