// Plain stand-in for the Flurry analytics service: logs each call under the tag "FlurryAgent" and sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent
{
	static final String TAG = "FlurryAgent";

	public static void setCaptureUncaughtExceptions(boolean capture)
	{
		Log.i(TAG, "setCaptureUncaughtExceptions " + capture);
	}

	public static void onStartSession(Context context, String apiKey)
	{
		Log.i(TAG, "onStartSession " + apiKey);
	}

	public static void onEndSession(Context context)
	{
		Log.i(TAG, "onEndSession");
	}

	public static void logEvent(String eventId, boolean timed)
	{
		Log.i(TAG, "logEvent " + eventId + " " + timed);
	}

	public static void endTimedEvent(String eventId, Map<String, String> parameters)
	{
		Log.i(TAG, "endTimedEvent " + eventId + " " + parameters);
	}
}
