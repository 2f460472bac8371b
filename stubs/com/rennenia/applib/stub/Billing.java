package com.rennenia.applib.stub;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here. It sells nothing: every
 * purchase answers unpaid, and no product counts as bought.
 */
public class Billing {

	public static boolean purchase(String product) {
		return false;
	}

	public static boolean isPurchased(String product) {
		return false;
	}
}
