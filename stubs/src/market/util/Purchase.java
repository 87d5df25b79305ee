package market.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in (stubs/) for the in-app billing helper's purchase: read from the store's purchase JSON
 * (orderId, productId, developerPayload), which it keeps as the original JSON.
 */
public class Purchase {
	private final String originalJson;
	private final String orderId;
	private final String sku;
	private final String developerPayload;

	/**
	 * Takes only the JSON; the helper's Purchase also takes item type and signature.
	 */
	public Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		originalJson = jsonPurchaseInfo;
		orderId = o.optString("orderId");
		sku = o.optString("productId");
		developerPayload = o.optString("developerPayload");
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + originalJson;
	}
}
