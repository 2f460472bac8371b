package com.rennenia.applib.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Counting triggers kept in the default shared preferences, so they last across starts. A trigger
 * is on until it is turned off, and counts the calls made under its key.
 */
public class Settings {

	private static final String COUNT = "_count";

	/**
	 * Counts one more call under key and returns true when the trigger is on and more than count
	 * calls have been counted.
	 */
	public static boolean countingTrigger(Context context, String key, int count) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int counted = prefs.getInt(key + COUNT, 0) + 1;
		prefs.edit().putInt(key + COUNT, counted).commit();
		return prefs.getBoolean(key, true) && counted > count;
	}

	public static void setCountingTriggerOn(Context context, String key, boolean on) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, on).commit();
	}
}
