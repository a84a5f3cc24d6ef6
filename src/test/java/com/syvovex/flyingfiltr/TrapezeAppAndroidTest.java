/*
 * Robolectric tests of TrapezeAppAndroid that run against the stub libraries. A shadow records the
 * SKUs passed to the native purchase hook, the stub billing service is bound for the app, and log
 * output from the stubs is read back to check which calls were made. Private static methods that
 * native code would call are reached by reflection. Purchases are signed with an RSA key pair made
 * in the test, and a second IabHelper built with that key restores owned items.
 */
package com.syvovex.flyingfiltr;

import static android.os.Looper.getMainLooper;
import static com.syvovex.flyingfiltr.TrapezeAppAndroid.*;
import static org.cocos2dx.lib.Cocos2dxHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.syvovex.flyingfiltr.util.IabHelper;

import java.io.*;
import java.lang.reflect.*;
import java.security.*;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrapezeAppAndroidTest.ShadowGame.class)
public class TrapezeAppAndroidTest
{
	/**
	 * Replaces nativeProductPurchased with a static list; the list lasts across tests, so the
	 * purchase test clears it first.
	 */
	@Implements(TrapezeAppAndroid.class)
	public static class ShadowGame extends ShadowActivity
	{
		static List<String> purchased = new ArrayList<>();

		@Implementation
		protected static void nativeProductPurchased(String sku)
		{
			purchased.add(sku);
		}
	}

	/**
	 * Tent set purchase data with developer payload FlyingFiltr; changing that word gives signed
	 * data that the test expects the app to reject.
	 */
	static final String TENT_SET = "{\"productId\":\"" + SKU_TENTSET1 + "\",\"developerPayload\":\"FlyingFiltr\"}";
	Application app = RuntimeEnvironment.getApplication();
	InAppBillingService billing = new InAppBillingService(app);
	KeyPair keys;

	ActivityController<TrapezeAppAndroid> launch(boolean start)
	{
		// Makes the app's bindService call hand back the stub billing service, so IabHelper's
		// setup connects to it.
		shadowOf(app).setComponentNameAndServiceForBindService(null, billing);
		ActivityController<TrapezeAppAndroid> controller = Robolectric.buildActivity(TrapezeAppAndroid.class);
		// setup() goes on through onStart and onResume, while create() stops before onStart, so
		// sign-in has not run yet.
		return start ? controller.setup() : controller.create();
	}

	// calls a private static method as JNI does
	static Object call(String name, Object... args) throws Exception
	{
		// Takes the first declared method with the name, so overloads are not told apart; get()
		// throws if there is none.
		Method method = Arrays.stream(TrapezeAppAndroid.class.getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst().get();
		method.setAccessible(true);
		return method.invoke(null, args);
	}

	static String logs(String tag)
	{
		String all = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			all += item.msg + "\n";
		return all;
	}

	String sign(String data) throws Exception
	{
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(data.getBytes());
		// Base64 of a SHA1withRSA signature made with the test's private key, the form
		// verifiedPurchase checks; keys must be set first.
		return Base64.encodeToString(signature.sign(), Base64.DEFAULT);
	}

	void buy(TrapezeAppAndroid taa, int resultCode, String data) throws Exception
	{
		call("buyTentSet", 0);
		// The buy must use RC_REQUEST, or handleActivityResult would ignore the result fed back on
		// the next line.
		assertEquals(RC_REQUEST, shadowOf(taa).getNextStartedActivityForResult().requestCode);
		taa.onActivityResult(RC_REQUEST, resultCode, new Intent().putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign(data)));
	}

	@Test
	public void startsGivesVersionAndDisposesBilling() throws Exception
	{
		ActivityController<TrapezeAppAndroid> controller = launch(true);
		assertEquals("1.3", call("getVersion"));
		controller.destroy();
		// Destroying the activity must unbind the one billing connection made at start.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void buysAndRestoresTentSet() throws Exception
	{
		ShadowGame.purchased.clear();
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		billing.addPurchase(TENT_SET, sign(TENT_SET)); // owned, signed by the test: the app's key refuses it
		TrapezeAppAndroid taa = launch(true).get();
		buy(taa, Activity.RESULT_CANCELED, TENT_SET);
		assertTrue(logs(mDebugTag).contains("Error purchasing"));
		assertTrue(logs("FlurryAgent").contains("logEvent IAP Purchase Failed"));
		// A canceled result fails before any check of the data, so nothing reaches the native
		// hook, and the failure is logged and sent as an analytics event.
		assertTrue(ShadowGame.purchased.isEmpty());

		// a helper with the test's key, set up as in onCreate, restores the tent set
		IabHelper helper = new IabHelper(taa, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT));
		helper.startSetup(result -> helper.queryInventoryAsync(taa.mGotInventoryListener));
		// The binding callback runs only when the main looper is idled; then the query hands the
		// stored tent set to mGotInventoryListener.
		shadowOf(getMainLooper()).idle();
		// Later buys go through this helper, whose key matches the test's signatures.
		taa.mIABHelper = helper;
		assertEquals(List.of(SKU_TENTSET1), ShadowGame.purchased);

		// The altered data is still validly signed, so the rejection must come from the app's own
		// check of the payload.
		buy(taa, Activity.RESULT_OK, TENT_SET.replace("FlyingFiltr", "Other"));
		assertTrue(logs(mDebugTag).contains("Authenticity verification failed"));
		buy(taa, Activity.RESULT_OK, TENT_SET);
		// Two entries: one from the restore and one from this buy.
		assertEquals(2, ShadowGame.purchased.size());
		assertTrue(logs("FlurryAgent").contains("logEvent IAP Purchase Succeeded"));
	}

