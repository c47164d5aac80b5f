/*
 * On each broadcast, vibrates for one second unless the ringer is silent, then posts a
 * notification titled "[4Story M]" with text from the push_msg preference. SetNotification builds
 * a big-text notification that reopens MainActivity when tapped, under ID 0, so each new one
 * replaces the previous one. getBitmapFromURL downloads an image over HTTP and decodes it.
 */
package com.pelsaza.m4story;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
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

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

    private static final String LogTAG = "game_GCM";
    
	@Override
	public void onReceive(Context context, Intent intent) {
		String gcmTitle = "[4Story M]";

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Null when push_msg was never stored; that null is passed on as the notification text.
		String gcmMessage = preferences.getString("push_msg", null);
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		boolean bVibrate = false;
		
		// A ringer mode outside these three cases leaves bVibrate false.
		switch (audioManager.getRingerMode()) {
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
		
		if (bVibrate) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(1000);
		}
		
		SetNotification(context, gcmTitle, gcmMessage);		
	}
	
    public void SetNotification(Context context, String title, String msg)
    {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService( ns );
        
        Log.d(LogTAG, "Title: " + title);
        Log.d(LogTAG, "msg: " + msg);
        
		Intent notificationIntent = new Intent(context, MainActivity.class);
    	// SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front instead of
    	// stacking a new one.
    	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
    	
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context);
		
		NotificationCompat.BigTextStyle bigTxtstyle = new NotificationCompat.BigTextStyle();
		bigTxtstyle.bigText(msg);
		bigTxtstyle.setBigContentTitle(title);

		// Auto-cancel removes the notification once it is tapped.
		mBuilder.setAutoCancel(true);
		mBuilder.setSmallIcon(R.drawable.app_icon);
        
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.zemi_stat_notify_bow);
		mBuilder.setLargeIcon(bm);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(msg);
		mBuilder.setTicker(msg);
		
		mBuilder.setStyle(bigTxtstyle);
		mBuilder.setContentIntent(pendingIntent);
		Notification notification = mBuilder.build();

		// Fixed ID 0: any later notify with ID 0 replaces this notification.
		int SERVER_DATA_RECEIVED = 0;
		notificationManager.notify(SERVER_DATA_RECEIVED, notification);
    }
    
    /**
     * Returns null on any IOException, including a malformed URL, and the finally block
     * disconnects on both the success and failure paths.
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
