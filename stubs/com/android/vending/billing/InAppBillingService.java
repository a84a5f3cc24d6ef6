// Plain stand-in for Google Play's billing service: answers OK and owns what a test hands it.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Unlike Play's service, neither returned bundle holds RESPONSE_CODE, so the helper's getInt reads
 * 0, OK; isBillingSupported always answers 0.
 */
public class InAppBillingService extends IInAppBillingService.Stub
{
	private final Context mContext;
	private final Bundle mOwned = new Bundle();

	public InAppBillingService(Context context)
	{
		mContext = context;
		mOwned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
		mOwned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
	}

	public void addPurchase(String purchaseData, String signature)
	{
		mOwned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(purchaseData);
		mOwned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(signature);
	}

	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return 0;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		return mOwned;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle buy = new Bundle();
		buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
		return buy;
	}
}
