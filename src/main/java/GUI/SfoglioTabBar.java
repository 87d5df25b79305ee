/*
 * Builds the bottom tab bar of the page-browsing screen from a JSON structure setting that init
 * reads. Buttons are created lazily in onLayout by initButtons, because fitting them needs the
 * bar's laid-out width. initDone limits that to once per cycle. The show/hide methods for the
 * multimedia and sections tabs drop the button container, clear initDone and post a layout
 * request, so the next layout pass rebuilds the bar. When tabs would be narrower than the minimum
 * width, only some fit: one slot becomes a "SfoglioPlus" button and the remaining shown IDs go to
 * outOfBoundsButtons. Clicks are dispatched by the view's tag to the delegate, and the plus button
 * hands a PlusSelector built from the overflow IDs to the delegate.
 */
package GUI;

import Configs.ConfigsWithDefaults;

import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import garriRel.ContentCenter.ContentCenter;
import garriRel.Helper.Develop;
import garriRel.Helper.UniversalGetter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.vc.liberoedicola.R;

public class SfoglioTabBar extends RelativeLayout implements View.OnClickListener {
    public final static int HEIGHT=0;
    
    private ImageView background=null;
    private ContentCenter contentCenterInstance=null;
    private RelativeLayout swapper=null;
    private EqualSpaceLayout buttonsContainer=null;
    private VNPDatabaseCenter databaseInstance=null;
    
    private JSONArray structure=null;
	
    /**
     * init overwrites this from the TABBAR_SFOGLIO_MINWIDTH setting. It is compared with
     * getWidth(), so it is in pixels.
     */
    private int minimumWidth=80;
    /**
     * Despite the name, this is used as the width in pixels of each regular button's layout
     * params.
     */
    private int barHeight=100;
    /**
     * Guards initButtons so the buttons are built once. The show/hide methods clear it to force a
     * rebuild.
     */
    private boolean initDone=false;
    private NavigationButton activeButton=null;
    private List<NavigationButton> buttons=new ArrayList<NavigationButton>();
    private Tab activeTab=null;
    
    private SfoglioTabBarDelegate delegate=null;
    /**
     * The delegate is used without null checks: by initButtons for the summary entry and by every
     * dispatch in onClick.
     */
    public SfoglioTabBar(Context context,SfoglioTabBarDelegate delegate){
    	super(context);
    	this.delegate=delegate;
    	
    	init();
    }
    /**
     * If the context does not implement the delegate interface, delegate stays null.
     */
    public SfoglioTabBar(Context context, AttributeSet attributes, int defStyle) {
    	super(context, attributes, defStyle);
    	// Inflated from a layout: the hosting activity is the delegate.
    	if(context instanceof SfoglioTabBarDelegate)
    		this.delegate=(SfoglioTabBarDelegate)context;
    	init();
	}
    
    private boolean multimediaShow=false;
    private boolean sectionsShow=false;
    private int multimediaBadgeValue=0;
    private NavigationButton multimediaButton;
    
