/*
 * Connects the game's native code to in-app billing, cloud saves, analytics and Google Play game
 * services, all through this one activity. onCreate starts the billing helper, and its setup
 * callback starts an inventory query. Owned or newly bought items are reported to native code
 * through nativeProductPurchased. Cloud data is a Java-serialized Hashtable of string keys to
 * integers: GameCloud_Save writes it, while onStateLoaded and onStateConflict merge it by keeping
 * the larger value per key. The static entry points reach the running activity through
 * getContext() and share its fields, such as the helper and the connection and deferred-load
 * flags.
 */
package com.syvovex.flyingfiltr;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.syvovex.flyingfiltr.util.IabHelper;
import com.syvovex.flyingfiltr.util.IabResult;
import com.syvovex.flyingfiltr.util.Inventory;
import com.syvovex.flyingfiltr.util.Purchase;
import com.google.android.gms.appstate.OnStateLoadedListener;
import com.sbstrm.appirater.Appirater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;

public class TrapezeAppAndroid extends BaseGameActivity implements OnStateLoadedListener
{
	static final String mDebugTag = "Flying Felix";
	/**
	 * Since BuildConfig.DEBUG is false, logDebug writes nothing; complain still logs through
	 * Log.e.
	 */
	static final boolean mDebugLog = BuildConfig.DEBUG;
			
	/**
	 * Implemented in the library loaded by the static block; it receives the SKU string of an
	 * owned item.
	 */
	private static native void nativeProductPurchased(String strKey);

	// The helper object
	IabHelper mIABHelper;

	// SKU for our product: tent set 1
	static final String SKU_TENTSET1 = "com.syvovex.trapezerobot.tentset1";

	/**
	 * The single state slot used by loading, saving and conflict resolution alike.
	 */
	static final int OUR_STATE_KEY = 0;

	// Request code for the purchase flow
	static final int RC_REQUEST = 10001;
	
	public TrapezeAppAndroid()
	{
		// The flags are OR-ed so the base class sets up both the games client and the app-state
		// client.
		super(CLIENT_GAMES | CLIENT_APPSTATE);
	}
	
	static
	{
	    // Runs when the class loads, so the native library is present before any native method is
	    // called.
	    System.loadLibrary("hellocpp");
	}

