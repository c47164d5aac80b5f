/*
 * Handles GCM callbacks. Registration results and errors go to GCMHandler, and each incoming
 * message becomes a notification after an optional one-second vibration. onMessage takes the title
 * from the message, then from the pushTitle preference, then from a fixed default. SetNotification
 * splits the text on "__SEP__"; a second part is downloaded as an image and shown in big-picture
 * style, otherwise big-text style is used. Notifications use ID 0 and open MainActivity.
 */
package com.pelsaza.m4story;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

public class GCMIntentService extends GCMBaseIntentService {

    private static final String LogTAG = "game_GCM";
    static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    
    public GCMIntentService()
    {
        super(GCM_SENDER_ID);   // 여기다 사용자의 Sender ID 를 넣어준다.
    }

    @Override
    protected void onError(Context context, String errorMsg) {
        // SERVICE_NOT_AVAILABLE is only logged, other non-null errors go to Unity through
        // GCMHandler.acceptError, and null is ignored.
        if (errorMsg != null) {
            if("SERVICE_NOT_AVAILABLE".equals(errorMsg)) {
                Log.d(LogTAG, "service_not_available error: " + errorMsg);
            } else {
                Log.i(LogTAG, "Received error: " + errorMsg);
                GCMHandler.acceptError(errorMsg);
            }
        }
    }

    public void SetNotification(Context context, String title, String msg)
    {
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // msg 를 처리하는 부분
        Bitmap Picture = null; 
        
        Log.d(LogTAG, "Title: " + title);
        Log.d(LogTAG, "msg: " + msg);
        
        int iType = 0;
        String strPattern = "__SEP__";
    	Pattern pattern = Pattern.compile(strPattern);
    	// Example: "Hi__SEP__X" gives ["Hi","X"], so msg becomes "Hi", iType becomes 1 and an
    	// image is fetched from "X"; text without the separator gives one element and keeps iType
    	// 0. Parts after the second are ignored.
    	String[] result = pattern.split(msg);
    	
        if(result.length > 0)
        {
        	msg = result[0];
        	if(result.length > 1)
        	{
        		iType = 1;
        		// The download runs on the calling thread and yields null on failure, so the
        		// big-picture style may hold no image.
        		Picture = getBitmapFromURL(result[1]);
        		
                Log.d(LogTAG, "msg: " + msg);
                Log.d(LogTAG, "url: " + result[1]);
        	}
        }
        
		Intent notificationIntent = new Intent(context, MainActivity.class);
    	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
    	
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context);
		
		NotificationCompat.BigTextStyle bigTxtstyle = new NotificationCompat.BigTextStyle();
		bigTxtstyle.bigText(msg);
		bigTxtstyle.setBigContentTitle(title);
		
		// 확장 Custom
		NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle(mBuilder);
		bigPicStyle.setBigContentTitle(title);
		bigPicStyle.setSummaryText(msg);
		bigPicStyle.bigPicture(Picture);
		
		

		mBuilder.setAutoCancel(true);
		mBuilder.setSmallIcon(R.drawable.app_icon);
          
		Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.zemi_stat_notify_bow);
		mBuilder.setLargeIcon(bm);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(msg);
		mBuilder.setTicker(msg);
		// iType is 1 whenever a second part existed, even if its download failed.
		if(iType != 0)
		{
			mBuilder.setStyle(bigPicStyle);
		}
		else
		{
			mBuilder.setStyle(bigTxtstyle);
		}
		
		mBuilder.setContentIntent(pendingIntent);
   
		Notification notification = mBuilder.build();
	        
		// Fixed ID 0, so each new message replaces the previous notification.
		int SERVER_DATA_RECEIVED = 0;
		notificationManager.notify(SERVER_DATA_RECEIVED, notification);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("msg");
        Log.d(LogTAG, "GCM Message!");
        
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        
        // Title fallback: the "title" extra, then the pushTitle preference, then "[4Story M]". The
        // message text has no fallback.
        if(title == null)
        {
        	title = preferences.getString("pushTitle", null);
        	if(title == null)
        	{
        		title = "[4Story M]";
        	}
        }
        
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int modeRinger = audioManager.getRingerMode();
        boolean bVibrate = false;
        
        // Same rule as the alarm receiver: vibrate in vibrate or normal mode, not in silent mode.
        switch (modeRinger) {
        case AudioManager.RINGER_MODE_SILENT:
            bVibrate = false;
            break;
        case AudioManager.RINGER_MODE_VIBRATE:
        	bVibrate = true;
            break;
        case AudioManager.RINGER_MODE_NORMAL:
        	bVibrate = true;
            break;
        }
        if(bVibrate)
        {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(1000);	
        }
        
        SetNotification(context, title, message);
    }
    
    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.d(LogTAG, "Sending to Unity registration ID...");
        // The ID reaches Unity through the object and method names stored by requestPushService.
        GCMHandler.acceptDeviceToken(registrationId);
    }
    
    /**
     * Method called on device unregistered
     * */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
    	Log.d(LogTAG, "Unregistered Message : " + registrationId);
    }

    /**
     * Called from SetNotification. Returns null on any IOException, including a malformed URL, and
     * always disconnects in finally.
     */
    public Bitmap getBitmapFromURL(String src) {
        HttpURLConnection connection = null;
    	try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            return bitmap;

        } catch (IOException e) {
            e.printStackTrace();
			return null;
        }finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
    }
}
