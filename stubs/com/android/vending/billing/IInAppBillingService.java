// Plain stand-in for Google Play's in-app billing service interface, version 3: the calls the game makes.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

public interface IInAppBillingService
{
	int isBillingSupported(int apiVersion, String packageName, String type);

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

	public static abstract class Stub extends Binder implements IInAppBillingService
	{
		public static IInAppBillingService asInterface(IBinder binder)
		{
			return (IInAppBillingService)binder;
		}
	}
}
