/*
 * Builds a purchase control on a RelativeLayout from a full-size rounded background, a price
 * button on the left, a status-text button filling the rest, and a hidden full-size button with a
 * label stacked on top. Callers set colours, sizes, price, status and the home-purchase flag, then
 * call drawContent; the setters only store fields, so later changes don't reach views already
 * built. Tapping the price while in PREVIEW moves status to READY_TO_PURCHASE and reveals the
 * overlay, which shows the price and the new status text. The other two buttons pass their taps to
 * the delegate.
 */
package GUI.Layouts;

import Configs.DeviceInfo;

import GUI.ColorUtil;

import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import garriRel.Utils.UnitUtils;

import team.vc.liberoedicola.VNPApplication;

public class PurchasableButtonView extends RelativeLayout
{
	/**
	 * The status sets the text from getTextForStatus and whether the price button shows; only
	 * PREVIEW lets the price button appear and react to taps.
	 */
	public static enum PurchasableButtonStatus
	{
		READY_TO_PURCHASE, PREVIEW, DOWNLOAD, READ
	}

	;
	/**
	 * Receives the taps that drawContent's listeners forward from the second button and the
	 * overlay button.
	 */
	private PurchasableButtonDelegate delegate;
	private Context context;

	/**
	 * Shown on the price button, and put in front of the overlay label as price + " - " + status
	 * text when the price is tapped.
	 */
	private String priceValue = "\u20ac 3.89";
	private Button priceText;
	private Button anteprimaButton;
	private Button acquistaButton;
	private Button backgroundView;
	private TextView labelAcquista;

	/**
	 * Colour strings are only parsed in drawContent through ColorUtil.parseColor, so the setters
	 * store them unchecked.
	 */
	private String anteprimaButtonColor = "#312f2f";
	private String priceButtonColor = "#ffc700";
	private String anteprimaButtonTextColor = "#ffc700";
	private String priceButtonTextColor = "#000000";
	/**
	 * Used for every rounded corner; drawContent squares off the inner sides where the price and
	 * second buttons meet.
	 */
	private float cornerRadius = 12;
	/**
	 * Text sizes go through DeviceInfo.convertPixelsToDp and are then applied in dip units.
	 */
	private float textSizePrice = 18;
	private float textSizeAnteprima = 9;
	private float textSizeAcquista = 10;
	/**
	 * When false, drawContent hides the price button even in PREVIEW, so the overlay can't be
	 * opened from this view.
	 */
	private boolean homePurchaseEnabled = true;

	public void setHomePurchaseEnabled(boolean homePurchaseEnabled)
	{
		this.homePurchaseEnabled = homePurchaseEnabled;
	}

	private PurchasableButtonStatus status = PurchasableButtonStatus.PREVIEW;

	public PurchasableButtonStatus getStatus()
	{
		return status;
	}

	/**
	 * Only updates the field; text and visibility already set by drawContent stay as they were.
	 */
	public void setStatus(PurchasableButtonStatus status)
	{
		this.status = status;
	}

	/************************
	 * @return the textSizeAcquista
	 ************************/
	public float getTextSizeAcquista()
	{
		return textSizeAcquista;
	}

	/**
	 * @param textSizeAcquista the textSizeAcquista to set
	 */
	public void setTextSizeAcquista(float textSizeAcquista)
	{
		this.textSizeAcquista = textSizeAcquista;
	}

	/**
	 * @return the anteprimaButtonColor
	 */
	public String getAnteprimaButtonColor()
	{
		return anteprimaButtonColor;
	}

	/**
	 * @param anteprimaButtonColor the anteprimaButtonColor to set
	 */
	public void setAnteprimaButtonColor(String anteprimaButtonColor)
	{
		this.anteprimaButtonColor = anteprimaButtonColor;
	}

	/**
	 * @return the priceButtonColor
	 */
	public String getPriceButtonColor()
	{
		return priceButtonColor;
	}

	/**
	 * @param priceButtonColor the priceButtonColor to set
	 */
	public void setPriceButtonColor(String priceButtonColor)
	{
		this.priceButtonColor = priceButtonColor;
	}

	/**
	 * @return the anteprimaButtonTextColor
	 */
	public String getAnteprimaButtonTextColor()
	{
		return anteprimaButtonTextColor;
	}

	/**
	 * @param anteprimaButtonTextColor the anteprimaButtonTextColor to set
	 */
	public void setAnteprimaButtonTextColor(String anteprimaButtonTextColor)
	{
		this.anteprimaButtonTextColor = anteprimaButtonTextColor;
	}

	/**
	 * @return the priceButtonTextColor
	 */
	public String getPriceButtonTextColor()
	{
		return priceButtonTextColor;
	}

	/**
	 * @param priceButtonTextColor the priceButtonTextColor to set
	 */
	public void setPriceButtonTextColor(String priceButtonTextColor)
	{
		this.priceButtonTextColor = priceButtonTextColor;
	}

