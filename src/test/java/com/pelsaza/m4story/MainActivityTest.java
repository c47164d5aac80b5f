/*
 * Robolectric tests of MainActivity, each on a new Phone. They check the calls Unity makes (web
 * view, app check, sharing, toasts, alarms) and the activity's answers to phone events. Effects
 * are read from the messages sent to Unity and from the shadows of the web view, activity, toasts,
 * alarms, notifications and vibrator.
 */
package com.pelsaza.m4story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * JUnit makes a new instance per test method, so each test gets its own Phone.
	 */
	private final Phone phone = new Phone();
	private final MainActivity activity = phone.activity;

	@Test
	public void launchSetsUpHiddenWebViewAndBilling() {
		assertEquals(View.GONE, phone.webView().getVisibility());
		assertNull(shadowOf(phone.webView()).getLastLoadedUrl());
		// Setup succeeding at launch means the billing service bound and reported in-app support.
		assertTrue(Phone.logged("Google Play IAB setup successful."));
	}

	@Test
	public void onlyRingingReachesUnity() {
		TelephonyManager telephony = phone.app.getSystemService(TelephonyManager.class);
		// Off-hook and idle send nothing to Unity; only ringing does.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(Collections.emptyList(), phone.messages());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(Arrays.asList("AccountManager.onTelephoneState ring"), phone.messages());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// A second MainActivity runs its whole lifecycle to destroy. The ring that follows must
		// still produce the single message expected below.
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(Arrays.asList("AccountManager.onTelephoneState ring"), phone.messages());
	}

	@Test
	public void webViewLoadsOnceShowsAndPassesPageMessages() throws Exception {
		ShadowWebView web = shadowOf(phone.webView());
		activity.updateWebView("http://127.0.0.1/a", false, true, 1, 2, 3, 4);
		// A second call with a different URL but the same flags loads nothing; the page from the
		// first call stays.
		activity.updateWebView("http://127.0.0.1/b", false, true, 1, 2, 3, 4);
		assertEquals("http://127.0.0.1/a", web.getLastLoadedUrl());
		assertEquals(View.VISIBLE, phone.webView().getVisibility());
		FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams) phone.webView().getLayoutParams();
		// The four numbers become the left, top, right and bottom margins in that order.
		assertEquals(Arrays.asList(1, 2, 3, 4), Arrays.asList(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin));
		// Flipping both flags loads the new URL and hides the view.
		activity.updateWebView("http://127.0.0.1/b", true, false, 1, 2, 3, 4);
		assertEquals("http://127.0.0.1/b", web.getLastLoadedUrl());
		assertEquals(View.GONE, phone.webView().getVisibility());

		// Set to white first so the switch to transparent can be seen.
		phone.webView().setBackgroundColor(Color.WHITE);
		activity.makeTransparentWebViewBackground();
		assertEquals(Color.TRANSPARENT, web.getBackgroundColor());

		// Empty gives null. A page message is returned once, then the queue is empty again.
		assertNull(activity.pollWebViewMessage());
		phone.pageSays("score=42");
		assertEquals("score=42", activity.pollWebViewMessage());
		assertNull(activity.pollWebViewMessage());
	}

	@Test
	public void cheatToolProcessIsReported() {
		ActivityManager manager = phone.app.getSystemService(ActivityManager.class);
		shadowOf(manager).setProcesses(Arrays.asList(new ActivityManager.RunningAppProcessInfo("com.example.notes", 1, null)));
		// With only an ordinary process running, the check sends nothing.
		activity.requestCheckApp();
		assertEquals(Collections.emptyList(), phone.messages());
		shadowOf(manager).setProcesses(Arrays.asList(new ActivityManager.RunningAppProcessInfo("com.example.notes", 1, null),
				new ActivityManager.RunningAppProcessInfo("x.gamekiller:remote", 2, null)));
		activity.requestCheckApp();
		// Adding a process named "x.gamekiller:remote" makes the check report YES.
		assertEquals(Arrays.asList("NIAPUnityPlugin.onCheckApp YES"), phone.messages());
	}

	@Test
	public void shareImageOpensChooser() {
		activity.doShareImage("http://game.example", "Score", "/sdcard/a.png");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals("Score", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://game.example", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.parse("file:////sdcard/a.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void facebookShareReportsResultOnlyWithTheApp() {
		ShadowActivity shadow = shadowOf(activity);
		activity.doShareImageFacebook("http://game.example", "Score", "/sdcard/a.png", "OnShared");
		ShadowActivity.IntentForResult browser = shadow.getNextStartedActivityForResult();
		// Without the Facebook app, the sharer page opens with the game URL, and its result tells
		// Unity nothing.
		assertEquals("https://www.facebook.com/sharer/sharer.php?u=http://game.example", browser.intent.getDataString());
		shadow.callOnActivityResult(browser.requestCode, Activity.RESULT_OK, null);
		assertEquals(Collections.emptyList(), phone.messages());

		phone.installFacebook();
		activity.doShareImageFacebook("http://game.example", "Score", "/sdcard/a.png", "OnShared");
		ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
		// Once the app is installed, the chooser targets com.facebook.katana.
		assertEquals("com.facebook.katana", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
		shadow.callOnActivityResult(chooser.requestCode, Activity.RESULT_OK, null);
		shadow.callOnActivityResult(chooser.requestCode, Activity.RESULT_CANCELED, null);
		// Each result reaches Unity under the callback name that was passed in: RESULT_OK as TRUE,
		// RESULT_CANCELED as FALSE.
		assertEquals(Arrays.asList("AccountManager.OnShared TRUE", "AccountManager.OnShared FALSE"), phone.messages());
	}

	@Test
	public void toastShowsLatestText() {
		activity.doShowToast("first");
		activity.doShowToast("second");
		// Toasts show through the main looper, so it is idled before reading.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("second", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alarmFiresNotificationAndCanBeCancelled() {
		ShadowAlarmManager alarms = shadowOf(phone.app.getSystemService(AlarmManager.class));
		// Taken before SetAlarm so the trigger time can be bounded on both sides by 60000 ms.
		long before = System.currentTimeMillis();
		activity.SetAlarm("Energy full", 60000);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
		alarms.fireAlarm(alarm);
		// Idling lets the fired alarm's broadcast post notification 0 and start vibrating.
		shadowOf(Looper.getMainLooper()).idle();
		Notification posted = shadowOf(phone.app.getSystemService(NotificationManager.class)).getNotification(0);
		assertNotNull(posted.extras.getString(Notification.EXTRA_TITLE)); // the default
		assertEquals("Energy full", posted.extras.getString(Notification.EXTRA_TEXT));
		assertTrue(shadowOf(phone.app.getSystemService(Vibrator.class)).isVibrating());

		phone.app.getSystemService(Vibrator.class).cancel();
		// With the ringer silent, calling the receiver directly must not vibrate.
		phone.app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		new AlarmBroadcastReceiver().onReceive(phone.app, new Intent());
		assertFalse(shadowOf(phone.app.getSystemService(Vibrator.class)).isVibrating());

		activity.SetAlarm("Come back", 1000);
		activity.CancelAlarm();
		// CancelAlarm removes the pending alarm, leaving none scheduled.
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
