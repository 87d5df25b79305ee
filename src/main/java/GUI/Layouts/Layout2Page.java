/*
 * Builds one edition's page as a RelativeLayout with a title label, a purchase button, a
 * tablet-only description and a preview of the thumbnail with a shadow image under it. Tablets
 * stack the label, button and description in a right-hand column with the preview to their left.
 * Phones put the label at top left, the button at top right and the preview below the label. Text
 * sizes, colors, margins and both images come from VNPDatabaseCenter settings and ContentCenter
 * requests. Views locate each other through IDs from IDUtils, so each view needs its ID before a
 * rule names it. unload() undoes what init() creates.
 */
package GUI.Layouts;

import Configs.DeviceInfo;

import GUI.ColorUtil;
import GUI.ImageThumb;

import BrilaRen.Edizione;

import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.MIME;
import garriRel.Helper.UniversalGetter;
import garriRel.Utils.DeviceUtils;
import garriRel.Utils.IDUtils;
import garriRel.Utils.UnitUtils;

import team.vc.liberoedicola.VNPApplication;

public class Layout2Page extends LayoutPage {
	
	private TextView sfoglia = null;
	private PurchasableButtonView sfogliaPurchase = null;
	private TextView sfogliaReimpaginato = null;
	/**
	 * Button background image, used here only for its width when sizing the button and the tablet
	 * preview; released in unload().
	 */
	private Bitmap sfogliaBmp = null;
	private ImageView shadow = null;
	/**
	 * Shadow image, kept so unload() can release it.
	 */
	private Bitmap shadowBmp = null;
	private TextView label = null;
	private TextView description = null;
	private VNPDatabaseCenter databaseInstance = null;
	/**
	 * Created and loaded in init(), unloaded and cleared in unload().
	 */
	private ImageThumb<Edizione> thumb = null;
	private RelativeLayout previewContainer = null;
	
	
	/**
	 * Sets the edition through the superclass; this constructor does not call init() itself.
	 */
	public Layout2Page(Context context, Edizione e) {
		super(context, e);
		
	}

