/*
 * Builds one carousel tile: an inner container holding the thumbnail image, a cloud overlay and a
 * DoubleProgress bar for downloads in progress, a hidden delete button and a bottom label, plus a
 * loading spinner on the outer view. The constructor runs initView, which must come before
 * setObject because setObject uses the widgets initView creates. setObject binds a Thumbable: it
 * sets the label and requests the thumbnail. The result, whether returned at once or delivered
 * later by a callback, is posted to setImage, and results whose URL no longer matches the bound
 * object are dropped. It also shows or hides the progress overlay according to the download
 * percentage. A delete tap is forwarded to the delegate with the object bound at that moment.
 */
package GUI;

import Configs.DeviceInfo;

import BrilaRen.Thumbable;

import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.ContentRequest.CacheStates;
import garriRel.ContentCenter.ContentRequest.FileSystemStates;
import garriRel.ContentCenter.Listeners.ContentRequestFailedListener;
import garriRel.ContentCenter.Listeners.ContentRequestImageCallback;
import garriRel.ContentCenter.MIME;
import garriRel.Helper.Develop;
import garriRel.Utils.DeviceUtils;
import garriRel.Utils.IDUtils;
import garriRel.Utils.UnitUtils;

import team.vc.liberoedicola.GUI.DoubleProgress;
import team.vc.liberoedicola.R;
import team.vc.liberoedicola.VNPApplication;

public class CarouselThumbView extends RelativeLayout{
	
	/**
	 * Receives delete taps. onDeleteButtonPressed gets the Thumbable last passed to setObject, or
	 * null if nothing has been bound yet.
	 */
	public interface CarouselThumbViewDelegate{
		public void onDeleteButtonPressed(Thumbable object);
	}
	
	private RelativeLayout container = null;
	private TextView label = null;
	private ProgressBar loadingWidget = null;
	private ImageView image =  null;
	private ImageView deleteButton = null;
	private Thumbable object;
	private ImageView cloudImageView = null;
	private DoubleProgress progressBar;
	private CarouselThumbViewDelegate carouselThumbViewDelegate;
	/**
	 * Thumbnail size in pixels, used for the image view's layout params and to place the delete
	 * button at the image's right edge.
	 */
	private int height;
	private int width;
	/**
	 * Shown in place of the thumbnail when its download fails or delivers a null bitmap.
	 */
	private Bitmap defaultImage;
	
	@SuppressWarnings("deprecation")
	public CarouselThumbView(Context context, CarouselThumbViewDelegate delegate, int width, int height, Bitmap defaultImage) {
		super(context);
		this.height = height;
		this.width = width;
		this.defaultImage = defaultImage;
		this.carouselThumbViewDelegate = delegate;
		setMeasuredDimension(width, height);
		initView();
	}
	
