/*
 * Tests push registration and push notifications end to end. Each step calls a production entry
 * point (GCMHandler, ActivityBase or the GCM server), runs phone.settle so the started
 * GCMIntentService runs, and then checks the Unity messages or notification id 0.
 */
package com.pelsaza.m4story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gcm.GCMServer;
import com.pelsaza.common.ActivityBase;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * JUnit makes a new instance per test method, so each test gets its own device and read
	 * counter.
	 */
	private final Phone phone = new Phone();

	private void requestPushService() throws Exception {
		// The object and callback names; results arrive as "Push.OnOk <id>" or "Push.OnFail
		// <error>".
		GCMHandler.requestPushService(phone.activity, "Push", "OnOk", "OnFail");
		phone.settle();
	}

	@Test
	public void requestPushServiceRegistersOnceThenAnswersAtOnce() throws Exception {
		requestPushService();
		String regId = GCMRegistrar.getRegistrationId(phone.app);
		// An empty string would mean no id was stored.
		assertFalse(regId.isEmpty());
		assertEquals(Arrays.asList("Push.OnOk " + regId), phone.messages());
		// A second request must report the same stored id again.
		requestPushService();
		assertEquals(Arrays.asList("Push.OnOk " + regId), phone.messages());

		// Without GSF the device check fails, so OnFail comes with empty text.
		shadowOf(phone.app.getPackageManager()).removePackage(Phone.GSF_PACKAGE);
		requestPushService();
		assertEquals(Arrays.asList("Push.OnFail "), phone.messages());
	}

	@Test
	public void gcmRegistrarRegistersWithSendIdAndErrorsReachTheErrorHandler() throws Exception {
		requestPushService();
		phone.messages();
		// Clears the stored id so the next gcmRegistrar call registers again.
		phone.app.getSharedPreferences("com.google.android.gcm", 0).edit().clear().commit();
		ActivityBase.gameObjectName = "Game";
		// A null sender makes the server answer INVALID_SENDER, which reaches the Push.OnFail
		// callback set by requestPushService.
		ActivityBase.sendID = null;
		ActivityBase.gcmRegistrar(phone.activity);
		phone.settle();
		assertEquals(Arrays.asList("Push.OnFail INVALID_SENDER"), phone.messages());

		// An error delivered straight to the service is expected to send nothing to Unity.
		phone.app.startService(new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.setClass(phone.app, GCMIntentService.class).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		phone.settle();
		assertEquals(Collections.emptyList(), phone.messages());

		// A valid sender yields an id derived from the package and sender.
		ActivityBase.sendID = "1234";
		ActivityBase.gcmRegistrar(phone.activity);
		phone.settle();
		String regId = GCMRegistrar.getRegistrationId(phone.app);
		assertEquals(Arrays.asList("Push.OnOk " + regId), phone.messages());
		// With an id stored, gcmRegistrar reports to "Game" at once, without settle.
		ActivityBase.gcmRegistrar(phone.activity);
		assertEquals(Arrays.asList("Game.OnRegistered " + regId), phone.messages());
	}

	private Notification push(String title, String msg) throws Exception {
		// send returns false for an id the server never issued, so a registration must come first.
		assertTrue(GCMServer.send(phone.app, GCMRegistrar.getRegistrationId(phone.app), title, msg));
		phone.settle();
		// Every push is expected under notification id 0, so this reads the latest one.
		return shadowOf(phone.app.getSystemService(NotificationManager.class)).getNotification(0);
	}

	@Test
	public void pushMessagePostsNotificationZero() throws Exception {
		requestPushService();
		Notification titled = push("News", "Hello");
		assertEquals("News", titled.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hello", titled.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(Notification.BigTextStyle.class.getName(), titled.extras.getString(Notification.EXTRA_TEMPLATE));
		assertEquals(1000, shadowOf(phone.app.getSystemService(Vibrator.class)).getMilliseconds());

		// A null title still gets some non-null default.
		assertNotNull(push(null, "Hi").extras.getString(Notification.EXTRA_TITLE)); // the default
		PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putString("pushTitle", "Saved").commit();
		assertEquals("Saved", push(null, "Hi").extras.getString(Notification.EXTRA_TITLE));

		HttpServer images = Phone.serveImage(0);
		try {
			// The text before __SEP__ becomes the message, and the URL after it the downloaded big
			// picture.
			Notification picture = push("News", "Look__SEP__http://127.0.0.1:" + images.getAddress().getPort() + "/a.png");
			assertEquals("Look", picture.extras.getString(Notification.EXTRA_TEXT));
			assertEquals(Notification.BigPictureStyle.class.getName(), picture.extras.getString(Notification.EXTRA_TEMPLATE));
			assertNotNull(picture.extras.get(Notification.EXTRA_PICTURE));
		} finally {
			images.stop(0);
		}

		// Stops the earlier vibration so the silent check below sees only this push.
		phone.app.getSystemService(Vibrator.class).cancel();
		phone.app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		push("News", "Quiet");
		assertFalse(shadowOf(phone.app.getSystemService(Vibrator.class)).isVibrating());
	}
}
