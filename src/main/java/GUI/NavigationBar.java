/*
 * Builds a tab bar from a JSON tab structure read from the settings store, and swaps the matching
 * tab view into a separate container that the caller supplies. On the first layout pass, once the
 * bar's width is known, it creates one button per visible showable entry. When those buttons would
 * be narrower than the minimum width, it keeps only as many as fit and gathers the rest behind a
 * Plus button that opens a selector overlay. Button clicks and openTab lead to setActiveView,
 * which unloads the current tab, builds the new one and sets the requested screen orientation.
 * activeButton holds the highlighted button, activeTab the view shown in the swapper, and
 * previousTab the tab lying under the Plus overlay.
 */
package GUI;

import Configs.ConfigsWithDefaults;
import Configs.DeviceInfo;

import BrilaRen.Edizione;

import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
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

import team.vc.liberoedicola.AnalyticsTracker;
import team.vc.liberoedicola.R;

public class NavigationBar extends RelativeLayout implements View.OnClickListener {

	private final ImageView background = null;
	private ContentCenter contentCenterInstance = null;
	/**
	 * Container owned by the caller; tab views are added to it and removed from it here, never to
	 * this bar itself.
	 */
	private RelativeLayout swapper = null;
	private EqualSpaceLayout buttonsContainer = null;
	private VNPDatabaseCenter databaseInstance = null;
	/**
	 * Ordered tab entries; each object is read for the keys ID, Visible and Type, and web entries
	 * also for NavigationBarVisible, OpenExternalUrlInNewWindow and the optional cached.
	 */
	private JSONArray structure = null;
	/**
	 * Narrowest width a button may have before tabs overflow behind Plus; the initial 80 is
	 * replaced by a setting in init.
	 */
	private int minimumWidth = 80;
	/**
	 * Guards initButtons so the buttons are built on the first layout pass only; it is never
	 * reset, not even by unload.
	 */
	private boolean initDone = false;
	private NavigationButton activeButton = null;
	/**
	 * Buttons in display order; when the bar was cut, the Plus button is the last element.
	 */
	private List<NavigationButton> buttons = new ArrayList<NavigationButton>();
	/**
	 * IDs of visible showable entries that did not fit, handed to the PlusSelector when the
	 * overlay opens.
	 */
	private ArrayList<String> outOfBoundsButtons = new ArrayList<String>();
	private Tab activeTab = null;
	/**
	 * Tab that stays in the swapper underneath an open PlusSelector, restored or unloaded when the
	 * overlay closes.
	 */
	private Tab previousTab = null;

	public NavigationBar(Context context, AttributeSet attrs, int defStyle, RelativeLayout swapper) {
		super(context, attrs, defStyle);
		init(swapper);
	}

	public NavigationBar(Context context, AttributeSet attrs, RelativeLayout swapper) {
		super(context, attrs);
		init(swapper);
	}

	public NavigationBar(Context context, RelativeLayout swapper) {
		super(context);
		init(swapper);
	}

	private void init(RelativeLayout swapper) {
		databaseInstance = VNPDatabaseCenter.getInstance();
		// The setting must be stored as a Float, or this cast throws; the fractional part is
		// dropped.
		minimumWidth = ((Float) databaseInstance.getSetting(ConfigsWithDefaults.TABBAR_HOME_MINWIDTH)).intValue();

		// Tablets at scale density 2 get 40 more, so a stored 80 becomes 120 and fewer tabs fit
		// before the cut.
		if (DeviceInfo.isTablet() && DeviceInfo.getScaleDensity() == 2)
			minimumWidth += 40;

		this.swapper = swapper;

		contentCenterInstance = ContentCenter.getInstance();
		// The drawable is the default; a custom colour replaces it only when both flags are true.
		setBackgroundResource(R.drawable.btn_black);
		// Colour settings are written with a 0x prefix, which is turned into # before parsing, so
		// 0xFF202020 is parsed as #FF202020.
		if (Boolean.parseBoolean(databaseInstance.getSetting("customGraphicEnabled").toString())
				&& Boolean.parseBoolean(databaseInstance.getSetting("tabBarCustomEnabled").toString()))
			setBackgroundColor(ColorUtil
					.parseColor(databaseInstance.getSetting("tabBarBackground").toString()
							.replaceAll("0x", "#")));
		structure = (JSONArray) databaseInstance.getSetting(ConfigsWithDefaults.TABSSTRUCTURE);
	}

