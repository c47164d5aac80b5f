package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player activity, which is not to be had here: a plain Activity,
 * so that the plug-in's activities start and run without the engine.
 */
public class UnityPlayerActivity extends Activity {
}