	// Listener that's called when we finish querying the items and
	// subscriptions
	// we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Runs after queryInventoryAsync from the setup callback. An item counts as owned only if
		// a purchase record exists and its payload matches; otherwise nothing is reported to
		// native code.
		public void onQueryInventoryFinished( IabResult result, Inventory inventory )
		{
			logDebug("Query inventory finished.");

			// Is it a failure?
			if ( result.isFailure() )
			{
				complain("Failed to query inventory: " + result);
				return;
			}


			logDebug("Query inventory was successful.");

	
			Purchase tentSetPurchase1 = inventory.getPurchase(SKU_TENTSET1);
			// The null check comes first because verifyDeveloperPayload dereferences the purchase.
			boolean tentSet1 = (tentSetPurchase1 != null && verifyDeveloperPayload(tentSetPurchase1));
			logDebug( "Tent Set 1: " + (tentSet1 ? "Purchased" : "Not Purchased") );
			
			if(tentSet1)
			{
				nativeProductPurchased(SKU_TENTSET1);
			}

			logDebug("Initial inventory query finished");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuc2sOKq3jP0c01UdDywwBWbBMA6Tr0NIUBcosOzqYoqIMglvVy7Budw3KbBPwOnuiNpJJqNVDOGmJgnSuNLtQDriAxCuR8qcu+1zug14Raq9X2hVzqUAMDxJDJ5wf6XB4SPqbuWkn3OEVTHoQ1PRhQmCBE4nY3O/n/RIuIgRp10EiEnkIeGuIbISQjmdZFkTrm66maBdbVCJ18sox6hQn6NnFBeW/URB0yRTCnQw0wfHqkloravitdSESP1D24dz4S9xVnIVUVrf2I/iClemH8xvzMM/SWAZI4YaBBYOMVlARrCCh/1ac8oK5yhwgcHF3mFhiDzkmuM0t+7QWvN74QIDAQAB";

		// Create the helper, passing it our context and the public key to verify signatures with
		logDebug("Creating IAB helper.");
		// The key is given to the helper for verifying purchase signatures.
		mIABHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mIABHelper.enableDebugLogging( false );

		enableDebugLog( false, "Felix GameCenter" );
		
		logDebug("Starting setup.");
		// Setup finishes asynchronously, and the inventory is queried only inside the success
		// branch. A failed setup runs complain and never queries, so no purchase is reported at
		// startup.
		mIABHelper.startSetup( new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished( IabResult result )
			{
				logDebug("Setup finished.");

				if ( !result.isSuccess() )
				{
					// Oh no, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
				logDebug("Setup successful. Querying inventory.");
				mIABHelper.queryInventoryAsync(mGotInventoryListener);
			}
		} );
	}

	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// very important:
		logDebug("Destroying helper.");
		if ( mIABHelper != null )
		{
			mIABHelper.dispose();
		}
		// Clearing the field after dispose drops the only reference to the disposed helper.
		mIABHelper = null;
	}

	/**
	 * Reads back the format written by GameCloud_Save and onStateConflict: one serialized
	 * Hashtable<String, Integer>. Malformed bytes or another object type make this throw, and
	 * every caller catches Exception.
	 */
	@SuppressWarnings("unchecked")
	private Hashtable<String, Integer> loadSaveMapFromBytes(byte[] bytes) throws Exception
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		ObjectInputStream ois = new ObjectInputStream(bais);
		return (Hashtable<String, Integer>)ois.readObject();
	}
	
	/**
	 * Only status 0 is merged. For each cloud key, the local preference value (default 0) is
	 * compared and the larger is stored. For example, local 3 and cloud 5 store 5, and a key
	 * missing locally with cloud 2 stores 2. Keys that exist only locally are left untouched, and
	 * a parse failure leaves all local values as they were.
	 */
	@Override
	public void onStateLoaded(int statusCode, int stateKey, byte[] localData) 
	{
		logDebug("StateLoaded: "+statusCode);

		try
		{
			if(statusCode == 0)
			{
				Hashtable<String, Integer> loadedSaveMap = loadSaveMapFromBytes(localData);

				logDebug("Successfully loaded save from cloud");

				for(Map.Entry<String, Integer> entry : loadedSaveMap.entrySet())
				{
					int localValue = Cocos2dxHelper.getIntegerForKey(entry.getKey(), 0);
					int cloudValue = entry.getValue();
					
					int bestValue = Math.max(cloudValue, localValue);
					Cocos2dxHelper.setIntegerForKey(entry.getKey(), bestValue);
				}
			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Merges both copies key by key and sends the result back under resolvedVersion. For example,
	 * local {a=4,b=1} and server {a=2,c=7} give {a=4,b=1,c=7}.
	 */
	@Override
	public void onStateConflict(int stateKey, String resolvedVersion, byte[] localData, byte[] serverData) 
	{
		logDebug("StateConflict: "+resolvedVersion);

		
		try
		{
			Hashtable<String, Integer> localSaveMap = loadSaveMapFromBytes(localData);
			Hashtable<String, Integer> serverSaveMap = loadSaveMapFromBytes(serverData);
			// Starting from a copy of the server map keeps keys that exist only on the server.
			Hashtable<String, Integer> mergedSaveMap = new Hashtable<String, Integer>(serverSaveMap);
			
			//merge took highest value per item
			for(Map.Entry<String, Integer> entry : localSaveMap.entrySet())
			{
				Integer serverValue = serverSaveMap.get(entry.getKey());
				Integer mergedValue;
				if(serverValue != null)
				{
					mergedValue = Math.max(entry.getValue(), serverValue);
				}
				else
				{
					mergedValue = entry.getValue();
				}
				
				mergedSaveMap.put(entry.getKey(), mergedValue);
			}
			
			//save merged data back into serialized object
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			// The bytes are read from baos after writeObject, so they hold the whole merged map.
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(mergedSaveMap);
			
			//resolve conflict
			getAppStateClient().resolveState(this, OUR_STATE_KEY, resolvedVersion, baos.toByteArray());
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * If the client is not connected, the request is deferred by setting mGameCloudLoadOnSignIn,
	 * which onSignInSucceeded checks. Otherwise the loaded data arrives in onStateLoaded.
	 */
	public static void GameCloud_Load()
	{
		logDebug("GameCloud_Load");

		TrapezeAppAndroid taa = (TrapezeAppAndroid)getContext();
		
		if(!taa.getAppStateClient().isConnected())
		{
			logDebug("GameCloud_Load: Not Connected, aborting");
			taa.mGameCloudLoadOnSignIn = true;
			return;
		}
		
		taa.getAppStateClient().loadState(taa, OUR_STATE_KEY);
	}
	
	/**
	 * Writes the same serialized-Hashtable format that loadSaveMapFromBytes reads. A save made
	 * while disconnected returns early and sets no retry flag.
	 */
	public static void GameCloud_Save(Hashtable<String, Integer> saveMap) throws Exception
	{
		logDebug("GameCloud_Save");
		
		TrapezeAppAndroid taa = (TrapezeAppAndroid)getContext();
		if(!taa.getAppStateClient().isConnected())
		{
			logDebug("GameCloud_Save: Not Connected, aborting");
			return;
		}
		
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(saveMap);

		byte[] localData = baos.toByteArray();
		taa.getAppStateClient().updateState(OUR_STATE_KEY, localData);
	}

	/** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload( Purchase purchase )
	{
        // Compares against the same literal that buyTentSet passes as the payload.
        boolean payLoadIsCorrect = purchase.getDeveloperPayload().equals( "FlyingFiltr" );

		return payLoadIsCorrect;
	}

	/**
	 * Always buys SKU_TENTSET1 regardless of the argument. The result returns through
	 * onActivityResult to mPurchaseFinishedListener.
	 */
	private static void buyTentSet(int nSlotID)
	{
		logDebug("Buying Tent Set; launching purchase flow for upgrade.");
		String payload = "FlyingFiltr";
        TrapezeAppAndroid taa = (TrapezeAppAndroid)getContext();
        taa.mIABHelper.launchPurchaseFlow( taa, SKU_TENTSET1, RC_REQUEST, taa.mPurchaseFinishedListener, payload);
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// A failure or a payload mismatch logs an analytics failure event and stops. Only a
		// successful SKU_TENTSET1 purchase is reported to native code, and other SKUs do nothing
		// after "Purchase successful."
		public void onIabPurchaseFinished( IabResult result, Purchase purchase )
		{
			logDebug("Purchase finished: " + result + ", purchase: " + purchase);

			if ( result.isFailure() )
			{
				complain("Error purchasing: " + result);
				Analytics_LogEvent("IAP Purchase Failed", false);
				return;
			}
			else if ( !verifyDeveloperPayload(purchase) )
			{
				complain("Error purchasing. Authenticity verification failed.");
                Analytics_LogEvent("IAP Purchase Failed", false);
				return;
			}

			logDebug("Purchase successful.");

			if ( purchase.getSku().equals(SKU_TENTSET1) )
			{
				// bought Tent Set 1
				logDebug("Purchased Tent Set 1.");
				alert("Thanks for buying Tent Set 1!");
                Analytics_LogEvent("IAP Purchase Succeeded", false);
                nativeProductPurchased(SKU_TENTSET1);
			}
		}
	};

	/**
	 * The helper checks the request code first, and only results it does not claim reach the base
	 * class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		logDebug("onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if ( !mIABHelper.handleActivityResult( requestCode, resultCode, data ) )
		{
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult( requestCode, resultCode, data );
		}
		else
		{
			logDebug("onActivityResult handled by IABUtil.");
		}
	}

	static void logDebug(String message)
	{
		if (mDebugLog)
			Log.d(mDebugTag, message);
	}

	void complain(String message)
	{
		Log.e(mDebugTag, "**** Flying Felix Error: " + message);
		alert("Error: " + message);
	}

	/**
	 * Only passes the message to logDebug, so its output depends on mDebugLog.
	 */
	void alert(String message)
	{
		logDebug( "Showing alert dialog: " + message);
	}

    
	/////////////////////////////////
	/// FLURRY
	@Override
	protected void onStart()
	{
		// The session opened here is closed by onEndSession in onStop.
		super.onStart();
        FlurryAgent.setCaptureUncaughtExceptions(true);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        
        Appirater.enableDebugLog(false);
        Appirater.appLaunched(this);
	}

	
	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private static void Analytics_LogEvent(String eventName, boolean bTimed)
	{
		FlurryAgent.logEvent(eventName, bTimed);
	}
	
	/**
	 * data holds comma-separated key,value pairs. For example, "level,3,score,120" gives {level=3,
	 * score=120}. An odd trailing field is dropped by the iter + 1 bound, so "a" alone gives an
	 * empty map.
	 */
	private static void Analytics_EndTimedEvent(String eventName, String data)
	{
		Map<String, String> eventParams = new HashMap<String, String>();
		
		String fields[] = data.split(",");
		for(int iter = 0; iter + 1 < fields.length; iter += 2)
		{
			eventParams.put(fields[iter], fields[iter + 1]);
		}
		
		FlurryAgent.endTimedEvent(eventName, eventParams);		
	}

	/**
	 * Falls back to "1.0" when the package lookup throws NameNotFoundException.
	 */
	private static String getVersion()
    {
        String sVer = "1.0"; 
        try
        {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo( getContext().getPackageName(), 0 );
            sVer = pInfo.versionName;
        }
        catch( PackageManager.NameNotFoundException e )
        {
        }

        return sVer;
    }
    
    ///////////////////////////////
    /// Game Services Interface
    private boolean mIsGameServicesConnected = false;
    /**
     * Set by GameCloud_Load while disconnected, and consumed by onSignInSucceeded.
     */
    private boolean mGameCloudLoadOnSignIn = false;
    
    @Override
    public void onSignInFailed()
    {
        logDebug("Google Play sign in failed");
        mIsGameServicesConnected = false;
    }
    
    @Override
    public void onSignInSucceeded()
    {
        logDebug("Google Play sign in succeeded");
        mIsGameServicesConnected = true;
    	
        // The flag is cleared after GameCloud_Load returns, so it ends false even if that call set
        // it again.
        if(mGameCloudLoadOnSignIn)
        {
        	GameCloud_Load();
        	mGameCloudLoadOnSignIn = false;
        }
    }

    /**
     * Reports the flag kept by the sign-in callbacks rather than asking the client.
     */
    public static boolean IsGameServicesConnected()
    {
        return ((TrapezeAppAndroid)getContext()).mIsGameServicesConnected;
    }
    
    /**
     * Runs beginUserInitiatedSignIn on the UI thread, so it can be started from any thread.
     */
    public static void gameServicesSignIn()
    {
        ((TrapezeAppAndroid)TrapezeAppAndroid.getContext()).runOnUiThread(new Runnable()
                                                                         {
                                                                         public void run()
                                                                         {
                                                                           ((TrapezeAppAndroid)TrapezeAppAndroid.getContext()).beginUserInitiatedSignIn();
                                                                         }
                                                                         });
    }

    /**
     * Submits through the games client directly, with no connection check here.
     */
    public static void updateTopScoreLeaderboard(final int nPoints)
    {
        ((TrapezeAppAndroid)TrapezeAppAndroid.getContext()).getGamesClient().submitScore("leaderboardid", nPoints);
    }

    /**
     * Skipped without notice when IsGameServicesConnected is false.
     */
    public static void unlockAchievement(String achievementId)
    {
        logDebug("Unlock achivement: "+achievementId);
        
        final TrapezeAppAndroid taa = (TrapezeAppAndroid)TrapezeAppAndroid.getContext();
        if(IsGameServicesConnected())
        {
            taa.getGamesClient().unlockAchievement(achievementId);
        }
    }

    public static void updateAchievement(String achievementId, int num)
    {
        ((TrapezeAppAndroid)TrapezeAppAndroid.getContext()).getGamesClient().incrementAchievement(achievementId, num);
    }

    /**
     * The connection flag is read on the calling thread, and the activity is started on the UI
     * thread with request code 5001. That result goes to onActivityResult, where the billing
     * helper checks it first.
     */
    public static void showLeaderboards()
    {
        final TrapezeAppAndroid taa = (TrapezeAppAndroid)TrapezeAppAndroid.getContext();
        
        if(IsGameServicesConnected())
        {
            taa.runOnUiThread( new Runnable(){ public void run()
            {
                taa.startActivityForResult(taa.getGamesClient().getLeaderboardIntent("leaderboardidfromgoogleplay"), 5001);
            } } );
        }
    }
    
    /**
     * Uses the same connection check and request code 5001 as showLeaderboards.
     */
    public static void showAchievements()
    {
    	final TrapezeAppAndroid taa = (TrapezeAppAndroid)TrapezeAppAndroid.getContext();
    	
        if(IsGameServicesConnected())
        {
            taa.runOnUiThread( new Runnable(){ public void run()
            {
                taa.startActivityForResult(taa.getGamesClient().getAchievementsIntent(), 5001);
            } } );
        }
    }
}
