// Plain stand-in for the cocos2d-x engine's helper: the game's saved integers, kept in the app's SharedPreferences.
package org.cocos2dx.lib;

import android.content.Context;

public class Cocos2dxHelper
{
	public static int getIntegerForKey(String key, int defaultValue)
	{
		return Cocos2dxActivity.getContext().getSharedPreferences("Cocos2dxHelper", Context.MODE_PRIVATE).getInt(key, defaultValue);
	}

	public static void setIntegerForKey(String key, int value)
	{
		Cocos2dxActivity.getContext().getSharedPreferences("Cocos2dxHelper", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}
}
