/*
 * Subclasses pass a bit mask of CLIENT_ flags to choose which Play Games clients exist, and a
 * getter returns null for a client that was not requested. Every onStart runs the sign-in, which
 * connects the cloud save client and reports the outcome to the subclass through onSignInSucceeded
 * or onSignInFailed. Because onStop disconnects that client, each later start signs in anew.
 */
package com.syvovex.flyingfiltr;

import android.util.Log;

import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.games.GamesClient;

import org.cocos2dx.lib.Cocos2dxActivity;

// Base activity of the game: the requested Play Games clients; signs in at start, out at stop.
public abstract class BaseGameActivity extends Cocos2dxActivity
{
	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_APPSTATE = 4;

	GamesClient mGamesClient;
	AppStateClient mAppStateClient;
	boolean mDebugLog;
	String mDebugTag;

	protected BaseGameActivity(int requestedClients)
	{
		if ((requestedClients & CLIENT_GAMES) != 0)
			mGamesClient = new GamesClient();
		if ((requestedClients & CLIENT_APPSTATE) != 0)
			mAppStateClient = new AppStateClient();
	}

	public GamesClient getGamesClient()
	{
		return mGamesClient;
	}

	public AppStateClient getAppStateClient()
	{
		return mAppStateClient;
	}

	public void enableDebugLog(boolean enabled, String tag)
	{
		mDebugLog = enabled;
		mDebugTag = tag;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		beginUserInitiatedSignIn();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (mAppStateClient != null)
			mAppStateClient.disconnect();
	}

	public void beginUserInitiatedSignIn()
	{
		if (mAppStateClient != null)
			mAppStateClient.connect();

		// With no cloud save client there is nothing to connect, so sign-in counts as succeeded; a
		// mask of CLIENT_GAMES alone, for example, always reaches onSignInSucceeded.
		boolean connected = mAppStateClient == null || mAppStateClient.isConnected();
		if (mDebugLog)
			Log.d(mDebugTag, "Signed in: " + connected);
		if (connected)
			onSignInSucceeded();
		else
			onSignInFailed();
	}

	public abstract void onSignInFailed();

	public abstract void onSignInSucceeded();
}
