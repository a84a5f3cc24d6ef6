// Plain stand-in for Google Play's in-app billing service interface, version 3: the calls the game makes.
package com.android.vending.billing;

import android.os.Bundle;

public interface IInAppBillingService
{
	int isBillingSupported(int apiVersion, String packageName, String type);

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);
}
