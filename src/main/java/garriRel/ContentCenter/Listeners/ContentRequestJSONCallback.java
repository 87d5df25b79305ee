package garriRel.ContentCenter.Listeners;

import garriRel.ContentCenter.ContentRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The interface to react when a Json Was succefully downloaded
 * 
 */
public interface ContentRequestJSONCallback extends ContentRequestCallback{
    
	void onDownloadFinished(JSONObject json,ContentRequest request);

	void onDownloadFinished(JSONArray json,ContentRequest request);

	void onDownloadFinishedButFailedParsing(String content, ContentRequest request);

	void onDownloadFinished(JSONWrapper json,ContentRequest request);
	
	/**
	 * Usefull to not create a double callback on the JSONParsing
	 * json can be an object or an array
	 */
	public class JSONWrapper{
		Object obj;
		boolean hadProblems = false;
		
		/**
		 * Parses as a JSON object first, then as an array; if both fail, obj stays null and
		 * allOk() returns false.
		 */
		public JSONWrapper(String json){
			try {
				obj = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
				try {
					obj = new JSONArray(json);
				} catch (JSONException e1) {
					e1.printStackTrace();
					hadProblems = true;
				}
			}
		}

		/**
		 * Lets callers pick getObject() or getArray(); check allOk() first, since obj is null
		 * after a failed parse.
		 */
		public Class getObjectClass() {
			return obj.getClass();
		}

		/**
		 * Throws ClassCastException when the text parsed as an array.
		 */
		public JSONObject getObject() {
			return (JSONObject) obj;
		}

		public JSONArray getArray() {
			return (JSONArray) obj;
		}

		public Object getWrappedObject() {
			return obj;
		}

		public boolean allOk() {
			return !hadProblems;
		}
		
	}
}
