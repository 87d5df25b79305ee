package com.android.billingclient.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Stand-in (stubs/) for the billing library's client (its 1.x shape), which talks to the device's
 * store app: there is no store here. It answers as a store account that pays for nothing: the
 * connection succeeds, no purchases and no products are listed, nothing can be consumed, and a
 * purchase flow shows the store's "payment failed" message and, once the user closes it, reports
 * ERROR with no purchases to the listener. Results arrive on the main thread.
 */
public class BillingClient {
	public static final String STORE_PAYMENT_FAILED = "Pagamento non riuscito: nessun importo è stato addebitato.";

	private final PurchasesUpdatedListener listener;
	private boolean ready = false;

	public @interface SkuType {
		String INAPP = "inapp";
		String SUBS = "subs";
	}

	public @interface FeatureType {
		String SUBSCRIPTIONS = "subscriptions";
	}

	public @interface BillingResponse {
		int FEATURE_NOT_SUPPORTED = -2;
		int SERVICE_DISCONNECTED = -1;
		int OK = 0;
		int USER_CANCELED = 1;
		int SERVICE_UNAVAILABLE = 2;
		int BILLING_UNAVAILABLE = 3;
		int ITEM_UNAVAILABLE = 4;
		int DEVELOPER_ERROR = 5;
		int ERROR = 6;
		int ITEM_ALREADY_OWNED = 7;
		int ITEM_NOT_OWNED = 8;
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		/**
		 * A missing listener is not checked here, where the library's build throws
		 * IllegalArgumentException.
		 */
		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public void startConnection(final BillingClientStateListener stateListener) {
		post(new Runnable() {
			public void run() {
				ready = true;
				stateListener.onBillingSetupFinished(BillingResponse.OK);
			}
		});
	}

	public boolean isReady() {
		return ready;
	}

	public void endConnection() {
		ready = false;
	}

	/**
	 * Always OK whatever the feature, where the library asks the store.
	 */
	public int isFeatureSupported(String featureType) {
		return BillingResponse.OK;
	}

	/**
	 * @return OK: the store's sheet opens; the outcome reaches the PurchasesUpdatedListener
	 */
	public int launchBillingFlow(final Activity activity, BillingFlowParams params) {
		// params go unused; no store sheet opens, only this dialog.
		post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity).setMessage(STORE_PAYMENT_FAILED).setPositiveButton("OK", null)
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								listener.onPurchasesUpdated(BillingResponse.ERROR, null);
							}
						}).show();
			}
		});
		return BillingResponse.OK;
	}

	/**
	 * Answers OK even before startConnection or after endConnection, where the library gives
	 * SERVICE_DISCONNECTED.
	 */
	public Purchase.PurchasesResult queryPurchases(String skuType) {
		return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<Purchase>());
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
		post(new Runnable() {
			public void run() {
				detailsListener.onSkuDetailsResponse(BillingResponse.OK, new ArrayList<SkuDetails>());
			}
		});
	}

	public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
		post(new Runnable() {
			public void run() {
				consumeListener.onConsumeResponse(BillingResponse.ITEM_NOT_OWNED, purchaseToken);
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
