/*
 * Handles the three Google Play billing callbacks for purchases: a finished purchase, an inventory
 * query and a consume. A successful purchase goes to the server through sendOrderToVNP. When that
 * request fails, the order is stored under its order ID in the PENDING_PURCHASE preferences and
 * the call is retried after a configured delay. parsePaymentCompletedResponse clears that record,
 * consumes consumable items and shows the server's message. The inventory callback replays any
 * order still recorded as pending and consumes consumable items still owned. The developer payload
 * is a JSON string carrying the isConsumable flag and the edition, heading and product ID used for
 * analytics.
 */
package GarleNo;

import Configs.DeviceInfo;

import GUI.VNPWebView;

import BrilaRen.Edizione;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.Listeners.ContentRequestFailedListener;
import garriRel.ContentCenter.Listeners.ContentRequestJSONCallback;
import garriRel.ContentCenter.MIME;
import garriRel.Helper.UniversalGetter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import market.util.IabHelper;
import market.util.IabResult;
import market.util.Inventory;
import market.util.Purchase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.vc.liberoedicola.AnalyticsTracker;
import team.vc.liberoedicola.MessageHandlerManager.MessageHandlerManager;

public class InappBillingListener implements IabHelper.OnIabPurchaseFinishedListener, IabHelper.QueryInventoryFinishedListener, IabHelper.OnConsumeFinishedListener {
    static private String TAG = "InappBillingListener";
    /**
     * The helper that consumeAsync is called on; every callback returns early while it is null,
     * and in this class only the constructor assigns it.
     */
    private IabHelper mHelper = null;

    public InappBillingListener(IabHelper pHelper) {
        super();
        this.mHelper = pHelper;
    }

    /**
     * A failure records a canceled checkout in analytics and, for response 7, shows a dialog. A
     * success reads isConsumable from the payload and hands the order to sendOrderToVNP, which
     * does the rest.
     */
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

        Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

        // if we were disposed of in the meantime, quit.
        if (mHelper == null) return;

