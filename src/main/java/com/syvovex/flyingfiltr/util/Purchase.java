/*
 * Keeps the raw JSON and reads productId and developerPayload from it. optString turns a missing
 * field into an empty string, while text that is not a JSON object throws JSONException.
 */
package com.syvovex.flyingfiltr.util;

import org.json.JSONException;
import org.json.JSONObject;

// An in-app purchase, parsed from the data that the store signed.
public class Purchase
{
	String mSku;
	String mDeveloperPayload;
	String mOriginalJson;

	public Purchase(String jsonPurchaseInfo) throws JSONException
	{
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mOriginalJson = jsonPurchaseInfo;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}

	public String toString()
	{
		return "PurchaseInfo: " + mOriginalJson;
	}
}