	@Test
	public void cloudSaveAndLoad() throws Exception
	{
		launch(true);
		setIntegerForKey("a", 5);
		// Device a=5 with saved a=3 and b=7 gives a=5 and b=7 after the load, so local values win
		// and missing keys are added.
		GameCloud_Save(new Hashtable<>(Map.of("a", 3, "b", 7)));
		GameCloud_Load();
		assertEquals(5, getIntegerForKey("a", 0));
		assertEquals(7, getIntegerForKey("b", 0));

		// before sign-in nothing is saved, and the load waits for the sign-in
		setIntegerForKey("b", 0);
		ActivityController<TrapezeAppAndroid> controller = launch(false);
		GameCloud_Save(new Hashtable<>(Map.of("c", 2)));
		GameCloud_Load();
		assertEquals(0, getIntegerForKey("b", 0));
		controller.start();
		// b comes back as 7 from the first activity's save, because the stub keeps cloud states in
		// a static map; c stays 0 because its save was dropped.
		assertEquals(7, getIntegerForKey("b", 0));
		assertEquals(0, getIntegerForKey("c", 0));
	}

	@Test
	public void cloudConflictMergesAndLoads() throws Exception
	{
		ByteArrayOutputStream local = new ByteArrayOutputStream(), server = new ByteArrayOutputStream();
		new ObjectOutputStream(local).writeObject(new Hashtable<>(Map.of("a", 1, "b", 9)));
		new ObjectOutputStream(server).writeObject(new Hashtable<>(Map.of("a", 4, "c", 7)));
		// Local a=1, b=9 against server a=4, c=7 gives a=4, b=9, c=7, so the server wins on shared
		// keys and keys from both sides are kept.
		launch(true).get().onStateConflict(OUR_STATE_KEY, "v2", local.toByteArray(), server.toByteArray());
		assertEquals(4, getIntegerForKey("a", 0));
		assertEquals(9, getIntegerForKey("b", 0));
		assertEquals(7, getIntegerForKey("c", 0));
	}

	@Test
	public void signInLeaderboardAndAchievements()
	{
		TrapezeAppAndroid taa = launch(false).get();
		unlockAchievement("first");
		showLeaderboards();
		assertFalse(IsGameServicesConnected());
		gameServicesSignIn();
		assertTrue(IsGameServicesConnected());
		updateTopScoreLeaderboard(42);
		unlockAchievement("second");
		updateAchievement("steps", 3);
		showAchievements();
		// The unlock made before sign-in is missing, so the log holds only the three calls made
		// after it.
		assertEquals("submitScore leaderboardid 42\nunlockAchievement second\nincrementAchievement steps 3\n", logs("GamesClient"));
		// Exactly one screen is started for a result, with request code 5001.
		assertEquals(5001, shadowOf(taa).getNextStartedActivityForResult().requestCode);
		assertNull(shadowOf(taa).getNextStartedActivityForResult());
	}

	@Test
	public void analytics() throws Exception
	{
		// Stopping ends the analytics session, so the log shows the session start and end before
		// the timed event.
		launch(true).stop();
		// Parameters arrive as a comma-separated key,value list; the expected map holds score=10
		// and time=5 and drops the unpaired stray.
		call("Analytics_EndTimedEvent", "Level", "score,10,time,5,stray");
		String logged = logs("FlurryAgent");
		assertTrue(logged.contains("onStartSession YOUR_FLURRY_API_KEY\nonEndSession\nendTimedEvent Level {"));
		assertTrue(logged.contains("score=10") && logged.contains("time=5") && !logged.contains("stray"));
	}

	@Test
	public void ratingPrompt()
	{
		launch(true);
		launch(true);
		// Each launch counts in the stored launch count: two launches show no dialog, the third
		// shows one, and after "No, thanks" a fourth shows none.
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		launch(true);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		launch(true);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}
}
