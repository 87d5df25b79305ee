package GUI.Layouts;

import GUI.RelativeLayoutVisibleListener;

import BrilaRen.Edizione;

import GarleNo.InappBillingListener;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import garriRel.Helper.UniversalGetter;

import market.util.IabHelper;
import market.util.IabResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One edition in a Home layout. Its owner builds its views with init() (the constructors do not)
 * and drops them with unload(). It answers the edition's actions: a tap on the cover, the main
 * button (preview, download or read, by the edition's state) and the confirmed purchase.
 */
public class LayoutPage extends RelativeLayoutVisibleListener implements PurchasableButtonDelegate {

	private static final int PURCHASE_REQUEST = 10001;

	protected Edizione edition = null;

	public LayoutPage(Context context, Edizione edition) {
		super(context);
		this.edition = edition;
	}

	public LayoutPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LayoutPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void init() {
	}

	public void unload() {
		removeAllViews();
	}

	protected void onEditionClick() {
		openEdition();
	}

	@Override
	public void onAnteprimaClick() {
		openEdition();
	}

	@Override
	public void onAcquistaClick() {
		purchaseEdition();
	}

	/**
	 * Opens the edition as its state allows: the preview when it is not consultable, the choice
	 * of sections to download when it is consultable and not on the device, the reader when it is
	 * on the device. Not done yet: the download and the reader come with their own issues.
	 */
	protected void openEdition() {
	}

	/**
	 * Buys the edition from Home through the store, once (it is not consumable), with a payload
	 * naming the edition, its testata and its product. InappBillingListener takes the outcome: the
	 * server's confirmation, then Home's reload.
	 */
	protected void purchaseEdition() {
		final Activity activity = UniversalGetter.getActivity();
		final IabHelper helper = new IabHelper(activity);
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isFailure())
					return;
				JSONObject payload = new JSONObject();
				try {
					payload.put("edition", edition.getKey());
					payload.put("heading", edition.getHeading().getDirectory());
					payload.put("purchaseProductID", edition.getProductID());
					payload.put("isConsumable", false);
				} catch (JSONException e) {
					return;
				}
				helper.launchPurchaseFlow(activity, edition.getProductID(), PURCHASE_REQUEST, new InappBillingListener(helper), payload.toString());
			}
		});
	}
}
