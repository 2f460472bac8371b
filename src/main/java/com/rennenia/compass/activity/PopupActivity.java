/*
 * Shows a calibration prompt above the compass screen and, while it is in the foreground, asks
 * CompassActivity by broadcast to run the sensor. Pausing sends STOP_COMPASS and resuming sends
 * START_COMPASS, unless stop is set. Confirming saves the checkbox choice, sends END and closes
 * the prompt. A HIDE_POPUP_BROADCAST from the compass closes it too. Either way stop is set, so
 * closing does not send a final STOP.
 */
package com.rennenia.compass.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;

import com.rennenia.applib.logic.Settings;
import com.rennenia.compass.R;

public class PopupActivity extends Activity {

	private BroadcastReceiver receiver;
	private IntentFilter filter;
	public static String DONT_SHOW_AGAIN = "dontshowagaine";
	public static String HIDE_POPUP_BROADCAST = "hidepopupbroadcast";
	public static String END = "end";

	CheckBox check;
	/**
	 * Set once the popup is being closed, which silences the START and STOP broadcasts from then
	 * on.
	 */
	boolean stop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.alert_calibrate);
		super.onCreate(savedInstanceState);

		
		filter = new IntentFilter();
		filter.addAction(HIDE_POPUP_BROADCAST);

		receiver = new Receiver();

		initViews();
	}

	@Override
	protected void onResume() {
		// The receiver is registered only while the popup is resumed, which pairs with the
		// unregister in onPause.
		registerReceiver(receiver, filter);
		if (!stop)
			sendBroadcast(new Intent(CompassActivity.START_COMPASS));
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(receiver);
		if (!stop)
			sendBroadcast(new Intent(CompassActivity.STOP_COMPASS));
		super.onPause();
	}

	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(PopupActivity.HIDE_POPUP_BROADCAST)) {
				// The onPause caused by finish runs after this handler returns, so setting stop
				// after finish still takes effect in time.
				finish();
				stop = true;
			}
		}
	}

	private void initViews() {
		check = (CheckBox) findViewById(R.id.check);

		Button confirm = (Button) findViewById(R.id.confirm);
		confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the inverse of the checkbox for the DONT_SHOW_AGAIN trigger, then sets
				// stop before finish so onPause sends no STOP.
				Settings.setCountingTriggerOn(PopupActivity.this,
						DONT_SHOW_AGAIN, !check.isChecked());
				stop = true;
				sendBroadcast(new Intent(END));
				finish();
			}
		});
	}
}
