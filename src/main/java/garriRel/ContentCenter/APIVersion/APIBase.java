/*
 * Declares what an API version provides: blocking downloads of a ContentRequest, cookie storing
 * from a connection, and the operator list.
 */
package garriRel.ContentCenter.APIVersion;

import garriRel.ContentCenter.ContentRequest;

import java.net.URLConnection;
import java.util.Hashtable;
import java.util.List;

/**
 * Interface for API versions
 */
public interface APIBase {
	byte[] downloadSync(ContentRequest cr);
	byte[] download(ContentRequest cr);
	void storeCookies(URLConnection con);
	void setWrongMobileOperators(List<Hashtable<String,String>> wrongMobileOperators);
}
