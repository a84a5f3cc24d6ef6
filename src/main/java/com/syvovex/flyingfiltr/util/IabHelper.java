/*
 * Wraps the Play billing service, which is reached over a ServiceConnection. startSetup binds the
 * service and reports billing v3 support; after that, queryInventoryAsync reads owned items and
 * launchPurchaseFlow opens the store's buy screen. The buy screen's outcome returns through the
 * activity, which must pass onActivityResult on to handleActivityResult so the listener saved at
 * launch is called. Owned items and new purchases both go through verifiedPurchase, so only data
 * signed for the app's public key becomes a Purchase. mService stays null until the binding
 * connects, and a query or purchase before then ends in the error result.
 */
package com.syvovex.flyingfiltr.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

// Google Play in-app billing, version 3: setup, owned items, purchase flow.
public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_ERROR = -1000;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		mServiceConn = new ServiceConnection()
		{
			public void onServiceDisconnected(ComponentName name)
			{
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mService = IInAppBillingService.Stub.asInterface(service);
				// A null binder gives the helper's error code; otherwise the service's answer for
				// version 3 one-time ("inapp") items becomes the result, and any nonzero answer
				// means failure.
				int response = mService == null ? IABHELPER_ERROR : mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
				if (mDebugLog)
					Log.d("IabHelper", "Billing v3 support: " + response);
				listener.onIabSetupFinished(new IabResult(response, "Billing v3 support."));
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When bindService returns false no connection callback follows, so the listener gets the
		// error here instead.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
			listener.onIabSetupFinished(new IabResult(IABHELPER_ERROR, "Billing service unavailable."));
	}

	public void dispose()
	{
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		Inventory inventory = new Inventory();
		IabResult result;
		try
		{
			Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
			result = new IabResult(owned.getInt("RESPONSE_CODE"), "Inventory.");
			ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The loop runs only when the store answered OK, so a failure code leaves the
			// inventory empty. An item whose signature fails is dropped without failing the query.
			// The two lists are read by the same index, so the i-th signature must belong to the
			// i-th data string.
			for (int i = 0; result.isSuccess() && i < purchaseDataList.size(); ++i)
			{
				Purchase purchase = verifiedPurchase(purchaseDataList.get(i), signatureList.get(i));
				if (purchase != null)
					inventory.addPurchase(purchase);
			}
		}
		catch (Exception e)
		{
			result = new IabResult(IABHELPER_ERROR, "Inventory: " + e);
		}
		// The listener is called on the caller's thread before this method returns, despite the
		// name. It is called on error too, with any purchases added before the failure.
		listener.onQueryInventoryFinished(result, inventory);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		try
		{
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
			IabResult result = new IabResult(buyIntentBundle.getInt("RESPONSE_CODE"), "Purchase flow.");
			if (result.isFailure())
			{
				listener.onIabPurchaseFinished(result, null);
				return;
			}

			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Kept so handleActivityResult can match the result later; a second launch replaces
			// the first listener.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (Exception e)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Purchase flow: " + e), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A result with another request code, or with no purchase pending, is left to the caller.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;

		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared first, so a repeated result with the same code reaches no listener.
		mPurchaseListener = null;
		// A user who backs out gets RESULT_CANCELED, so response becomes the error code and the
		// listener gets a failure with no purchase even if data holds signed purchase data. A
		// missing RESPONSE_CODE extra reads as 0, which is OK.
		int response = resultCode != Activity.RESULT_OK || data == null ? IABHELPER_ERROR : data.getIntExtra("RESPONSE_CODE", 0);
		Purchase purchase = data == null ? null : verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
		if (response != BILLING_RESPONSE_RESULT_OK)
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase canceled or refused."), null);
		else if (purchase == null)
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Unverified purchase data."), null);
		else
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase successful."), purchase);
		return true;
	}

	// The purchase if the app's public key verifies the store's SHA1withRSA signature of its data; else null.
	Purchase verifiedPurchase(String signedData, String signature)
	{
		try
		{
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is Base64 of an X.509-encoded RSA public key. A decode, key or JSON error
			// ends in null, as a bad signature does.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT)) ? new Purchase(signedData) : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