        // On failure nothing is sent to the server and no pending record is written; the method
        // only reports and returns.
        if (result.isFailure()) {

            String purchaseEdition = null;
            String purchaseHeading = null;
            String purchaseProductID = null;

            // The helper gives no purchase when the purchase fails: then there is no payload to read.
            if (purchase != null) try {
                // getString throws at the first missing key, so a payload without heading leaves
                // the edition set but the heading null, and the shop branch below is taken.
                JSONObject jsonDeveloperPayload = new JSONObject(purchase.getDeveloperPayload());
                purchaseEdition = jsonDeveloperPayload.getString("edition");
                purchaseHeading = jsonDeveloperPayload.getString("heading");
                purchaseProductID = jsonDeveloperPayload.getString("purchaseProductID");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Both edition and heading must have been read for the home branch; the current
            // edition is set on the tracker before the action is tracked.
            if (purchaseEdition != null && purchaseHeading != null) { // provengo dalla home
                AnalyticsTracker.getInstance().setCurrentEdition(Edizione.getEdition(purchaseEdition, purchaseHeading));
                // The action label joins product ID and outcome: product abc gives abc- followed
                // by the canceled constant. When the payload could not be read, the ID part is the
                // text null.
                AnalyticsTracker.getInstance().trackAction(AnalyticsTracker.END_CHECKOUT_HOME, purchaseProductID + "-" + AnalyticsTracker.CHECKOUT_CANCELED);
            } else {
                AnalyticsTracker.getInstance().trackAction(AnalyticsTracker.END_CHECKOUT_SHOP, purchaseProductID + "-" + AnalyticsTracker.CHECKOUT_CANCELED);
            }

            // Only response 7 gets a dialog. Its text comes from the
            // strGoogleInappBillingOwnedProduct setting, with the English sentence as fallback.
            if (result.getResponse() == 7) { // gestire itemAlreadyOwnedException
                AlertDialog.Builder aAlert = new AlertDialog.Builder(UniversalGetter.getContext());
                String message = VNPDatabaseCenter.getInstance().getSetting("strGoogleInappBillingOwnedProduct", "You have already purchase this item.").toString();
                aAlert.setMessage(message);
                final String buttonText = VNPDatabaseCenter.getInstance().getSetting("strBtOk", "Ok").toString();
                final AlertDialog alert = aAlert.create();
                alert.setButton(DialogInterface.BUTTON_POSITIVE, buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alert.dismiss();
                    }
                });
                alert.show();
            }
            return;
        }

        // A missing or empty payload leaves isConsumable true, and so does a payload without a
        // boolean isConsumable key. Items are therefore consumed unless the payload says false.
        boolean isConsumable = true;
        if (purchase.getDeveloperPayload() != null &&
            purchase.getDeveloperPayload().length() > 0) {
            Log.d(TAG, "Purchase Developer Payload: " + purchase.getDeveloperPayload());
            try {
                JSONObject jsonDeveloperPayload = new JSONObject(purchase.getDeveloperPayload());
                isConsumable = jsonDeveloperPayload.getBoolean("isConsumable");
            } catch (JSONException e) {
                isConsumable = true;
            }
        }

        Log.d(TAG, "Purchase successful.");

        // Consumption is not started here; it waits for the server's answer in
        // parsePaymentCompletedResponse.
        this.sendOrderToVNP(purchase, isConsumable);
    }

    /**
     * Finishes work left undone for owned purchases. It either resends an order the server has not
     * confirmed or consumes a consumable item that is still owned.
     */
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

        Log.d(TAG, "Query inventory finished.");

        // Have we been disposed of in the meantime? If so, quit.
        if (mHelper == null) return;

        // Is it a failure?
        if (result.isFailure()) {
            Log.d(TAG, "Failed to query inventory: " + result);

            return;
        }

        Log.d(TAG, "Query inventory was successful.");

        // Purchases with a missing or empty payload are skipped entirely: they are neither
        // replayed nor consumed.
        List<Purchase> allPurchases = inventory.getAllPurchases();
        if (allPurchases != null && allPurchases.size() > 0) {
            for (int i = 0; i < allPurchases.size(); i++) {
                Log.d(TAG, "Purchase Developer Payload: " + allPurchases.get(i).getDeveloperPayload());

                if (allPurchases.get(i).getDeveloperPayload() != null &&
                    allPurchases.get(i).getDeveloperPayload().length() > 0) {

                    // As in onIabPurchaseFinished, an item counts as consumable unless the payload
                    // holds isConsumable false.
                    boolean isConsumable = true;
                    try {
                        JSONObject jsonDeveloperPayload = new JSONObject(allPurchases.get(i).getDeveloperPayload());
                        isConsumable = jsonDeveloperPayload.getBoolean("isConsumable");
                    } catch (JSONException e) {
                        isConsumable = true;
                    }

                    // replay del receipt non completato sul server
                    SharedPreferences prefs = UniversalGetter.getActivity().getSharedPreferences("PENDING_PURCHASE", Context.MODE_PRIVATE);
                    // A non-empty entry under the order ID means no server answer was handled for
                    // this order, so it is sent again and consumption waits for that answer. An
                    // order without an entry is only consumed, and only if consumable.
                    if (prefs.getString(allPurchases.get(i).getOrderId(), "").length() > 0) {
                        this.sendOrderToVNP(allPurchases.get(i), isConsumable);
                    } else if (isConsumable){ // ritento il consumo del prodotto
                        Log.d(TAG, "Launch consume async for product " + allPurchases.get(i).getSku());

                        // The purchase is looked up again in the inventory by its SKU and passed
                        // to consumeAsync with this object as listener, so the result arrives in
                        // onConsumeFinished.
                        Purchase tmpPurchase = inventory.getPurchase(allPurchases.get(i).getSku());
                        mHelper.consumeAsync(tmpPurchase, InappBillingListener.this);
                    }
                }
            }
        }

        Log.d(TAG, "Initial inventory query finished; enabling main UI.");
    }


    /**
     * Only logs the outcome. A failed consume leaves the item owned, so the next inventory query
     * handled by onQueryInventoryFinished tries it again.
     */
    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {

        Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

        // if we were disposed of in the meantime, quit.
        if (mHelper == null) return;

        if (result.isSuccess()) {
            Log.d(TAG, "Consumption successful. Provisioning.");
        }
        else {
            Log.d(TAG, "Error while consuming: " + result);
        }

        Log.d(TAG, "End consumption flow.");
    }

    /**
     * Shows a progress dialog, builds the completion URL from the urlGooglePlayCompleted setting
     * and requests it as JSON with no caching or saving. The answer goes to
     * parsePaymentCompletedResponse on the UI thread; a failure stores the order as pending and
     * schedules this same call again.
     */
    private void sendOrderToVNP(final Purchase purchase, boolean isConsumable) {
        final ProgressDialog progressDialog = ProgressDialog.show(UniversalGetter.getActivity(), "", "");
        String urlGooglePayComplete = (String)VNPDatabaseCenter.getInstance().getSetting("urlGooglePlayCompleted");
        // Copied into a final local so the anonymous callbacks and the retry runnable can read it.
        final boolean isConsumableFinal = isConsumable;

        try {
            // Each placeholder is replaced by the URL-encoded value, so a payload {"a":1} goes in
            // as %7B%22a%22%3A1%7D. A placeholder missing from the template is simply not
            // replaced.
            urlGooglePayComplete = urlGooglePayComplete.replace("$udid", URLEncoder.encode(DeviceInfo.getDeviceID(), "UTF-8"));
            urlGooglePayComplete = urlGooglePayComplete.replace("$userId", URLEncoder.encode(User.getInstance().getEncryptedUserID(), "UTF-8"));
            urlGooglePayComplete = urlGooglePayComplete.replace("$payload", URLEncoder.encode(purchase.getDeveloperPayload(), "UTF-8"));
            urlGooglePayComplete = urlGooglePayComplete.replace("$receipt", URLEncoder.encode(purchase.getOriginalJson(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        ContentRequest request = new ContentRequest();
        request.url = urlGooglePayComplete;
        request.mime = MIME.JSON;
        request.save = ContentRequest.FileSystemStates.DONT_SAVE;
        request.cache = ContentRequest.CacheStates.NOCACHE;
        request.downloadFailedListener = new ContentRequestFailedListener() {
            @Override
            public void onContentRequestFailed(ContentRequest contentRequest, FailType state) {
                UniversalGetter.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();

                        Toast.makeText(UniversalGetter.getContext(), VNPDatabaseCenter.getInstance().getSetting("strMessageFailedActivation").toString(), Toast.LENGTH_LONG).show();

                        // The record is written before the retry is scheduled, so an order whose
                        // retries never succeed in this session is still replayed by the next
                        // inventory query.
                        SharedPreferences prefs = UniversalGetter.getActivity().getSharedPreferences("PENDING_PURCHASE", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = prefs.edit();

                        // The key is the order ID, which onQueryInventoryFinished and the restore
                        // listener check; those checks only test whether the stored value is
                        // non-empty.
                        edit.putString(purchase.getOrderId(), purchase.toString());
                        // commit writes synchronously, so the record exists once this line
                        // returns.
                        edit.commit();

                        // sto ciclando
                        Handler handler = new Handler();
                        // The delay is paymentCompletedRetrySeconds parsed as a float, cut to
                        // whole seconds by the cast and then multiplied by 1000: 2.5 gives 2 and
                        // then 2000 ms. Every failed attempt schedules another, so retries
                        // continue until a request gets an answer.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                InappBillingListener.this.sendOrderToVNP(purchase, isConsumableFinal);
                            }
                        }, (int) Float.parseFloat(VNPDatabaseCenter.getInstance().getSetting("paymentCompletedRetrySeconds").toString()) * 1000);
                    }
                });
            }
        };

        // Each success variant dismisses the progress dialog on the UI thread. A JSON object, or
        // the first element of an array, is handed to parsePaymentCompletedResponse.
        request.downloadCallback = new ContentRequestJSONCallback() {
            @Override
            public void onDownloadFinished(final JSONObject JSONO, ContentRequest contentRequest) {
                UniversalGetter.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        InappBillingListener.this.parsePaymentCompletedResponse(JSONO, isConsumableFinal, purchase);
                    }
                });
            }

            @Override
            public void onDownloadFinished(JSONWrapper jsonWrapper, ContentRequest contentRequest) {
                // Dispatches on the wrapped type to one of the two overloads, so both shapes take
                // the same path.
                if (jsonWrapper.getWrappedObject() instanceof JSONArray) {
                    this.onDownloadFinished(jsonWrapper.getArray(), contentRequest);
                } else {
                    this.onDownloadFinished(jsonWrapper.getObject(), contentRequest);
                }
            }

            @Override
            public void onDownloadFinished(final JSONArray JSONA, ContentRequest contentRequest) {
                UniversalGetter.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progressDialog.dismiss();
                            // Only element 0 is used. An empty array makes getJSONObject throw;
                            // the exception is printed and any pending record stays.
                            InappBillingListener.this.parsePaymentCompletedResponse(JSONA.getJSONObject(0), isConsumableFinal, purchase);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onDownloadFinishedButFailedParsing(String s, ContentRequest contentRequest) {
                UniversalGetter.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
        };

        // ContentCenter runs the request; the callbacks above fire later and switch to the UI
        // thread themselves.
        ContentCenter.getInstance().newRequest(request);
    }

    /**
     * Clears the pending record, starts consumption when isConsumable is set, then shows the
     * server's message. With status OK it also records a completed checkout, asks the home to
     * refresh and opens the answer's link once the dialog is confirmed.
     */
    public void parsePaymentCompletedResponse(final JSONObject jsonObject, boolean isConsumable, final Purchase purchase) {
        try {
            Log.d("parsePaymentCompletedResponse", jsonObject.toString());

            // cancello il record di PENDING_PURCHASE
            SharedPreferences prefs = UniversalGetter.getActivity().getSharedPreferences("PENDING_PURCHASE", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            // Removed before status is read, so any answer that reaches here ends the replay of
            // this order. That holds even for an answer without status or with a status other than
            // OK.
            edit.remove(purchase.getOrderId());
            edit.commit();

            String status = jsonObject.getString("status");

            // consumabile
            if (isConsumable) {
                Log.d(TAG, "Launch consume async");
                mHelper.consumeAsync(purchase, InappBillingListener.this);
            }

            if (status.equals("OK")) {
                String purchaseEdition = null;
                String purchaseHeading = null;
                String purchaseProductID = null;

                // Same payload reading as on failure, so a missing key routes the completed
                // checkout to the shop action.
                try {
                    JSONObject jsonDeveloperPayload = new JSONObject(purchase.getDeveloperPayload());
                    purchaseEdition = jsonDeveloperPayload.getString("edition");
                    purchaseHeading = jsonDeveloperPayload.getString("heading");
                    purchaseProductID = jsonDeveloperPayload.getString("purchaseProductID");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (purchaseEdition != null && purchaseHeading != null) { // provengo dalla home
                    AnalyticsTracker.getInstance().setCurrentEdition(Edizione.getEdition(purchaseEdition,purchaseHeading));
                    AnalyticsTracker.getInstance().trackAction(AnalyticsTracker.END_CHECKOUT_HOME, purchaseProductID + "-" + AnalyticsTracker.CHECKOUT_COMPLETED);
                } else {
                    AnalyticsTracker.getInstance().trackAction(AnalyticsTracker.END_CHECKOUT_SHOP, purchaseProductID + "-" + AnalyticsTracker.CHECKOUT_COMPLETED);
                }
                // Home reloads its carousel, so the edition shows its new status.
                MessageHandlerManager.sharedManager().sendMessage(this, "refreshCarousel", null);

                // The message key is required here; without it getString throws into the outer
                // catch and no dialog appears, though analytics and the refresh have already run.
                AlertDialog.Builder aAlert = new AlertDialog.Builder(UniversalGetter.getContext());
                aAlert.setMessage(jsonObject.getString("message"));
                final String buttonText = VNPDatabaseCenter.getInstance().getSetting("strBtOk", "Ok").toString();
                final AlertDialog alert = aAlert.create();
                alert.setButton(DialogInterface.BUTTON_POSITIVE, buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alert.dismiss();
                        try {
                            // getString throws when link is absent, so an answer without link
                            // reaches the catch and nothing is opened.
                            if (jsonObject.getString("link") != null) {
                                VNPWebView.processCallbackUrl(jsonObject.getString("link"), null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                alert.show();
            } else {
                // Without status OK, a dialog appears only for a non-empty message; a missing
                // message key throws into the outer catch.
                String message = jsonObject.getString("message");
                if (message != null && message.length() > 0) {

                    AlertDialog.Builder aAlert = new AlertDialog.Builder(UniversalGetter.getContext());
                    aAlert.setMessage(jsonObject.getString("message"));
                    final String buttonText = VNPDatabaseCenter.getInstance().getSetting("strBtOk", "Ok").toString();
                    final AlertDialog alert = aAlert.create();
                    alert.setButton(DialogInterface.BUTTON_POSITIVE, buttonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alert.dismiss();
                        }
                    });
                    alert.show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
