package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer: UnitySendMessage logs each message under the tag
 * "Unity" as "object.method text", where the start and the tests read it.
 */
public class UnityPlayer {
	public static final String TAG = "Unity";

	public static void UnitySendMessage(String object, String method, String text) {
		Log.i(TAG, object + "." + method + " " + text);
	}
}
