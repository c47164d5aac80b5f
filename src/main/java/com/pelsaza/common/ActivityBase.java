/*
 * Extends the Unity player activity with native services that the game calls from Unity: a
 * call-state listener that reports ringing, an overlay WebView whose page can send string messages
 * back, a scan of running process names, and GCM registration. onCreate registers the listener and
 * builds the hidden WebView. updateWebView then loads, places and shows the WebView from any
 * thread by posting work to the UI thread. Page messages arrive through an annotated JavaScript
 * interface from API 17, or through a prompt-based shim below it, and both paths end in one
 * SynchronousQueue that pollWebViewMessage drains.
 */
package com.pelsaza.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.concurrent.SynchronousQueue;

/**
 * Basic UnityActivity
 */
public class ActivityBase extends UnityPlayerActivity {

	protected final static String TAG = "game_Android";
	/**
	 * Sender ID passed to GCMRegistrar.register in gcmRegistrar; being static, it must be assigned
	 * before that call.
	 */
	public static String sendID;
	/**
	 * Unity object that gets OnRegistered when gcmRegistrar finds an existing registration ID.
	 */
	public static String gameObjectName; 
	
	/**
	 * Set in InitTelePhoneState during onCreate and needed again in onDestroy to unregister the
	 * listener.
	 */
	TelephonyManager mTelMan = null;
	
    /**
     * Only the ringing state produces a Unity message; idle and off-hook are ignored.
     */
    PhoneStateListener mListener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {

			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK: {
				break;
			}
			case TelephonyManager.CALL_STATE_RINGING: {
				UnityPlayer.UnitySendMessage("AccountManager", "onTelephoneState", "ring");
				break;
			}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both setup steps run here because onDestroy, updateWebView and pollWebViewMessage use
		// the fields they assign.
		InitTelePhoneState();
		InitWebView();
    }

