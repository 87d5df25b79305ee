/*
 * Hosts one of two carousel layouts, Layout2 or Layout3, as its only content child and forwards
 * heading loads, refreshes and lookups to whichever is current. Every constructor runs init, which
 * picks the starting layout from the stored settings, registers for the "refreshCarousel" message
 * and starts a BillingManager; when a non-empty purchase list arrives, it posts that message to
 * this same object. messageReceived then reloads the current heading. switchLayout swaps the child
 * and records the choice in the "SESSION" preferences, and unload releases the layout, the message
 * listener and the billing manager.
 */
package GUI;

import GUI.Layouts.CarouselReloadedDelegate;
import GUI.Layouts.Layout2;
import GUI.Layouts.Layout3;
import GUI.Layouts.LayoutParent;

import BrilaRen.Testata;

import GarleNo.VNPDatabaseCenter;
import GarleNo.billing.BillingManager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import garriRel.Helper.Develop;
import garriRel.Helper.UniversalGetter;
import garriRel.Utils.DeviceUtils;

import java.util.List;

import team.vc.liberoedicola.AnalyticsTracker;
import team.vc.liberoedicola.MessageHandlerManager.MessageHandlerManager;
import team.vc.liberoedicola.MessageHandlerManager.MessageReceiver;
import team.vc.liberoedicola.VNPApplication;
import team.vc.liberoedicola.VNPWebviewClientDelegate;

public class Home extends Tab implements VNPWebviewClientDelegate , MessageReceiver{

	/**
	 * The current layout view; every heading method calls into it, and unload sets it back to
	 * null.
	 */
	private LayoutParent parent 			= null;
	private BillingManager billingManager = null;
	
	
	public Home(Context context) {		
		super(context, "Home");		
		init();
	}	
	
	public Home (Context context, AttributeSet attrs){
		super(context, attrs);		
		init();
	}
	
	public Home (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
		init();
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		Develop.log(getClass(), "home changed");
		forceOrientation();	
		orientationFinalizations(DeviceUtils.getScreenOrientation());
	}
	
	private void orientationFinalizations(int orientation){

	}
	
	private void onInitFinish(){		
		orientationFinalizations(DeviceUtils.getScreenOrientation());
	}
	
	@SuppressLint("NewApi") 
	private void forceOrientation(){
		// SCREEN_ORIENTATION_SENSOR_PORTRAIT only exists from API 9, so Froyo and older fall back
		// to fixed portrait.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
			UniversalGetter.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			UniversalGetter.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}
	
