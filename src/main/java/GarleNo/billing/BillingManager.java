/*
 * Wraps the Play Billing client for one Activity. It connects on construction, then loads in-app
 * and subscription purchases, asks for every purchase it finds to be consumed, and reports the
 * list to a BillingUpdatesListener. All client calls go through executeServiceRequest, which runs
 * them at once if connected or after a new connection otherwise. Results arrive in
 * onPurchasesUpdated, both from the library and from internal calls with the private code 1234,
 * and mPurchases is rebuilt there each time. When launching a purchase reports the item already
 * owned, the sku and type are parked, purchases are re-queried and consumed, and the flow is
 * launched again.
 */
package GarleNo.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingManager implements PurchasesUpdatedListener {

	private static final String BASE_64_ENCODED_PUBLIC_KEY = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE";

	/**
	 * Set together when launchBillingFlow returns ITEM_ALREADY_OWNED; onQueryPurchasesFinished
	 * relaunches the flow for tmpSkuId and tmpBillingType once, then clears the flag.
	 */
	private boolean tryToBuy = false;
	private String tmpSkuId;
	private String tmpBillingType;

	// Default value of mBillingClientResponseCode until BillingManager was not yet initialized
	public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;
	private static final String TAG = "BillingManager";

	/** A reference to BillingClient **/
	private BillingClient mBillingClient;

	/** A reference to the context **/
	private final Activity mActivity;

	/** True if billing service is connected now */
	private boolean mIsServiceConnected;

	/**
	 * Cleared and refilled on each successful result and handed to the listener, so it holds only
	 * the latest list.
	 */
	private final List<Purchase> mPurchases = new ArrayList<>();

	private BillingUpdatesListener mBillingUpdatesListener;

	/**
	 * Tokens already sent for consumption, created lazily by toBeConsumed; stops one token being
	 * consumed twice when queries overlap.
	 */
	private Set<String> mTokensToBeConsumed;

	/** Response code of the last billing client setup **/
	private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;


	/**
	 * We are allowed to set in a constructor a default billing updates listener to react to the billing client set up
	 * initiated request. At the time this BillingManager is created, the BillingUpdatesListener
	 * instance may not be set up yet
	 * @param activity        the context
	 * @param updatesListener the listener
	 */
	public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
		Log.d(TAG, "Creating Billing client.");
		mActivity = activity;
		mBillingUpdatesListener = updatesListener;
		// This manager is the purchases listener, so library purchase results land in
		// onPurchasesUpdated.
		mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).build();
		Log.d(TAG, "Starting setup.");
		// Start setup. This is asynchronous and the specified listener will be called once setup completes.
		startServiceConnection(() -> {
			// Notifying the listener that billing client is ready
			if (mBillingUpdatesListener != null) {
				mBillingUpdatesListener.onBillingClientSetupFinished();
			}
			// IAB is fully set up. Now, let's get an inventory of stuff we own.
			Log.d(TAG, "Setup successful. Querying inventory.");
			// Runs only after a successful setup: in-app purchases first, then subscriptions.
			queryPurchases();
			queryPurchases(BillingClient.SkuType.SUBS);
		});
	}

	public void setBillingUpdatesListener(final BillingUpdatesListener updatesListener) {
		mBillingUpdatesListener = updatesListener;
	}


	/**
	 * Handle a callback that purchases were updated from the Billing library
	 */
	public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
		Log.i(TAG, "onPurchasesUpdated() - " + resultCode);

		Log.i(TAG, "onPurchasesUpdated() - " + purchases);

		// 1234 is not a library code. The null-list branch below passes it to re-enter here as a
		// success, carrying a list it queried directly.
		switch (resultCode) {
			case BillingClient.BillingResponse.OK:
			case 1234: // Questo codice serve per forzare il caricamento dei pacchetti se già acquistati
				// chiamiamo la onPurchasesUpdated come se fosse BillingClient.BillingResponse.OK
				mPurchases.clear();
				// With a non-null list every purchase is appended and the listener receives the
				// rebuilt list, which may be empty.
				if (purchases != null) {
					for (Purchase purchase : purchases) {
						handlePurchase(purchase);
					}
					if (mBillingUpdatesListener != null) {
						mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
					}
				} else if (resultCode == 1234) {
					Log.w(TAG, "onPurchasesUpdated() unknown status.");

					if (mBillingUpdatesListener != null) {
						mBillingUpdatesListener.onUserCancel();
					}
					// ok this is really bad but BillingClient.BillingResponse.ITEM_ALREADY_OWNED return here null in the purschases
				} else {
					Log.i(TAG, "onPurchasesUpdated() - purchases is null");
					// OK with a null list: subscriptions are queried synchronously and the result
					// re-enters with 1234.
					Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
					Log.i(TAG, " PURCHASE " + result.getPurchasesList().size());
					onPurchasesUpdated(1234, result.getPurchasesList());
				}

				break;
			// A cancel and any unknown code below both end in onUserCancel, so the listener gets
			// the same callback for either.
			case BillingClient.BillingResponse.USER_CANCELED:
				Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
				if (mBillingUpdatesListener != null) {
					mBillingUpdatesListener.onUserCancel();
				}
				break;
			default:
				Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + resultCode);
				if (mBillingUpdatesListener != null) {
					mBillingUpdatesListener.onUserCancel();
				}
				break;
		}
	}

	public void initiatePurchaseFlow(String skuId, String billingType) {
		// Passes no SKUs to replace.
		initiatePurchaseFlow(skuId, null, billingType);
	}

	/**
	 * Start a purchase or subscription replace flow
	 */
	public void initiatePurchaseFlow(final String skuId, final ArrayList<String> oldSkus, final String billingType) {
		// Wrapped in a Runnable so executeServiceRequest can run it after a reconnect.
		Runnable purchaseFlowRequest = new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Launching in-app purchase flow. Replace old SKU? " + (oldSkus != null));
				BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
						.setSku(skuId).setType(billingType)
						.setOldSkus(oldSkus)
						.build();
				int responseCode = mBillingClient.launchBillingFlow(mActivity, purchaseParams);
				Log.d(TAG, "REPONSE CODE " +responseCode);
				// Other response codes are only logged. ITEM_ALREADY_OWNED parks the request and
				// queries in-app purchases, whose handler consumes them and relaunches the flow.
				if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
					tmpSkuId = skuId;
					tmpBillingType = billingType;
					tryToBuy = true;
					queryPurchases();
				}
			}
		};

		executeServiceRequest(purchaseFlowRequest);
	}

	public Context getContext() {
		return mActivity;
	}

	/**
	 * Clear the resources
	 */
	public void destroy() {
		Log.d(TAG, "Destroying the manager.");

		// Only a ready client is ended and dropped; onQueryPurchasesFinished treats a null client
		// as a sign that the manager has been destroyed.
		if (mBillingClient != null && mBillingClient.isReady()) {
			mBillingClient.endConnection();
			mBillingClient = null;
		}
	}

	public void querySkuDetailsAsync(@BillingClient.SkuType final String itemType, final List<String> skuList,
									 final SkuDetailsResponseListener listener) {
		// Creating a runnable from the request to use it inside our connection retry policy below
		Runnable queryRequest = new Runnable() {
			@Override
			public void run() {
				// Query the purchase async
				SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
				params.setSkusList(skuList).setType(itemType);
				// The library's result is forwarded unchanged to the caller's listener.
				mBillingClient.querySkuDetailsAsync(params.build(),
						(responseCode, skuDetailsList) -> listener.onSkuDetailsResponse(responseCode, skuDetailsList));
			}
		};

		executeServiceRequest(queryRequest);
	}

	public boolean toBeConsumed(String purchaseToken) {

		// Returns true only for a token already in the set. The first call just creates the empty
		// set and returns false, which ensures consumeAsync can add to it.
		if (mTokensToBeConsumed == null) {
			mTokensToBeConsumed = new HashSet<>();
		} else if (mTokensToBeConsumed.contains(purchaseToken)) {
			// Token was already scheduled to be consumed, skip...
			return true;
		}
		return false;

	}

	public void consumeAsync(final String purchaseToken) {
		if (toBeConsumed(purchaseToken)) {
			Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
			return;
		}
		// Recorded before the request is sent, so a query arriving before the consume finishes
		// skips this token. Tokens are never removed, so each is consumed at most once per
		// manager.
		mTokensToBeConsumed.add(purchaseToken);

		// Generating Consume Response listener
		final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(int responseCode, String purchaseToken) {
				Log.i(TAG, "Consumed " + purchaseToken + " - " + responseCode);
				if (mBillingUpdatesListener != null) {
					// Every finished consume is reported, success or not, with its token and code.
					mBillingUpdatesListener.onConsumeFinished(purchaseToken, responseCode);
				}
			}
		};

		// Creating a runnable from the request to use it inside our connection retry policy below
		Runnable consumeRequest = new Runnable() {
			@Override
			public void run() {
				// Consume the purchase async
				mBillingClient.consumeAsync(purchaseToken, onConsumeListener);
			}
		};

		executeServiceRequest(consumeRequest);
	}

	/**
	 * Returns the value Billing client response code or BILLING_MANAGER_NOT_INITIALIZED if the
	 * client connection response was not received yet.
	 */
	public int getBillingClientResponseCode() {
		// Stays -1 until the first setup callback, then holds the latest setup code, even a
		// failing one.
		return mBillingClientResponseCode;
	}

	/**
	 * Handles the purchase
	 *
	 * @param purchase Purchase to be handled
	 */
	private void handlePurchase(Purchase purchase) {
		mPurchases.add(purchase);
	}

	private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
		// Have we been disposed of in the meantime? If so, or bad result code, then quit
		if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponse.OK) {
			Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode()
					+ ") was bad - quitting");
			return;
		}

		Log.d(TAG, "Query inventory was successful.");

		// Update the UI and purchases inventory with new list of purchases
		mPurchases.clear();
		// The parked purchase is relaunched before the listener sees the new list; the flag is
		// cleared only after both.
		if (tryToBuy) {
			initiatePurchaseFlow(tmpSkuId, null,tmpBillingType);
		}
		// Reuses the update handler with OK, so the listener gets the same callback as for a fresh
		// purchase.
		onPurchasesUpdated(BillingClient.BillingResponse.OK, result.getPurchasesList());

		tryToBuy = false;

	}

	/**
	 * Checks if subscriptions are supported for current client
	 * <p>Note: This method does not automatically retry for RESULT_SERVICE_DISCONNECTED.
	 * </p>
	 */
	public boolean areSubscriptionsSupported() {
		// Asks the client directly without executeServiceRequest, so it needs a live client.
		int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
		if (responseCode != BillingClient.BillingResponse.OK) {
			Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
		}
		return responseCode == BillingClient.BillingResponse.OK;
	}

	public void queryPurchases() {
		queryPurchases(BillingClient.SkuType.INAPP);
	}

	/**
	 * Query purchases across various use cases and deliver the result in a formalized way through
	 * a listener
	 */
	public void queryPurchases(final String type) {
		Runnable queryToExecute = new Runnable() {
			@Override
			public void run() {
				long time = System.currentTimeMillis();
				Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
						+ "ms");

				// Synchronous query. Consumption is requested for every returned purchase,
				// subscriptions included, before the list is passed on.
				Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(type);
				Log.i(TAG, " PURCHASE " + purchasesResult.getPurchasesList().size());
				for (Purchase purchase : purchasesResult.getPurchasesList()) {
					Log.i(TAG, "Purchase " + purchase.getSku() + " - " + purchase.getPurchaseToken());
					consumeAsync(purchase.getPurchaseToken());
				}

				onQueryPurchasesFinished(purchasesResult);
			}
		};

		executeServiceRequest(queryToExecute);
	}

	/**
	 * Starts up BillingClient setup process
	 * @param executeOnSuccess - another operation that needs to be executed after setup is done
	 */
	public void startServiceConnection(final Runnable executeOnSuccess) {
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(int billingResponseCode) {
				Log.d(TAG, "Setup finished. Response code: " + billingResponseCode);

				// Only a successful setup marks the service connected and runs the pending work.
				// On failure that runnable is dropped, but the response code is still recorded.
				if (billingResponseCode == BillingClient.BillingResponse.OK) {
					mIsServiceConnected = true;
					// Execute additional operations if BillingClient has been started successfully
					if (executeOnSuccess != null) {
						executeOnSuccess.run();
					}
				}
				mBillingClientResponseCode = billingResponseCode;
			}

			@Override
			public void onBillingServiceDisconnected() {
				// Only clears the flag; the next request through executeServiceRequest starts a
				// new connection.
				mIsServiceConnected = false;
			}
		});
	}

	private void executeServiceRequest(Runnable runnable) {
		// When connected the request runs now; otherwise it becomes the success action of a new
		// connection and runs only if that setup returns OK.
		if (mIsServiceConnected) {
			runnable.run();
		} else {
			// If billing service was disconnected, we try to reconnect 1 time.
			// (feel free to introduce your retry policy here).
			startServiceConnection(runnable);
		}
	}

	/**
	 * Verifies that the purchase was signed correctly for this developer's public key.
	 * <p>Note: It's strongly recommended to perform such check on your backend since hackers can
	 * replace this method with "constant true" if they decompile/rebuild your app.
	 * </p>
	 */
	private boolean verifyValidSignature(String signedData, String signature) {
		// Some sanity checks to see if the developer (that's you!) really followed the
		// instructions to run this sample (don't put these checks on your app!)
		if (BASE_64_ENCODED_PUBLIC_KEY.contains("CONSTRUCT_YOUR")) {
			throw new RuntimeException("Please update your app's public key at: "
					+ "BASE_64_ENCODED_PUBLIC_KEY");
		}

		try {
			return Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature);
		} catch (IOException e) {
			Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
			return false;
		}
	}

	/**
	 * Listener to the updates that happen when purchases list was updated or consumption of the
	 * item was finished
	 */
	public interface BillingUpdatesListener {
		/**
		 * Called after each successful setup from the constructor, before the initial purchase
		 * queries.
		 */
		void onBillingClientSetupFinished();

		void onConsumeFinished(String token, @BillingClient.BillingResponse int result);

		void onPurchasesUpdated(List<Purchase> purchases);

		/**
		 * Also used for unknown result codes and for a null list on the re-entry code.
		 */
		void onUserCancel();
	}

	public interface ServiceConnectedListener {
		void onServiceConnected(int resultCode);
	}
}
