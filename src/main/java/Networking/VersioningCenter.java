/*
 * Downloads the app configuration, stages it in an UpdateCache, and writes it to the settings
 * database only after every listed resource image has downloaded. startUpdate runs run() on a new
 * thread. run() reaches downloadConfXml either directly or through getUrlConfFromService, which
 * first reads the configuration link from a JSON response. The XML callback parses the top-level
 * nodes into a fresh currentUpdateCache and then requests a versioning XML. That callback
 * downloads each resource image in turn, blocking on waitForNotify until the image's listener
 * calls wakeThreads, and ends in onUpdateSuccess or onUpdateFail, which fire events to the
 * registered UpdateEndedListener instances.
 */
package Networking;

import Configs.ConfigsWithDefaults;
import Configs.Configs;
import Configs.DeviceInfo;

import GarleNo.User;
import GarleNo.VNPDatabaseCenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.FilesystemManager;
import garriRel.ContentCenter.Listeners.ContentRequestFailedListener;
import garriRel.ContentCenter.Listeners.ContentRequestJSONCallback;
import garriRel.ContentCenter.Listeners.ContentRequestStartedListener;
import garriRel.ContentCenter.Listeners.ContentRequestSuccessListener;
import garriRel.ContentCenter.Listeners.ContentRequestTextCallback;
import garriRel.ContentCenter.Listeners.ContentRequestUpdateProgressListener;
import garriRel.ContentCenter.Listeners.ContentRequestXMLCallback;
import garriRel.ContentCenter.MIME;
import garriRel.Events.EventDealer;
import garriRel.Events.Listeners.UpdateEndedListener;
import garriRel.Events.UpdateFailedEvent;
import garriRel.Events.UpdateSucceededEvent;
import garriRel.Helper.Develop;
import garriRel.Helper.UniversalGetter;
import garriRel.Networking.NetworkChecker;
import garriRel.Utils.DeviceUtils;
import garriRel.Utils.IterableNodeList;
import garriRel.Utils.RGBColor;
import garriRel.Utils.TypesUtils;
import garriRel.Utils.UnitUtils;
import garriRel.Utils.XMLUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import team.vc.liberoedicola.GUI.DoubleProgress;
import team.vc.liberoedicola.VNPApplication;

/**
 * Questa classe si occupa di fare il download e il parsing del file di configurazione (full e differential).
 * Inoltre controlla il versioning degli oggetti scaricati e li scarica eventualmente
 */
public class VersioningCenter implements Runnable, EventDealer {
	private static final int STEPS = 1;
	/**
	 * Computed once at class load: 20 dp converted to pixels when a context exists at that moment,
	 * otherwise the raw value 20.
	 */
	private static final int PROGRESSBAR_HEIGHT = UniversalGetter.getContext()!=null?UnitUtils.dpToPX(20):20;
	
	/**
	 * Created lazily by getInstance; every caller shares this one object and its update state.
	 */
	private static VersioningCenter instance = null;
	/**
	 * Guards startUpdate against starting a second updater thread; run() clears it on both the
	 * connected and the offline branch as it returns.
	 */
	private boolean updating = false;
		
	/**
	 * Taken once at class load; commit, the setting reads and onUpdateFail all go through this
	 * same database object.
	 */
	private static VNPDatabaseCenter databaseInstance = VNPDatabaseCenter.getInstance();
	private Thread updater = null;
	/**
	 * Handshake flag between the image listeners, which call wakeThreads, and the callback thread
	 * blocked in waitForNotify.
	 */
	private boolean woken = false;
	/**
	 * Optional; each use is guarded by a null check, and the UI runnables that touch
	 * progressLoading and labelLoading run only when this is set.
	 */
	private DoubleProgress progressBar = null;
	private ProgressBar progressLoading = null;
	private TextView labelLoading = null;
	private Handler handler = new Handler();
		
	/**
	 * Replaced by a new cache each time a configuration XML arrives, so values from an earlier
	 * download never leak into a later commit.
	 */
	private static UpdateCache currentUpdateCache = null;
	/**
	 * Set by an image failure listener and cleared when a versioning response arrives; the image
	 * loop reads it to stop and report the failure.
	 */
	private static boolean failed = false;
	
	/**
	 * Staging area for one download: parsed values are held here, and nothing reaches the database
	 * until commit is called.
	 */
	public class UpdateCache {

		/**
		 * All start null except fourDigit, which stays "false" when the conf node never sets it.
		 */
		String checksum = null, escapedName=null, nome = null, layout=null, accountCheck=null, facebookApiKey=null, googleClientID = null, gigyaApiKey = null, gigyDataCenter = null, fourDigit="false", googleSecretID=null, server=null, cartella=null, versione=null, web=null, font=null, versioningUrl=null, pushVendorId=null, getSession=null, statsUrl=null;
		long timestamp = 0;
		int pageWidth=0, pageHeight=0, thumbWidth=0, thumbHeight=0;
		RGBColor color = null;
		boolean testateHoldSelection = false;
		boolean showAlwaysLatestCover = false;
		List<List<String>> testateList = null;
		List<List<String>> wrongMobileOperatorsList = null;
		/**
		 * The five final colours are filled piece by piece from the resource entries; commit
		 * stores them even if no resource touched them.
		 */
		final RGBColor bgColorArticleRss = new RGBColor();
		final RGBColor bgColorInfo = new RGBColor();
		final RGBColor bgSplashScreen = new RGBColor();
		final RGBColor fontColorArticleRss = new RGBColor();
		final RGBColor fontColorHome = new RGBColor();
		JSONArray tabsStructure = null;
		JSONArray tabsSfoglioStructure = null;
		/**
		 * Maps a resource ID to the value recorded by the image success listener, which is the
		 * request URL; commit stores it under that ID.
		 */
		private final Map<String, String> urlImmagini = new HashMap<String, String>();

		/**
		 * Holds view and tab resource values, already typed by insertByType as Float, Boolean or
		 * String.
		 */
		private final Map<String, Object> genericValues = new HashMap<String, Object>();
		
		public void addImage(String ID, String filename){
			urlImmagini.put(ID, filename);
		}