	/**
	 * A value of 2 builds Layout3 and stores 3 as LAST_LAYOUT; any other value builds Layout2 and
	 * stores 2. For example, switchLayout(5) shows Layout2.
	 */
	public void switchLayout(int layout){
		
		SharedPreferences prefs = UniversalGetter.getActivity().getSharedPreferences("SESSION", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if(layout == 2){
			AnalyticsTracker.getInstance().trackAction(AnalyticsTracker.CHANGE_LAYOUT, "multiple");
			editor.putInt("LAST_LAYOUT", 3);
			// The old layout is detached and unloaded before its replacement is added, so only one
			// layout child exists at a time.
			removeView(parent);
			parent.unload();
			parent = new Layout3(getContext(), this);
			android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			addView(parent, params);
		}
		else{
			AnalyticsTracker.getInstance().trackAction(AnalyticsTracker.CHANGE_LAYOUT, "single");
			editor.putInt("LAST_LAYOUT", 2);
			removeView(parent);
			parent.unload();
			parent = new Layout2(getContext(), this);
			android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			addView(parent, params);
		}
		
		// commit writes synchronously, so the next init reads the new LAST_LAYOUT.
		editor.commit();
		// Runs after addView because a child added later draws above the earlier ones.
		bringAdvToFront();
	}

	
	protected void init() {
		// Registering before the billing manager exists means a refresh posted from its callbacks
		// already has a listener.
		MessageHandlerManager.sharedManager().listenToMessage("refreshCarousel", this);
		Log.d("BillingManager", "Init ok refresh carousel");
		// The store's purchases, once connected and after each purchase flow, reload the carousel.
		billingManager = new BillingManager(UniversalGetter.getActivity(), new BillingManager.BillingUpdatesListener() {
			public void onBillingClientSetupFinished() {
			}

			public void onConsumeFinished(String token, int result) {
			}

			public void onPurchasesUpdated(List<Purchase> purchases) {
				// An empty list posts nothing, so the carousel is not reloaded.
				if (!purchases.isEmpty())
					MessageHandlerManager.sharedManager().sendMessage(Home.this, "refreshCarousel", null);
			}

			public void onUserCancel() {
			}
		});
		Develop.log(getClass(), "home init");
		
		int layout;
		
		// the layout setting may be stored either as a Float or as a String
		try{
			// A Float setting is rounded, and then the SESSION value overrides it. For example,
			// 2.6 rounds to 3, but a stored LAST_LAYOUT of 2 still wins.
			layout = Math.round(((Float) VNPDatabaseCenter.getInstance().getSetting("layout")).floatValue());			
			SharedPreferences prefs = UniversalGetter.getActivity().getSharedPreferences("SESSION", Context.MODE_PRIVATE);
			layout = prefs.getInt("LAST_LAYOUT", layout);
		}catch(Exception e){
			try{
				// The String path does not consult LAST_LAYOUT, and any failure here falls back to
				// 2.
				layout = Integer.parseInt((String) VNPDatabaseCenter.getInstance().getSetting("layout"));		
			}catch(Exception e1){
				layout = 2;
			}
		}
		
		
		Develop.log(getClass(), "home prelayout");
		
		// Values other than 2 or 3 add no layout, and parent stays null.
		switch (layout) {
			case 2:
				parent = new Layout2(getContext(), this);
				android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				addView(parent, params);
				break;
			case 3:
				parent = new Layout3(getContext(), this);
				params = new android.widget.RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				addView(parent, params);
				break;
		}
		
		Develop.log(getClass(), "home postlayout");
		
		Develop.log(getClass(), "home check");
		
		VNPApplication.getInstance().startSendingStatistics();
		VNPApplication.getInstance().showUpdateMessageIfNewVersionAvailable();
        
        // The edition sync only starts when no downloaded editions are known.
        if(VNPDatabaseCenter.getInstance().getDownloadedEditions().size() == 0)
        	VNPDatabaseCenter.getInstance().syncDownloadedEditions();


		Develop.log(getClass(), "INIT FINISH HOME");
		// The superclass init runs last, after the layout child has been added.
		super.init();
	}
	
	public void reloadCurrentHeading(CarouselReloadedDelegate delegate){
		parent.loadCurrentHeading(delegate);
	}
	
	public void reloadTab(){	
		// A pending forced reload does a full heading load and clears the flag; otherwise the
		// lighter refresh runs.
		if (VNPApplication.getInstance().mustReloadCarousel()){
			Log.v("Reload", "Tab Force");
			parent.loadCurrentHeading();
			VNPApplication.getInstance().setReloadCarousel(false);
		}	
		else {
			Log.v("Reload", "Tab Refresh");
			parent.refresh();	
		}
		
		super.reloadTab();
	}
	
	
	public int getRequestedOrientatin(){
		// Also overwrites the inherited field, so it always holds sensor portrait after this call.
		this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		return this.requestedOrientation;
	}
	
	@Override
	public void unload(){
		// parent is cleared after unloading so that a later "refreshCarousel" message finds null
		// and does nothing.
		if (parent != null){
			parent.unload();
			parent = null;
		}
		MessageHandlerManager.sharedManager().removeListener(this);
		billingManager.destroy();
		super.unload();
	}
	
	
	public Testata getCurrentHeading(){
		return parent.getCurrentHeading();
	}
	
	public void setCurrentHeading(Testata heading){
		parent.setCurrentHeading(heading);
	}

	@Override
	public void messageReceived(Object sender, String message, Object object) {
		// Message names are compared ignoring case, and the null check skips messages that arrive
		// after unload.
		if (message.equalsIgnoreCase("refreshCarousel")){
			if (parent != null){
				Log.v("BillingManager", "Try to refresh carousel??");
				parent.loadCurrentHeading();
			}
		}
	}
	
}
