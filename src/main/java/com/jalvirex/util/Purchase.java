/*
 * Parses the store's purchase JSON once, in the constructor, into fixed fields and keeps the raw
 * text for toString. A malformed string throws JSONException. A missing key does not throw:
 * optString gives an empty string, never null, so each field is always non-null.
 */
package com.jalvirex.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the store's signed purchase data (JSON) describes it.
 */
public class Purchase {
	final String orderId;
	final String sku;
	final String developerPayload;
	final String token;
	final String originalJson;

	public Purchase(String originalJson) throws JSONException {
		JSONObject o = new JSONObject(originalJson);
		this.orderId = o.optString("orderId");
		this.sku = o.optString("productId");
		this.developerPayload = o.optString("developerPayload");
		this.token = o.optString("purchaseToken");
		this.originalJson = originalJson;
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

	@Override
	public String toString() {
		return "Purchase: " + originalJson;
	}
}