		public void addGenericValue(String id,Object  value){
			genericValues.put(id, value);
		}
		public Object getGenericValue(String id){
			return genericValues.get(id);
		}
		/**
		 * Writes everything in one database transaction. checksum must be non-null here: any value
		 * other than "ok" (ignoring case) writes the full field set, while "ok" writes only the
		 * timestamp. The finally block calls endTransaction(true) on every path, including when a
		 * setSetting call throws.
		 */
		public void commit(){
			databaseInstance.beginTransaction();
			try{
				if (!checksum.equalsIgnoreCase("ok")) {
					databaseInstance.setSetting(ConfigsWithDefaults.CHECKSUM.getKey(), checksum);
					databaseInstance.setSetting(ConfigsWithDefaults.TIMESTAMP.getKey(), timestamp);
					databaseInstance.setSetting(ConfigsWithDefaults.NOME.getKey(), nome);
					databaseInstance.setSetting(ConfigsWithDefaults.ESCAPED_NAME.getKey(), escapedName);
					databaseInstance.setSetting(ConfigsWithDefaults.LAYOUT.getKey(), layout);
					databaseInstance.setSetting(ConfigsWithDefaults.ACCOUNTCHECK.getKey(), accountCheck);
					databaseInstance.setSetting(ConfigsWithDefaults.SERVER.getKey(), server);
					databaseInstance.setSetting(ConfigsWithDefaults.FACEBOOK_API_KEY.getKey(), facebookApiKey);
					databaseInstance.setSetting(ConfigsWithDefaults.GOOGLE_CLIENT_ID.getKey(), googleClientID);
					databaseInstance.setSetting(ConfigsWithDefaults.GOOGLE_CLIENT_SECRET.getKey(), googleSecretID);
					databaseInstance.setSetting(ConfigsWithDefaults.GIGYA_API_KEY.getKey(), gigyaApiKey);
					databaseInstance.setSetting(ConfigsWithDefaults.FOURDIGIT.getKey(), fourDigit);
					databaseInstance.setSetting(ConfigsWithDefaults.GIGYA_DATA_CENTER.getKey(), gigyDataCenter);
					databaseInstance.setSetting(ConfigsWithDefaults.CARTELLA.getKey(), cartella);
					databaseInstance.setSetting(ConfigsWithDefaults.VERSIONE.getKey(), versione);
					databaseInstance.setSetting(ConfigsWithDefaults.WEB.getKey(), web);
					databaseInstance.setSetting(ConfigsWithDefaults.FONT.getKey(), font);
					databaseInstance.setSetting(ConfigsWithDefaults.COLOR.getKey(), color);
					databaseInstance.setSetting(ConfigsWithDefaults.VERSIONINGURL.getKey(), versioningUrl);
					databaseInstance.setSetting(ConfigsWithDefaults.PAGEWIDTH.getKey(), pageWidth);					
					databaseInstance.setSetting(ConfigsWithDefaults.PAGEHEIGHT.getKey(), pageHeight);
					databaseInstance.setSetting(ConfigsWithDefaults.THUMBWIDTH.getKey(), thumbWidth);
					databaseInstance.setSetting(ConfigsWithDefaults.THUMBHEIGHT.getKey(), thumbHeight);
					databaseInstance.setSetting(ConfigsWithDefaults.PUSH_VENDOR_ID.getKey(), pushVendorId);
					databaseInstance.setSetting(ConfigsWithDefaults.GETSESSION.getKey(), getSession);
					databaseInstance.setSetting(ConfigsWithDefaults.TESTATE_HOLDSELECTION.getKey(), testateHoldSelection+"");
					databaseInstance.setSetting(ConfigsWithDefaults.TESTATE_SHOWALWAYSLATESTCOVER.getKey(), showAlwaysLatestCover+"");
					databaseInstance.setSetting(ConfigsWithDefaults.STATSURL.getKey(), statsUrl);
					databaseInstance.setSetting(ConfigsWithDefaults.BGCOLORARTICLERSS.getKey(), bgColorArticleRss);
					databaseInstance.setSetting(ConfigsWithDefaults.BGCOLORINFO.getKey(), bgColorInfo);
					databaseInstance.setSetting(ConfigsWithDefaults.BGSPLASHSCREEN.getKey(), bgSplashScreen);
					databaseInstance.setSetting(ConfigsWithDefaults.FONTCOLORARTICLERSS.getKey(), fontColorArticleRss);
					databaseInstance.setSetting(ConfigsWithDefaults.FONTCOLORHOME.getKey(), fontColorHome);
					databaseInstance.setSetting(ConfigsWithDefaults.TABSSTRUCTURE.getKey(), tabsStructure);
					databaseInstance.setSetting(ConfigsWithDefaults.TABSSFOGLIOSTRUCTURE.getKey(), tabsSfoglioStructure);
				}				
				else {
					// With checksum "ok" the stored configuration stays as it was and only the new
					// timestamp is recorded.
					databaseInstance.setSetting(ConfigsWithDefaults.TIMESTAMP.getKey(), timestamp);
				}
				
				// Written after the fixed keys, so a generic value whose key matches one of them
				// overwrites it.
				for (Map.Entry<String, Object> e: genericValues.entrySet()){
					databaseInstance.setSetting(e.getKey(),e.getValue());
				}
				// For each image ID, the previously stored value is taken as a file path and
				// deleted (null or empty is skipped) before the new value replaces it.
				for (Map.Entry<String, String> s: urlImmagini.entrySet()) {
					Develop.log(getClass(), "Parsing: " + s.getKey());
					String path = (String)databaseInstance.getSetting(s.getKey());
					if(path!=null&&!path.equals(""))
						new File(path).delete();
					databaseInstance.setSetting(s.getKey(), s.getValue());
				}
				// Passed exactly as parsed; both lists stay null when the response had no conf
				// node.
				databaseInstance.syncTestate(testateList);
				databaseInstance.syncWrongMobileOperators(wrongMobileOperatorsList);
			}
			finally{
				databaseInstance.endTransaction(true);
			}
		}
		/**
		 * Deletes a file for each value in urlImmagini and empties the map, so a later commit
		 * writes no image entries.
		 */
		public void rollBack(){
			for (Map.Entry<String, String> s: urlImmagini.entrySet()) {
				new File(s.getValue()).delete();
			}
			urlImmagini.clear();
		}
	}

