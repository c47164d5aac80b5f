/*
 * Runs MainActivity on a Phone from a script. After serving an image and launching, it echoes each
 * non-blank, non-comment line, runs it, settles the phone, then reports. Lines starting with '!'
 * go to event, which drives the device (call state, processes, alarms, pushes, page messages,
 * result screens). Other lines go to call, which uses reflection to invoke a method or set a
 * static field. report prints only what changed since the last report, using the fields that
 * remember earlier output: toasts, notifications and the web view state.
 */
package com.pelsaza.m4story;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gcm.GCMServer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/**
 * The start: launches MainActivity on a Phone, then runs the script file named by -Dscript a line
 * at a time, and prints what comes out. A line is a call that Unity makes, "[Class.]method
 * arg|arg|..." or "Class.field=value", or an outside event starting with '!' (see README.md).
 * Its name matches no test pattern, so plain `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
	/**
	 * The port passed to Phone.serveImage at start.
	 */
	static final int IMAGE_PORT = 8089;

	private Phone phone;
	private WebView webView;
	/**
	 * Grows with each !process event; the whole list is installed again so earlier processes keep
	 * running.
	 */
	private final List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
	/**
	 * Last notification object seen per id, so report prints a notification only when it is new or
	 * replaced.
	 */
	private final Map<Integer, Notification> notifications = new HashMap<Integer, Notification>();
	/**
	 * How many toasts report has already seen.
	 */
	private int toasts;
	/**
	 * Last web view line printed, compared so an unchanged state stays silent.
	 */
	private String webViewState = "";

	@Test
	public void run() throws Exception {
		Phone.serveImage(IMAGE_PORT);
		phone = new Phone();
		webView = phone.webView();
		webView.setBackgroundColor(Color.WHITE); // a real WebView draws white until told otherwise
		System.out.println("launched " + phone.activity.getLocalClassName());
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("zemi_Android"))
			System.out.println("  log " + item.msg);
		report();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			System.out.println("> " + line);
			try {
				if (line.startsWith("!"))
					event(line.substring(1));
				else
					call(line);
			} catch (InvocationTargetException e) {
				// The invoked method itself threw, so its cause is printed. Other errors (bad
				// number, missing method or class) print as "error", and the script continues
				// either way.
				System.out.println("  threw " + e.getCause());
			} catch (Exception e) {
				System.out.println("  error " + e);
			}
			// Settling and reporting happen after every line, a failed one included.
			phone.settle();
			report();
		}
	}

	private void call(String line) throws Exception {
		int space = line.indexOf(' ');
		String head = space < 0 ? line : line.substring(0, space);
		// For example, "SetAlarm Energy full|60000" gives head "SetAlarm" and args "Energy full"
		// and "60000". The -1 limit keeps trailing empties, so "a|" yields two arguments.
		String[] args = space < 0 ? new String[0] : line.substring(space + 1).split("\\|", -1);
		int equals = line.indexOf('=');
		// An '=' before the first space (or with no space) means a field assignment; an '=' inside
		// the arguments is left alone.
		if (equals > 0 && (space < 0 || equals < space)) {
			head = line.substring(0, equals);
			int dot = head.lastIndexOf('.');
			// getField finds only public fields and set(null, ...) needs a static one. A head
			// without a dot throws from substring(0, -1), printed as an error.
			Field field = classNamed(head.substring(0, dot)).getField(head.substring(dot + 1));
			field.set(null, convert(field.getType(), line.substring(equals + 1)));
			return;
		}
		int dot = head.lastIndexOf('.');
		// An undotted name is an instance method of MainActivity, called on phone.activity. A
		// dotted one is a static method of the named class, called with a null receiver.
		Class<?> type = dot < 0 ? MainActivity.class : classNamed(head.substring(0, dot));
		for (Method method : type.getMethods()) {
			// The first public method with that name and argument count wins; overloads of the
			// same count are not told apart.
			if (method.getName().equals(head.substring(dot + 1)) && method.getParameterCount() == args.length) {
				Object[] values = new Object[args.length];
				for (int i = 0; i < args.length; i++)
					values[i] = convert(method.getParameterTypes()[i], args[i]);
				Object result = method.invoke(dot < 0 ? phone.activity : null, values);
				if (method.getReturnType() != void.class)
					System.out.println("  returned " + result);
				return;
			}
		}
		throw new NoSuchMethodException(head + " with " + args.length + " arguments");
	}

	private static Class<?> classNamed(String name) throws ClassNotFoundException {
		// Tries the app's package, then the common one, and finally the name as given, so a full
		// class name works too.
		for (String prefix : new String[] { "com.pelsaza.m4story.", "com.pelsaza.common." }) {
			try {
				return Class.forName(prefix + name);
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		return Class.forName(name);
	}

	private Object convert(Class<?> type, String text) {
		// An Activity parameter given "activity" receives phone.activity.
		if (Activity.class.isAssignableFrom(type) && text.equals("activity"))
			return phone.activity;
		if (type == boolean.class)
			return Boolean.parseBoolean(text);
		if (type == int.class)
			return Integer.parseInt(text);
		if (type == long.class)
			return Long.parseLong(text);
		// Other parameter types get the raw string, so a type not handled above fails at invoke.
		return text;
	}

	private void event(String line) throws Exception {
		// The event name is the text before the first space; the rest, trimmed, is split on '|'
		// into parts.
		String name = line.split(" ", 2)[0];
		String arg = line.substring(name.length()).trim();
		String[] parts = arg.split("\\|", -1);
		switch (name) {
		case "sku":
			// For example, "!sku gem_1|$0.99" adds that product with that price.
			phone.play.addSku(parts[0], parts[1]);
			break;
		case "ring":
		case "idle":
			shadowOf(phone.app.getSystemService(TelephonyManager.class)).setCallState(
					name.equals("ring") ? TelephonyManager.CALL_STATE_RINGING : TelephonyManager.CALL_STATE_IDLE);
			break;
		case "process":
			// Each process gets a distinct pid: 1000 for the first, 1001 for the second.
			processes.add(new ActivityManager.RunningAppProcessInfo(arg, 1000 + processes.size(), null));
			shadowOf(phone.app.getSystemService(ActivityManager.class)).setProcesses(processes);
			break;
		case "nogsf":
			shadowOf(phone.app.getPackageManager()).removePackage(Phone.GSF_PACKAGE);
			break;
		case "alarm":
			ShadowAlarmManager alarms = shadowOf(phone.app.getSystemService(AlarmManager.class));
			ShadowAlarmManager.ScheduledAlarm due = alarms.peekNextScheduledAlarm();
			if (due == null) {
				System.out.println("  no alarm is set");
				break;
			}
			// Advances the main looper by the time left until the alarm, never below zero, before
			// firing it; an alarm set 60000 ms ahead idles 60 seconds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, due.getTriggerAtMs() - System.currentTimeMillis())));
			alarms.fireAlarm(due);
			break;
		case "push":
			String regId = GCMRegistrar.getRegistrationId(phone.app);
			// Sends to this device's registration id. An empty first part sends null in its place,
			// and the second part is passed as given.
			if (!GCMServer.send(phone.app, regId, parts[0].isEmpty() ? null : parts[0], parts[1]))
				System.out.println("  not sent: this device has no registration id");
			break;
		case "page":
			phone.pageSays(arg);
			break;
		case "share":
			ShadowActivity shadowActivity = shadowOf(phone.activity);
			ShadowActivity.IntentForResult screen = shadowActivity.getNextStartedActivityForResult(); // the newest
			while (shadowActivity.getNextStartedActivityForResult() != null)
				continue; // older screens are gone
			// A negative request code means the screen was started without asking for a result.
			if (screen == null || screen.requestCode < 0)
				System.out.println("  no screen waits for a result");
			else
				shadowActivity.callOnActivityResult(screen.requestCode, arg.equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
			break;
		case "facebook":
			phone.installFacebook();
			break;
		default:
			// Reaches run's catch and is printed as an error.
			throw new IllegalArgumentException("unknown event " + name);
		}
	}

	private void report() {
		for (String message : phone.messages())
			System.out.println("  unity " + message);
		// Shows only the latest text, even when several toasts appeared since the last report.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("  toast " + ShadowToast.getTextOfLatestToast());
		}
		for (StatusBarNotification posted : phone.app.getSystemService(NotificationManager.class).getActiveNotifications()) {
			Notification n = posted.getNotification();
			// put returns the previous value and != compares identity, so re-posting the same
			// object prints nothing.
			if (notifications.put(posted.getId(), n) != n) {
				String style = n.extras.getString(Notification.EXTRA_TEMPLATE, "");
				System.out.println("  notification " + posted.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | " + style.substring(style.indexOf('$') + 1));
			}
		}
		// Consumes every started activity so each is printed once.
		for (Intent started; (started = shadowOf(phone.activity).getNextStartedActivity()) != null; )
			System.out.println("  activity " + describe(started));
		Vibrator vibrator = phone.app.getSystemService(Vibrator.class);
		ShadowVibrator shadowVibrator = shadowOf(vibrator);
		if (shadowVibrator.isVibrating()) {
			System.out.println("  vibrate " + shadowVibrator.getMilliseconds() + " ms");
			// Cancelled after printing so the next report does not repeat it.
			vibrator.cancel();
		}
		FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams) webView.getLayoutParams();
		String state = "web view " + shadowOf(webView).getLastLoadedUrl() + (webView.getVisibility() == View.VISIBLE ? " visible" : " hidden")
				+ " margins " + margins.leftMargin + "," + margins.topMargin + "," + margins.rightMargin + "," + margins.bottomMargin
				+ String.format(" background #%08x", shadowOf(webView).getBackgroundColor());
		if (!state.equals(webViewState))
			System.out.println("  " + (webViewState = state));
	}

	/**
	 * Builds one line from the action, then type, package and data when set, then the extras
	 * sorted by key with the key cut after its last '.', e.g. [TEXT=...]. A nested Intent such as
	 * a chooser's target is described recursively.
	 */
	private static String describe(Intent intent) {
		StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getType() != null)
			text.append(" ").append(intent.getType());
		if (intent.getPackage() != null)
			text.append(" package ").append(intent.getPackage());
		if (intent.getData() != null)
			text.append(" ").append(intent.getData());
		Bundle extras = intent.getExtras();
		// The TreeSet gives the extras a stable order between runs.
		for (String key : extras == null ? new java.util.TreeSet<String>() : new java.util.TreeSet<String>(extras.keySet())) {
			Object value = extras.get(key);
			text.append(" [").append(key.substring(key.lastIndexOf('.') + 1)).append("=")
					.append(value instanceof Intent ? describe((Intent) value) : value).append("]");
		}
		return text.toString();
	}
}
