// Small working replacement of the Appirater rating prompt: from the third launch on, it asks for a rating.
package com.sbstrm.appirater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

/**
 * Asks on launch count alone, from the third launch, unlike Appirater, which also waits days after
 * first launch and reads both limits from resources.
 */
public class Appirater
{
	private static boolean sDebugLog;

	public static void enableDebugLog(boolean enabled)
	{
		sDebugLog = enabled;
	}

	public static void appLaunched(final Context context)
	{
		final SharedPreferences prefs = context.getSharedPreferences("appirater", Context.MODE_PRIVATE);
		if (prefs.getBoolean("dont_show_again", false))
			return;
		int launchCount = prefs.getInt("launch_count", 0) + 1;
		prefs.edit().putInt("launch_count", launchCount).commit();
		if (sDebugLog)
			Log.d("Appirater", "Launch count: " + launchCount);
		if (launchCount < 3)
			return;

		// "Rate" and "No, thanks" stop the asking; "Remind me later" counts again
		DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (which == DialogInterface.BUTTON_POSITIVE)
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
				prefs.edit().putInt("launch_count", 0).putBoolean("dont_show_again", which != DialogInterface.BUTTON_NEUTRAL).commit();
			}
		};
		new AlertDialog.Builder(context)
			.setMessage("Enjoying the game? Please rate it.")
			.setPositiveButton("Rate", answer)
			.setNeutralButton("Remind me later", answer)
			.setNegativeButton("No, thanks", answer)
			.show();
	}
}
