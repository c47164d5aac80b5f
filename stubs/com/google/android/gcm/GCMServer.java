package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the GCM server, which is not to be had here. register issues a registration id for
 * (package, sender), or the error INVALID_SENDER when a sender is missing; send delivers a message
 * with "title" and "msg" extras to a registered id. Both answers reach the app by starting its
 * GCMIntentService, as the device would.
 */
public final class GCMServer {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final Map<String, String> packagesById = new HashMap<String, String>();

	static void register(Context context, String... senderIds) {
		String packageName = context.getPackageName();
		Intent answer = new Intent(ACTION_REGISTRATION);
		List<String> senders = senderIds == null ? new ArrayList<String>() : Arrays.asList(senderIds);
		if (senders.isEmpty() || senders.contains(null) || senders.contains("")) {
			answer.putExtra("error", "INVALID_SENDER");
		} else {
			String regId = UUID.nameUUIDFromBytes((packageName + "/" + String.join(",", senders)).getBytes()).toString();
			packagesById.put(regId, packageName);
			answer.putExtra("registration_id", regId);
		}
		deliver(context, packageName, answer);
	}

	/** Sends a message to a registered id; false, with nothing sent, for an unknown id. */
	public static boolean send(Context context, String regId, String title, String msg) {
		String packageName = packagesById.get(regId);
		if (packageName == null)
			return false;
		deliver(context, packageName, new Intent(ACTION_RECEIVE).putExtra("title", title).putExtra("msg", msg));
		return true;
	}

	private static void deliver(Context context, String packageName, Intent intent) {
		context.startService(intent.setClassName(packageName, packageName + ".GCMIntentService"));
	}
}
