/*
 * Shows a compass screen fed by a Compass subclass that reports azimuth, tilt angles, a tilt
 * offset and magnetic field strength. Each report goes through updateValues, which derives roll,
 * pitch and heading, switches the views between a flat dial layout and an upright arrow layout by
 * tilt, and rotates and relabels them. An optional back-camera preview sits behind the views, and
 * the screenshot button uses it when it exists. While the calibration popup is up, PopupActivity
 * drives the sensor through START_COMPASS and STOP_COMPASS broadcasts, and END or hidePopup ends
 * that. The receiver is registered only while popup_shown is true, so every register has a
 * matching unregister.
 */
package com.rennenia.compass.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.rennenia.applib.logic.Settings;
import com.rennenia.compass.R;
import com.rennenia.compass.logic.Compass;
import com.rennenia.compass.logic.Screenshot;
import com.rennenia.compass.view.CameraPreview;

public class CompassActivity extends CompassParentActivity implements
		CameraPreview.ShootListener {
	/**
	 * Minimum gap in milliseconds between refreshes of the roll and pitch text.
	 */
	private static final int DELAY = 200;
	public static final String START_COMPASS = "START_COMPASS";
	public static final String STOP_COMPASS = "STOP_COMPASS";

	private long lastUpdate = 0, now = 0;
	/**
	 * Time of the last screenshot taken without the camera, used to allow at most one every 1500
	 * ms.
	 */
	private long lastShoot = 0;
	/**
	 * Last heading and tilt offset applied to the views. The views are rotated again only when a
	 * new value differs by more than 1 and 0.5 degrees.
	 */
	private float lastAngle = 0.0f, lastArrow = 0.0f;

	// Text colors for increasing magnetic field strength
	private static final int COLOR[] = { 0x99900fff, 0x9900ff00, 0x99ffff00,
			0x99ff0000 };

	private MyReceiver receiver;
	private IntentFilter filter;
	private boolean popup_shown;

	private Compass mCompass;

	private String mag, mic, rollS, pitchS, dig;

	private ImageButton lockButton;
	private ImageButton screenButton;

	private String[] dirs;

	private Camera hCamera;
	private CameraPreview mPreview;
	private FrameLayout preview;

	/**
	 * The code below addresses these views only by index (0 is R.id.comp, 1 is R.id.needle,
	 * through 7 is R.id.compass_dir2), so the order set in initViews must not change.
	 */
	private View[] compassParts;
	/**
	 * True in the flat dial layout, false in the upright arrow layout. Only updateVisibility
	 * switches it.
	 */
	private boolean compMode;
	private TextView vals;

	/**
	 * While true, onUpdateCompass drops every sensor report, so the display stays frozen.
	 */
	private boolean locked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The compass object, the receiver and the filter must all exist before showPopup runs,
		// because showPopup registers the receiver and starts the sensor.
		mCompass = new MyCompass(this);
		initResources();
		initViews();

		receiver = new MyReceiver();

		filter = new IntentFilter();
		filter.addAction(START_COMPASS);
		filter.addAction(STOP_COMPASS);
		filter.addAction(PopupActivity.END);

		showPopup();
	}

	@Override
	protected void onResume() {
		mCompass.start();
		super.onResume();
	}

	@Override
	protected void onStart() {
		// Registers again only if the popup is active, which matches the unregister in onStop.
		if (popup_shown)
			registerReceiver(receiver, filter);

		// Reopens the camera when the activity becomes visible and the saved setting is on. onStop
		// releases it again.
		if (mPreview == null && cameraIsOn)
			initCameraPreview();

		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mCompass.stop();
	}

	@Override
	protected void onStop() {
		// The camera is released whenever the activity stops, so it is not held in the background.
		if (mPreview != null && cameraIsOn)
			releaseCamera();

		if (popup_shown)
			unregisterReceiver(receiver);

		super.onStop();
	}

	@Override
	protected void cameraToggle(boolean camOn) {
		// The parent stores the new flag and refreshes the menu before the preview is built or
		// torn down.
		super.cameraToggle(camOn);
		if (camOn)
			initCameraPreview();
		else if (mPreview != null)
			releaseCamera();
	}

	private void initViews() {
		compassParts = new View[] { findViewById(R.id.comp),
				findViewById(R.id.needle),
				findViewById(R.id.arrow),
				findViewById(R.id.center),
				findViewById(R.id.compass_dir),
				findViewById(R.id.magnetometer),
				findViewById(R.id.arrow2),
				findViewById(R.id.compass_dir2), };

		// Starts in the flat dial layout. updateVisibility changes it as soon as a tilted report
		// arrives.
		compMode = true;
		compassParts[1].setVisibility(View.VISIBLE);
		compassParts[2].setVisibility(View.INVISIBLE);
		compassParts[3].setVisibility(View.VISIBLE);
		compassParts[4].setVisibility(View.VISIBLE);
		compassParts[5].setVisibility(View.VISIBLE);
		compassParts[6].setVisibility(View.INVISIBLE);
		compassParts[7].setVisibility(View.INVISIBLE);

		// On API levels above Honeycomb every view is given a software layer.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
			prepareForHiAPI();

		vals = ((TextView) findViewById(R.id.values));

		lockButton = (ImageButton) findViewById(R.id.lockButton);
		lockButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				locked = !locked;
				lockButton.setImageResource(locked ? R.drawable.lock
						: R.drawable.lock_un);
			}
		});

		screenButton = (ImageButton) findViewById(R.id.screenButton);
		screenButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a preview present, the picture arrives later in onShoot. Without one, a
				// plain screenshot with no camera data is taken.
				if (mPreview != null)
					mPreview.takePicture();
				else {
					if (System.currentTimeMillis() - lastShoot > 1500) {
						Screenshot.shoot(CompassActivity.this, null);
						lastShoot = System.currentTimeMillis();
					}
				}
			}
		});
	}

	private void initResources() {
		dirs = getResources().getStringArray(R.array.dir);
		pitchS = getString(R.string.pitch);
		rollS = getString(R.string.roll);
		dig = getString(R.string.degree);
		mag = getString(R.string.magneticF);
		mic = getString(R.string.microT);
	}

	private void initCameraPreview() {
		// If the device has no camera or no back camera opens, mPreview stays null, and the
		// screenshot button falls back to a plain screenshot.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			hCamera = getCameraInstance();
			if (hCamera != null) {
				mPreview = new CameraPreview(this, hCamera, this);
				preview = (FrameLayout) findViewById(R.id.cameraPreview);
				preview.addView(mPreview);
			}
		}
	}

	private void releaseCamera() {
		if (mPreview != null) {
			mPreview.release();
			if (preview != null)
				preview.removeView(mPreview);
			mPreview = null;
		}
	}

	/**
	 * Returns the first back-facing camera that opens. A RuntimeException from Camera.open skips
	 * that camera and the loop tries the next one. Returns null if none open.
	 */
	private Camera getCameraInstance() {
		CameraInfo cameraInfo = new CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			Camera.getCameraInfo(camIdx, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				try {
					return Camera.open(camIdx);
				} catch (RuntimeException e) {
				}
			}
		}
		return null;
	}

	private class MyCompass extends Compass {
		public MyCompass(Context context) {
			super(context);
		}

		@Override
		public void onUpdateCompass(float azimuth, float[] tilt_vector,
				int[] tilt_acc, float magnitude, int tilt) {
			if (!locked)
				updateValues(azimuth, tilt_vector, tilt_acc, magnitude, tilt);
		}

		@Override
		public void hidePopup() {
			sendBroadcast(new Intent(PopupActivity.HIDE_POPUP_BROADCAST));
			mCompass.setPopupActive(false);
			unregisterReceiver(receiver);
			popup_shown = false;
		}
	}

	public void updateValues(float azimuth, float[] tilt_vector,
			int[] tilt_acc, float magneto, int tilt) {
		// roll is 90 minus tilt_acc[1]. The branch picks the pitch formula: tilt_acc[1] = 90 gives
		// roll 0 and pitch = tilt_acc[0] + 90, while tilt_acc[1] = -90 gives roll 180 and pitch =
		// 90 - tilt_acc[0]. Any other roll gives pitch = -tilt_acc[0].
		float roll = (-tilt_acc[1]) + 90;
		float pitch;
		if (roll < 45 && roll > -45)
			pitch = tilt_acc[0] + 90;
		else if (roll > 135 && roll < 225)
			pitch = 90 - tilt_acc[0];
		else
			pitch = -tilt_acc[0];

		// Cuts the heading to whole degrees. For example, 1.0 rad becomes 57.29, then 57, and 570
		// / 10.0 gives 57.0. The tilt offset is then added.
		float heading = ((int) (Math.toDegrees(azimuth))) * 10 / 10.0f;
		heading += tilt;

		updateVisibility(tilt_acc[0], tilt_acc[1]);

		now = System.currentTimeMillis();
		// The text refresh is throttled to DELAY, but the views are still rotated on every report.
		if (now - lastUpdate > DELAY) {
			vals.setText(new StringBuilder().append(rollS).append(roll)
					.append(dig).append("\n").append(pitchS).append(pitch)
					.append(dig).toString());
			lastUpdate = now;
		}

		updateViews(heading, tilt, magneto);
	}

	private void updateVisibility(float angleX, float angleY) {
		// Switches to upright mode when the absolute Y angle is between 30 and 150 or the absolute
		// X angle is over 30. It returns to flat mode only when both are under 30. Readings in
		// between, such as Y = 160 and X = 10, keep the current mode. Animations are cleared first
		// so rotations kept from the old layout don't linger.
		if ((Math.abs(angleY) > 30 && Math.abs(angleY) < 150 || Math
				.abs(angleX) > 30) && compMode) {
			for (View v : compassParts)
				v.clearAnimation();

			compMode = false;
			compassParts[1].setVisibility(View.INVISIBLE);
			compassParts[2].setVisibility(View.VISIBLE);
			compassParts[3].setVisibility(View.INVISIBLE);
			compassParts[4].setVisibility(View.VISIBLE);
			compassParts[5].setVisibility(View.VISIBLE);
		} else if (Math.abs(angleY) < 30 && Math.abs(angleX) < 30 && !compMode) {
			for (View v : compassParts)
				v.clearAnimation();

			compMode = true;
			compassParts[1].setVisibility(View.VISIBLE);
			compassParts[2].setVisibility(View.INVISIBLE);
			compassParts[3].setVisibility(View.VISIBLE);
			compassParts[4].setVisibility(View.INVISIBLE);
			compassParts[5].setVisibility(View.VISIBLE);
		}

	}

	private void updateViews(float angle, float arrow, float magneto) {
		int x;
		// A single wrap into the 0 to 359 range, so 370 becomes 10 and -20 becomes 340.
		if (angle > 359)
			angle -= 360;
		else if (angle < 0)
			angle += 360;

		// Picks one of eight direction labels by rounding to the nearest 45 degrees. For example,
		// 100 / 45 = 2.2 gives index 2, and 350 / 45 = 7.8 rounds to 8, which is wrapped back to
		// index 0.
		x = Math.round(angle / 45);
		if (x > 7 || x < 0)
			x = 0;

		// Colour band for field strength: 50 / 35 gives band 1, and 200 / 35 = 5 is capped at 3,
		// the last COLOR entry.
		int magColor = (int) magneto / 35;
		if (magColor > 3)
			magColor = 3;

		// Tilt changes of half a degree or less are ignored. In flat mode the magnetometer text is
		// only reset to an upright position.
		if (lastArrow - arrow > 0.5 || lastArrow - arrow < -0.5) {
			lastArrow = arrow;
			if (!compMode) {
				rotateView(compassParts[2], lastArrow, arrow);
				rotateView(compassParts[4], lastArrow, arrow);
				rotateView(compassParts[5], lastArrow, arrow);
			} else {
				rotateView(compassParts[5], 0, 0);
			}
		}

		// The dial is turned by minus the heading plus the tilt offset. The magnetometer text and
		// colour change only inside this branch, so they refresh only when the heading moves by
		// more than a degree.
		if (lastAngle - angle > 1 || lastAngle - angle < -1) {
			lastAngle = angle;
			rotateView(compassParts[0], -angle + arrow, -angle + arrow);
			if (compMode)
				rotateView(compassParts[1], -angle + arrow, -angle + arrow);
			else {
				String out = new StringBuilder().append((int) angle).append(dig)
						.append(" ").append(dirs[x]).toString();
				((TextView) compassParts[4]).setText(out);
				compassParts[4].invalidate();
			}

			((TextView) compassParts[5]).setText(mag + "\n" + (int) magneto
					+ mic);
			((TextView) compassParts[5]).setTextColor(COLOR[magColor]);
			compassParts[5].invalidate();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void prepareForHiAPI() {
		for (View v : compassParts)
			v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * Every rotation goes through the animation-based variant.
	 */
	private void rotateView(View v, float startAngle, float endAngle) {
		rotateLowApi(v, startAngle, endAngle);
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	private void rotateLowApi(View v, float startAngle, float endAngle) {
		// Rotates about the view's centre over 1 ms. setFillAfter keeps the final angle after the
		// animation ends, until clearAnimation removes it.
		RotateAnimation animation = new RotateAnimation(startAngle, endAngle,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(1);
		animation.setFillAfter(true);
		v.startAnimation(animation);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void rotateHiAPi(View v, float startAngle, float endAngle) {
		v.setRotation(endAngle);
	}

	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// STOP and START come from PopupActivity's pause and resume. END comes from its
			// confirm button and only clears the popup state, leaving the receiver registered.
			if (intent.getAction().equals(STOP_COMPASS))
				mCompass.stop();
			else if (intent.getAction().equals(START_COMPASS))
				mCompass.start();
			else if (intent.getAction().equals(PopupActivity.END))
				mCompass.setPopupActive(false);

		}
	}

	private void showPopup() {
		// Opens the popup when the applib Settings trigger for DONT_SHOW_AGAIN allows it. The
		// receiver is registered at once so the popup's broadcasts reach the compass.
		if (Settings.countingTrigger(this, PopupActivity.DONT_SHOW_AGAIN, 0)) {
			startActivity(new Intent(this, PopupActivity.class));
			registerReceiver(receiver, filter);
			popup_shown = true;
			mCompass.setPopupActive(true);

			mCompass.start();
		}
	}

	@Override
	public void onShoot(byte[] data) {
		try {
			Screenshot.shoot(CompassActivity.this, data);
		} catch (OutOfMemoryError | Exception e) {
			Toast.makeText(CompassActivity.this,
					getString(R.string.low_ram), Toast.LENGTH_LONG).show();
		}
		if (cameraIsOn) {
			releaseCamera();
			initCameraPreview();
		}
	}
}