	/**
	 * Maps top-level configuration node names, compared ignoring case, to the branches of the
	 * parse switch; any other name gives _NONE, which the switch ignores.
	 */
	private enum ConfigStates {
		CHECKSUM ("checksum"),
		TIMESTAMP("timestamp"),
		CONF ("conf"),
		TABS ("tabs"),
		VIEWS ("views"),
		_NONE ("_none");
			
		private String tag = null;
		
		ConfigStates (String tag) {
			this.tag = tag;
		}
		
		public String getTag () {
			return tag;
		}
		
		public static ConfigStates getFromTag (String tag) {
			for (ConfigStates cs: values()) {
				if (cs.getTag().equalsIgnoreCase(tag)) return cs;
			}
			
			return _NONE;
		}
	}
	
	/**
	 * Classifies a resource id by prefix: the id is lowercased and the constants are tried in
	 * declaration order, so the first one it starts with wins. For example, "BgColorInfoX" becomes
	 * "bgcolorinfox" and gives BGCOLORINFO; "DefaultPreferiti" gives DEFAULT, which the parse
	 * switch ignores.
	 */
	private enum ConfigResources {
		FONTCOLORARTICOLORSS ("fontcolorarticolorss"),
		BGCOLORARTICOLORSS ("bgcolorarticolorss"),
		BGCOLORINFO("bgcolorinfo"),
		FONTCOLORHOME ("fontcolohome"),
		BGSPLASHSCREEN("bgsplashscreen"),
		DEFAULT ("default"),
		_NONE ("_none");
		
		private String tag = null;
		
		ConfigResources (String tag) {
			this.tag = tag;
		}
		
		public String getTag () {
			return tag;
		}
		
		public static ConfigResources getFromTag (String tag) {
			for (ConfigResources cr: values()) {
				if (tag.toLowerCase().startsWith(cr.getTag())) return cr;
			}
			
			return _NONE;
		}
	}
	
	/**
	 * Seeds an empty cache so getGenericValue and commit have an object to work on before any
	 * download has happened.
	 */
	private VersioningCenter () {
		currentUpdateCache = new UpdateCache();
	}
		
	public static VersioningCenter getInstance () {
		if (instance == null)
			instance = new VersioningCenter ();
		
		return instance;
	}
	
	public void setProgressBar (DoubleProgress pb) {
		progressBar = pb;
	}
	
	/**
	 * Does nothing while an update is flagged as running; otherwise run() executes on a new named
	 * thread.
	 */
	public void startUpdate () {
		if (!updating) {
			updating = true;
			
			updater = new Thread(this, "VersioningCenter - Updating");
			updater.start();
		}
	}
	
	/**
	 * Returns "0" instead of the stored checksum when the application requests a forced reload;
	 * downloadConfXml substitutes this value for $1 in the configuration URL.
	 */
	public String getChecksum () {
		if (VNPApplication.getInstance().isForceReloadConf()) return "0";
		return (String)databaseInstance.getSetting(ConfigsWithDefaults.CHECKSUM);
	}
	
	/**
	 * Unboxes the stored setting, so the setting must hold a Long; a null value throws here.
	 */
	public long getTimestamp() {
		return (long) databaseInstance.getSetting(ConfigsWithDefaults.TIMESTAMP);
	}
	
	public void clearListenersList () {
		if (listenersList != null) listenersList.clear();
	}
	
	public void addUpdateEndedListener(UpdateEndedListener listener) {
	    listenersList.add(UpdateEndedListener.class, listener);
	}
	
	public void removeUpdateEndedListener(UpdateEndedListener listener) {
	    listenersList.remove(UpdateEndedListener.class, listener);
	}
	
    /**
     * The listener array holds class and listener pairs, which is why the loop steps by 2 and
     * casts the element after each matching class.
     */
    private void fireUpdateFailedEvent(UpdateFailedEvent event) {
        Object[] listeners = listenersList.getListenerList();
         for (int i = 0; i < listeners.length; i += 2) {
             if (listeners[i] == UpdateEndedListener.class) {
                 ((UpdateEndedListener)listeners[i+1]).onUpdateFailed(event);
             }
         }
    }
    
    private void fireUpdateSucceededEvent(UpdateSucceededEvent event) {
        Object[] listeners = listenersList.getListenerList();
         for (int i = 0; i < listeners.length; i += 2) {
             if (listeners[i] == UpdateEndedListener.class) {
                 ((UpdateEndedListener)listeners[i+1]).onUpdateSucceeded(event);
             }
         }
    }