	/**
	 * @return the cornerRadius
	 */
	public float getCornerRadius()
	{
		return cornerRadius;
	}

	/**
	 * @param cornerRadius the cornerRadius to set
	 */
	public void setCornerRadius(float cornerRadius)
	{
		this.cornerRadius = cornerRadius;
	}

	/**
	 * @return the textSizePrice
	 */
	public float getTextSizePrice()
	{
		return textSizePrice;
	}

	/**
	 * @param textSizePrice the textSizePrice to set
	 */
	public void setTextSizePrice(float textSizePrice)
	{
		this.textSizePrice = textSizePrice;
	}

	/**
	 * @return the textSizeAnteprima
	 */
	public float getTextSizeAnteprima()
	{
		return textSizeAnteprima;
	}

	/**
	 * @param textSizeAnteprima the textSizeAnteprima to set
	 */
	public void setTextSizeAnteprima(float textSizeAnteprima)
	{
		this.textSizeAnteprima = textSizeAnteprima;
	}

	/**
	 * Creates no child views; drawContent must be called after configuration to build them.
	 */
	public PurchasableButtonView(Context context, PurchasableButtonDelegate delegate)
	{
		super(context);
		this.context = context;
		this.delegate = delegate;

	}

	/**************
	 * generates the rounded rectangle
	 *
	 * @param outerRadius the eight corner radii
	 * @param color the fill color
	 **************/
	public static ShapeDrawable getRoundedRect(float outerRadius[], String color)
	{
		ShapeDrawable drawable;
		drawable = new ShapeDrawable();
		// Radii come in x/y pairs, clockwise from the top-left, so {r,r,0,0,0,0,r,r} rounds only
		// the left corners; null inset arguments give a solid shape with no inner hole.
		drawable.setShape(new RoundRectShape(outerRadius, null, null));
		drawable.getPaint().setColor(ColorUtil.parseColor(color));

		return drawable;
	}

	/**
	 * Maps each status to a stored settings key and returns its text via toString; the keys differ
	 * from the enum names, e.g. PREVIEW reads the NOT_PURCHASED text. The final null is reached
	 * only when status is null.
	 */
	public String getTextForStatus()
	{
		if (status == PurchasableButtonStatus.PREVIEW)
		{
			return VNPDatabaseCenter.getInstance().getSetting("layoutButtonTextForStatus_NOT_PURCHASED").toString();
		}
		else if (status == PurchasableButtonStatus.READY_TO_PURCHASE)
		{
			return VNPDatabaseCenter.getInstance().getSetting("layoutButtonTextForStatus_WAITING_TO_PURCHASE").toString();
		}
		else if (status == PurchasableButtonStatus.DOWNLOAD)
		{
			return VNPDatabaseCenter.getInstance().getSetting("layoutButtonTextForStatus_PURCHASED_NOT_DOWNLOADED").toString();
		}
		else if (status == PurchasableButtonStatus.READ)
		{
			return VNPDatabaseCenter.getInstance().getSetting("layoutButtonTextForStatus_PURCHASED_DOWLOADED").toString();
		}
		return null;

	}

	/**
	 * Child order matters because RelativeLayout draws later children on top: background, price,
	 * second button and its label, then the overlay button and label, which cover the rest once
	 * visible.
	 */
	public void drawContent()
	{
		Typeface font = VNPApplication.getInstance().getFont();

		//background
		backgroundView = new Button(context);
		float[] radiiBG = {cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius,
				cornerRadius, cornerRadius};

		// setBackground is missing on older Android API levels, where the call throws
		// NoSuchMethodError at runtime; the deprecated setBackgroundDrawable is used instead.
		try
		{
			backgroundView.setBackground(getRoundedRect(radiiBG, anteprimaButtonColor));
		}
		catch (NoSuchMethodError e)
		{
			backgroundView.setBackgroundDrawable(getRoundedRect(radiiBG, anteprimaButtonColor));
		}
		LayoutParams layoutParamsBackground = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		addView(backgroundView, layoutParamsBackground);

		priceText = new Button(context);
		// IDs come from string hash codes so the second button can be placed RIGHT_OF priceText by
		// ID.
		priceText.setId("priceText".hashCode());
		priceText.setText(priceValue);
		priceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DeviceInfo.convertPixelsToDp(textSizePrice));
		priceText.setTypeface(font);
		priceText.setTextColor(ColorUtil.parseColor(priceButtonTextColor));
		priceText.setGravity(Gravity.CENTER_VERTICAL);
		// Only the left corners are rounded, so the price meets the second button's squared left
		// edge.
		float[] radiiP = {cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius, cornerRadius};
		try
		{
			priceText.setBackground(getRoundedRect(radiiP, priceButtonColor));
		}
		catch (NoSuchMethodError e)
		{
			priceText.setBackgroundDrawable(getRoundedRect(radiiP, priceButtonColor));
		}
		priceText.setPadding(5, 0, 5, 0);