	/**
	 * Counts the entries that will need a slot: visible, and either a StaticViews constant or of
	 * type web. An entry that fails to parse is skipped and not counted; the result is the divisor
	 * for the button width.
	 */
	private int getVisibleComponentsInStructure() {
		int count = 0;
		for (int i = 0; i < structure.length(); i++) {
			JSONObject obj;
			try {
				obj = structure.getJSONObject(i);
				Develop.log(getClass(), obj.getString("ID") + " " + obj.getBoolean("Visible") + " " + obj.toString());
				if (obj.getBoolean("Visible")) {
					if (isStaticAndShowable(obj.getString("ID")) || obj.getString("Type").equalsIgnoreCase("web"))
						count++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return count;
	}

	public boolean isFirstTab() {
		// Compares IDs rather than references, so any button carrying the first button's ID counts
		// as the first tab.
		if (activeButton != null && buttons != null && buttons.size() > 0) {

			if (buttons.get(0).getID().equals(activeButton.getID())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Buttons are built here, not in the constructors, because getWidth is still 0 until the bar
	 * has been laid out.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		initButtons();
		super.onLayout(changed, l, t, r, b);
	}

	private boolean isStaticAndShowable(String id) {
		try {

			// valueOf throws IllegalArgumentException for a name with no constant; upper-casing
			// lets an ID such as home match a constant named HOME.
			StaticViews.valueOf(id.toUpperCase());
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	private void initButtons() {
		if (initDone)
			return;
		initDone = true;
		buttonsContainer = new EqualSpaceLayout(getContext());
		addView(buttonsContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		int buttonWidth = getWidth() / getVisibleComponentsInStructure();

		// When the tabs don't fit, the ones from cutPoint on are moved behind a "Plus" button
		boolean cutOut = false;
		int cutPoint = 1;
		int position = 0;
		boolean plusAdded = false;
		// Too narrow: keep only as many slots as whole minimum widths fit in the bar.
		if (buttonWidth < minimumWidth) {

			cutOut = true;
			cutPoint = getWidth() / minimumWidth;
			// With fewer than one slot, cutPoint - 1 is 0, so the very first entry creates the
			// Plus button and every entry goes behind it.
			if (cutPoint == 0)
				cutPoint = 1;
			buttonWidth = getWidth() / cutPoint;
		}
		Log.e("ASD", "CUTOUT " + cutOut + " " + buttonWidth + " " + getWidth() + " "
				+ getVisibleComponentsInStructure());
		for (int i = 0; i < structure.length(); i++) {
			JSONObject obj;

			try {
				obj = structure.getJSONObject(i);
				// Shop is dropped on devices whose manufacturer is amazon before any position is
				// counted, so it gets neither a button nor an overflow slot.
				if (obj.getString("ID").equalsIgnoreCase("shop")) {
					if (DeviceInfo.getManufacturer().equalsIgnoreCase("amazon")) {
						continue;
					}
				}
				// Positions count only the entries that got a button, not hidden or skipped ones.
				// With a 480 px bar, an 80 px minimum and 7 visible tabs, 480/7 = 68 < 80, so
				// cutPoint = 6 and buttonWidth = 80. Entries 0 to 4 get their own button, and
				// entry 5 becomes the Plus button.
				if (position >= cutPoint - 1 && cutOut) {
					// The first entry that reaches the cut creates the Plus button, whether or not
					// that entry is itself visible; position stops growing from here, so every
					// later entry takes the else branch.
					if (position >= cutPoint - 1 && !plusAdded) {
						plusAdded = true;
						NavigationButton plusButton = new NavigationButton(getContext(), "Plus");
						plusButton.setOnClickListener(this);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100,
								ViewGroup.LayoutParams.MATCH_PARENT);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL);
						buttonsContainer.addView(plusButton, params);
						buttons.add(plusButton);
						// The entry that triggered the Plus button also goes behind it, if it is
						// visible and showable.
						if (obj.getBoolean("Visible")) {
							if (isStaticAndShowable(obj.getString("ID")) || obj.getString("Type").equalsIgnoreCase("web")) {
								outOfBoundsButtons.add(obj.getString("ID"));
							}
						}

					}
					else {
						if (obj.getBoolean("Visible")) {
							if (isStaticAndShowable(obj.getString("ID")) || obj.getString("Type").equalsIgnoreCase("web")) {
								outOfBoundsButtons.add(obj.getString("ID"));
							}
						}
					}
				}
				else {
					if (obj.getBoolean("Visible")) {
						if (isStaticAndShowable(obj.getString("ID")) || obj.getString("Type").equalsIgnoreCase("web")) {
							// Each button is 100 px wide and centred; the EqualSpaceLayout decides
							// the final spacing.
							NavigationButton button = new NavigationButton(getContext(), obj.getString("ID"));
							button.setOnClickListener(this);
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100,
									ViewGroup.LayoutParams.MATCH_PARENT);
							params.addRule(RelativeLayout.CENTER_HORIZONTAL);
							buttonsContainer.addView(button, params);
							buttons.add(button);
							position++;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Runs once the buttons exist, so the first tab is highlighted and opened right after the
		// first layout.
		viewReady();
	}

	/**
	 * Returns the entry's position among the visible showable entries, its index in buttons (past
	 * the end when it sits behind Plus), or -1 when no visible showable entry has this ID.
	 */
	private int getViewWithID(String id) {
		int position = 0;
		for (int i = 0; i < structure.length(); i++) {
			JSONObject obj;
			try {
				obj = structure.getJSONObject(i);
				Develop.log(getClass(), obj.getString("ID") + " " + obj.getBoolean("Visible") + " " + obj.toString());
				if (obj.getBoolean("Visible")) {
					if (isStaticAndShowable(obj.getString("ID")) || obj.getString("Type").equalsIgnoreCase("web")) {
						if (obj.getString("ID").equalsIgnoreCase(id)) {
							return position;
						}
						position++;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return -1;
	}

	private int getFirstActiveView() {
		for (int i = 0; i < structure.length(); i++) {
			JSONObject obj;
			try {
				obj = structure.getJSONObject(i);
				Develop.log(getClass(), obj.getString("ID") + " " + obj.getBoolean("Visible") + " " + obj.toString());
				if (obj.getBoolean("Visible")) {
					if (isStaticAndShowable(obj.getString("ID")) || obj.getString("Type").equalsIgnoreCase("web")) {
						// The first visible showable entry has the first button.
						return 0;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return 0;
	}

	public void viewReady() {

		// Clears the old highlight; with custom graphics the background is set to transparent
		// instead of being left without a drawable.
		if (activeButton != null) {
			activeButton.setBackgroundDrawable(null);
			if (Boolean.parseBoolean(databaseInstance.getSetting("customGraphicEnabled").toString()))
				activeButton.setBackgroundColor(Color.TRANSPARENT);
		}
		int firstActive = getFirstActiveView();
		// With no buttons nothing is highlighted or opened.
		if (firstActive >= 0 && firstActive < buttons.size()) {
			NavigationButton button = buttons.get(firstActive);
			button.setBackgroundResource(R.drawable.circulargradient);
			// setBackgroundColor replaces the gradient drawable, so with custom graphics only the
			// configured selected colour shows.
			if (Boolean.parseBoolean(databaseInstance.getSetting("customGraphicEnabled").toString())) {
				button.setBackgroundColor(Color
						.parseColor(databaseInstance.getSetting("tabBarItemSelectedBackground").toString().replaceAll("0x", "#")));
			}
			activeButton = button;
			// The button's tag is passed on as the tab ID.
			setActiveView((String) button.getTag());
		}
	}

	/**
	 * The view is removed and unloaded, but activeTab still refers to it afterwards.
	 */
	public void unloadActiveTab() {
		if (activeTab != null) {
			swapper.removeView(activeTab);
			activeTab.unload();
		}
	}

	public void setActiveView(String ID) {
		// No screen name yet means this is the first tab opened, which is tracked as opening the
		// newsstand; later calls are tracked as tab changes. Both use the strTab-prefixed setting
		// as the label.
		if (AnalyticsTracker.getInstance().getScreenName() == null) {
			AnalyticsTracker.getInstance().setScreenName((String) databaseInstance.getSetting("strTab" + ID));
			AnalyticsTracker.getInstance().trackAction(AnalyticsTracker.OPEN_NEWSSTAND, "");
		}
		else {
			AnalyticsTracker.getInstance().setScreenName((String) databaseInstance.getSetting("strTab" + ID));
			AnalyticsTracker.getInstance().trackAction(AnalyticsTracker.CHANGE_TAB, (String) databaseInstance.getSetting("strTab" + ID));
		}
		setActiveView(ID, null);
	}

	public void setActiveView(String ID, Object bindableObject) {

		// With no current tab, or when Plus is requested, nothing is torn down, so the overlay is
		// drawn over the tab still in the swapper.
		if (activeTab == null || ID.equalsIgnoreCase("plus")) {

		}
		else {
			// Leaving an open overlay for a real tab unloads both the overlay and the tab it
			// covered.
			if (activeTab instanceof PlusSelector) {
				swapper.removeView(previousTab);
				if (previousTab != null)
					previousTab.unload();
			}
			swapper.removeView(activeTab);
			activeTab.unload();
		}
		// IDs are matched case-insensitively, as elsewhere, and the structure's own ID is used.
		for (int i = 0; i < structure.length(); i++) {
			JSONObject obj;
			try {
				obj = structure.getJSONObject(i);
				Develop.log(getClass(), "TABS: " + obj.getString("ID"));
				if (obj.getString("ID").equalsIgnoreCase(ID)) {
					ID = obj.getString("ID");
					Log.e("DFS", ID + obj.getString("Type"));
					// Only home, ricerca, preferiti and plus build a view here; any other static
					// ID builds nothing.
					if (obj.getString("Type").equals("static")) {

						if (ID.equalsIgnoreCase("home")) {
							Home home = new Home(getContext());
							UniversalGetter.getActivity().setRequestedOrientation(home.getRequestedOrientatin());
							android.widget.RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
									LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
							// Exceptions from adding the Home view are ignored, but activeTab is
							// still set to it.
							try {
								swapper.addView(home, layout);
							} catch (Exception e) {
							}
							activeTab = home;
						}

						if (ID.equalsIgnoreCase("ricerca")) {
							Ricerca ricerca = new Ricerca(getContext());
							UniversalGetter.getActivity().setRequestedOrientation(ricerca.getRequestedOrientatin());
							android.widget.RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
									LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
							swapper.addView(ricerca, layout);
							activeTab = ricerca;
						}

						if (ID.equalsIgnoreCase("preferiti")) {
							Preferiti preferiti = new Preferiti(getContext());
							UniversalGetter.getActivity().setRequestedOrientation(preferiti.getRequestedOrientatin());
							android.widget.RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
									LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
							swapper.addView(preferiti, layout);
							activeTab = preferiti;
						}
						// The overlay is only handled when the structure has its own static entry
						// with ID plus, since this code runs only for a matching entry.
						if (ID.equalsIgnoreCase("plus")) {
							// A second press on Plus closes the overlay and hands back the tab
							// underneath, which was never removed from the swapper.
							if (activeTab instanceof PlusSelector) {
								swapper.removeView(activeTab);
								activeTab.unload();
								activeTab = previousTab;

							}
							else {
								PlusSelector plusView = new PlusSelector(getContext());
								if (Boolean.parseBoolean(VNPDatabaseCenter.getInstance()
										.getSetting("customGraphicEnabled").toString())
										&& Boolean.parseBoolean(VNPDatabaseCenter.getInstance()
												.getSetting("tabBarCustomEnabled").toString()))
									plusView.setBackgroundColor(ColorUtil.parseColor(databaseInstance
											.getSetting("tabBarBackground").toString().replaceAll("0x", "#")));

								// This bar is passed as the listener, so picks made in the overlay
								// come back through onClick.
								plusView.pushButtons(outOfBoundsButtons, this);
								UniversalGetter.getActivity().setRequestedOrientation(plusView.getRequestedOrientatin());
								android.widget.RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
										LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
								swapper.addView(plusView, layout);
								previousTab = activeTab;
								activeTab = plusView;
							}

						}
					}
					else {
						Develop.log(getClass(), "WEB VIEW -> " + ID);
						// Any entry whose Type is not static is opened as a web tab.
						WebViewTab view = new WebViewTab(getContext(), ID);
						if (ID.equalsIgnoreCase("homeweb")) {
							view.setHome(new Home(getContext()));
						}
						// getString throws if this key or OpenExternalUrlInNewWindow is missing;
						// the catch below then skips the entry, and the web view is never added.
						view.setShowNavigationBar(obj.getString("NavigationBarVisible").equals("true"));
						view.setBackgroundColor(Color.WHITE);
						if (obj.has("cached") && obj.getString("cached").equals("true"))
							view.setHtml5CacheEnabled();
						// Both true and browser enable opening external links in a new window.
						view.setOpenExternalUrlInNewWindow(obj.getString("OpenExternalUrlInNewWindow").equals("true")
								|| obj.getString("OpenExternalUrlInNewWindow").equals("browser"));
						UniversalGetter.getActivity().setRequestedOrientation(view.getRequestedOrientatin());
						android.widget.RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						swapper.addView(view, layout);
						// The view is added to the swapper before the object is bound and the page
						// loaded.
						view.bindObject(bindableObject);
						view.load();
						activeTab = view;
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onClick(View v) {
		try {
			// An exact class match, so subclasses of LinearLayout fall through to the
			// NavigationButton cast. These clicks keep Plus highlighted and leave activeButton
			// unchanged.
			if (v.getClass() == LinearLayout.class) {
				activeButton.setBackgroundDrawable(null);
				if (Boolean.parseBoolean(databaseInstance.getSetting("customGraphicEnabled").toString()))
					activeButton.setBackgroundColor(Color.TRANSPARENT);
				if (findViewWithTag("Plus") != null) {
					findViewWithTag("Plus").setBackgroundResource(R.drawable.circulargradient);
					if (Boolean.parseBoolean(databaseInstance.getSetting("customGraphicEnabled")
							.toString()))
						findViewWithTag("Plus").setBackgroundColor(
								ColorUtil.parseColor(databaseInstance.getSetting("tabBarItemSelectedBackground").toString().replaceAll(
										"0x", "#")));
				}

				String tag = (String) v.getTag();
				setActiveView(tag);
				return;
			}
			// Every exception is swallowed, so a failed cast here, or a null activeButton on the
			// Plus path, ends the click without any effect.
			NavigationButton button = (NavigationButton) v;
			String tag = (String) button.getTag();
			// A regular tab takes the highlight away from Plus and from the old button.
			if (!tag.equalsIgnoreCase("plus")) {
				if (findViewWithTag("Plus") != null)
					findViewWithTag("Plus").setBackgroundDrawable(null);

				if (activeButton != null) {
					activeButton.setBackgroundDrawable(null);
					if (Boolean.parseBoolean(
							databaseInstance.getSetting("customGraphicEnabled").toString()))
						activeButton.setBackgroundColor(Color.TRANSPARENT);
				}
				button.setBackgroundResource(R.drawable.circulargradient);
				if (Boolean.parseBoolean(databaseInstance.getSetting("customGraphicEnabled")
						.toString()))
					button.setBackgroundColor(ColorUtil.parseColor(databaseInstance
							.getSetting("tabBarItemSelectedBackground").toString().replaceAll("0x", "#")));
				activeButton = button;
			}
			else {
				activeButton.setBackgroundDrawable(null);
				if (Boolean.parseBoolean(databaseInstance.getSetting("customGraphicEnabled").toString()))
					activeButton.setBackgroundColor(Color.TRANSPARENT);
				if (findViewWithTag("Plus") != null) {
					findViewWithTag("Plus").setBackgroundResource(R.drawable.circulargradient);
					if (Boolean.parseBoolean(databaseInstance.getSetting("customGraphicEnabled")
							.toString()))
						findViewWithTag("Plus").setBackgroundColor(
								ColorUtil.parseColor(databaseInstance.getSetting("tabBarItemSelectedBackground").toString().replaceAll(
										"0x", "#")));
				}
				activeButton = button;
			}
			setActiveView(tag);
		} catch (Exception ex) {
		}
	}

	/**
	 * Replaces the current tab with a search result web tab without touching the button highlight;
	 * activeTab must not be null here. Orientation follows the sensor.
	 */
	public void pushSearchResult(String edizioneChiave, String stampatoreChiave, String date, String paginaNumero, String queryTerms) {
		swapper.removeView(activeTab);
		activeTab.unload();
		UniversalGetter.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		WebViewTab view = new WebViewTab(getContext(), "risultatiRicerca");
		view.setSearchInfo(edizioneChiave, stampatoreChiave, date, paginaNumero, queryTerms);
		android.widget.RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		swapper.addView(view, layout);
		view.load();
		activeTab = view;

	}

	public void reloadActiveTab() {
		if (activeTab != null)
			activeTab.reloadTab();
	}

	public Tab getActiveTab() {
		return activeTab;
	}

	/**
	 * activeTab must be set; removing all child views also drops the buttons container, and
	 * initDone stays true, so a later layout pass does not rebuild it.
	 */
	public void unload() {
		swapper.removeView(activeTab);
		activeTab.unload();
		this.removeAllViews();
	}

	/**
	 * Opens the shop with the edition bound to the web tab. It goes straight to the two-argument
	 * setActiveView, so no analytics are sent, and only the gradient is applied, without any
	 * custom colour.
	 */
	public void buyEdition(Edizione edizione) {

		if (activeButton != null)
			activeButton.setBackgroundDrawable(null);
		int position = getViewWithID("shop");

		// Past-the-end indices go to the last button. -1 means no visible shop tab, and then
		// nothing changes, as in openTab.
		if (position >= buttons.size()) {
			position = buttons.size() - 1;
		}
		if (position < 0)
			return;
		NavigationButton button = buttons.get(position);
		button.setBackgroundResource(R.drawable.circulargradient);
		activeButton = button;
		Develop.log(getClass(), "BUYEDITION " + edizione.getKey());
		setActiveView("Shop", edizione);
	}

	public void openLogin() {
		openTab("MyAccount");
	}

    public void openUltimaOra() {
        openTab("UltimaOraWeb");
    }

	public void openRegistration() {
		// Only a MyAccount web tab that opened loads the registration.
		openTab("MyAccount");
		if (activeTab instanceof WebViewTab && activeTab.tabID.equalsIgnoreCase("MyAccount"))
			((WebViewTab) activeTab).loadRegistration();
	}

	public void openHome() {
		openTab("Home");
	}

	/**
	 * Needs at least one button, so it fails if called before the first layout has built them.
	 */
	public void openFirstTab() {
		openTab(buttons.get(0).getID());
	}

	public void openShop() {
		openTab("Shop");
	}

	public void openTab(String ID) {
		if (activeButton != null) {
			activeButton.setBackgroundDrawable(null);
			if (Boolean.parseBoolean(databaseInstance.getSetting("customGraphicEnabled").toString()))
				activeButton.setBackgroundColor(Color.TRANSPARENT);
		}
		// The position comes from counting visible showable entries in the structure, the same
		// order in which initButtons adds buttons.
		int position = getViewWithID(ID);

		// An entry that sits behind Plus may have an index past the end of buttons. That index
		// lands on the last button, which is the Plus button when the bar was cut.
		if (position >= buttons.size()) {
			position = buttons.size() - 1;
		}
		if (position >= 0) {
			NavigationButton button = buttons.get(position);
			button.setBackgroundResource(R.drawable.circulargradient);
			if (Boolean.parseBoolean(databaseInstance.getSetting("customGraphicEnabled")
					.toString()))
				button.setBackgroundColor(ColorUtil.parseColor(databaseInstance
						.getSetting("tabBarItemSelectedBackground").toString().replaceAll("0x", "#")));
			activeButton = button;
			setActiveView(ID);
		}
	}

}
