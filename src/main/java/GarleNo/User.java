/*
 * Holds the current user id as one shared instance, loading it from the "__USERID" setting on
 * first access and writing it back whenever it changes. The stored form is encrypted with a Cypher
 * keyed by Configs.KEY alone, while the field holds the decrypted value. login() fetches an id
 * from the server, whose reply is encrypted with Configs.KEY plus the current session, and
 * re-encrypts it for storage. The id "0" means nobody is logged in. The getEncrypted methods
 * re-encrypt the in-memory id with DesEncryptor for outgoing use.
 */
package GarleNo;

import Configs.Configs;

import GUI.WebViewTab;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.Listeners.ContentRequestXMLCallback;
import garriRel.ContentCenter.MIME;
import garriRel.Helper.Develop;
import garriRel.Helper.UniversalGetter;
import garriRel.Utils.DesEncryptor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class User {

	private String userID = null;
	private VNPDatabaseCenter databaseInstance = null;

	private static User instance;

	private User() {
		this.databaseInstance = VNPDatabaseCenter.getInstance();
		this.retrieveInformations();
	}

	/**
	 * Lazily creates the single instance; its constructor reads the stored id, so the first call
	 * does a database read.
	 */
	public static User getInstance() {
		if (instance == null) {
			instance = new User();
		}
		return instance;
	}

	public String getUserID() {
		// Normalizes null or empty to "0" and keeps it in the field, so later isLogged() calls
		// also see "0".
		if (userID == null || userID.equals("")) {
			userID = "0";
		}
		return this.userID;
	}

	public void setUserID(String encryptedID) {

		// The argument must already be in the key-only encrypted form, because the same string is
		// decrypted here and persisted unchanged below.
		Cypher cypher = new Cypher("" + Configs.KEY);
		this.userID = cypher.decrypt(encryptedID);
		databaseInstance.setSetting("__USERID", encryptedID);
	}

	public void login() {
		Develop.log(WebViewTab.class, "LOADED2: " + userID);
		// The server is asked only when no id is held; a logged-in user causes no request.
		if (!this.isLogged()) {
			ContentRequest request = new ContentRequest();
			request.url = (String) databaseInstance.getSetting("urlLoginId");
			request.mime = MIME.XML;
			request.downloadCallback = new ContentRequestXMLCallback() {

				@Override
				public void onDownloadFinishedButFailedParsing(String errorMsg) {
					Log.d("DEBUG", "ERROR LOGIN");
				}

				@Override
				public void onDownloadFinished(Document document) {
					Element root = document.getDocumentElement();
					root.normalize();

					// Takes the first child node as the root element and the value attribute of
					// its first userid element; a reply without that element leaves usrid null and
					// the attribute read throws.
					Element xmlDocumentElement = (Element) document.getChildNodes().item(0);

					Node usrid = xmlDocumentElement.getElementsByTagName("userid").item(0);
					String crUserID = ((Element) usrid).getAttribute("value");

					Develop.log(getClass(), "XML SCARICATO CON SUCCESSO: USERID " + crUserID);

					// The reply is keyed by Configs.KEY joined to the session string, unlike the
					// key-only storage form, so the id is decrypted here and re-encrypted before
					// saving.
					Cypher cypher = new Cypher(Configs.KEY + databaseInstance.getSession());
					userID = cypher.decrypt(crUserID);

					Develop.log(getClass(), "XML SCARICATO CON SUCCESSO: USERID : " + userID);

					Cypher cypher2 = new Cypher("" + Configs.KEY);

					Develop.log(WebViewTab.class, "LOADED3: " + cypher2.encrypt(userID));
					databaseInstance.setSetting("__USERID", cypher2.encrypt(userID));
					// Runs only after the new id is saved: downloaded editions are synced, then
					// favourites are flagged as changed before syncPreferiti runs.
					databaseInstance.syncDownloadedEditions();
					databaseInstance.setPreferitiChanged();
					databaseInstance.syncPreferiti();

				}

			};

			ContentCenter.getInstance().newRequest(request);
		}
	}

	public String getEncryptedUserID() {
		// Session-keyed like the login reply; with nobody logged in this encrypts "0".
		DesEncryptor e = new DesEncryptor(Configs.KEY + databaseInstance.getSession());

		return e.encrypt(getUserID());
	}

	public String getEncryptedUserIDWithToken(String token) {
		DesEncryptor e = new DesEncryptor(Configs.KEY + token);

		return e.encrypt(getUserID());
	}

	public String getEncryptedToken(String token) {
		// Key-only encryption of the token itself, with no session or token suffix on the key.
		DesEncryptor e = new DesEncryptor(Configs.KEY + "");

		return e.encrypt(token);
	}

	private void retrieveInformations() {
		Cypher cypher = new Cypher("" + Configs.KEY);

		// The default is the encrypted "0", so a fresh install decrypts to "0" and reads as logged
		// out; a null decrypt result is also mapped to "0".
		userID = (String) databaseInstance.getSetting("__USERID", cypher.encrypt("0"));

		userID = cypher.decrypt(userID);
		if (userID == null)
			userID = "0";
	}

	public void logout() {
		Develop.log(getClass(), " LOADED2      : LOGOUT");

		// The session is invalidated first, then the "0" id is persisted in encrypted form so the
		// next launch also starts logged out.
		databaseInstance.invalidateSession();

		isLogged();

		this.userID = "0";
		databaseInstance.setPreferitiChanged();

		Cypher cypher = new Cypher("" + Configs.KEY);

		databaseInstance.setSetting("__USERID", cypher.encrypt(userID));

		// STATUS is set to STARTED with commit(), which writes synchronously, before CleanTask is
		// launched on the same activity.
		SharedPreferences sharedPref = UniversalGetter.getActivity().getSharedPreferences("CLEANTASK", Context.MODE_PRIVATE);
		SharedPreferences.Editor cleaner = sharedPref.edit();

		cleaner.putString("STATUS", "STARTED");
		cleaner.commit();

		CleanTask cleanTask = new CleanTask(UniversalGetter.getActivity());
		cleanTask.execute();
	}

	public boolean isLogged() {
		// Logged in means a non-null id other than the strings "null", "0" and "".
		return (userID != null && !userID.equals("null")) && (!userID.equals("0")) && (!userID.equals(""));
	}
}
