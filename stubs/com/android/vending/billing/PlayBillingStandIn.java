/*
 * Imitates Google Play's in-app billing v3 service in process, with its own RSA key and in-memory
 * purchases.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play's billing service, which is not to be had here. It lists the products
 * that its caller adds with their prices, keeps owned purchases until they are consumed, and signs
 * purchase data with its own RSA key, whose public half publicKey gives in base64. Its buy screen
 * (answerBuy) answers unpaid, the user cancelled, unless a test's own call to setPaid says paid.
 */
public class PlayBillingStandIn extends IInAppBillingService.Stub {
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	private final Context context;
	private final KeyPair keys;
	private final Map<String, String> prices = new LinkedHashMap<String, String>();
	private final Map<String, JSONObject> ownedByToken = new LinkedHashMap<String, JSONObject>();
	private boolean paid;
	private Intent pendingBuy;

	public PlayBillingStandIn(Context context) {
		this.context = context;
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			keys = generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public void addSku(String sku, String price) {
		prices.put(sku, price);
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	public String publicKey() {
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only "inapp" gives OK; Google Play also answers OK for "subs" where subscriptions are
		// supported.
		return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (prices.containsKey(sku))
				details.add(json("productId", sku, "type", type, "price", prices.get(sku)).toString());
		}
		Bundle answer = response(OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (JSONObject purchase : ownedByToken.values()) {
			if (packageName.equals(purchase.optString("packageName"))) {
				skus.add(purchase.optString("productId"));
				data.add(purchase.toString());
				signatures.add(sign(purchase.toString()));
			}
		}
		Bundle answer = response(OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!prices.containsKey(sku))
			return response(ITEM_UNAVAILABLE);
		for (JSONObject purchase : ownedByToken.values()) {
			if (packageName.equals(purchase.optString("packageName")) && sku.equals(purchase.optString("productId")))
				return response(ITEM_ALREADY_OWNED);
		}
		pendingBuy = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("packageName", packageName).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		Bundle answer = response(OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, pendingBuy, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	/**
	 * The buy screen's answer to the waiting buy intent, or null when none waits: unpaid, the
	 * response USER_CANCELED; paid, the new owned purchase's data and signature with response OK.
	 */
	public Intent answerBuy() {
		Intent buy = pendingBuy;
		pendingBuy = null;
		if (buy == null)
			return null;
		if (!paid)
			return new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
		String token = UUID.randomUUID().toString();
		JSONObject purchase = json("orderId", "GPA." + token, "packageName", buy.getStringExtra("packageName"),
				"productId", buy.getStringExtra("sku"), "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
				"developerPayload", buy.getStringExtra("developerPayload"), "purchaseToken", token);
		ownedByToken.put(token, purchase);
		return new Intent().putExtra("RESPONSE_CODE", OK)
				.putExtra("INAPP_PURCHASE_DATA", purchase.toString())
				.putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		// Ignores packageName, consuming any token it holds.
		return ownedByToken.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}

	private static JSONObject json(Object... keysAndValues) {
		JSONObject object = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2)
				object.put((String) keysAndValues[i], keysAndValues[i + 1]);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return object;
	}

	private String sign(String data) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(keys.getPrivate());
			signature.update(data.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
