/*
 * Routes the user's actions on one edition. A tap and the preview button go to openEdition, the
 * buy button to purchaseEdition. openEdition opens MuPdfActivity at page 1, or, for a consultable
 * edition not yet owned, runs chooseSections. That method fetches the section list on a background
 * thread and shows the chooser dialog on the main thread. download() then adds a progress bar and
 * starts the DownloadIssueInBackground found for the edition. Subclasses override init, unload and
 * onEditionClick to build their own views.
 */
package GUI.Layouts;

import GUI.RelativeLayoutVisibleListener;
import GUI.SectionsToDownloadChooser;

import BrilaRen.Edizione;

import GarleNo.InappBillingListener;
import GarleNo.VNPDatabaseCenter;

import Networking.DownloadIssueInBackground;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.Listeners.ContentRequestJSONCallback.JSONWrapper;
import garriRel.ContentCenter.MIME;
import garriRel.Helper.UniversalGetter;
import garriRel.Utils.UnitUtils;

import java.util.ArrayList;

import market.util.IabHelper;
import market.util.IabResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.vc.liberoedicola.GUI.DoubleProgress;
import team.vc.liberoedicola.MuPdfActivity;

/**
 * One edition in a Home layout. Its owner builds its views with init() (the constructors do not)
 * and drops them with unload(). It answers the edition's actions: a tap on the cover, the main
 * button (preview, download or read, by the edition's state) and the confirmed purchase.
 */
public class LayoutPage extends RelativeLayoutVisibleListener implements PurchasableButtonDelegate {

	/**
	 * The request code passed to launchPurchaseFlow.
	 */
	private static final int PURCHASE_REQUEST = 10001;

	/**
	 * Null when built by the AttributeSet constructors; only the first constructor sets it.
	 */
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
		// The base unload only removes child views; subclasses release their own resources before
		// calling it.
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
	 * on the device.
	 */
	protected void openEdition() {
		// Every other case, owned or not consultable, opens the reader at page 1.
		if (edition.isConsultabile() && !edition.isOwned())
			chooseSections();
		else
			MuPdfActivity.open(getContext(), edition, 1);
	}

	/**
	 * Asks the server for the edition's sections (setting urlSezioniEdizione, $1 key, $2 testata
	 * directory), shows them in a SectionsToDownloadChooser, and downloads the chosen ones with a
	 * progress bar over the bottom of the page.
	 */
	private void chooseSections() {
		// The setting is read on the calling thread; the blocking request runs on the new thread.
		final Object template = VNPDatabaseCenter.getInstance().getSetting("urlSezioniEdizione");
		new Thread(new Runnable() {
			public void run() {
				// A missing setting leaves the url null. The edition's heading is dereferenced
				// here.
				ContentRequest r = new ContentRequest(template == null ? null : template.toString().replace("$1", edition.getKey())
						.replace("$2", edition.getHeading().getDirectory()), MIME.JSON);
				r.syncRequest = true;
				final Object res = ContentCenter.getInstance().newRequest(r);
				// Any answer that is not an array ends here, with no dialog.
				if (!(res instanceof JSONWrapper) || !(((JSONWrapper) res).getWrappedObject() instanceof JSONArray))
					return;
				// The chooser and dialog are views, so they are built on the main looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						JSONArray sections = ((JSONWrapper) res).getArray();
						ArrayList<Boolean> checked = new ArrayList<Boolean>();
						// Every section starts unchecked.
						for (int i = 0; i < sections.length(); i++)
							checked.add(false);
						SectionsToDownloadChooser chooser = new SectionsToDownloadChooser(getContext(), sections, checked,
								new SectionsToDownloadChooser.SectionsToDownloadChooserDelegate() {
									public void onCompletedSelection(Edizione e, JSONArray chosen) {
										// An empty choice starts no download.
										if (chosen.length() > 0)
											download(chosen);
									}
								});
						// The chooser gets its edition and its dialog before the dialog is shown.
						chooser.setEdition(edition);
						AlertDialog dialog = new AlertDialog.Builder(getContext()).setView(chooser).create();
						chooser.setAlertDialog(dialog);
						dialog.show();
					}
				});
			}
		}, "LayoutPage.sections").start();
	}

	private void download(JSONArray sections) {
		DoubleProgress bar = new DoubleProgress(getContext());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, UnitUtils.dpToPX(24));
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(bar, lp);
		// The lookup key joins the directory and the edition key with no separator: directory "d"
		// and key "X" give "dX". The sections and the new bar are set before
		// startOnlyIfNotStarted.
		DownloadIssueInBackground d = DownloadIssueInBackground.getInstanceByKey(edition.getHeading().getDirectory() + edition.getKey());
		d.setSectionsToDownload(sections);
		d.setProgressBar(bar);
		d.startOnlyIfNotStarted();
	}

	/**
	 * Buys the edition from Home through the store, once (it is not consumable), with a payload
	 * naming the edition, its testata and its product. InappBillingListener takes the outcome: the
	 * server's confirmation, then Home's reload.
	 */
	protected void purchaseEdition() {
		final Activity activity = UniversalGetter.getActivity();
		// A new IabHelper for each purchase. Setup runs asynchronously, and the purchase starts
		// only in its callback.
		final IabHelper helper = new IabHelper(activity);
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				// A failed setup ends the purchase without any message.
				if (result.isFailure())
					return;
				JSONObject payload = new JSONObject();
				try {
					payload.put("edition", edition.getKey());
					payload.put("heading", edition.getHeading().getDirectory());
					payload.put("purchaseProductID", edition.getProductID());
					payload.put("isConsumable", false);
				} catch (JSONException e) {
					// A failed put stops here, before the store is contacted.
					return;
				}
				helper.launchPurchaseFlow(activity, edition.getProductID(), PURCHASE_REQUEST, new InappBillingListener(helper), payload.toString());
			}
		});
	}
}
