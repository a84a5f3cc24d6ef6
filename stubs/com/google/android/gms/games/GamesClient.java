// Plain stand-in for Google Play Games' games client: logs scores and achievements; Intents for its screens.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

public class GamesClient
{
	static final String TAG = "GamesClient";

	public void submitScore(String leaderboardId, long score)
	{
		Log.i(TAG, "submitScore " + leaderboardId + " " + score);
	}

	public void unlockAchievement(String id)
	{
		Log.i(TAG, "unlockAchievement " + id);
	}

	public void incrementAchievement(String id, int numSteps)
	{
		Log.i(TAG, "incrementAchievement " + id + " " + numSteps);
	}

	public Intent getLeaderboardIntent(String leaderboardId)
	{
		return new Intent("GamesClient.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
	}

	public Intent getAchievementsIntent()
	{
		return new Intent("GamesClient.SHOW_ACHIEVEMENTS");
	}
}
