/*
 * Captures the app's content view, layered over a camera frame when one is given, saves it as a
 * JPEG in a Compass folder on external storage, and animates a shrinking preview of it. shoot
 * stores the activity in a static field that every helper reads, so it must run first. The bitmap
 * is composed, screenShot writes it and asks the media scanner to index it, and on success the
 * preview is added to the content frame and removed after its animation; on failure a toast is
 * shown.
 */
package com.rennenia.compass.logic;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rennenia.compass.R;
import com.rennenia.compass.activity.CompassActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Screenshot {

	/**
	 * Evaluated once when the class loads.
	 */
	private static final String SCREENSHOTS_LOCATIONS = Environment.getExternalStorageDirectory().toString() + "/Compass";
	private static CompassActivity mActivity;

	public static void shoot(CompassActivity activity, byte[] cam) {
		mActivity = activity;
		Bitmap b = screenShotCore(cam);
		if (screenShot(b)) {
			screenShotPopUP(b);
		} else {
			Toast.makeText(mActivity, mActivity.getString(R.string.screen_failed), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Copies the drawing cache so the bitmap survives disabling the cache.
	 */
	private static Bitmap screenShotCore() {
		View v = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
		v.setDrawingCacheEnabled(true);
		v.buildDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
		v.setDrawingCacheEnabled(false);
		return bitmap;

	}

	// draws the view content over the rotated camera frame
	private static Bitmap screenShotCore(byte[] bytes) {
		// Without camera bytes only the view content is captured.
		if (bytes == null)
			return screenShotCore();
		
		View v = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
		v.setDrawingCacheEnabled(true);
		v.buildDrawingCache();
		Matrix matrix = new Matrix();
		// The camera frame is turned 90 degrees, then scaled to the view's size.
		matrix.postRotate(90);
		System.gc();
		BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		bfOptions.inDither = false; 
		// RGB_565 uses two bytes per pixel and has no alpha channel.
		bfOptions.inPreferredConfig = Bitmap.Config.RGB_565;

		bfOptions.inScaled = false;
		Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bfOptions);
		System.gc();
		Bitmap bitmapBackground = Bitmap.createBitmap(v.getDrawingCache());
		Bitmap rotatedScaledCameraBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
				matrix, true);
		rotatedScaledCameraBitmap = Bitmap.createScaledBitmap(rotatedScaledCameraBitmap,
				bitmapBackground.getWidth(), bitmapBackground.getHeight(), true);

		// The camera frame is drawn first and the view content over it, so the camera shows only
		// where the view is transparent.
		Bitmap areaBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.RGB_565);
		Canvas comboImage = new Canvas(areaBitmap);
		comboImage.drawBitmap(rotatedScaledCameraBitmap, 0f, 0f, null);
		comboImage.drawBitmap(bitmapBackground, 0f, 0f, null);
		v.setDrawingCacheEnabled(false);
		return areaBitmap;
	}

	private static boolean screenShot(Bitmap b) {
		// Shots within the same second get the same name, and the later one replaces the earlier
		// file.
		File imageFile = new File(filename());
		File mFolder = new File(SCREENSHOTS_LOCATIONS);
		if (!mFolder.exists()) {
			// If the folder is not created, opening the stream throws FileNotFoundException and
			// false is returned.
			mFolder.mkdir();
		}

		try {
			OutputStream out = new FileOutputStream(imageFile);
			try {
				// JPEG quality 90 out of 100.
				b.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
			} finally {
				out.close();
			}
		} catch (FileNotFoundException e) {
			Log.e("SCREENSHOT", e.getLocalizedMessage());
			return false;
		} catch (IOException e) {
			Log.e("SCREENSHOT2", e.getLocalizedMessage());
			e.printStackTrace();
			return false;
		}

		// Asks the media scanner to index the new file so gallery apps list it.
		mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile)));

		return true;
	}

	@SuppressLint("SimpleDateFormat")
	private static String filename() {
		// Calendar and formatter both use GMT, so the name holds UTC time, not device local time.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		Date currentLocalTime = cal.getTime();
		DateFormat date = new SimpleDateFormat("dd-MM-yyy-HH-mm-ss");
		date.setTimeZone(TimeZone.getTimeZone("GMT"));
		String localTime = date.format(currentLocalTime);
		return SCREENSHOTS_LOCATIONS + "/" + localTime + ".jpg";
	}

	private static FrameLayout content;

	private static void screenShotPopUP(Bitmap b) {

		// Kept in a static field because the delayed runnable later removes the preview from it.
		content = (FrameLayout) mActivity.findViewById(R.id.content_frame);
		final ImageView im = new ImageView(mActivity);
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		im.setLayoutParams(rl);
		im.setScaleType(ImageView.ScaleType.FIT_XY);
		im.setImageBitmap(b);

		content.addView(im);
		// Halving the size about the top-left corner and shifting by a quarter of the parent
		// centres the preview: 25% margin on each side.
		ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f);
		TranslateAnimation transAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.00f, Animation.RELATIVE_TO_PARENT,
				0.25f, Animation.RELATIVE_TO_PARENT, 0.00f, Animation.RELATIVE_TO_PARENT, 0.25f);

		final AnimationSet aniSet05scale = new AnimationSet(true);

		aniSet05scale.addAnimation(scaleAnim);

		aniSet05scale.addAnimation(transAnim);

		aniSet05scale.setDuration(300);
		// Keeps the half-size state after the 300 ms animation until the view is removed.
		aniSet05scale.setFillAfter(true);
		aniSet05scale.setInterpolator(mActivity, android.R.anim.decelerate_interpolator);

		aniSet05scale.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				Toast.makeText(mActivity, mActivity.getString(R.string.screen_created) + SCREENSHOTS_LOCATIONS,
						Toast.LENGTH_LONG).show();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Removes the preview 500 ms after the animation, without holding up the main thread.
				content.postDelayed(new Runnable() {
					@Override
					public void run() {
						content.removeView(im);
					}
				}, 500);
			}
		});
		im.setVisibility(View.VISIBLE);
		im.startAnimation(aniSet05scale);

	}
}
