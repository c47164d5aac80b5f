/*
 * Builds a Robolectric device for the tests, then drives the work that a real device would do
 * asynchronously. The constructor installs the GSF package entry, routes the billing BIND intent
 * to the given billing object, and only then creates and sets up MainActivity, so both are in
 * place when its lifecycle runs. settle idles the main looper, runs the app's own started
 * IntentServices synchronously, feeds any buy answer back into onActivityResult, and idles again.
 * messages hands out Unity log lines incrementally through a read counter. pageSays calls the
 * page's JavaScript bridge from its own thread.
 */
package com.pelsaza.m4story;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.PlayBillingStandIn;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * A phone under Robolectric for the start and the tests: the Google services framework installed,
 * the billing stand-in bound for the billing BIND intent, and MainActivity launched on it.
 */
class Phone {
	/**
	 * The same package name that GCMRegistrar.checkDevice looks up; tests remove it to make that
	 * check fail.
	 */
	static final String GSF_PACKAGE = "com.google.android.gsf";

	final Application app = RuntimeEnvironment.getApplication();
	final PlayBillingStandIn play;
	final MainActivity activity;
	/**
	 * How many Unity log lines messages has already returned; it starts at 0 for each Phone.
	 */
	private int messagesRead;

	Phone() {
		// A billing object with no products and unpaid buys.
		this(new PlayBillingStandIn(RuntimeEnvironment.getApplication()));
	}

	Phone(PlayBillingStandIn play) {
		this.play = play;
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = GSF_PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(gsf);
		// A bindService call whose intent has this action and package connects to play as the
		// binder.
		Intent bind = new Intent(PlayBillingStandIn.BIND_ACTION).setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), play);
		// Built last because setup runs onCreate, onStart and onResume, which may check GSF or
		// bind billing.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Does what Android does by itself: runs started services, answers the buy screen, runs the main looper. */
	void settle() throws ClassNotFoundException {
		// Runs posted main-thread work first, so services it starts are queued before the loop
		// below.
		shadowOf(Looper.getMainLooper()).idle();
		// Each call takes the next started intent off the queue; the loop ends when none are left.
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
			// Class.forName below would fail for another package's class.
			if (service.getComponent() == null || !app.getPackageName().equals(service.getComponent().getPackageName()))
				continue; // a bound outside service, such as billing
			// asSubclass throws ClassCastException if the named class is not an IntentService.
			Class<? extends IntentService> type = Class.forName(service.getComponent().getClassName()).asSubclass(IntentService.class);
			// onHandleIntent runs on this thread, so whatever the service sends to Unity is logged
			// before settle returns.
			Robolectric.buildIntentService(type, service).create().handleIntent().destroy();
		}
		// Null when no buy intent is waiting, in which case no result is delivered.
		Intent answer = play.answerBuy();
		if (answer != null) {
			// For example, RESPONSE_CODE 0 gives RESULT_OK, while 1 (cancelled) or a missing code
			// (-1) gives RESULT_CANCELED.
			int resultCode = answer.getIntExtra("RESPONSE_CODE", -1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
			// Reuses the request code of the activity's last startIntentSenderForResult, so this
			// needs the activity to have launched the buy intent sender.
			shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, answer);
		}
		// Runs whatever the services or the result handling posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The messages to Unity since the last call, as "object.method text". */
	List<String> messages() {
		List<String> all = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
			all.add(item.msg);
		// For example, with 5 lines logged and 3 read before, this returns the last 2 and sets the
		// counter to 5.
		List<String> fresh = new ArrayList<String>(all.subList(messagesRead, all.size()));
		messagesRead = all.size();
		return fresh;
	}

	WebView webView() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Expects the content view's first child to be a ViewGroup whose first child is the
		// WebView; another layout throws ClassCastException.
		return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	/** The web page calls UnityInterface.pushMessage(text) on a thread of its own, which waits there until the message is taken. */
	void pageSays(String text) throws Exception {
		Object bridge = shadowOf(webView()).getJavascriptInterface("UnityInterface");
		Method push = bridge.getClass().getMethod("pushMessage", String.class);
		// Needed when the bridge's class is not public.
		push.setAccessible(true);
		Thread page = new Thread(() -> {
			try {
				push.invoke(bridge, text);
			} catch (ReflectiveOperationException e) {
				// Thrown on the page thread, so the caller of pageSays never sees it.
				throw new IllegalStateException(e);
			}
		});
		page.start();
		// Returns once the thread ends or parks in WAITING, leaving the message pending;
		// TIMED_WAITING or BLOCKED keep the loop spinning.
		while (page.isAlive() && page.getState() != Thread.State.WAITING)
			Thread.sleep(1);
	}

	void installFacebook() {
		ResolveInfo facebook = new ResolveInfo();
		facebook.activityInfo = new ActivityInfo();
		facebook.activityInfo.packageName = "com.facebook.katana";
		facebook.activityInfo.name = "com.facebook.katana.Share";
		// Makes an image ACTION_SEND intent resolve to an activity in that package.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), facebook);
	}

	static boolean logged(String text) {
		// Searches every tag, matching any substring.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.contains(text))
				return true;
		}
		return false;
	}

	/** Serves the notification placeholder image at any path of http://127.0.0.1:port/. */
	static HttpServer serveImage(int port) throws IOException {
		// The path is relative to the working directory, so tests must run from the module root.
		byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable/zemi_stat_notify_bow.png"));
		// Port 0 picks a free port, which the caller reads back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			// Every request, whatever its method or path, gets status 200 and the whole image.
			exchange.sendResponseHeaders(200, image.length);
			exchange.getResponseBody().write(image);
			exchange.close();
		});
		server.start();
		return server;
	}
}
