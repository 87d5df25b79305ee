/*
 * Builds one tab-bar button as a RelativeLayout that holds an inner layout with a settings-driven
 * icon, a one-line title and a badge that stays hidden until a value is set. The String
 * constructors first resolve the ID: for the known Sfoglio IDs they set altID and isInSfoglio, and
 * then init() reads those fields to choose which setting keys supply the icon, title and colours.
 * The button tags itself with its final ID, and setBadgeValue later fills and reveals the badge
 * that init() created.
 */
package GUI;

import Configs.DeviceInfo;

import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.MIME;
import garriRel.Utils.IDUtils;

import team.vc.liberoedicola.R;
import team.vc.liberoedicola.VNPApplication;

public class NavigationButton extends RelativeLayout {

	/**
	 * One shared settings store, read by every instance during init().
	 */
	private static VNPDatabaseCenter databaseInstance = VNPDatabaseCenter.getInstance();
	private TextView badgeLabel;
	private String ID = null;
	private boolean isInSfoglio = false;
	private String altID = null;
	private boolean hideTitle = false;
	
	/**
	 * Delegates with the title shown.
	 */
	public NavigationButton(Context context, String ID) {
		this(context, ID, false);
	}
	
	/**
	 * Layout-inflation constructors leave ID null, so init() builds its keys by concatenating
	 * null, for example "tab" + ID becomes "tabnull".
	 */
	public NavigationButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NavigationButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * ID must be non-null because equalsIgnoreCase is called on it. hideTitle, ID, altID and
	 * isInSfoglio are all assigned before init(), because init() reads them.
	 */
	public NavigationButton(Context context, String ID, boolean hideTitle) { 
		super(context);
		this.hideTitle = hideTitle;
		this.ID = ID;
		if (ID.equalsIgnoreCase("SfoglioHome")) {
			altID = "sfclose";
			isInSfoglio = true;
		}
		if (ID.equalsIgnoreCase("SfoglioSections")) {
			altID = "sfsections";
			isInSfoglio = true;
		}
		if (ID.equalsIgnoreCase("SfoglioSommario")) {
			altID = "sfsommario";
			isInSfoglio = true;
		}
		if (ID.equalsIgnoreCase("SfoglioMultimedia")) {
			altID = "sfmultimedia";
			isInSfoglio = true;
		}
		if (ID.equalsIgnoreCase("SfoglioArticoli")) {
			altID = "sfarticoli";
			isInSfoglio = true;
		}
		if (ID.equalsIgnoreCase("SfoglioPagine")) {
			altID = "sfpag";
			isInSfoglio = true;
		}
		if (ID.equalsIgnoreCase("SfoglioPreferiti")) {
			altID = "sfprefer";
			isInSfoglio = true;
		}
		if (ID.equalsIgnoreCase("SfoglioShare")) {
			altID = "sfshare";
			isInSfoglio = true;
		}
		if (ID.equalsIgnoreCase("SfoglioRicerca")) {
			altID = "sfricerca";
			isInSfoglio = true;
		}
		// SfoglioPlus also rewrites ID to "Plus". The icon still comes from "sfplus", but the
		// title key becomes "strTabPlus" and the tag becomes "Plus".
		if (ID.equalsIgnoreCase("SfoglioPlus")) {
			altID = "sfplus";
			this.ID = "Plus";
			isInSfoglio = true;
		}
		init();
	}

	public String getID() {
		return ID;
	}

	@SuppressWarnings("deprecation")
	private void init() {
		RelativeLayout.LayoutParams params;
		String candidate = null;

		RelativeLayout inner = new RelativeLayout(getContext());

		//aggiungo una imageView con le icone
		ImageView iconImage = new ImageView(getContext());
		iconImage.setLayoutParams(new RelativeLayout.LayoutParams(30, 30));


		ContentRequest request = new ContentRequest();

		if (isInSfoglio) {
			//cerco le icone specifiche sfoglio
			request.url = (String)databaseInstance.getSetting(altID);
		} else {
			//cerco le icone
			candidate = (String)databaseInstance.getSetting("tab"+ID);
			//correggo la setting Home
			if (candidate == null) {
				// HomeWeb has no icon setting of its own when "tabHomeWeb" is missing, so it
				// reuses the Home tab's icon key.
				if ("HomeWeb".equals(this.ID)) {
					candidate = (String)databaseInstance.getSetting("tabHome");
				} 
			}
			request.url = candidate;
		}

		iconImage.setId(IDUtils.getNewID());
		request.cache = ContentRequest.CacheStates.CACHE;
		request.mime = MIME.IMAGE;
		// The content centre returns the image as an Object, which is cast to Bitmap. A null
		// result falls through to setImageBitmap(null), which leaves the icon empty.
		Bitmap icon = (Bitmap) ContentCenter.getInstance().newRequest(request);
		if (icon != null) {
			// Icons taller than 40 px are halved, so 80x60 becomes 40x30. The three listed device
			// types keep the full size instead.
			if (icon.getHeight() > 40) {
				int width = icon.getWidth()/2;
				int height = icon.getHeight()/2;
				if (DeviceInfo.getDeviceInfo() == DeviceInfo.DeviceType.GALAXYBP || DeviceInfo.getDeviceInfo().equals(DeviceInfo.DeviceType.GALAXYBBP) || DeviceInfo.getDeviceInfo().equals(DeviceInfo.DeviceType.GALAXYBB)) {
					width = icon.getWidth();
					height = icon.getHeight();
				}
				Bitmap resized = Bitmap.createScaledBitmap(icon, width, height, false);
				iconImage.setImageBitmap(resized);
			} else {
				iconImage.setImageBitmap(icon);
			}
		} else {
			iconImage.setImageBitmap(icon);
		}

		// This replaces the fixed 30x30 params set above: the icon wraps its width, fills the
		// height and is centred at the top.
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		iconImage.setLayoutParams(params);
		iconImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

		inner.addView(iconImage);

		TextView title = new TextView(getContext());
		title.setId(IDUtils.getNewID());
		// params is still the object attached to iconImage, so this rule places the icon above the
		// title, linked through the title's freshly generated id.
		params.addRule(RelativeLayout.ABOVE, title.getId());
		title.setText((String)databaseInstance.getSetting("strTab"+ID));
		title.setMaxLines(1);
		title.setEllipsize(TextUtils.TruncateAt.END);
		
		title.setTypeface(VNPApplication.getInstance().getFont());
		
		// The setting is a size string that defaults to "6" and is doubled, so the default title
		// size is 12dip.
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 2*Float.parseFloat(databaseInstance.getSetting("tabBarItemTextSize", "6").toString()));
		

