package market.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (stubs/) for the in-app billing helper, which talks to the device's store app: there is
 * no store here. It answers as a store account that pays for nothing: setup succeeds, the inventory
 * holds no purchases, and a purchase flow shows the store's "payment failed" message and, once the
 * user closes it, ends failed with no purchase, as the helper does. Only a test's own call to
 * setPurchaseForTest puts a purchase in the account: the flow for its product then ends with it,
 * the inventory lists it and consuming it takes it out. Results arrive on the main thread.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final String STORE_PAYMENT_FAILED = "Pagamento non riuscito: nessun importo è stato addebitato.";

	private static Purchase accountPurchase = null;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Unlike the sample helper, this constructor takes no public key, and no purchase signature is
	 * checked.
	 */
	public IabHelper(Context ctx) {
	}

	/**
	 * For tests only (nothing in the app calls it): the account now holds this purchase, or none
	 * when null.
	 */
	public static synchronized void setPurchaseForTest(Purchase purchase) {
		accountPurchase = purchase;
	}

	/**
	 * No call in this stub checks that setup has finished, where the helper throws
	 * IllegalStateException before startSetup completes.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	/**
	 * The payment for sku: the purchase a test set for that product, or else the store's failure.
	 */
	public void launchPurchaseFlow(final Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
		// requestCode and extraData go unused: the outcome comes straight to the listener, not
		// through the activity result the helper waits for.
		final Purchase paid;
		synchronized (IabHelper.class) {
			paid = accountPurchase != null && accountPurchase.getSku().equals(sku) ? accountPurchase : null;
		}
		post(new Runnable() {
			public void run() {
				if (paid != null) {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), paid);
					return;
				}
				new AlertDialog.Builder(act).setMessage(STORE_PAYMENT_FAILED).setPositiveButton("OK", null)
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Unable to buy item"), null);
							}
						}).show();
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final List<Purchase> owned = new ArrayList<Purchase>();
		synchronized (IabHelper.class) {
			if (accountPurchase != null)
				owned.add(accountPurchase);
		}
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory(owned));
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final boolean owned;
		synchronized (IabHelper.class) {
			owned = purchase != null && accountPurchase != null && accountPurchase.getOrderId().equals(purchase.getOrderId());
			if (owned)
				accountPurchase = null;
		}
		post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, owned ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume")
						: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming"));
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