		LayoutParams layoutParamsPrice = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		// On GALAXYBB devices the price width is fixed at 60dp instead of wrapping its text.
		if (DeviceInfo.getDeviceInfo() == DeviceInfo.DeviceType.GALAXYBB)
		{
			layoutParamsPrice = new RelativeLayout.LayoutParams(UnitUtils.dpToPX(60), LayoutParams.MATCH_PARENT);
		}
		// The 2-pixel margins let the background show as a thin border around the price.
		layoutParamsPrice.bottomMargin = 2;
		layoutParamsPrice.topMargin = 2;
		layoutParamsPrice.leftMargin = 2;
		priceText.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only the first tap in PREVIEW acts, since status leaves PREVIEW; it relies on
				// the overlay views that drawContent creates further down. The label then reads
				// the price, " - ", and the READY_TO_PURCHASE text.
				if (status == PurchasableButtonStatus.PREVIEW)
				{
					status = PurchasableButtonStatus.READY_TO_PURCHASE;
					labelAcquista.setText(priceValue + " - " + getTextForStatus());
					acquistaButton.setVisibility(VISIBLE);
					labelAcquista.setVisibility(VISIBLE);
				}

			}
		});

		addView(priceText, layoutParamsPrice);

		//Nascondiamo il bottone del prezzo in due casi
		if (status != PurchasableButtonStatus.PREVIEW || !homePurchaseEnabled)
		{
			priceText.setVisibility(View.GONE);
		}

		anteprimaButton = new Button(context);
		anteprimaButton.setId("anteprimaButton".hashCode());
		// The listeners capture this local, so they call the delegate held when drawContent ran.
		final PurchasableButtonDelegate myDelegate = delegate;
		anteprimaButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				myDelegate.onAnteprimaClick();
			}
		});
		// Mirror of the price shape: only the right corners are rounded.
		float[] radiiA = {0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0};
		try
		{
			anteprimaButton.setBackground(getRoundedRect(radiiA, anteprimaButtonColor));
		}
		catch (NoSuchMethodError e)
		{
			anteprimaButton.setBackgroundDrawable(getRoundedRect(radiiA, anteprimaButtonColor));
		}
		LayoutParams layoutParamsAnteprima = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// Fills the space to the right of priceText, found through the ID set above.
		layoutParamsAnteprima.addRule(RelativeLayout.RIGHT_OF, priceText.getId());
		layoutParamsAnteprima.bottomMargin = 2;
		layoutParamsAnteprima.topMargin = 2;
		layoutParamsAnteprima.rightMargin = 2;
		addView(anteprimaButton, layoutParamsAnteprima);

		TextView tv = new TextView(context);
		tv.setText(getTextForStatus());
		tv.setTypeface(font);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DeviceInfo.convertPixelsToDp(textSizeAnteprima));
		tv.setTextColor(ColorUtil.parseColor(anteprimaButtonTextColor));
		tv.setGravity(Gravity.CENTER);
		// The label reuses the second button's layout params so it lies exactly over it, and its
		// text is fixed at the status current when drawContent runs.
		addView(tv, layoutParamsAnteprima);

		acquistaButton = new Button(context);
		acquistaButton.setId("acquistaButton".hashCode());
		final float[] radiiAc = {cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius,
				cornerRadius, cornerRadius};
		acquistaButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				myDelegate.onAcquistaClick();
			}
		});
		try
		{
			acquistaButton.setBackground(getRoundedRect(radiiAc, priceButtonColor));
		}
		catch (NoSuchMethodError e)
		{
			acquistaButton.setBackgroundDrawable(getRoundedRect(radiiAc, priceButtonColor));
		}
		// Starts hidden; only the price button's listener makes it and labelAcquista visible.
		acquistaButton.setVisibility(View.GONE);
		LayoutParams layoutParamsAcquista = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// Full size with 2-pixel margins on every side, so when shown it covers both the price and
		// the second button.
		layoutParamsAcquista.setMargins(2, 2, 2, 2);
		addView(acquistaButton, layoutParamsAcquista);

		labelAcquista = new TextView(context);
		labelAcquista.setTypeface(font);
		labelAcquista.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DeviceInfo.convertPixelsToDp(textSizeAnteprima));
		labelAcquista.setTextColor(ColorUtil.parseColor(anteprimaButtonTextColor));
		labelAcquista.setGravity(Gravity.CENTER);
		labelAcquista.setVisibility(View.GONE);
		// Shares the overlay button's params so it lies on top of it; its text is set only by the
		// price listener.
		addView(labelAcquista, layoutParamsAcquista);
	}

	/**************
	 * @return the priceValue
	 **************/
	public String getPriceValue()
	{
		return priceValue;
	}

	/**************
	 * @param priceValue the priceValue to set
	 **************/
	public void setPriceValue(String priceValue)
	{
		// Only updates the field; a price button already drawn keeps its text, but the overlay
		// label reads the new value when the price is tapped.
		this.priceValue = priceValue;
	}
}
