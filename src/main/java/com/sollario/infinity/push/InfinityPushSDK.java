package com.sollario.infinity.push;

import android.content.Context;

/**
 * The user's answer to the push prompt.
 */
public class InfinityPushSDK {
	protected static final String PREFS_FILE = "pushPrefs";

	public static void setUserPreference(Context context, boolean receivePush) {
		context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().putBoolean("userPreference", receivePush).commit();
	}

	/**
	 * True once the user has answered, yes or no.
	 */
	public static boolean checkUserPreference(Context context) {
		return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).contains("userPreference");
	}
}
