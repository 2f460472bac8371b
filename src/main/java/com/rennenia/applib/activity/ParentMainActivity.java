package com.rennenia.applib.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.rennenia.applib.R;
import com.rennenia.applib.stub.Ads;
import com.rennenia.applib.stub.Billing;

/**
 * Base of the maker's apps: sharing, store links, the like page, ad removal and interstitial ads.
 */
public abstract class ParentMainActivity extends Activity {

	private static final String STORE = "https://play.google.com/store/apps/";
	private static final String AD_REMOVAL = "remove_ads";

	/**
	 * appId is the app's number in the maker's catalogue.
	 */
	protected void onCreate(Bundle savedInstanceState, int appId) {
		super.onCreate(savedInstanceState);
	}

	protected void share() {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, getString(R.string.applib_share_text) + STORE + "details?id=" + getPackageName());
		startActivity(Intent.createChooser(send, getString(R.string.applib_sidemenu_share_button)));
	}

	protected void otherApps() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE + "developer?id=Rennenia")));
	}

	protected void fblike() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.applib_like_url))));
	}

	protected void buyAdblock() {
		if (!Billing.purchase(AD_REMOVAL))
			Toast.makeText(this, getString(R.string.applib_purchase_failed), Toast.LENGTH_LONG).show();
	}

	/**
	 * Asks for an interstitial ad at the given placement, unless ad removal is bought.
	 */
	protected void interstitial(int placement) {
		if (!Billing.isPurchased(AD_REMOVAL))
			Ads.showInterstitial(this, placement);
	}
}
