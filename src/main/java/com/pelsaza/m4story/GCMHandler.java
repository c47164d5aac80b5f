/*
 * Bridges GCM registration to Unity. requestPushService stores the Unity object and the success
 * and error method names. It then either reports an existing registration ID at once or starts
 * registration. The GCM service later calls acceptDeviceToken or acceptError, which reuse those
 * stored names, so requestPushService must run first.
 */
package com.pelsaza.m4story;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

public class GCMHandler {

    private static final String LogTAG = "game_GCM";
	/**
	 * Empty until requestPushService sets it; callbacks before then target an empty object name.
	 */
	private static String unityObjectName = "";
	private static String unitySucceedHandler= "";
	private static String unityErrorHandler= "";
	private static String strRegId = null;
	
	public static void requestPushService(
			Activity currentActivity,
			String objectName,
			String succeedHandler,
			String errorHandler) {
		unityObjectName = objectName;
		unitySucceedHandler = succeedHandler;
		unityErrorHandler = errorHandler;
	
		Log.d(LogTAG, currentActivity.getLocalClassName() +
				" / " + objectName + 
				" / " + succeedHandler + 
				" / " + errorHandler);
		// Any exception from the device check, the manifest check or registration is reported to
		// the error handler with an empty string.
		try{
			
	    	Context savedContext = currentActivity.getApplicationContext();
			GCMRegistrar.checkDevice(savedContext);
			Log.d(LogTAG, "Device checking complete.");
			GCMRegistrar.checkManifest(savedContext);
			Log.d(LogTAG, "Manifest checking complete.");
			
			strRegId = GCMRegistrar.getRegistrationId(currentActivity.getApplicationContext());
			// Null or empty means no stored ID, so registration starts; the ID comes back later
			// through acceptDeviceToken.
			if(strRegId == null || strRegId.equals("")) {
				String senderId = "YOUR_GCM_SENDER_ID";
				GCMRegistrar.register(currentActivity.getApplicationContext(), senderId);
				Log.d(LogTAG, "Sender Id Regist");
			} else {
				Log.d(LogTAG, "Registered Sender Id " + strRegId);
		        UnityPlayer.UnitySendMessage(unityObjectName, unitySucceedHandler, strRegId);
			}
		}catch(Exception e){
			Log.d(LogTAG, "Registered Exception.");
			UnityPlayer.UnitySendMessage(unityObjectName, unityErrorHandler, "");
		}
	}

	public static void acceptDeviceToken(String registrationId) {
        Log.d(LogTAG, "registration key accepted");

        UnityPlayer.UnitySendMessage(unityObjectName, unitySucceedHandler, registrationId);
	}

	public static void acceptError(String errorMsg){
        Log.d(LogTAG, "error accepted");

        UnityPlayer.UnitySendMessage(unityObjectName, unityErrorHandler, errorMsg);
	}
}
