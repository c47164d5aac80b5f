/*
 * Binds Google Play's in-app billing service and runs blocking calls on it for setup, inventory,
 * consuming and buying. startSetup must come first: mService is set only in onServiceConnected,
 * and every call routes through service(), which throws RemoteException while it is null, so calls
 * before connection or after dispose report IABHELPER_REMOTE_EXCEPTION. A purchase is split in
 * two. launchPurchaseFlow stores the request code and listener. handleActivityResult later matches
 * that code, verifies the returned data against the key from SetSignature, and reports to the
 * stored listener. Without a key, every completed purchase is reported as a verification failure.
 */
package com.pelsaza.gp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API version 3): binds it, checks in-app support,
 * queries products and owned purchases, consumes, and launches the buy flow, whose result comes
 * back through handleActivityResult and is checked against the key given to SetSignature.
 */
public class GPIabHelper {
	/**
	 * Codes 0, 1 and 3 are billing service codes. The negative ones are the helper's own, for
	 * local failures: a RemoteException (also raised when unbound), an unreadable reply, a
	 * signature mismatch, or a buy screen that could not be started.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	/**
	 * Sent as the API version on every service call. ITEM_TYPE_INAPP limits the setup check and
	 * inventory to one-time products, while launchPurchaseFlow takes its item type from the
	 * caller.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String TAG = "GPIabHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(GPIabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(GPIabResult result, GPPurchase info);
	}

	Context mContext;
	/**
	 * Null until onServiceConnected and again after a disconnect or dispose.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	boolean mDebugLog;
	String mSignatureBase64;
	/**
	 * Stays -1 until a purchase flow starts, and is not reset once a result is handled.
	 */
	int mRequestCode = -1;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public GPIabHelper(Context ctx) {
		mContext = ctx;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** The base64 public key that purchase data must be signed with. */
	public void SetSignature(String base64PublicKey) {
		mSignatureBase64 = base64PublicKey;
	}

	/** Binds the billing service; the listener hears whether in-app billing is supported. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// From here service() throws, so later calls report IABHELPER_REMOTE_EXCEPTION
				// until the service connects again.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// The setup result arrives asynchronously, from this callback, and only once
					// the bind has actually connected.
					response = service().isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Only code 0 counts as setup success. For example, a 3 from isBillingSupported
				// gives the "Error checking" message with response 3.
				listener.onIabSetupFinished(new GPIabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Setup successful." : "Error checking for billing v3 support."));
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the intent explicit and restricts it to the Play Store's
		// billing service; recent Android versions refuse to bind a service from an implicit
		// intent.
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Clearing the connection stops dispose from unbinding a service that was never bound.
			// Here the listener is called synchronously, before startSetup returns.
			mServiceConn = null;
			listener.onIabSetupFinished(new GPIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public void dispose() {
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		// Dropping the listener means a buy result arriving after dispose is still claimed by
		// handleActivityResult, but nobody is told of it.
		mPurchaseListener = null;
	}

	/** Reads the owned purchases and, if querySkuDetails, the details of moreSkus. */
	public GPInventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws GPIabException {
		GPInventory inventory = new GPInventory();
		try {
			// Passes a null continuation token and reads none back, so only the first batch of
			// owned purchases the service returns is read.
			Bundle owned = service().getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
			// Throws with the service's own code before the purchase list is read.
			checkResponse(owned, "Error refreshing inventory (querying owned items).");
			for (String data : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
				GPPurchase purchase = new GPPurchase(data);
				// Owned purchases are keyed by productId, so a second entry with the same SKU
				// replaces the first. Unlike handleActivityResult, this step checks no signature.
				inventory.mPurchaseMap.put(purchase.getSku(), purchase);
			}
			if (querySkuDetails) {
				Bundle query = new Bundle();
				// Copies moreSkus; a null list here throws NullPointerException from the ArrayList
				// constructor.
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
				Bundle details = service().getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
				checkResponse(details, "Error refreshing inventory (querying prices of items).");
				for (String json : details.getStringArrayList("DETAILS_LIST")) {
					GPSkuDetails sku = new GPSkuDetails(json);
					// The map is a HashMap, so the order the service listed the details in is not
					// kept.
					inventory.mSkuMap.put(sku.getSku(), sku);
				}
			}
		} catch (RemoteException e) {
			// Both kinds of failure become a GPIabException with a negative helper code, and the
			// original exception is kept as the cause.
			throw new GPIabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
		} catch (JSONException e) {
			throw new GPIabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
		}
		return inventory;
	}

	/** Returns the service's response code, 0 when the purchase was consumed. */
	public int consumePurchase(GPPurchase purchase) {
		try {
			// Returns the service's code unchanged (0 means consumed), or -1001 when the call
			// fails or no service is bound.
			return service().consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
		} catch (RemoteException e) {
			return IABHELPER_REMOTE_EXCEPTION;
		}
	}

	/** Starts the buy screen for a result with requestCode; a failure to start goes to the listener. */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		GPIabResult failure;
		try {
			// extraData travels with the purchase and comes back in its JSON as developerPayload,
			// as BillingTest checks.
			Bundle buy = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
			// Bundle.getInt returns 0 for a missing key, so a reply without RESPONSE_CODE counts
			// as OK.
			int response = buy.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
				mRequestCode = requestCode;
				// Stored before the screen starts so handleActivityResult can match the code; a
				// new flow replaces any earlier listener.
				mPurchaseListener = listener;
				logDebug("Launching buy intent for " + sku + ", request code " + requestCode);
				// The result goes to the activity's onActivityResult, which must forward it to
				// handleActivityResult.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			// A non-OK code from getBuyIntent is passed through as is; for example, 1 stays 1.
			failure = new GPIabResult(response, "Unable to buy item " + sku);
		} catch (RemoteException e) {
			failure = new GPIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
		} catch (IntentSender.SendIntentException e) {
			failure = new GPIabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		}
		// All failures reach the listener here, synchronously and with a null purchase.
		listener.onIabPurchaseFinished(failure, null);
	}