	/**
	 * init() reads the inherited edition field, so that field must be set by the time it runs.
	 */
	public Layout2Page(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Layout2Page(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	
	/**
	 * Must come after init() and run only once. Because thumb is set to null here, a second call
	 * fails at thumb.unload().
	 */
	public void unload() {
		thumb.unload();
		thumb = null;
		this.removeAllViews();
		sfoglia = null;
		ContentCenter.getInstance().release(shadowBmp);
		ContentCenter.getInstance().release(sfogliaBmp);
		
	}

	protected void init() {
		
		databaseInstance = VNPDatabaseCenter.getInstance();
		sfogliaReimpaginato = new TextView (getContext());
		// The image is requested cached and saved to storage, and the result is cast to Bitmap.
		ContentRequest cr = new ContentRequest();
		cr.url = (String) databaseInstance.getSetting("layoutButtonLabelBig");
		cr.mime = MIME.IMAGE;
		cr.cache = ContentRequest.CacheStates.CACHE;
		cr.save = ContentRequest.FileSystemStates.SAVE;
		sfogliaBmp = (Bitmap) ContentCenter.getInstance().newRequest(cr);
		sfogliaPurchase = new PurchasableButtonView(UniversalGetter.getContext(), this);
		sfogliaPurchase.setId(IDUtils.getNewID());
		sfogliaPurchase.setPriceValue(edition.getProductPrice());
		// Colors are stored with a "0x" prefix and rewritten to "#" form, so "0xFF0000" becomes
		// "#FF0000".
		sfogliaPurchase.setPriceButtonColor(databaseInstance.getSetting("layoutPriceButtonBackgroundColorBottom").toString().replace("0x", "#"));
		sfogliaPurchase.setPriceButtonTextColor(databaseInstance.getSetting("layoutPriceButtonForegroundColor").toString().replace("0x", "#"));
		sfogliaPurchase.setAnteprimaButtonColor(databaseInstance.getSetting("layoutButtonBackgroundColorBottom").toString().replace("0x", "#"));
		sfogliaPurchase.setAnteprimaButtonTextColor(databaseInstance.getSetting("layoutButtonForegroundColor").toString().replace("0x", "#"));
		
		// A consultable edition gets DOWNLOAD if not owned and READ if owned. Any non-consultable
		// edition gets PREVIEW, whatever its ownership.
		if(edition.isConsultabile()&&!edition.isOwned())
			sfogliaPurchase.setStatus(PurchasableButtonView.PurchasableButtonStatus.DOWNLOAD);
		else if(edition.isConsultabile()&&edition.isOwned())
			sfogliaPurchase.setStatus(PurchasableButtonView.PurchasableButtonStatus.READ);
		else
			sfogliaPurchase.setStatus(PurchasableButtonView.PurchasableButtonStatus.PREVIEW);
		
		// Home purchase is on when either the heading or the edition allows it, and always off
		// when the manufacturer equals "amazon", ignoring case.
		if ((edition.getHeading().isHomePurchaseEnabled() || edition.isHomePurchaseEnabled()) && !DeviceInfo.getManufacturer().equalsIgnoreCase("amazon"))
			sfogliaPurchase.setHomePurchaseEnabled(true);
		else 
			sfogliaPurchase.setHomePurchaseEnabled(false);
		
		// If the setting is missing or not numeric, the size stays 0 and the exception is reported
		// to the server.
		float buttonTextSize = 0;
		try {
			buttonTextSize = Float.parseFloat(databaseInstance.getSetting("layoutButtonTextSize").toString());
		}catch (Exception e) {
			VNPApplication.getInstance().sendExceptionToServer(null, e);
		}
		float priceTextSize = 0;
		try {
			priceTextSize = Float.parseFloat(databaseInstance.getSetting("layoutButtonPriceTextSize").toString());
		} catch(Exception e) {
			VNPApplication.getInstance().sendExceptionToServer(null, e);
		}
		
		
		sfogliaPurchase.setTextSizeAnteprima(buttonTextSize);
		// The purchase text is two units larger than the preview text, so 14 gives 16.
		sfogliaPurchase.setTextSizeAcquista(buttonTextSize+2);
		sfogliaPurchase.setTextSizePrice(priceTextSize);
		
		// Unlike the text sizes, a parse failure here is silent and leaves 0.
		int cornerRadiusValue = 0;
		try {
			cornerRadiusValue = Integer.parseInt(databaseInstance.getSetting("layoutButtonCornerRadiusValue").toString());
		} catch (Exception e) {}
		
		// A fixed 6 is added, so a setting of 4 gives a radius of 10 and a failed parse gives 6.
		sfogliaPurchase.setCornerRadius(cornerRadiusValue + 6);
		
		label = new TextView (getContext());
		label.setText(edition.getLabel());
		label.setTypeface(VNPApplication.getInstance().getFont());
		// The title size is the setting minus 5, so 25 gives 20. A parse failure leaves 0, and the
		// value is then converted from pixels to dp.
		float titleTextSize = 0;
		try {
			titleTextSize = Float.parseFloat(databaseInstance.getSetting("layoutTitleTextSize").toString());
			titleTextSize = titleTextSize - 5;
		}catch (Exception e) {}
		label.setTextColor(ColorUtil.parseColor(databaseInstance.getSetting("layoutLabelColor").toString().replace("0x", "#")));
		// On phones, the left padding replaces the tablet's right margin.
		if (!DeviceInfo.isTablet()){
			label.setPadding(UnitUtils.dpToPX(30), 0, 0, 0);
		}
		label.setId(IDUtils.getNewID());
		label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DeviceInfo.convertPixelsToDp(titleTextSize));
		label.setSingleLine(false);
		
		RelativeLayout.LayoutParams lpT = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (DeviceInfo.isTablet()){
			lpT.rightMargin = UnitUtils.dpToPX(30);
			lpT.addRule(RelativeLayout.ALIGN_LEFT, sfogliaPurchase.getId());
			lpT.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			// The default is 300 dp from the top, halved on GALAXY and GALAXYBB devices, so the
			// default becomes 150 dp there.
			float distance = Float.parseFloat(databaseInstance.getSetting("layoutButtonAndroidTabletDistanceFromTop", "300").toString());
			if (DeviceInfo.getDeviceInfo()==DeviceInfo.DeviceType.GALAXY || DeviceInfo.getDeviceInfo()==DeviceInfo.DeviceType.GALAXYBB) {
				distance = distance / 2;
			}
			lpT.topMargin = UnitUtils.dpToPX(distance);
		}
		else {
			// On phones, the label is squeezed between the left edge and the button, 56 dp down.
			lpT.topMargin = UnitUtils.dpToPX(56);
			lpT.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lpT.addRule(RelativeLayout.LEFT_OF, sfogliaPurchase.getId());
		}
		addView(label, lpT);
		
		RelativeLayout.LayoutParams lpS;
		// Both branches build the same height, which is dp(buttonTextSize) + dp(14).
		if (DeviceInfo.isTablet())
			lpS = new RelativeLayout.LayoutParams(sfogliaBmp.getWidth(), UnitUtils.dpToPX(buttonTextSize)+UnitUtils.dpToPX(14));
		else
			lpS = new RelativeLayout.LayoutParams(sfogliaBmp.getWidth(), UnitUtils.dpToPX(buttonTextSize)+UnitUtils.dpToPX(14));
		if (DeviceInfo.isTablet()){
			// On tablets the params are replaced with double height. For example, buttonTextSize 12 gives
			// dp(24) + dp(28).
			lpS = new RelativeLayout.LayoutParams(sfogliaBmp.getWidth(), UnitUtils.dpToPX(buttonTextSize*2)+UnitUtils.dpToPX(14*2));
			lpS.addRule(RelativeLayout.BELOW, label.getId());
			lpS.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else {
			// On phones, the button sits 50 dp from the top, beside the label rather than under
			// it.
			lpS.topMargin = UnitUtils.dpToPX(50);
			lpS.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		// Both branches share these 20 dp side margins.
		lpS.rightMargin = UnitUtils.dpToPX(20);
		lpS.leftMargin = UnitUtils.dpToPX(20);
		sfogliaPurchase.setGravity(Gravity.CENTER);
		sfogliaPurchase.drawContent();
		addView(sfogliaPurchase, lpS);
		
		// Only tablets show the description, placed under the button and left-aligned with it.
		if (DeviceInfo.isTablet()){
			description = new TextView (getContext());
			description.setText(edition.getDescription());
			description.setTypeface(VNPApplication.getInstance().getFont());
			float descriptionTextSize = 0;
			try {
				// A parse failure silently leaves the size at 0.
				descriptionTextSize = Float.parseFloat(databaseInstance.getSetting("layoutDescriptionTextSize").toString());
			} catch (Exception e) {}
			description.setTextColor(ColorUtil.parseColor(databaseInstance.getSetting("layoutDescriptionColor").toString().replace("0x", "#")));
			description.setId(IDUtils.getNewID());
			description.setTextSize(TypedValue.COMPLEX_UNIT_DIP,DeviceInfo.convertPixelsToDp(descriptionTextSize));
			description.setSingleLine(false);
			RelativeLayout.LayoutParams lpD = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lpD.addRule(RelativeLayout.ALIGN_LEFT,sfogliaPurchase.getId());
			lpD.addRule(RelativeLayout.BELOW,sfogliaPurchase.getId());
			lpD.topMargin = UnitUtils.dpToPX(10);
			lpD.rightMargin = UnitUtils.dpToPX(30);
			addView(description, lpD);	
		}
		
		
		// The thumbnail and its shadow share this container, so the page places them as one block.
		previewContainer = new RelativeLayout(getContext());
		thumb = new ImageThumb<Edizione>(getContext(), edition.getThumbUrl(), true);
		thumb.load();
		thumb.setId(IDUtils.getNewID());
		
		// A tap on the thumbnail is handled by onEditionClick() from the superclass.
		thumb.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				onEditionClick();
			}
			
		});
		
		
		RelativeLayout.LayoutParams lpF = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		lpF.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		if (DeviceInfo.isTablet()){
			// On tablets, the maximum width is the screen minus the button image and 80 dp. For
			// example, a 1280 px screen, a 300 px bitmap and 80 dp at 160 px give 820 px. The
			// height leaves 360 dp for the surrounding column.
			thumb.setMaxWidth(DeviceUtils.getWidth()-sfogliaBmp.getWidth()-UnitUtils.dpToPX(80));
			thumb.setMaxHeight(DeviceUtils.getHeight() -  UnitUtils.dpToPX(360));
			
			if(databaseInstance.changeEditionLayoutOnTop()){
				lpF.addRule(RelativeLayout.ALIGN_LEFT,sfogliaPurchase.getId());
				lpF.addRule(RelativeLayout.ABOVE,sfogliaPurchase.getId());
			} else{
				lpF.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lpF.addRule(RelativeLayout.ALIGN_LEFT,sfogliaPurchase.getId());
			}
		} else {
			// On phones, the thumbnail may use the full screen minus 60 dp of width and 100 dp of
			// height.
			thumb.setMaxWidth(DeviceUtils.getWidth() -  UnitUtils.dpToPX(60));
			thumb.setMaxHeight(DeviceUtils.getHeight() -  UnitUtils.dpToPX(100));
			
			lpF.topMargin = UnitUtils.dpToPX(30);
			lpF.addRule(RelativeLayout.CENTER_VERTICAL);
			lpF.addRule(RelativeLayout.CENTER_HORIZONTAL);
					
		}
		lpF.leftMargin = UnitUtils.dpToPX(20);
		lpF.rightMargin = UnitUtils.dpToPX(20);
		previewContainer.addView(thumb, lpF);
		
		// FIT_XY stretches the shadow to the container's full width minus 10 dp on each side,
		// directly under the thumbnail.
		shadow = new ImageView(getContext());
		shadow.setScaleType(ImageView.ScaleType.FIT_XY);
		ContentRequest acr = new ContentRequest();
		acr.url = (String) databaseInstance.getSetting("layoutOmbraBig");
		acr.mime = MIME.IMAGE;
		acr.cache = ContentRequest.CacheStates.CACHE;
		acr.save = ContentRequest.FileSystemStates.SAVE;
		shadowBmp = (Bitmap) ContentCenter.getInstance().newRequest(acr);
		shadow.setImageBitmap(shadowBmp);
		shadow.setId(IDUtils.getNewID());
		RelativeLayout.LayoutParams lpOmbra = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpOmbra.leftMargin = UnitUtils.dpToPX(10);
		lpOmbra.rightMargin = UnitUtils.dpToPX(10);
		
		lpOmbra.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpOmbra.addRule(RelativeLayout.BELOW, thumb.getId());
		previewContainer.addView(shadow, lpOmbra);
		
		// On tablets, the preview sits left of the button and is centered horizontally. On phones,
		// it goes below the label and is centered in the parent.
		RelativeLayout.LayoutParams lpR = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (DeviceInfo.isTablet())
		{
			lpR.addRule(RelativeLayout.CENTER_HORIZONTAL);
			
			lpR.addRule(RelativeLayout.LEFT_OF, sfogliaPurchase.getId());
			
		}
		else 
		{
			lpR.addRule(RelativeLayout.BELOW,label.getId());
			lpR.addRule(RelativeLayout.CENTER_IN_PARENT);
		}
		addView(previewContainer, lpR);
		
	}

}
