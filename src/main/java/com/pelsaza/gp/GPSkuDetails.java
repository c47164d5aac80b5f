package com.pelsaza.gp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the billing service lists it in its details JSON.
 */
public class GPSkuDetails {
	String mSku;
	String mPrice;

	public GPSkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getSku() { return mSku; }
	public String getPrice() { return mPrice; }
}
