/*
 * Restores purchases. After an inventory query it collects the original JSON receipts of owned
 * purchases that have a developer payload and no PENDING_PURCHASE record, then posts them as one
 * JSON array to the server. The post runs on a background thread, which also parses the answer.
 * Back on the UI thread, the progress dialog given to the constructor is closed, the home is asked
 * to refresh and the server's message is shown. When nothing is collected, the dialog is closed
 * and a message says there is nothing to restore.
 */
package GarleNo;

import Configs.DeviceInfo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import garriRel.Helper.UniversalGetter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import market.util.IabHelper;
import market.util.IabResult;
import market.util.Inventory;
import market.util.Purchase;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.vc.liberoedicola.VNPApplication;
import team.vc.liberoedicola.MessageHandlerManager.MessageHandlerManager;

public class InappRestoreBillingListener implements IabHelper.QueryInventoryFinishedListener {
    static private String TAG = "InappRestoreBillingListener";
    /**
     * Checked at the start of the callback; in this class only the constructor assigns it.
     */
    private IabHelper mHelper = null;
    /**
     * Supplied by the caller; this class closes it once a server answer is handled on the UI
     * thread or when there is nothing to restore.
     */
    private ProgressDialog restoreProgress;

    public InappRestoreBillingListener(IabHelper pHelper, ProgressDialog pRestoreProgress) {
        super();
        this.mHelper = pHelper;
        this.restoreProgress = pRestoreProgress;
    }

    /**
     * A failed query returns after logging, without contacting the server or touching the dialog.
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

        List<Purchase> allPurchases = inventory.getAllPurchases();
        // ciclo i purchases per trovare gli originalJson da passare a VNP
        JSONArray purchasesToRestore = new JSONArray();
        // A null or empty list leaves the array empty, which sendRestoreToVNP answers with the
        // nothing-to-restore dialog.
        if (allPurchases != null && allPurchases.size() > 0) {
            for (int i = 0; i < allPurchases.size(); i++) {
                Log.d(TAG, "Purchase Developer Payload: " + allPurchases.get(i).getDeveloperPayload());

                // Purchases with a missing or empty payload are left out of the restore.
                if (allPurchases.get(i).getDeveloperPayload() != null && allPurchases.get(i).getDeveloperPayload().length() > 0) {
                    try {
                        JSONObject jsonDeveloperPayload = new JSONObject(allPurchases.get(i).getDeveloperPayload());
                        jsonDeveloperPayload.getBoolean("isConsumable");
                    } catch (JSONException ignored) {
                    }
                    // Orders with a PENDING_PURCHASE entry are replayed by InappBillingListener
                    // instead. For example, two owned purchases of which one is pending give an
                    // array with one receipt.
                    SharedPreferences prefs = UniversalGetter.getActivity().getSharedPreferences("PENDING_PURCHASE", Context.MODE_PRIVATE);
                    if (prefs.getString(allPurchases.get(i).getOrderId(), "").length() == 0) {  // salto i purchases ancora in PENDING_PURCHASE
                        // The receipt is added as a string, so each array element is JSON text,
                        // not a nested object.
                        purchasesToRestore.put(allPurchases.get(i).getOriginalJson());
                    }
                }
            }
        }

        // invio i purchases a VNP e aspetto risposta
        this.sendRestoreToVNP(purchasesToRestore);

        Log.d(TAG, "Initial inventory query finished; enabling main UI.");
    }

    /**
     * A non-empty array is posted off the UI thread; an empty one is answered at once.
     */
    private void sendRestoreToVNP(final JSONArray pPurchasesToRestore) {
        if (pPurchasesToRestore.length() > 0) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // The template's $udid and $userId placeholders get URL-encoded values;
                        // the receipts travel in the POST body, not in the URL.
                        String restoreUrl = (String)VNPDatabaseCenter.getInstance().getSetting("urlGooglePlayRestoreProducts");

                        try {
                            restoreUrl = restoreUrl.replace("$udid", URLEncoder.encode(DeviceInfo.getDeviceID(), "UTF-8"));
                            restoreUrl = restoreUrl.replace("$userId", URLEncoder.encode(User.getInstance().getEncryptedUserID(), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        URI webAddress = new URI(restoreUrl);
                        HttpPost httppost = new HttpPost(webAddress);
                        List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
                        // The whole array is sent as its JSON text in the single form field
                        // purchasesToRestore, form-encoded as UTF-8.
                        postParams.add(new BasicNameValuePair("purchasesToRestore", pPurchasesToRestore.toString()));
                        UrlEncodedFormEntity form = new UrlEncodedFormEntity(postParams, "UTF-8");
                        httppost.setEntity(form);

                        HttpClient httpclient = new DefaultHttpClient();
                        HttpResponse response = httpclient.execute(httppost);

                        HttpEntity entity = response.getEntity();
                        InputStream is = entity.getContent();

                        // Reads the body in chunks of up to 1024 bytes until read returns -1, so a
                        // body of any length is collected in full.
                        int charText;
                        byte[] buffer = new byte[1024];
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        while ((charText = is.read(buffer)) != -1) {
                            baos.write(buffer, 0, charText);
                        }

                        // Decoded with the platform default charset and then parsed as one JSON
                        // object; a body that is not a JSON object throws into the outer catch.
                        String responseString = new String(baos.toByteArray());
                        final JSONObject jsonResponse = new JSONObject(responseString);

                        // UI work goes through runOnUiThread because this code runs on the
                        // background thread.
                        UniversalGetter.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                InappRestoreBillingListener.this.restoreProgress.dismiss();
                                // Home reloads its carousel, so the restored editions show their status.
                                MessageHandlerManager.sharedManager().sendMessage(InappRestoreBillingListener.this, "refreshCarousel", null);
                                // A missing message key or a dialog error goes to the
                                // application's exception report instead of propagating.
                                try {
                                    AlertDialog.Builder aAlert = new AlertDialog.Builder(UniversalGetter.getContext());
                                    aAlert.setMessage(jsonResponse.getString("message"));
                                    final String buttonText = VNPDatabaseCenter.getInstance().getSetting("strBtOk", "Ok").toString();
                                    final AlertDialog alert = aAlert.create();
                                    alert.setButton(DialogInterface.BUTTON_POSITIVE, buttonText, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            alert.dismiss();
                                        }
                                    });
                                    alert.show();
                                } catch (Exception ex) {
                                    VNPApplication.getInstance().sendExceptionToServer(null, ex);
                                }
                            }
                        });
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {

            // Only the dismissal goes through runOnUiThread; the dialog below is built and shown
            // on the calling thread.
            UniversalGetter.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    InappRestoreBillingListener.this.restoreProgress.dismiss();
                }
            });

            // mostro un messaggio per informare che non ci sono prodotti da ripristinare
            AlertDialog.Builder aAlert = new AlertDialog.Builder(UniversalGetter.getContext());
            aAlert.setMessage(VNPDatabaseCenter.getInstance().getSetting("strMessageNoProdottiAppleDaRipristinareOk").toString());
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
}