		//hiding label 
		if (hideTitle) {
			title.setVisibility(View.GONE);
		}
		
		//trovo i settings relativi al colore dei settings
		String badgeColor = null;
		// Custom label colours apply only when custom graphics are enabled and the flag for this
		// button's bar kind is also on. Settings store colours as "0x..." and are rewritten to
		// "#..." before parsing.
		if (Boolean.parseBoolean(databaseInstance.getSetting("customGraphicEnabled").toString())) {
			if (isInSfoglio && Boolean.parseBoolean(databaseInstance.getSetting("tabBarSfoglioCustomEnabled").toString())) {
				title.setTextColor(ColorUtil.parseColor(databaseInstance.getSetting("tabBarSfoglioItemUnselectedLabelColor").toString().replaceAll("0x", "#")));
			} else if (!isInSfoglio && Boolean.parseBoolean(databaseInstance.getSetting("tabBarCustomEnabled").toString())) {
				title.setTextColor(ColorUtil.parseColor(databaseInstance.getSetting("tabBarItemUnselectedLabelColor").toString().replaceAll("0x", "#")));
			}

		}

		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		title.setLayoutParams(params);

		inner.addView(title);


		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		addView(inner, params);

		//tag necessario per il restore
		setTag(ID);

		//servono per l'aggiornamento del badge (notifica dell'edicola)
		badgeLabel = new TextView(getContext());
		Drawable border = null;
		
		
		// getDrawable(int, Theme) is missing on older platforms, where NoSuchMethodError triggers
		// the one-argument call instead.
		try {
			border = getResources().getDrawable(R.drawable.pagecontrolitemselected, null);
		} catch (NoSuchMethodError e) {
			border = getResources().getDrawable(R.drawable.pagecontrolitemselected);
		}
		badgeColor = databaseInstance.getSetting("badgeFillColor").toString().replaceAll("0x", "#");
		// The LightingColorFilter uses the badge colour as both multiplier and additive term,
		// which tints the badge background drawable.
		border.setColorFilter(new LightingColorFilter(ColorUtil.parseColor(badgeColor), ColorUtil.parseColor(badgeColor)));
		// setBackground is missing on older platforms, so the deprecated setBackgroundDrawable is
		// used there.
		try {
			badgeLabel.setBackground(border);
		} catch (NoSuchMethodError e) {
			badgeLabel.setBackgroundDrawable(border);
		}
		badgeLabel.setTextColor(Color.WHITE);
		badgeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		badgeLabel.setTypeface(null,Typeface.BOLD);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Anchors the badge to the icon's right edge, which is why the icon got a generated id.
		params.addRule(RelativeLayout.RIGHT_OF, iconImage.getId());
		inner.addView(badgeLabel, params);
		// INVISIBLE rather than GONE, so the badge keeps its place in the layout until
		// setBadgeValue shows it.
		badgeLabel.setVisibility(View.INVISIBLE);
	}

	/*
	 * metodo che permette di impostare manualmente il badgeValue (non alla creazione del bar)
	 */
	public void setBadgeValue(int value) {
		// Pads with spaces so short numbers get a wider badge: 7 becomes "  7  ", 42 becomes " 42
		// " and 150 stays "150". Negative values also take the first branch. Once shown, the badge
		// stays visible.
		if (value < 10) {
			badgeLabel.setText("  " + value + "  ");
		} else if (value < 100) {
			badgeLabel.setText(" " + value + " ");
		} else {
			badgeLabel.setText(String.valueOf(value));
		}
		badgeLabel.setVisibility(View.VISIBLE);
	}

	public String getAltID() {
		return altID;
	}
}