	@Override
	protected void onDestroy() {
		// LISTEN_NONE stops call-state callbacks so the listener does not outlive the activity.
		mTelMan.listen(mListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}
	
    public void sendMessage(String target, String method, String parameter){
    	UnityPlayer.UnitySendMessage(target, method, parameter);
    }
	
    void InitTelePhoneState()
	{
    	mTelMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// LISTEN_CALL_STATE makes onCallStateChanged fire on each call-state change.
		mTelMan.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	
/////////////////////////////////////////////////////////////////////////////////////////
//WebView..
	private WebView mWebView;
	/**
	 * Horizontal bar 5 pixels high, shown only while a page is loading.
	 */
	private ProgressBar mProgress;

	//Margin to set its layout
	private int mTopMargin;
	/**
	 * All four start at zero, so a first updateWebView call with zero margins posts no relayout.
	 */
	private int mBottomMargin;
	private int mLeftMargin;
	private int mRightMargin;
	
	/**
	 * Sent as the prompt message by the shim; onJsPrompt matches this exact text to tell bridge
	 * calls from ordinary prompts.
	 */
	private static final String JS_BRIDGE_PROMPT = "UnityInterface.pushMessage";

	private static boolean hasAnnotatedJavascriptInterface()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	private JSInterface mJSInterface;
	private class JSInterface
	{
		/**
		 * A SynchronousQueue stores nothing. put blocks until pollWebViewMessage takes the
		 * element, so each pushMessage call waits on its own thread for the game to poll.
		 */
		public SynchronousQueue<String> mMessageQueue = new SynchronousQueue<String>();
		@JavascriptInterface
		public void pushMessage(String message)
		{
			Log.d("WebView", message);
			try {
				// This blocking put is why the prompt path calls pushMessage from a new thread
				// rather than the UI thread.
				mMessageQueue.put(message);
			} catch (InterruptedException e) {
				Log.d("WebView", "Queueing error - " + e.getMessage());
			}
		}
	}
	/**
	 * False until the first URL load is posted; after that updateWebView reloads only when
	 * forceReload is true.
	 */
	private boolean mInitialLoad;
	@SuppressLint("SetJavaScriptEnabled")
	private void InitWebView()
	{
		mWebView = new WebView(this);
		
		// The frame is added over the Unity content view, so the WebView overlays the game and can
		// be inset by margins.
		FrameLayout layout = new FrameLayout(this);
		addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		layout.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY));
		
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSupportZoom(false);
		webSettings.setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Below API 17, each finished page gets a window.UnityInterface whose pushMessage
				// raises a prompt carrying the marker and the text, so page code calls the same
				// name on every platform.
				if (!hasAnnotatedJavascriptInterface())
					view.loadUrl("javascript:window.UnityInterface={pushMessage:function(m){prompt('" + JS_BRIDGE_PROMPT + "',String(m));}};");
			}
		});
		
		mProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		layout.addView(mProgress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 5));
		mProgress.setMax(100);
		mProgress.setVisibility(View.GONE);
		
		mWebView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
				// Only prompts with the exact marker are intercepted; every other prompt gets
				// default handling.
				if (!hasAnnotatedJavascriptInterface() && JS_BRIDGE_PROMPT.equals(message))
				{
					final String value = defaultValue;
					// A new thread keeps the UI thread free, since pushMessage blocks until the
					// game polls.
					new Thread(new Runnable() {
						@Override
						public void run() {
							mJSInterface.pushMessage(value);
						}
					}).start();
					// Confirming ends the prompt without showing a dialog.
					result.confirm();
					return true;
				}
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Values 0 to 99 show the bar at that fill out of 100, for example 40 shows it 40%
				// full; 100 hides it.
				if (newProgress < 100)
				{
					mProgress.setVisibility(View.VISIBLE);
					mProgress.setProgress(newProgress);
				}
				else
					mProgress.setVisibility(View.GONE);
			}
		});
		
		// Both bridge paths deliver to this single instance.
		mJSInterface = new JSInterface();
		if (hasAnnotatedJavascriptInterface())
			mWebView.addJavascriptInterface(mJSInterface, "UnityInterface");
		
		
		
		// Starts hidden; an updateWebView call with visibility true shows it.
		mWebView.setVisibility(View.GONE);
	}
	
	/**
	 * Each of the three changes is decided on the calling thread against cached state and applied
	 * by a Runnable posted to the UI thread. A null URL never loads. The first non-null URL loads,
	 * and later ones load only with forceReload.
	 */
	public void updateWebView(final String lastRequestedUrl, boolean forceReload, final boolean visibility, final int leftMargin, final int topMargin, final int rightMargin, final int bottomMargin)
	{
		if (lastRequestedUrl != null && (forceReload == true || mInitialLoad == false))
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl(lastRequestedUrl);
				}
			});
			// Set at once on the calling thread, before the posted load runs, so a quick second
			// call without forceReload posts no second load.
			mInitialLoad = true;
		}
		
		// Example: after margins (0,0,0,0), a call with (10,20,10,0) updates the fields and posts
		// a relayout, and repeating (10,20,10,0) posts nothing.
		if (leftMargin != mLeftMargin || topMargin != mTopMargin || rightMargin != mRightMargin || bottomMargin != mBottomMargin)
		{
			mBottomMargin = bottomMargin;
			mRightMargin = rightMargin;
			mLeftMargin = leftMargin;
			mTopMargin = topMargin;
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY);
					// The fields are read when the Runnable runs, so if a later call changes them
					// first, the latest margins are applied.
					params.setMargins(mLeftMargin, mTopMargin, mRightMargin, mBottomMargin);
					mWebView.setLayoutParams(params);
				}
			});
		}
		
		// Compares with the view's current state, which changes only when the posted Runnable
		// runs.
		if (visibility != (mWebView.getVisibility() == View.VISIBLE))
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (visibility)
					{
						mWebView.setVisibility(View.VISIBLE);
						mWebView.requestFocus();
					}
					else
						mWebView.setVisibility(View.GONE);
				}
			});
		}
		
	}

	public String pollWebViewMessage()
	{
		// poll returns null unless a pushMessage call is blocked waiting, so the game must poll
		// repeatedly; each successful poll frees one sender.
		return mJSInterface.mMessageQueue.poll();
	}
	
	public void makeTransparentWebViewBackground()
	{
		mWebView.setBackgroundColor(Color.TRANSPARENT);
	}
/////////////////////////////////////////////////////////////////////////////////////////
	
	public void requestCheckApp() {

		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = am.getRunningAppProcesses();

		boolean bCheck = false;
		// Stops at the first process whose name contains any of the listed substrings.
		for (ActivityManager.RunningAppProcessInfo rapi : runningAppProcessInfoList)
		{
			String str = rapi.processName;
			
			if(	   str.contains("org.aqua.gg") 
				|| str.contains("cn.mc.sq") 
				|| str.contains("gamecih")
				|| str.contains("game_cih")
				|| str.contains("gamekiller")
				|| str.contains("gameki11er")
				|| str.contains("idv.aqua.bulldog")
				|| str.contains("com.android.xxx")
				|| str.contains("com.google.android.xyz")
				|| str.contains("com.google.android.kkk")
				|| str.contains("gamehack")
				|| str.contains("packetcapture"))
			{
				bCheck = true;
				break;
			}

		}
		
		// Only a match is reported, as "YES" to the NIAPUnityPlugin object; with no match nothing
		// is sent.
		if (bCheck)
			UnityPlayer.UnitySendMessage("NIAPUnityPlugin", "onCheckApp", "YES");
	}
	
	/**
	 * A stored registration ID goes straight to Unity. Otherwise, registration with sendID starts
	 * asynchronously and nothing is sent from here.
	 */
	public static void gcmRegistrar(Activity activity)
	{
		GCMRegistrar.checkDevice(activity);
		GCMRegistrar.checkManifest(activity);
		
		final String regId = GCMRegistrar.getRegistrationId(activity);
		if (regId.equals("")) 
		{
		  GCMRegistrar.register(activity, sendID);
		} 
		else 
		{
		  UnityPlayer.UnitySendMessage(gameObjectName, "OnRegistered", regId);
		}
	}
	

}
