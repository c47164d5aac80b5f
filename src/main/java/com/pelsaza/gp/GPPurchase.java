/*
 * Parses a purchase JSON string into its productId and purchaseToken and keeps the exact string.
 * optString turns a missing field into an empty string, while unparsable text throws
 * JSONException.
 */
package com.pelsaza.gp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned purchase, kept as the billing service's purchase JSON.
 */
public class GPPurchase {
	String mSku;
	String mToken;
	String mOriginalJson;

	public GPPurchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
	}

	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
}