	/**
	 * Takes the buy screen's result for the request code of the last purchase flow, and returns
	 * false for any other request code. Purchase data is a success only when signed with the key.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode)
			return false;
		GPIabResult result;
		GPPurchase purchase = null;
		// Null data is a bad response (-1002); a missing RESPONSE_CODE extra defaults to OK.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			// A cancelled screen with code 0 is reported as 1 (user cancelled). A non-zero code
			// keeps its own value even with RESULT_OK.
			result = new GPIabResult(response != BILLING_RESPONSE_RESULT_OK ? response : BILLING_RESPONSE_RESULT_USER_CANCELED,
					"Purchase not completed.");
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			// verify fails when the key, the data or the signature is missing, so any of these
			// gives -1003.
			if (!verify(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
				result = new GPIabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					// The JSON is parsed only after its signature has passed.
					purchase = new GPPurchase(purchaseData);
					result = new GPIabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new GPIabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		logDebug("Purchase finished: " + result);
		if (mPurchaseListener != null)
			mPurchaseListener.onIabPurchaseFinished(result, purchase);
		// True means the result was taken, even when no listener is left to hear it.
		return true;
	}

	/**
	 * Decodes the X.509 key from base64 on each call and checks a SHA1withRSA signature over the
	 * UTF-8 bytes of the exact purchase string. Any exception (bad base64, bad key) is logged and
	 * counts as a mismatch.
	 */
	boolean verify(String purchaseData, String signature) {
		if (mSignatureBase64 == null || purchaseData == null || signature == null)
			return false;
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(purchaseData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w(TAG, "Signature check failed: " + e);
			return false;
		}
	}

	/**
	 * Turns a missing connection into RemoteException, so each caller's existing catch maps it to
	 * IABHELPER_REMOTE_EXCEPTION.
	 */
	IInAppBillingService service() throws RemoteException {
		if (mService == null)
			throw new RemoteException("Billing service not connected.");
		return mService;
	}

	static void checkResponse(Bundle answer, String message) throws GPIabException {
		// A bundle without RESPONSE_CODE reads as 0 and passes.
		int response = answer.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK)
			throw new GPIabException(response, message);
	}

	void logDebug(String message) {
		if (mDebugLog)
			Log.d(TAG, message);
	}
}