	/**
	 * Synchronized on this object; it records the wake in woken before notify, so the waiting
	 * thread still sees it if the wake comes first.
	 */
	private synchronized void wakeThreads() {
		woken = true;
		notify();
	}
	/**
	 * Blocks the versioning callback thread until an image listener calls wakeThreads, then
	 * consumes the flag. If the wait is interrupted, the stack trace is printed and woken is left
	 * as it was.
	 */
	private synchronized void waitForNotify() {
		try {
			// A wake that came before the wait is kept in woken, so it is not lost.
			while (!woken) wait();
			woken = false;
			// The sleep happens while the monitor is still held, so a wakeThreads call arriving in
			// these 100 ms blocks until the sleep ends.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Rejects eleven fixed ids, compared ignoring case, so that resources with these ids never
	 * enter genericValues and commit never writes them as generic settings. A null key throws.
	 */
	public boolean canInsertOnGenericValues(String key) {
		if (key.equalsIgnoreCase("sfclose")) {
			return false;
		}
		if (key.equalsIgnoreCase("sfsections")) {
			return false;
		}
		if (key.equalsIgnoreCase("sfsommario")) {
			return false;
		}
		if (key.equalsIgnoreCase("sfmultimedia")) {
			return false;
		}
		if (key.equalsIgnoreCase("sfarticoli")) {
			return false;
		}
		if (key.equalsIgnoreCase("sfpag")) {
			return false;
		}
		if (key.equalsIgnoreCase("sfprefer")) {
			return false;
		}
		if (key.equalsIgnoreCase("sfshare")) {  return false; }
		if (key.equalsIgnoreCase("sfricerca")) { return false; }
		if (key.equalsIgnoreCase("sfplus")) {
			return false;
		}
		if (key.equalsIgnoreCase("DefaultPreferiti")) {
			return false;
		}
		return true;
	}

	/**
	 * Types a value before staging it, testing numeric first, then boolean, then falling back to
	 * string. For example, "12" is stored as the Float 12.0, "true" as Boolean.TRUE, and "abc" as
	 * the String "abc", provided the TypesUtils checks classify them that way.
	 */
	private void insertByType(String id, String value){
		if (canInsertOnGenericValues(id)){
			if (TypesUtils.isNumeric(value)) {
				Develop.log(getClass(), id + " : " + value + " Numeric");
				currentUpdateCache.addGenericValue(id, Float.parseFloat(value));
			}
			else if (TypesUtils.isBoolean(value)){
				Develop.log(getClass(), id + " : " + value + " Boolean");
				currentUpdateCache.addGenericValue(id, Boolean.parseBoolean(value));
			}
			else {
				Develop.log(getClass(), id + " : " + value + " String");
				currentUpdateCache.addGenericValue(id, value);
			}
		}
	}

	/**
	 * Entry point of the updater thread: it checks the connection, then starts the matching
	 * download chain; with no connection it goes straight to onUpdateFail.
	 */
	@Override
	public void run() {
		NetworkChecker.getInstance().checkConnection();
		Develop.log(getClass(), "DATABASE VALUE FOR CHECKSUM: " + getChecksum());
		Develop.log(getClass(), "Inizio il processo di aggiornamento "  + NetworkChecker.getInstance().isConnected());
		if (NetworkChecker.getInstance().isConnected()) {
			Develop.log(getClass(), "CONNESSO");
			
			if (progressBar != null) progressBar.setIndeterminate(false);
			
			// The query parameter is appended with "&", so the configured base URL must already
			// contain a query string.
			String configUrl = (Configs.URLCONFIG.toString() + "&versionBuild=" + VNPApplication.getInstance().getSoftwareVersion());
			// A URL containing "appfirststart" goes through the JSON service first, which supplies
			// the real configuration link.
			if(configUrl.contains("appfirststart"))
				getUrlConfFromService(configUrl);
			else
				downloadConfXml(configUrl);
		}
		else {
			onUpdateFail();
		}
		updating = false;
	}
	/**
	 * Requests the service JSON with no cache and no file saving. An array response is reduced to
	 * its first object. The object's store and push fields are copied to the application, and then
	 * its confLink starts downloadConfXml.
	 */
	private void getUrlConfFromService(final String urlService){

		ContentRequest c = new ContentRequest();
		c.url = urlService; 
		c.mime = MIME.JSON; 
		c.cache = ContentRequest.CacheStates.NOCACHE;
		c.save = ContentRequest.FileSystemStates.DONT_SAVE;
		
		c.downloadCallback = new ContentRequestJSONCallback() {

			public void onDownloadFinished(ContentRequestJSONCallback.JSONWrapper wrapper, ContentRequest _r) {
				if (wrapper.getWrappedObject() instanceof JSONArray)
					onDownloadFinished(wrapper.getArray(), _r);
				else
					onDownloadFinished(wrapper.getObject(), _r);
			};
			public void onDownloadFinished(JSONArray results, ContentRequest _r) {
				try{
					// An empty array makes getJSONObject(0) throw, which leads to onUpdateFail.
					onDownloadFinished(results.getJSONObject(0), _r);
				}catch(JSONException e){
					Develop.log(VersioningCenter.this.getClass(), "Parsing fallito");
					onUpdateFail();
				}
			};
			public void onDownloadFinished(JSONObject results, ContentRequest _r) {
				try {

					// Each getString throws if its key is missing; setters for keys read before
					// the missing one have already been applied when onUpdateFail runs.
					VNPApplication.getInstance().setStoreVersion(results.getString("appStoreVersion"));
					VNPApplication.getInstance().setStoreLink(results.getString("appStoreLink"));
					VNPApplication.getInstance().setNewVersionMessage(results.getString("newVersionMessage"));

					VNPApplication.getInstance().setUrlPushStoreToken(results.getString("urlPushService"));
					VNPApplication.getInstance().checkRegistrationIdForPush("");
					// The configuration download is started from this callback, so it begins only
					// after the service response has parsed fully.
					downloadConfXml(results.getString("confLink"));

				} catch(JSONException e) {
					Develop.log(VersioningCenter.this.getClass(), "Parsing fallito");
					onUpdateFail();
				}
			};
			public void onDownloadFinishedButFailedParsing(String downloadedContent,
					ContentRequest _r) {
				Develop.log(VersioningCenter.this.getClass(), "Parsing fallito");
				onUpdateFail();
			};
		};
		
		// A transport failure of the service request ends the chain through onUpdateFail, with no
		// configuration download.
		c.downloadFailedListener = new ContentRequestFailedListener() {
			
			@Override
			public void onContentRequestFailed(ContentRequest _c, ContentRequestFailedListener.FailType _failType) {
				Log.v("ERRORE", "NO CONNECTION " + _failType + " " + _c.url);
				Develop.log(VersioningCenter.this.getClass(), "Aggiornamento fallito! onContentRequestFailed");
				onUpdateFail();
			}
		};
		
		Develop.log(getClass(), "Sending new request");
		ContentCenter.getInstance().newRequest(c);
	}
	
	
	

	/**
	 * Builds the configuration URL by appending device, OS and build parameters, then replaces $2
	 * with the device tag and $1 with getChecksum() anywhere in the full URL. For example, a base
	 * containing "c=$1" with a forced reload becomes "c=0". The XML callback parses the response
	 * and chains the versioning download.
	 */
	private void downloadConfXml(String url) {

		ContentRequest c = new ContentRequest();
		c.url = url+ 
				"&deviceWidth=" + DeviceUtils.getWidth() +
				"&deviceHeight=" + DeviceUtils.getHeight() +
				"&deviceScaleDensity=" + DeviceInfo.getScaleDensity() +
				"&isTablet=" + DeviceInfo.isTablet() +
				"&osversion=" + Build.VERSION.RELEASE +
				"&versionBuild=" + VNPApplication.getInstance().getSoftwareVersion()+
				"&appversion=" + VNPApplication.getInstance().getSoftwareVersion() +
				"&appsn=" + DeviceUtils.getDeviceID();
			c.url = c.url.replace("$2", DeviceInfo.getDeviceInfo().getTag());
			c.url = c.url.replace("$1", getChecksum());
		c.mime = MIME.XML; 
		c.cache = ContentRequest.CacheStates.NOCACHE;
		c.save = ContentRequest.FileSystemStates.DONT_SAVE;
		
		c.downloadCallback = new ContentRequestXMLCallback() {
			// Parses the configuration XML into a new cache, then requests the versioning list,
			// the article template and, when logged out, a login check. Any exception thrown in
			// these steps ends in the catch block at the bottom.
			@Override
			public void onDownloadFinished(Document document) {
				Develop.log(VersioningCenter.this.getClass(), "documento generato");

				// Normalizing merges adjacent text nodes, so the first-child text reads below get
				// whole values.
				document.getDocumentElement().normalize();
				Node mainNode = document.getChildNodes().item(0);

				IterableNodeList listaNodi = new IterableNodeList(mainNode.getChildNodes());
				Develop.log(VersioningCenter.this.getClass(), ((Element)mainNode).toString());

				currentUpdateCache = new UpdateCache();

				// Preloaded from the database so that a response without a conf node, such as a
				// checksum "ok" reply, still has a versioning URL.
				currentUpdateCache.versioningUrl = (String)databaseInstance.getSetting(ConfigsWithDefaults.VERSIONINGURL);
				Develop.log(getClass(), "Versioning URL: " + currentUpdateCache.versioningUrl);
				try {
					if (progressBar != null) UniversalGetter.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressBar.setIndeterminate(false);
							progressBar.setMax(100);
							progressBar.setProgress(0);
							progressBar.setSecondaryProgress(0);
						}
					});

					// The counter is read before it is incremented, so with 4 child nodes the bar
					// shows 0, 25, 50 and 75. The length counts every child node, text nodes
					// included.
					int counter = 0;
					for (Node nNode: listaNodi) {
						final int progress = counter;
						if (progressBar != null)
							UniversalGetter.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressBar.setProgress((int)Math.ceil((progress/(float)listaNodi.length)*100));
							}
						});
						counter++;

						if (nNode.getNodeType() == Node.ELEMENT_NODE) {
							Element eElement = (Element) nNode;
							// Only element children are dispatched; each known tag fills its part
							// of the cache, and unknown tags fall into the ignored default branch.
							switch (ConfigStates.getFromTag(nNode.getNodeName())) {
							case CHECKSUM:
								currentUpdateCache.checksum = XMLUtils.getValueInTag(nNode.getFirstChild());
								break;

							case CONF:
								Log.v("CONFTEST", "Check Registration Id For Push");

								Log.d("VNP PUSH","Check Registration Id For Push "+XMLUtils.getValueInTag(eElement.getElementsByTagName("androidPushNotificationVendorID")));

								currentUpdateCache.nome = XMLUtils.getValueInTag(eElement.getElementsByTagName("nome"));
								currentUpdateCache.layout = XMLUtils.getValueInTag(eElement.getElementsByTagName("layout"));
								currentUpdateCache.escapedName = XMLUtils.getValueInTag(eElement.getElementsByTagName("escapedName"));
								currentUpdateCache.server = XMLUtils.getValueInTag(eElement.getElementsByTagName("server"));
								currentUpdateCache.cartella = XMLUtils.getValueInTag(eElement.getElementsByTagName("cartella"));
								currentUpdateCache.facebookApiKey = XMLUtils.getValueInTag(eElement.getElementsByTagName("facebookApiKey"));
								currentUpdateCache.googleClientID = XMLUtils.getValueInTag(eElement.getElementsByTagName("googleClientID"));
								currentUpdateCache.googleSecretID = XMLUtils.getValueInTag(eElement.getElementsByTagName("googleSecretID"));
								// If either lookup throws, the exception is swallowed and the
								// field keeps its earlier value: null for the gigya fields,
								// "false" for fourDigit.
								try {
									currentUpdateCache.gigyaApiKey = XMLUtils.getValueInTag(eElement.getElementsByTagName("gigyaApiKey"));
									currentUpdateCache.gigyDataCenter = XMLUtils.getValueInTag(eElement.getElementsByTagName("gigyDataCenter"));
								}catch(Exception ex){}
								try {
									currentUpdateCache.fourDigit = XMLUtils.getValueInTag(eElement.getElementsByTagName("fourDigit"));
								}catch(Exception ex){}
								currentUpdateCache.versione = XMLUtils.getValueInTag(eElement.getElementsByTagName("versione"));
								currentUpdateCache.web = XMLUtils.getValueInTag(eElement.getElementsByTagName("web"));
								currentUpdateCache.font = XMLUtils.getValueInTag(eElement.getElementsByTagName("font"));
								currentUpdateCache.color = new RGBColor (XMLUtils.getValueInTag(eElement.getElementsByTagName("color")));

								// The fileversioning, page, getSession, accountCheck, stats and
								// edizioni elements are required; if one is missing, item(0) is
								// null, the cast element throws, and the catch at the end reports
								// failure.
								Node fileversioning = eElement.getElementsByTagName("fileversioning").item(0);
								currentUpdateCache.versioningUrl = ((Element)fileversioning).getAttribute("value");

								String[] attrs = XMLUtils.getAttributesOutOfElement((Element)eElement.getElementsByTagName("page").item(0), "width", "height");
								// Width and height must be integer strings; anything else throws
								// NumberFormatException and ends in onUpdateFail.
								currentUpdateCache.pageWidth = Integer.parseInt(attrs[0]);
								currentUpdateCache.pageHeight = Integer.parseInt(attrs[1]);
								NodeList thumb = eElement.getElementsByTagName("thumb");
								// The thumb element is optional; without it the thumb sizes stay
								// 0.
								if (thumb != null && thumb.item(0) != null) {
									attrs = XMLUtils.getAttributesOutOfElement((Element)thumb.item(0), "width", "height");
									currentUpdateCache.thumbWidth = Integer.parseInt(attrs[0]);
									currentUpdateCache.thumbHeight = Integer.parseInt(attrs[1]);
								}
								currentUpdateCache.pushVendorId = XMLUtils.getValueInTag(eElement.getElementsByTagName("androidPushNotificationVendorID"));

								Node getSession = eElement.getElementsByTagName("getSession").item(0);
								currentUpdateCache.getSession = ((Element)getSession).getAttribute("value");

								Node accountCheck = eElement.getElementsByTagName("accountCheck").item(0);
								currentUpdateCache.accountCheck = ((Element)accountCheck).getAttribute("value");


								Node statsUrl = eElement.getElementsByTagName("stats").item(0);
								currentUpdateCache.statsUrl = ((Element)statsUrl).getAttribute("value");

								Node edizioni = eElement.getElementsByTagName("edizioni").item(0);
								currentUpdateCache.testateHoldSelection = Boolean.parseBoolean(((Element)edizioni).getAttribute("holdSelection"));
								currentUpdateCache.showAlwaysLatestCover = Boolean.parseBoolean(((Element)edizioni).getAttribute("showAlwaysLatestCover"));

								currentUpdateCache.testateList = XMLUtils.getListOutOfNode(eElement.getElementsByTagName("edizioni"), "edizione", "dir", "value", "homePurchase");
								currentUpdateCache.wrongMobileOperatorsList  = XMLUtils.getListOutOfNode(eElement.getElementsByTagName("mobileOperatorsWithWrongContentLength"), "operator", "name", "mcc", "mnc");

								ArrayList<java.util.Hashtable<String, String>> replacements = new ArrayList<java.util.Hashtable<String, String>>();
								// Each inner list is read by position as name, mcc and mnc,
								// matching the attribute order passed to getListOutOfNode.
								for (List<String> e: currentUpdateCache.wrongMobileOperatorsList ) {
									Hashtable<String, String> replacement = new Hashtable<String, String>();
									replacement.put("name",e.get(0));
									replacement.put("mcc",e.get(1));
									replacement.put("mnc",e.get(2));

									replacements.add(replacement);
								}
								// Applied to the download functions immediately, before commit, so
								// the operator list takes effect even if the update later fails.
								ContentCenter.getInstance().downloadFunctions.setWrongMobileOperators(replacements);

								for (Node sResource: XMLUtils.nodeListToListOfNodes(eElement.getElementsByTagName("resource"))) {
									attrs = XMLUtils.getAttributesOutOfElement((Element)sResource, "id", "value");

									String idChange = attrs[0], valueChange = attrs[1];
									// A colour id with an empty value becomes "0", so the parseInt
									// calls in the colour branches do not throw.
									if (RGBColor.isColor(idChange) && valueChange.equals("")) valueChange = "0";

									Develop.log(VersioningCenter.class, idChange);
									// The whole id and the parsed integer are handed to
									// setValueFromString on the colour chosen by the id's prefix.
									switch (ConfigResources.getFromTag(idChange)) {
									case BGCOLORARTICOLORSS:
										currentUpdateCache.bgColorArticleRss.setValueFromString(idChange, Integer.parseInt(valueChange));
										break;
									case BGCOLORINFO:
										currentUpdateCache.bgColorInfo.setValueFromString(idChange, Integer.parseInt(valueChange));
										break;
									case FONTCOLORHOME:
										currentUpdateCache.fontColorHome.setValueFromString(idChange, Integer.parseInt(valueChange));
										break;
									case FONTCOLORARTICOLORSS:
										currentUpdateCache.fontColorArticleRss.setValueFromString(idChange, Integer.parseInt(valueChange));
										break;
									case BGSPLASHSCREEN:
										currentUpdateCache.bgSplashScreen.setValueFromString(idChange, Integer.parseInt(valueChange));
									default:
										break;
									}
								}
								break;


							// Builds tabsStructure as a JSON array with one object per tab element
							// found under this node, nested ones included. The first resource of
							// each tab is skipped by the counter; the later ones go to
							// insertByType.
							case TABS:

								IterableNodeList listaTabs = new IterableNodeList(eElement.getElementsByTagName("tab"));

								JSONArray allTab = new JSONArray();

								for (Node tab: listaTabs) {
									attrs = XMLUtils.getAttributesOutOfElement((Element)tab, "id", "visible", "type", "cached", "navigationBar", "openExternalUrlInNewWindow");

									IterableNodeList resources = new IterableNodeList(((Element)tab).getElementsByTagName("resource"));

									int counterResource = 0;
									for (Node sResource: resources) {
										if (counterResource > 0) {
											String resourceAttrs[] = XMLUtils.getAttributesOutOfElement((Element) sResource, "id", "value");
											insertByType(resourceAttrs[0], resourceAttrs[1]);
										}
										counterResource++;
									}
									JSONObject currentTab = new JSONObject();
									currentTab.put("ID", attrs[0]);
									currentTab.put("Visible", Boolean.parseBoolean(attrs[1]));
									currentTab.put("Type", attrs[2]);
									// The optional keys are added only when the attribute array is
									// longer than the three required entries.
									if(attrs.length>3)
										currentTab.put("cached", attrs[3]);
									if(attrs.length>4)
										currentTab.put("NavigationBarVisible", attrs[4]);
									if(attrs.length>5)
										currentTab.put("OpenExternalUrlInNewWindow", attrs[5]);
									// These locals are only logged.
									String idChange = tab.getNodeName(), tabId = attrs[0], tabVisible = attrs[1], tagType = attrs[2];
									Develop.log(VersioningCenter.class, idChange + " " + tabId + " " + tabVisible + " " + tagType);
									allTab.put(currentTab);
								}

								Develop.log(getClass(), "Array: " + allTab.toString());
								currentUpdateCache.tabsStructure = allTab;

								break;

							case TIMESTAMP:
								// The text must parse as a long; a non-numeric value throws and
								// ends in onUpdateFail.
								currentUpdateCache.timestamp = new Long(nNode.getFirstChild().getNodeValue());
								break;

							// Every resource of every view goes to insertByType, with no skipping.
							// Then each tab found anywhere under the node adds its resources and
							// an ID and Visible pair to tabsSfoglioStructure.
							case VIEWS:
								for (Node view: new IterableNodeList(eElement.getElementsByTagName("view"))) {
									attrs = XMLUtils.getAttributesOutOfElement((Element)view, "id", "type");
									String id = attrs[0];

									for (Node sResource: new IterableNodeList(((Element)view).getElementsByTagName("resource"))) {
										String resourceAttrs[] = XMLUtils.getAttributesOutOfElement((Element)sResource, "id", "value");
										insertByType(resourceAttrs[0], resourceAttrs[1]);
									}
								}

								listaTabs = new IterableNodeList(eElement.getElementsByTagName("tab"));

								allTab = new JSONArray();

								for (Node tab: listaTabs) {
									attrs = XMLUtils.getAttributesOutOfElement((Element)tab, "id", "visible");
									String id = attrs[0];

									for (Node sResource: new IterableNodeList(((Element)tab).getElementsByTagName("resource"))) {
										String resourceAttrs[] = XMLUtils.getAttributesOutOfElement((Element)sResource, "id", "value");
										insertByType(resourceAttrs[0], resourceAttrs[1]);
									}
									JSONObject currentTab = new JSONObject();
									currentTab.put("ID", attrs[0]);
									currentTab.put("Visible", Boolean.parseBoolean(attrs[1]));
									allTab.put(currentTab);

								}
								currentUpdateCache.tabsSfoglioStructure = allTab;
								Develop.log(getClass(), "SFOGLIO ARRAY:" + allTab.toString());
								break;

							default:
								break;
							}
						}
					}
					// Starts the image phase: the primary bar resets, the secondary bar starts at
					// 50, and the loading label shows the staged "strLoading" value when one
					// exists.
					if (progressBar != null) UniversalGetter.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressBar.setProgress(0);
							progressBar.setSecondaryProgress(50);
							progressLoading.setVisibility(View.VISIBLE);
							Object loadingText = currentUpdateCache.getGenericValue("strLoading");
							if(loadingText!=null){
								labelLoading.setText(loadingText.toString());
							}
						}
					});
					ContentRequest fv = new ContentRequest();
					// $1 is replaced with the timestamp already stored in the database, not the
					// one just parsed, because the new one is written only by commit.
					fv.url = currentUpdateCache.versioningUrl.replace("$1", getTimestamp() + "");
					fv.mime = MIME.XML;
					fv.downloadFailedListener = new ContentRequestFailedListener() {
						
						@Override
						public void onContentRequestFailed(ContentRequest _c,
								ContentRequestFailedListener.FailType _failType) {
							onUpdateFail();
						}
					};
					fv.downloadCallback = new ContentRequestXMLCallback() {

						@Override
						public void onDownloadFinished(final Document document) {

							Develop.log(VersioningCenter.this.getClass(), "Aggiorno le immagini:");
							failed = false;
							Node mainNode = document.getChildNodes().item(0);
							final IterableNodeList listaResource = new IterableNodeList(((Element)mainNode).getElementsByTagName("resource"));


							int counterResource = 0;
							for (Node sResource: listaResource) {
								final int currentFinalNode = counterResource;
								final String resourceAttrs[] = XMLUtils.getAttributesOutOfElement((Element)sResource, "id", "value");
								final String IDImmagine = resourceAttrs[0];


								
								Develop.log(VersioningCenter.this.getClass(), "-> " + resourceAttrs[0] + " " + resourceAttrs[1]);
								
								
								ContentRequest immImmagini = new ContentRequest();
								immImmagini.url = resourceAttrs[1];
								immImmagini.mime = MIME.IMAGE;
								immImmagini.save = ContentRequest.FileSystemStates.SAVE;
								immImmagini.cache = ContentRequest.CacheStates.NOCACHE;
								immImmagini.justDownload=true;
								immImmagini.downloadStartedListener = new ContentRequestStartedListener() {

									@Override
									public void onContentRequestStarted(ContentRequest _c) {
										Develop.log(VersioningCenter.this.getClass(), "Immagine RequestStarted: " + IDImmagine);
										if (progressBar != null) UniversalGetter.getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {

												progressBar.setProgress(0);
												// The secondary bar covers 50 to 100 across the
												// resources: with 10 resources, index 3 gives
												// ceil(3/10*50)+50 = 65.
												progressBar.setSecondaryProgress((int)Math.ceil((currentFinalNode/(float)listaResource.length)*50)+50);
											}
										});


									}
								};
								immImmagini.downloadUpdateProgressListener = new ContentRequestUpdateProgressListener() {

									@Override
									public void onContentRequestUpdateProgress(ContentRequest _c,final      int pos,       int loaded, final      int totalSize) {
										Develop.log(VersioningCenter.this.getClass(), "Immagine ContentUpdate: " + IDImmagine);
										if (progressBar != null) UniversalGetter.getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Shows the current image's own progress: pos 300 of
												// totalSize 1200 gives 25.
												progressBar.setProgress((int)Math.ceil((pos/(float)totalSize)*100));
											}
										});

									}
								};
								immImmagini.downloadSuccessListener = new ContentRequestSuccessListener() {

									@Override
									public void onContentRequestSuccessListener(ContentRequest _c,
											FilesystemManager.FileSpecs _fileSpecs) {

										// Stages the request URL under the resource ID; commit
										// later deletes the file path stored earlier for that ID.
										currentUpdateCache.addImage(IDImmagine, _c.url);
										Develop.log(VersioningCenter.this.getClass(), "Immagine scaricata con successo: " + IDImmagine);

										wakeThreads();
									}


								};
								immImmagini.downloadFailedListener = new ContentRequestFailedListener() {

									@Override
									public void onContentRequestFailed(ContentRequest _c,
											ContentRequestFailedListener.FailType _failType) {
										Develop.log(VersioningCenter.this.getClass(), "Immagine RequestFailed: " + IDImmagine);
										failed  = true;
										wakeThreads();
									}
								};
								// The check runs after the request is built but before it is sent;
								// a failure of the last image is caught by the check after the
								// loop instead.
								if (failed) {
									onUpdateFail();
									return;
								}

								Object res = ContentCenter.getInstance().newRequest(immImmagini);
								Develop.log(VersioningCenter.this.getClass(), "RequestSent: " + IDImmagine + " " + res);
								waitForNotify();
								counterResource++;
							}

							Develop.log(VersioningCenter.this.getClass(), "FINITO AGGIORNAMENTO IMMAGINI ");

							// Overlay icons and default favourites load here if not yet loaded,
							// before the failure check, so they load even when an image failed.
							if(!VNPDatabaseCenter.getInstance().hasLoadedOverlayIcons())
								VNPDatabaseCenter.getInstance().loadOverlayIcons();

							if(!VNPDatabaseCenter.getInstance().hasLoadedDefaultPreferiti())
								VNPDatabaseCenter.getInstance().loadDefaultPreferiti();


							if (failed) {
								onUpdateFail();
								return;
							}

							// Reaching 100 on the secondary bar marks the end of the image phase,
							// just before the cache is committed.
							if (progressBar != null) UniversalGetter.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressBar.setProgress(0);
									progressBar.setSecondaryProgress(100);
								}
							});

							onUpdateSuccess();


						}




                        @Override
                        public void onDownloadFinishedButFailedParsing(String downloadedContent) {
							Develop.log(VersioningCenter.this.getClass(), "Aggiornamento fallito! onDownloadFinishedButFailedParsing");
							onUpdateFail();
                        }
                    };
                    ContentCenter.getInstance().newRequest(fv);

                    // The template URL comes from the database setting saved by an earlier commit,
                    // not from values staged in this download.
                    ContentRequest templateArticolo = new ContentRequest();
					templateArticolo.url = (String)VNPDatabaseCenter.getInstance().getSetting("urlArticoloEsploso");
					templateArticolo.mime = MIME.HTML;
					templateArticolo.cache = ContentRequest.CacheStates.CACHE;
					templateArticolo.downloadCallback = new ContentRequestTextCallback() {
						
						@Override
						public void onDownloadFinished(String downloadedContent) {
							// The response is stored as TEMPLATE_ARTICOLO in the private
							// "TEMPLATES" preferences; commit() writes it synchronously.
							SharedPreferences plainSharedPreferences = UniversalGetter.getContext().getSharedPreferences("TEMPLATES", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = plainSharedPreferences.edit();
							editor.putString("TEMPLATE_ARTICOLO", downloadedContent);
							editor.commit();
						}
					};
					ContentCenter.getInstance().newRequest(templateArticolo);
					
					// cerco di farmi un controllo stealth dello stato di login
					if (!User.getInstance().isLogged()) {
						ContentRequest checkLogin = new ContentRequest();
						// Read from the database as well, so only a URL committed by an earlier
						// update is used; if none exists, the check is skipped.
						String urlCheckLogin = (String)databaseInstance.getSetting("urlCheckLogin");
						
						if (urlCheckLogin != null) {
							// $appsn is replaced with the device ID before the request is sent.
							checkLogin.url = urlCheckLogin.replace("$appsn", DeviceUtils.getDeviceID());
							checkLogin.mime = MIME.JSON;
							// Synchronous, so the conf callback thread blocks until the login
							// check returns. A response missing isLogged, or userId when logged,
							// leaves the user as is: the versioning request above is already sent.
							checkLogin.syncRequest = true;
							ContentRequestJSONCallback.JSONWrapper wrapper = (ContentRequestJSONCallback.JSONWrapper)ContentCenter.getInstance().newRequest(checkLogin);
							JSONObject json = wrapper != null ? wrapper.getObject() : null;
							
							if (json != null && json.optString("isLogged").equals("true") && json.has("userId")) {
								User.getInstance().setUserID(json.getString("userId"));
							}
						}
					}
                } catch (Exception e) {
                	// Any exception from the parsing or request steps above, including a missing
                	// required element, sends the document to the server and goes through
                	// onUpdateFail.
                	VNPApplication.getInstance().sendExceptionToServer(document, e);
                	Develop.log(VersioningCenter.this.getClass(), "Aggiornamento fallito! Exception");
					onUpdateFail();
                	e.printStackTrace();
                }
            }

            @Override
            public void onDownloadFinishedButFailedParsing(String downloadedContent) {
				Develop.log(VersioningCenter.this.getClass(), "Parsing fallito");

            	onUpdateFail();
            }

			
		};
		
		// A transport failure of the configuration request ends the update through onUpdateFail.
		c.downloadFailedListener = new ContentRequestFailedListener() {
			
			@Override
			public void onContentRequestFailed(ContentRequest _c, ContentRequestFailedListener.FailType _failType) {
				Log.v("ERRORE", "NO CONNECTION " + _failType + " " + _c.url);
				Develop.log(VersioningCenter.this.getClass(), "Aggiornamento fallito! onContentRequestFailed");
				onUpdateFail();
			}
		};
		
		Develop.log(getClass(), "Sending new request");
		ContentCenter.getInstance().newRequest(c);
	}
	
	
	/**
	 * Commits the staged cache before firing, so listeners read the new settings. If commit
	 * throws, no event is fired. Both branches fire the same succeeded event.
	 */
	private void onUpdateSuccess() {
		if (progressBar != null) progressBar.setIndeterminate(false);
		
		currentUpdateCache.commit();
		if (progressBar != null) {
			Develop.log(getClass(), "Notifico update succeeded");
			fireUpdateSucceededEvent(new UpdateSucceededEvent(this));
		}
		else
			fireUpdateSucceededEvent(new UpdateSucceededEvent(this));
	}
	
	/**
	 * If a non-default checksum is already stored, an earlier configuration exists, so a succeeded
	 * event is fired and the app continues on the stored settings. On a first run the checksum
	 * still equals its default, and a failed event is fired instead.
	 */
	private void onUpdateFail () {
		if (databaseInstance.getSetting(ConfigsWithDefaults.CHECKSUM) != null && !databaseInstance.getSetting(ConfigsWithDefaults.CHECKSUM).equals(ConfigsWithDefaults.CHECKSUM.getDefault())) {
			// Qualsiasi condizione mi faccia accedere alla versione offline in cui gia' ci trovo devo fermare la progressbar e fingere che sia andato tutto benone
			if (progressBar != null) progressBar.setIndeterminate(false);
			Develop.log(getClass(), "Thread Sleep");
			if (progressBar != null) fireUpdateSucceededEvent(new UpdateSucceededEvent(this)); 
			else fireUpdateSucceededEvent(new UpdateSucceededEvent(this)); 
		}
		else {
			Develop.log(getClass(), "Thread Sleep FIRED");
			
			fireUpdateFailedEvent(new UpdateFailedEvent(this));
		}
	}

	/**
	 * Shown by the UI runnable that starts the image phase; it must be set whenever a progress bar
	 * is set.
	 */
	public void setProgressLoading(ProgressBar progressLoading){
		this.progressLoading = progressLoading;
	}
	/**
	 * Receives the "strLoading" text when the image phase starts; like progressLoading, it must be
	 * set whenever a progress bar is set.
	 */
	public void setLabaelLoading(TextView labelLoading){
		this.labelLoading = labelLoading;
	}
	
}