    /**
     * The first call turns the multimedia tab on and triggers a rebuild that applies badgeValue.
     * Later calls while it is shown only update the badge of the button already built, if any.
     */
    public void showMultimediaButton(int badgeValue){
    	if(multimediaShow==false){
    		multimediaShow=true;
    		initDone=false;
    		multimediaBadgeValue=badgeValue;
    		
    		// Removing the container and nulling it makes initButtons create and add a fresh one.
    		// Clearing both lists keeps stale buttons and overflow IDs from surviving the rebuild.
    		removeView(buttonsContainer);
    		buttonsContainer=null;
    		outOfBoundsButtons.clear();
    		buttons.clear();
    		
    		// The layout request is posted, so it runs on a later turn of the message loop rather
    		// than inside this call.
    		post(new Runnable(){
    			public void run() {
    				requestLayout();
    			};
    		});
    	}else{if(multimediaButton!=null){
    		multimediaButton.setBadgeValue(badgeValue);
    		}
    	}
    }
    public void hideMultimediaButton(){
    	if(multimediaShow==true){
    		multimediaShow=false;
    		initDone=false;
    		multimediaBadgeValue=0;
    		
    		removeView(buttonsContainer);
    		buttonsContainer=null;
    		outOfBoundsButtons.clear();
    		buttons.clear();
    		
    		post(new Runnable(){
    			public void run() {
    				requestLayout();
    			};
    		});
    	}
    }
    /**
     * Same rebuild sequence as the multimedia case, but there is no badge to carry.
     */
    public void showSectionsButton(){
    	if(sectionsShow==false){
    		sectionsShow=true;
    		initDone=false;
    		
    		removeView(buttonsContainer);
    		buttonsContainer=null;
    		outOfBoundsButtons.clear();
    		buttons.clear();
    		
    		post(new Runnable(){
    			public void run() {
    				requestLayout();
    			};
    		});
    	}
    }
    public void hideSectionsButton(){
    	if(sectionsShow==true){
    		sectionsShow=false;
    		initDone=false;
    		
    		removeView(buttonsContainer);
    		buttonsContainer=null;
    		outOfBoundsButtons.clear();
    		buttons.clear();
    		
    		post(new Runnable(){
    			public void run() {
    				requestLayout();
    			};
    		});
    	}
    }
	/**
	 * The minimum width setting is read as a Float and truncated to int. The default drawable
	 * background is replaced by a color only when both custom flags parse as true, after "0x" in
	 * the stored color is rewritten to "#".
	 */
	public void init(){
		databaseInstance=VNPDatabaseCenter.getInstance();
		minimumWidth=((Float) databaseInstance.getSetting(ConfigsWithDefaults.TABBAR_SFOGLIO_MINWIDTH)).intValue();
		contentCenterInstance=ContentCenter.getInstance();
		
		setBackgroundResource(R.drawable.btn_black);
		if(Boolean.parseBoolean(databaseInstance.getSetting("customGraphicEnabled").toString())==true){
			if(Boolean.parseBoolean(databaseInstance.getSetting("tabBarSfoglioCustomEnabled").toString())==true){
				setBackgroundColor(ColorUtil.parseColor(databaseInstance.getSetting("tabBarSfoglioBackground").toString().replaceAll("0x", "#")));
			}
		}
		
        // Expected to be an array of objects, each with "ID" and "Visible" fields, in the order
        // the tabs appear.
        this.structure=(JSONArray)databaseInstance.getSetting(ConfigsWithDefaults.TABSSFOGLIOSTRUCTURE);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Runs before the superclass lays out children, so buttons added on the first pass take
		// part in this same layout.
		initButtons();
		
		super.onLayout(changed, l, t, r, b);
	}
	private int getVisibleComponentsInStructure(){
		int counter=0;

		// Counts every entry with Visible true, including IDs that initButtons later leaves off
		// the bar: search, multimedia or sections while hidden, and the summary without one.
		for(int i=0;i<structure.length();i+=1){
			JSONObject object;
			try {
				object=structure.getJSONObject(i);
				Develop.log(getClass(), object.getString("ID")+" "+object.getBoolean("Visible")+" "+object.toString());
				if(object.getBoolean("Visible")==true){
					counter+=1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return counter;
	}
	
	/**
	 * Matches the ID case-sensitively and only among Visible entries. It ignores the multimedia,
	 * sections and summary conditions used when building the buttons.
	 */
	public boolean hasTabWithID(String ID){
		for(int i=0;i<structure.length();i+=1){
			try {
				JSONObject object=structure.getJSONObject(i);
				if(object.getBoolean("Visible")==true){
					if(object.getString("ID").equals(ID)){
						return true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	/**
	 * IDs that did not fit on the bar. They are handed to the PlusSelector when the plus button is
	 * clicked.
	 */
	private ArrayList<String> outOfBoundsButtons=new ArrayList<String>();
	private void initButtons(){
		if(this.initDone==true){
			return;
		}
		this.initDone=true;
		
		if(this.buttonsContainer==null){
			this.buttonsContainer=new EqualSpaceLayout(getContext());
			addView(this.buttonsContainer, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}else{
			this.buttonsContainer.removeAllViews();
			outOfBoundsButtons.clear();
		}
		
		boolean cutout=false;
		
		int cutoutIndex=1;
		// Math.max avoids division by zero when no entry is visible. For example, with a width of
		// 400, 8 visible entries and a minimum of 80: 400/8 = 50 < 80, so cutoutIndex = 400/80 =
		// 5, width = 80 and cutout is on.
		int width=getWidth()/Math.max(1, getVisibleComponentsInStructure());
		
		if(width<this.minimumWidth){
			cutoutIndex=Math.max(1, getWidth()/this.minimumWidth);
			width=getWidth()/cutoutIndex;
			cutout=true;
		}
		Log.e("ASD", "CUTOUT "+cutout+" "+width+" "+getWidth()+" "+getVisibleComponentsInStructure());
		
		for(int i=0;i<this.structure.length();i+=1){
			/* < CUTOUT >*/
			// The cutoff counts the buttons already on the bar, not the entries read.
			if(this.buttonsContainer.getChildCount()>=(cutoutIndex-1)&&cutout==true){
				if(this.buttonsContainer.getChildCount()==(cutoutIndex-1)){
					NavigationButton button=new NavigationButton(getContext(), "SfoglioPlus",
							Boolean.parseBoolean(VNPDatabaseCenter.getInstance().getSetting("hideTextOnSfoglioTabBar", "false").toString()));
					button.setOnClickListener(this);
					
					// The plus button's width is a fixed 100 px, independent of barHeight.
					RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(100, LayoutParams.MATCH_PARENT);
					params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					this.buttonsContainer.addView(button, params);
					
					this.buttons.add(button);
				
					try {
						JSONObject object=this.structure.getJSONObject(i);
						String id=object.getString("ID");
						// Only entries the bar would show go to the overflow list.
						if(object.getBoolean("Visible")&&!id.equalsIgnoreCase("SfoglioRicerca")&&(!id.equalsIgnoreCase("SfoglioMultimedia")||multimediaShow)&&(!id.equalsIgnoreCase("SfoglioSections")||sectionsShow)
								&&(!id.equalsIgnoreCase("SfoglioSommario")||this.delegate.hasSummary())){
							this.outOfBoundsButtons.add(id);
						}
					} catch (JSONException e) {e.printStackTrace();}
					
					continue;
				}else{
					// Reached once the plus button already exists, so the entry can only go to
					// overflow.
					try {
						JSONObject object=this.structure.getJSONObject(i);
						String id=object.getString("ID");
						// Only entries the bar would show go to the overflow list.
						if(object.getBoolean("Visible")&&!id.equalsIgnoreCase("SfoglioRicerca")&&(!id.equalsIgnoreCase("SfoglioMultimedia")||multimediaShow)&&(!id.equalsIgnoreCase("SfoglioSections")||sectionsShow)
								&&(!id.equalsIgnoreCase("SfoglioSommario")||this.delegate.hasSummary())){
							this.outOfBoundsButtons.add(id);
						}
					} catch (JSONException e) {e.printStackTrace();}
					
					continue;
				}
			}
			/* </CUTOUT> */
			
			try {
				
				JSONObject object=this.structure.getJSONObject(i);
				// These nested checks form the same filter as the overflow list: the entry must be
				// Visible, must not be search, multimedia and sections need their show flags, and
				// the summary needs delegate.hasSummary().
				if(object.getBoolean("Visible")==true){
					if(!object.getString("ID").equalsIgnoreCase("SfoglioMultimedia")||multimediaShow==true){
						if(!object.getString("ID").equalsIgnoreCase("SfoglioSections")||sectionsShow==true){
							if(!object.getString("ID").equalsIgnoreCase("SfoglioRicerca")){
								if(!object.getString("ID").equalsIgnoreCase("SfoglioSommario")||this.delegate.hasSummary()==true){
									NavigationButton button=new NavigationButton(getContext(), object.getString("ID"),
											Boolean.parseBoolean(VNPDatabaseCenter.getInstance().getSetting("hideTextOnSfoglioTabBar", "false").toString()));
									if(object.getString("ID").equalsIgnoreCase("SfoglioMultimedia")){
										button.setBadgeValue(multimediaBadgeValue);
										// Keeps a reference so showMultimediaButton can update the
										// badge without a rebuild.
										multimediaButton=button;
									}
									button.setOnClickListener(this);
									
									RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(this.barHeight, LayoutParams.MATCH_PARENT);
									params.addRule(RelativeLayout.CENTER_HORIZONTAL);
									this.buttonsContainer.addView(button, params);
									
									this.buttons.add(button);
								}
							}
						}
					}
				}
			}catch (JSONException e) {e.printStackTrace();}
		}
	}
	public String getFilePath(){
		// Returns the app's external files directory with a trailing slash. getExternalFilesDir
		// returns null when shared storage is unavailable, which makes this throw.
		return getContext().getExternalFilesDir(null).getAbsolutePath()+"/";
	}
	@Override
	public void onClick(View view) {
		String ID=null;
		
		// A view whose class is exactly LinearLayout is only read for its tag. Any other view is
		// cast to NavigationButton and recorded as active. Either way, the tag must be a non-null
		// String.
		if(view.getClass()==LinearLayout.class){
			ID=(String)view.getTag();
		}else{
			activeButton=(NavigationButton)view;
			ID=(String)view.getTag();
		}
		
		
		// The checks are independent ifs compared case-insensitively, so an ID that matches none
		// of them does nothing.
		if(ID.equalsIgnoreCase("SfoglioHome")){
			this.delegate.onTabHomeClicked();
		}
		if(ID.equalsIgnoreCase("SfoglioSections")){
			this.delegate.onTabSectionsClicked();
		}
		if(ID.equalsIgnoreCase("SfoglioNote")){
			this.delegate.onTabNoteClicked();
		}
		if(ID.equalsIgnoreCase("SfoglioSommario")){
			this.delegate.onTabSommarioClicked();
		}
		if(ID.equalsIgnoreCase("SfoglioMultimedia")){
			this.delegate.onTabMultimediaClicked();
		}
		if(ID.equalsIgnoreCase("SfoglioArticoli")){
			this.delegate.onTabArticoliClicked();
		}
		if(ID.equalsIgnoreCase("SfoglioPagine")){
			this.delegate.onTabPagesPreviewClicked();
		}
		if(ID.equalsIgnoreCase("SfoglioPreferiti")){
			this.delegate.onTabPreferitiClicked();
		}
		if(ID.equalsIgnoreCase("SfoglioRicerca")){
			this.delegate.onTabRicercaClicked();
		}
		if(ID.equalsIgnoreCase("SfoglioShare")){
			this.delegate.onTabShareClicked();
		}
		// The plain "Plus" ID is accepted as well. The selector gets the overflow IDs together
		// with this bar. The activity's orientation is set to the selector's requested one before
		// the delegate receives the selector with full-size params.
		if(ID.equalsIgnoreCase("SfoglioPlus")||ID.equalsIgnoreCase("Plus")){
			PlusSelector selector=new PlusSelector(getContext());
			selector.setIsInSfoglio(true);
			selector.pushButtons(this.outOfBoundsButtons, this);
			
			if(Boolean.parseBoolean(VNPDatabaseCenter.getInstance().getSetting("customGraphicEnabled").toString())==true){
				if(Boolean.parseBoolean(VNPDatabaseCenter.getInstance().getSetting("tabBarSfoglioCustomEnabled").toString())==true){
					selector.setBackgroundColor(ColorUtil.parseColor(this.databaseInstance.getSetting("tabBarSfoglioBackground").toString().replaceAll("0x", "#")));
				}
			}			
			
			UniversalGetter.getActivity().setRequestedOrientation(selector.getRequestedOrientatin());
			
			LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			this.delegate.onTabMoreClicked(selector, params);
		}
	}
}
