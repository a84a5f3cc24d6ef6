// Plain stand-in for Google Play Games' cloud save client: states in memory, shared by all clients, stand for the server.
package com.google.android.gms.appstate;

import java.util.HashMap;
import java.util.Map;

public class AppStateClient
{
	private static final Map<Integer, byte[]> sStates = new HashMap<Integer, byte[]>();
	private boolean mConnected;

	public void connect()
	{
		mConnected = true;
	}

	public void disconnect()
	{
		mConnected = false;
	}

	public boolean isConnected()
	{
		return mConnected;
	}

	public void loadState(OnStateLoadedListener listener, int stateKey)
	{
		byte[] data = sStates.get(stateKey);
		listener.onStateLoaded(data == null ? 1 : 0, stateKey, data);
	}

	public void updateState(int stateKey, byte[] data)
	{
		sStates.put(stateKey, data);
	}

	public void resolveState(OnStateLoadedListener listener, int stateKey, String resolvedVersion, byte[] resolvedData)
	{
		updateState(stateKey, resolvedData);
		listener.onStateLoaded(0, stateKey, resolvedData);
	}
}