	/**
	 * Each call adds a fresh set of child views, so it is meant to run once, from the constructor.
	 * The settings it reads (alignment, custom images, label colors) take effect only when a tile
	 * is built.
	 */
	public void initView(){
		container = new RelativeLayout(getContext());
		LayoutParams containerLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		containerLayoutParams.setMargins(10, 0, 10, 0);
		addView(container, containerLayoutParams);
		
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		setLayoutParams(layoutParams);
		
		loadingWidget = new ProgressBar(getContext());
		LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The spinner goes on this view, not the container, and is added after it, so it draws
		// above the thumbnail.
		param.addRule(CENTER_IN_PARENT,TRUE);
		addView(loadingWidget, param);
		
		image = new ImageView(getContext());
		// The fixed size from the constructor; FIT_CENTER scales the bitmap to fit inside it and
		// keeps its aspect ratio.
		LayoutParams params = new LayoutParams(width, height);
		image.setId(IDUtils.getNewID());
		params.addRule(CENTER_HORIZONTAL,TRUE);
		params.addRule(CENTER_IN_PARENT,TRUE);
		image.setScaleType(ScaleType.FIT_CENTER);
		container.addView(image, params);
		
		// The alignment setting places both the cloud and the progress bar. Any value other than
		// center, topLeft or topRight adds no rule, so both fall to the container's top-left
		// corner.
		String alignmentAttuale = VNPDatabaseCenter.getInstance().getSetting("cloudImageAlignment", "center").toString();
		String cloudUrl = (String) VNPDatabaseCenter.getInstance().getSetting("CloudPreferiti");
		// The bundled cloud is used unless a CloudPreferiti URL is configured and its image is at hand.
		Bitmap cloud = ((BitmapDrawable) getResources().getDrawable(R.drawable.nuvoletta)).getBitmap();
		
		if (cloudUrl != null && cloudUrl.length() > 0){
			
			ContentRequest request = new ContentRequest();
			request.url = cloudUrl;
			request.mime = MIME.IMAGE;
			request.cache = CacheStates.CACHE;
			// The synchronous return value replaces the bundled cloud only when it is there. The
			// request sets no SAVE flag, unlike the thumbnail request.
			Bitmap custom = (Bitmap) ContentCenter.getInstance().newRequest(request);
			if (custom != null)
				cloud = custom;
		}
		
		RelativeLayout.LayoutParams cloudLayoutParams = new RelativeLayout.LayoutParams(UnitUtils.dpToPX(60), UnitUtils.dpToPX(60));
		
		if (alignmentAttuale.equals("center")) {
			
    		cloudLayoutParams.addRule(CENTER_VERTICAL,TRUE);
    		cloudLayoutParams.addRule(CENTER_HORIZONTAL,TRUE);
    		
    	}else if(alignmentAttuale.equals("topLeft")) {
    		
    		cloudLayoutParams.addRule(ALIGN_PARENT_LEFT);
    		cloudLayoutParams.addRule(ALIGN_PARENT_TOP);
    		
    	}else if(alignmentAttuale.equals("topRight")) {
    		
    		cloudLayoutParams.addRule(ALIGN_PARENT_RIGHT);
    		cloudLayoutParams.addRule(ALIGN_PARENT_TOP);
    		
    	}
		
		cloudImageView = new ImageView(getContext());
		cloudImageView.setImageBitmap(cloud);
		cloudImageView.setId(IDUtils.getNewID());
		cloudImageView.setScaleType(ScaleType.FIT_XY);
			
		cloudImageView.setVisibility(INVISIBLE);
		container.addView(cloudImageView, cloudLayoutParams);


		LayoutParams progressLayoutParamaters = new LayoutParams(UnitUtils.dpToPX(60), UnitUtils.dpToPX(66));

		if(alignmentAttuale.equals("center")) {

			progressLayoutParamaters.addRule(CENTER_VERTICAL,TRUE);
			progressLayoutParamaters.addRule(CENTER_HORIZONTAL,TRUE);

		}else if(alignmentAttuale.equals("topLeft")) {

			progressLayoutParamaters.addRule(ALIGN_PARENT_LEFT);
			progressLayoutParamaters.addRule(ALIGN_PARENT_TOP);

		}else if(alignmentAttuale.equals("topRight")) {

			progressLayoutParamaters.addRule(ALIGN_PARENT_RIGHT);
			progressLayoutParamaters.addRule(ALIGN_PARENT_TOP);

		}

		// For the top alignments, the 70dp top margin puts the bar below the 60dp cloud.
		progressLayoutParamaters.topMargin = UnitUtils.dpToPX(70);

		progressBar = new DoubleProgress(getContext(), null, android.R.attr.progressBarStyleHorizontal);
		// A max of 100 lets the percentage from setObject map straight onto the bar.
		progressBar.setMax(100);
		progressBar.setGravity(Gravity.BOTTOM);

		progressBar.setVisibility(RelativeLayout.INVISIBLE);
		container.addView(progressBar, progressLayoutParamaters);
		
		//AGGIUNGO IMMAGINE CANCELLA PREF
		LayoutParams deleteButtonParam = new LayoutParams(UnitUtils.dpToPX(40), UnitUtils.dpToPX(40));
		deleteButtonParam.addRule(ALIGN_PARENT_TOP);
		// A left margin of width minus 40dp pushes the 40dp button to the right edge of the image
		// area. For example, width 300px at density 2 gives 300 - 80 = 220px.
		deleteButtonParam.setMargins(width-UnitUtils.dpToPX(40), 0, 0, 0);
		
		// The cloud's override pattern is repeated here: the bundled close drawable is used unless
		// DeletePreferiti names an image that the content center returns at once.
		String uriImmagineEliminaFavorito = (String) VNPDatabaseCenter.getInstance().getSetting("DeletePreferiti");
		Bitmap deleteButtonBitmap;
    	 
		deleteButtonBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.close)).getBitmap();
		
    	if(uriImmagineEliminaFavorito != null && uriImmagineEliminaFavorito.length() > 0){
    		 
    		 ContentRequest request = new ContentRequest();
             request.url = uriImmagineEliminaFavorito;
             request.mime = MIME.IMAGE;
             request.cache = CacheStates.CACHE;
             Bitmap custom = (Bitmap) ContentCenter.getInstance().newRequest(request);
             if (custom != null)
                 deleteButtonBitmap = custom;
    	}
		
		deleteButton = new ImageView(getContext());
		deleteButton.setImageBitmap(deleteButtonBitmap);
		deleteButton.setId(IDUtils.getNewID());
		deleteButton.setScaleType(ScaleType.FIT_XY);
		
		container.addView(deleteButton, deleteButtonParam);
		deleteButton.setVisibility(View.GONE);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes the object bound at tap time, so the delegate sees whatever setObject set
				// last.
				if (carouselThumbViewDelegate != null){
					carouselThumbViewDelegate.onDeleteButtonPressed(object);
				}
				
			}
		});
		
		
		LayoutParams labelLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		labelLayoutParams.addRule(CENTER_HORIZONTAL);
		labelLayoutParams.addRule(ALIGN_PARENT_BOTTOM,TRUE);
		label = new TextView(getContext());
		label.setTypeface(VNPApplication.getInstance().getFont());
		label.setId(IDUtils.getNewID());
		// Sizes are set only when isDevice3dot0 holds: 18dip on tablets and 12dip otherwise. Other
		// devices keep the TextView default, except the two Galaxy types below, which get 12dip in
		// every case.
		if (DeviceUtils.isDevice3dot0()){
			if (DeviceInfo.isTablet()){
				label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			}else{
				label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			}
		}
		if(DeviceInfo.getDeviceInfo().equals(DeviceInfo.DeviceType.GALAXYBP) || DeviceInfo.getDeviceInfo().equals(DeviceInfo.DeviceType.GALAXYBBP)) {
			label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		}
		// Tries the thumb-specific colors, then the general label colors, then white on a fixed
		// blue. A setting such as 0xFF0000 becomes #FF0000. ColorUtil already turns bad strings
		// into black, so a catch fires only on other failures, such as toString on a null setting.
		try {
			label.setTextColor(ColorUtil.parseColor(VNPDatabaseCenter.getInstance().getSetting("foregroundColorEtichettaThumb").toString().replaceAll("0x", "#")));
			label.setBackgroundColor(ColorUtil.parseColor(VNPDatabaseCenter.getInstance().getSetting("backgroundColorEtichettaThumb").toString().replaceAll("0x", "#")));
		} catch (Exception e) {
			try {
				label.setTextColor(ColorUtil.parseColor(VNPDatabaseCenter.getInstance().getSetting("foregroundColorEtichetta").toString().replaceAll("0x", "#")));
				label.setBackgroundColor(ColorUtil.parseColor(VNPDatabaseCenter.getInstance().getSetting("backgroundColorEtichetta").toString().replaceAll("0x", "#")));
			} catch (Exception f) {
				label.setTextColor(ColorUtil.parseColor("#FFFFFF"));
				label.setBackgroundColor(ColorUtil.parseColor("#0B77A9"));
			}
		}
		container.addView(label, labelLayoutParams);
		// Draws the label above the image, cloud, progress bar and button, which were added to the
		// container earlier.
		label.bringToFront();
	}
	
	public void setCarouselThumbViewDelegate(CarouselThumbViewDelegate delegate){
		carouselThumbViewDelegate = delegate;
	}
	
	public void showDeleteButton(){
		deleteButton.setVisibility(View.VISIBLE);  
	}
	
	public void hideDeleteButton(){
		deleteButton.setVisibility(View.GONE);
		this.requestLayout();

	}
	
	/**
	 * Can be called again on the same tile, because every image path checks the URL against the
	 * currently bound object.
	 */
	public void setObject(final Thumbable thumbable){
		
		object = thumbable;
		
		String defaultVal = object.getLabelFavouritesDefaultValue();
		String value = object.getLabelFavouritesToDisplay(defaultVal);
		
		// The spaces pad the text, so the label's background extends beyond the first and last
		// characters.
		label.setText(" " + value + " ");
		
		// Turns the spinner on and clears the old bitmap until a new one arrives, so a reused tile
		// does not keep showing the previous object's image.
		loadingWidget.setVisibility(View.VISIBLE);
		image.setVisibility(View.INVISIBLE);
		image.setImageBitmap(null);
		
		ContentRequest request = new ContentRequest();
		request.url = object.getFavouritesThumbUrl();
		request.mime = MIME.IMAGE;
		request.save = FileSystemStates.SAVE;
		request.cache = CacheStates.CACHE;
		request.downloadFailedListener = new ContentRequestFailedListener() {
			
			@Override
			public void onContentRequestFailed(ContentRequest request, FailType failType) {
				// The URL check drops a failure that belongs to an object bound earlier. post
				// queues setImage on this view's UI thread.
				if( request.url.equals(object.getFavouritesThumbUrl())){
			
					post(new Runnable() {

						@Override
						public void run() {

							setImage(defaultImage);
						}
					});
				}
			}
		};
		request.downloadCallback = new ContentRequestImageCallback() {
			
			@Override
			public void onDownloadFinished(final Bitmap bitmap, ContentRequest request) {
				
				if( request.url.equals(object.getFavouritesThumbUrl()) ){
					// A null bitmap is handled like a failure and shows defaultImage.
					if (bitmap == null) {

						post(new Runnable() {

							@Override
							public void run() {
								setImage(defaultImage);
							}
						});
					} else {

						Develop.log(getClass(), "Scaricata con successo");

						post(new Runnable() {

							@Override
							public void run() {

								setImage(bitmap);
							}
						});
					}
				}
			}
		};
		// A non-null return is an image already at hand and is shown at once. When it is null,
		// nothing is set here, and the spinner stays until a callback sets an image.
		final Bitmap b = (Bitmap) ContentCenter.getInstance().newRequest(request);

		if(b != null){
			if( request.url.equals(object.getFavouritesThumbUrl()) ){

				post(new Runnable() {

					@Override
					public void run() {
						setImage(b);
					}
				});
			}
		}else{
			Log.d("IMAGE", "Non ho bitmap");
		}

		int downloadComplectionPercentage = object.getDownloadPercentage();

		// A value from 0 to 99 shows the cloud and progress bar and fades the image. Anything
		// else, including negative values and 100, hides both overlays and makes the image fully
		// opaque.
		if(downloadComplectionPercentage >= 0 && downloadComplectionPercentage <= 99){

			cloudImageView.setVisibility(VISIBLE);
			progressBar.setProgress(downloadComplectionPercentage);
			progressBar.setVisibility(VISIBLE);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				// Alpha is (p*2+50)/255, so 0% gives about 0.20, 50% about 0.59 and 99% about
				// 0.97. The SDK check guards View.setAlpha(float), which was added in API 11.
				image.setAlpha( (((float)downloadComplectionPercentage * 2f + 50)/255 ));
			}

		}else{

			cloudImageView.setVisibility(INVISIBLE);
			progressBar.setVisibility(INVISIBLE);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				image.setAlpha(1f);
			}
		}

		
	}
	
	/**
	 * Shows the bitmap and hides the spinner. Every caller in setObject reaches it through post.
	 */
	private void setImage(Bitmap bitmap){
		image.setImageBitmap(bitmap);
		image.setVisibility(View.VISIBLE);
		loadingWidget.setVisibility(View.INVISIBLE);
	}
}
