/*
 * Reads the device's line-1 phone number through TelephonyManager, obtained from the application
 * context.
 */
package com.pelsaza.common;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

public class Setting {
     
    private static String getPhoneNumber(Activity currentActivity) {
        TelephonyManager mTelephonyMgr; 
         mTelephonyMgr = (TelephonyManager) 
        		 currentActivity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE); 
        return mTelephonyMgr.getLine1Number();
    }  

}
