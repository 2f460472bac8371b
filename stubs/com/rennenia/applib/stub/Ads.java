package com.rennenia.applib.stub;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ad network, which is not rebuilt here. An interstitial request shows no ad; it
 * is only logged under TAG.
 */
public class Ads {

	public static final String TAG = "Ads";

	public static void showInterstitial(Activity activity, int placement) {
		Log.i(TAG, "interstitial " + placement + " for " + activity.getPackageName());
	}
}
