/*
 * Activity that links a larger app to Google Play in-app billing through GPIabHelper, and also
 * shares images, shows toasts and schedules an alarm. onCreate builds the helper and starts its
 * setup without waiting for it, so the billing methods dereference mGPHelper between onCreate and
 * onDestroy. doPurchase first consumes any owned copy of the item, then starts the purchase flow.
 * The result comes back through onActivityResult into the helper, which calls
 * mGPPurchaseFinishedListener. That listener consumes the purchase and reports it through
 * sendGPPurchaseMessage. Share results reach onActivityResult under SHARE_IMAGE and answer with
 * the callback name that doShareImageFacebook stored.
 */
package com.pelsaza.m4story;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.pelsaza.common.ActivityBase;
import com.pelsaza.gp.GPIabException;
import com.pelsaza.gp.GPIabHelper;
import com.pelsaza.gp.GPIabResult;
import com.pelsaza.gp.GPInventory;
import com.pelsaza.gp.GPPurchase;
import com.pelsaza.gp.GPSkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActivityBase {

	/**
	 * Set in onCreate and nulled in onDestroy; the null checks in onActivityResult and the setup
	 * listener rely on this.
	 */
	private GPIabHelper 				mGPHelper;
	
	/**
	 * Request codes that let onActivityResult tell results apart; GP_REQUEST is handed to
	 * launchPurchaseFlow so the helper can claim that result.
	 */
	private static final int   			GP_REQUEST = 10001;
	private static final int   			SHARE_IMAGE = 7777;
	private static final int   			NOT_INSTALLED = 7778;
	private AlarmManager mManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InitGooglePlayIAB();
		mManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("zemi_Android", "Destroying Google Play IAB helper.");
		if (mGPHelper != null) {
			mGPHelper.dispose();
			mGPHelper = null;
		}
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mGPHelper != null) {

			
			// Pass on the activity result to the helper for handling
			if (!mGPHelper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled, so handle it ourselves (here's where you'd
				// perform any handling of activity results not related to in-app
				// billing...
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d("zemi_Android", "onActivityResult handled by IABUtil.");
			}
			
			if( SHARE_IMAGE == requestCode )
			{
				Log.d("zemi_Android", "resultCode:" +resultCode);
				Log.d("zemi_Android", "intent:" +data);
								
				// An empty name means no callback was stored, so nothing is sent; the result
				// becomes "TRUE" only for RESULT_OK. These results are reported only while
				// mGPHelper is non-null, because this branch sits inside that check.
				if(!"".equals(mShareImageCallback))
					sendMessage("AccountManager",mShareImageCallback,((Activity.RESULT_OK == resultCode) ? "TRUE" : "FALSE"));
				
			}
			
			if( NOT_INSTALLED == requestCode )
			{
				Log.d("zemi_Android", "resultCode:" +resultCode);
				Log.d("zemi_Android", "intent:" +data);
								
			}
		}
	}

	// GoogleIab
	// (Create the Helper)
	private void InitGooglePlayIAB() {		
		Log.d("zemi_Android", "Creating Google Play IAB helper");
		mGPHelper = new GPIabHelper(this);
		
		// enable debug logging (for a production application, you should set
		// this to false).
		mGPHelper.enableDebugLogging(false);

		// start setup.
		Log.d("zemi_Android", "Starting Google Play IAB setup.");
		mGPHelper.startSetup(new GPIabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(GPIabResult result) {
				// have we been disposed of in the meantime?
				Log.d("zemi_Android", "Setup Google Play IAB finished.");
				// A failed setup is only logged; no later call checks whether setup succeeded.
				if (result.isSuccess() == false) {
					// oh noes, there was a problem.
					Log.d("zemi_Android", "Problem setting up Google Play IAB : " + result);

				} else if (mGPHelper != null) {
					Log.d("zemi_Android", "Google Play IAB setup successful.");
					
				}
			}

		});
	}
	
	/*
	 * 상품들의 가격을 조회해 BillingManager로 전달하는 함수
	 * @param String strSKUList : 가격을 알아내야 할 인앱결재 아이템 skuID 목록 (쉼표로 구분)
	 * */
	public void QueryItemPrices(String strSKUList)
	{
		Log.d("zemi_Android", "Google Play IAB start QueryItemPrices : " + strSKUList);
		try {

			String vResult = "";
			// Items are split on commas without trimming, so "a,b" queries "a" and "b", while "a,
			// b" queries " b".
			String[] vSKUList = strSKUList.split(",");
			List<String> vSKUs = new ArrayList<String>();
			for (int i = 0; i < vSKUList.length; i++) {
				vSKUs.add(vSKUList[i]);
			}

			// One inventory query covers every SKU; each price is then read from the returned
			// inventory.
			GPInventory vInventory = mGPHelper.queryInventory(true, vSKUs);
			for (int i = 0; i < vSKUList.length; i++) {
				GPSkuDetails vGPSku = vInventory.getSkuDetails(vSKUList[i]);
				// Builds "sku=price;" pairs, e.g. "a=$1;b=$2;" for two SKUs.
				vResult += vSKUList[i] + "=" + vGPSku.getPrice() + ";";
				Log.d("zemi_Android", "Google Play IAB Add Price Info : " + vSKUList[i] + "=" + vGPSku.getPrice());
			}
			
			Log.d("zemi_Android", "Google Play IAB QueryItemPrices Succeeded : " + strSKUList);
			// Reached only when the query succeeded; on GPIabException nothing is sent and the
			// failure is only logged.
			sendMessage("BillingManager", "PricesCallback", vResult);
		} catch (GPIabException ex) {
			Log.d("zemi_Android", "Google Play IAB QueryItemPrices failed : " + ex.getMessage());
			ex.printStackTrace();
		}
		Log.d("zemi_Android", "Google Play IAB end QueryItemPrices : " + strSKUList);
		
	}
	
	public void doPurchase(String item, String base64EncodePulicKey, String email)
	{
		// launch the purchase UI flow.
		// We will be notified of completion via mGPPurchaseFinishedListener
		mGPHelper.SetSignature(base64EncodePulicKey);		
		
		// Purchased된 제품중 미소비된 경우를 처리하기 위함입니다.
		Log.d("zemi_Android", "Google Play IAB start queryInventory : " + item);
		try {
			GPPurchase vResultPurchase;
			// A non-null purchase for the item means it is owned but not yet consumed, and a
			// consumable product must be consumed before Play lets it be bought again.
			GPInventory vInventory = mGPHelper.queryInventory(false, null);
			vResultPurchase = vInventory.getPurchase(item);
			
			if (vResultPurchase != null) {
				Log.d("zemi_Android", "Google Play IAB purchase found : " + vResultPurchase.getOriginalJson());
				Log.d("zemi_Android", "Start Google Play IAB consumption for purchase : " + item);
				int vResponse = mGPHelper.consumePurchase(vResultPurchase);

				if (vResponse != GPIabHelper.BILLING_RESPONSE_RESULT_OK) {
					GPIabResult vResultError = new GPIabResult(vResponse, "Google Play IAB consumption for purchase failed : " + item);
					Log.d("zemi_Android", "Google Play IAB consumption for purchase failed : " + item);
					// Reports the failure with no purchase JSON and returns, so no purchase flow
					// starts.
					sendGPPurchaseMessage(vResultError, null);
					return;
				} else {
					Log.d("zemi_Android", "End Google Play IAB consumption for purchase : " + item);
				}
			}

		} catch (GPIabException ex) {
			// A failed inventory query is only logged, and the purchase flow below still starts.
			Log.d("zemi_Android", "Google Play IAB queryInventory failed : " + ex.getMessage());
			ex.printStackTrace();
		}
		Log.d("zemi_Android", "Google Play IAB end queryInventory : " + item);
				
		// GP_REQUEST is a request code that you can  
		// use in onActivityResult method to identify this purchase
		mGPHelper.launchPurchaseFlow(this, item, "inapp",
				GP_REQUEST, mGPPurchaseFinishedListener, email);	
	}
	

	//-----------------------------------------------------------------
	//* callback*
	
	// (Receiving a result from the Purchased Dialog)
	GPIabHelper.OnIabPurchaseFinishedListener mGPPurchaseFinishedListener = new GPIabHelper.OnIabPurchaseFinishedListener() {
		// On failure the purchase may be null; sendGPPurchaseMessage handles that.
		public void onIabPurchaseFinished(GPIabResult result, GPPurchase purchase) {
			Log.d("zemi_Android", "Google Play IAB purchase finished : " + result + ", purchase : " + purchase);

			if (result.isSuccess()) {
				Log.d("zemi_Android", "Google Play IAB purchase successful.");
				// consume the purchase
				Log.d("zemi_Android", "Start Google Play IAB consumption : " + purchase);
				int vResponse = mGPHelper.consumePurchase(purchase);

				// A failed consumption is only logged; the caller still receives the successful
				// purchase result.
				if (vResponse != GPIabHelper.BILLING_RESPONSE_RESULT_OK) {
					Log.d("zemi_Android", "Google Play IAB consumption failed : " + purchase);
				}
				Log.d("zemi_Android", "End Google Play IAB consumption : " + purchase);
			}
			else
			{
				Log.d("zemi_Android", "Google Play IAB purchase failed.");
			}
			sendGPPurchaseMessage(result, purchase);
		}
	};

	/**
	 * Written by doShareImageFacebook after its share activity starts and read back in
	 * onActivityResult when the SHARE_IMAGE result arrives.
	 */
	private String mShareImageCallback = "";
	void sendGPPurchaseMessage(GPIabResult resultError, GPPurchase purchase) {
		Log.d("zemi_Android", "Send Google Play IAB purchase message : " + resultError + ", purchase : " + purchase);
		String vJsonString = null;
		try {
			JSONObject json;
			if (purchase != null) {
				// Starts from the purchase JSON so its fields are kept, then puts "response" and
				// "message" on top, which replaces any keys of the same name. Without a purchase
				// only those two keys are sent.
				json = new JSONObject(purchase.getOriginalJson());
			} else {
				json = new JSONObject();
			}
			json.put("response", resultError.getResponse());
			json.put("message", resultError.getMessage());
			vJsonString = json.toString();
		} catch (JSONException ex) {
			Log.d("zemi_Android", "Google Play IAB purchase sendGPPurchaseMessage failed : " + ex.getMessage());
			ex.printStackTrace();
		}
		// If JSON building failed, vJsonString is still null and null is passed on.
		sendMessage("BillingManager", "PurchaseCallback", vJsonString);
	}
	
	
	/**
	 * Started without a request code, so no result or callback comes back.
	 */
	public void doShareImage(String strURL, String strTitle, String strImage){
		
		Intent shareInent = new Intent(Intent.ACTION_SEND);
		shareInent.setType("image/*");
		shareInent.putExtra(Intent.EXTRA_SUBJECT, strTitle);
		shareInent.putExtra(Intent.EXTRA_TEXT, strURL);
		shareInent.putExtra(Intent.EXTRA_STREAM, Uri.parse( "file:///" + strImage));
		shareInent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(Intent.createChooser(shareInent, "Share image"));
		
	}
	
	@SuppressLint("DefaultLocale")
	public void doShareImageFacebook(String strURL, String strTitle, String strImage, String strCallback){    

		Intent shareInent = new Intent(Intent.ACTION_SEND);
		shareInent.setType("image/*");
		shareInent.putExtra(Intent.EXTRA_SUBJECT, strTitle);
		shareInent.putExtra(Intent.EXTRA_TEXT, strURL);
		shareInent.putExtra(Intent.EXTRA_STREAM, Uri.parse( "file:///" + strImage));
		shareInent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		
        // Lists every app that can handle the share; the first whose lowercased package name
        // matches the prefix is pinned with setPackage, so the chooser shows only that app.
        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareInent, 0);
        boolean is_facebook = false;
        for( ResolveInfo info : resInfos )
        {
            if(info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")){
            	shareInent.setPackage(info.activityInfo.packageName);  
                is_facebook = true;
                break;
            }
        }
 		String url = "http://game.example";
        if(is_facebook){
        	startActivityForResult(Intent.createChooser(shareInent, "Share image"),SHARE_IMAGE);
        }else{
            // When no matching app is installed, a web share page opens instead, under
            // NOT_INSTALLED, whose result is only logged.
            url = "https://www.facebook.com/sharer/sharer.php?u=" + url;

            Intent intentweb = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivityForResult(intentweb, NOT_INSTALLED);
        }
        // Stored after starting the activity; the result only arrives later, so it is already set
        // by then.
        mShareImageCallback = strCallback;          
    }

	public String mMessage="";
	/**
	 * Created when the activity is constructed, so it runs on the main thread; doShowToast can
	 * therefore be called from another thread.
	 */
	@SuppressLint("HandlerLeak") public Handler handler  = new Handler(){
		public void handleMessage(Message msg)
		{		
		   Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
		   mMessage = "";		   
		}
    };
	
	public void doShowToast(String strMessage)
	{
		// The text goes with the message, and a second call before it is handled replaces it, so
		// only the latest text is shown.
		mMessage = strMessage;
		handler.removeMessages(0);
		handler.obtainMessage(0, strMessage).sendToTarget();		
	}
	
	public void SetAlarm(String strMessage, long lTime){
		
		Log.d("zemi_Android", strMessage+"\n"+lTime);
		// commit writes synchronously, so "push_msg" is stored before the alarm is scheduled; a
		// later SetAlarm overwrites it.
		SharedPreferences pref =  PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("push_msg", strMessage);
        editor.commit();
		
		Intent intent = new Intent(MainActivity.this, AlarmBroadcastReceiver.class);
		
		// Request code 0 and an equal intent yield the same PendingIntent each time. A new set
		// therefore replaces the pending alarm, and CancelAlarm can find it.
		PendingIntent sender= PendingIntent.getBroadcast(MainActivity.this,0,intent,0);
		
		// lTime is a delay in milliseconds from now, so 60000 fires about one minute later and
		// wakes the device.
		mManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+lTime, sender);
		
	}
	
	public void CancelAlarm(){	
		
		Log.d("zemi_Android", "CancelAlarm()");
		// Rebuilt the same way as in SetAlarm so the PendingIntent matches; the stored "push_msg"
		// is left in place.
		Intent intent = new Intent(MainActivity.this, AlarmBroadcastReceiver.class);
		
		PendingIntent sender= PendingIntent.getBroadcast(MainActivity.this,0,intent,0);
		mManager.cancel(sender);

		
	}	

}
