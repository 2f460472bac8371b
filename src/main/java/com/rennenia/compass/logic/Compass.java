/*
 * Turns accelerometer and magnetometer readings into a smoothed heading, orientation angles and
 * tilt values, and hands them to a subclass through onUpdateCompass. Accelerometer events low-pass
 * the raw vector into mAccel and derive tilt angles from an unfiltered copy adjusted for display
 * rotation; magnetometer events count only after the first accelerometer sample and are filtered
 * into mMagne. Once both vectors exist, each event builds a rotation matrix, remaps it for the
 * screen rotation and computes orientation. The check array is shared state: setPopupActive turns
 * updates off in favour of recording reached heading and tilt ranges, and once all are reached
 * hidePopup runs and updates resume. start must be called before any event arrives.
 */
package com.rennenia.compass.logic;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

public abstract class Compass implements SensorEventListener {

	/**
	 * Number of headings averaged by smoothHeading; angleV holds each one's sine and cosine, and
	 * angleCnt counts filled slots until it reaches this value.
	 */
	private static final int SMOOTH_CNT = 15;
	private double angleV[][] = new double[SMOOTH_CNT][2];
	private int angleCnt;
	/**
	 * Low-pass weights: each new sample moves the stored value 40% of the way toward it.
	 */
	private final float ALPHA_ACCEL = 0.4f;
	private final float ALPHA_MAGNE = 0.4f;
	// accelerometer and magnetometer based rotation matrix
	private float[] mAccel;
	private float[] mMagne;
	private SensorManager mSensorManager;
	private Sensor mAccelerometer, mMagnetometer;
	/**
	 * Index 0 is the popup-active flag; indices 1 to 6 record heading and tilt ranges reached
	 * while the popup is active.
	 */
	private boolean[] check = new boolean[7];
	WindowManager mWindowManager ;

	/**
	 * theta, fi and alpha are arcsines of the normalized adjusted acceleration, in radians between
	 * -pi/2 and pi/2.
	 */
	float oldHeading, heading, fi, theta;

	float[] acc;
	float accNorm,magNorm;
	float alpha;

	public Compass(Context context){
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD); 
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			
			
			mAccel = lowPass(event.values.clone(), mAccel, ALPHA_ACCEL);
			// lowPass returns its input array on the first call and keeps it as mAccel, so the
			// clones stop the stored vector from sharing the event's array.
			acc = adjustOrientation(event.values.clone());
			accNorm = norm(acc);
			// Dividing by the norm gives the sine of the axis's angle to the horizontal plane;
			// e.g. acc = (0, 4.9, 8.5) with norm 9.8 gives fi = asin(0.5) ≈ 0.52 rad.
			theta = (float)Math.asin(acc[0]/accNorm); 	//tiltLeftRight
			fi = (float)Math.asin(acc[1]/accNorm);	    //tiltForwardBack
			alpha = (float)Math.asin(acc[2]/accNorm);   //facePlaneTilt
			
		} else if (mAccel != null && event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			
			// Magnetometer readings are ignored until an accelerometer sample has set mAccel.
			mMagne = lowPass(event.values.clone(), mMagne, ALPHA_MAGNE);
			magNorm = norm(mMagne);
		}

		// Runs after either sensor's event, so the heading is recomputed at each reading once both
		// vectors exist.
		if (mMagne != null && mAccel != null) {

			float[] R = new float[9];
			float[] outR = new float[9];
			float[] inclinationMatrix = new float[9];
			float[] ori = new float[3];

			//get rotation matrix
			if(SensorManager.getRotationMatrix(R, inclinationMatrix, mAccel, mMagne))
			{
				// Remaps the matrix so angles are relative to the current screen orientation; the
				// default branch covers ROTATION_0 with unchanged axes.
				switch(mWindowManager.getDefaultDisplay().getRotation())
				{
				case Surface.ROTATION_90:
					SensorManager.remapCoordinateSystem(R,SensorManager.AXIS_Y,
							SensorManager.AXIS_MINUS_X,outR);
					break;
				default:
					SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X,
							SensorManager.AXIS_Y, outR);
					break;
				case Surface.ROTATION_270:
					SensorManager.remapCoordinateSystem(R,SensorManager.AXIS_MINUS_Y,
							SensorManager.AXIS_X,outR);
					break;
				case Surface.ROTATION_180:
					SensorManager.remapCoordinateSystem(R,SensorManager.AXIS_MINUS_X,
							SensorManager.AXIS_MINUS_Y,outR);
					break;
				}
				//get orientation matrix
				float preO1,preO2;
				// Beyond 0.8 rad (about 46 degrees) of forward/back tilt, the azimuth comes from R
				// remapped as (-Y, X), shifted a quarter turn and corrected by theta, while pitch
				// and roll stay those from outR.
				if(fi<-0.8f||fi>0.8f){
					// steep forward/back tilt: take the azimuth from a remapped matrix, keep pitch and roll
					SensorManager.getOrientation(outR, ori);
					preO1=ori[1];preO2=ori[2];
					SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_Y,
							SensorManager.AXIS_X, outR);
					SensorManager.getOrientation(outR, ori);
					// Adding pi/2 to a value above pi/2 would pass pi, so 1.5 pi is subtracted
					// instead; e.g. 2.0 becomes -2.71, the same angle as 3.57.
					if(ori[0]>0.5*Math.PI)
						ori[0] =(float) (ori[0] -1.5f*Math.PI);
						else ori[0] = (float) (ori[0] +0.5f*Math.PI);
					// 4*theta/pi*pi/2 equals 2*theta; it is subtracted when fi is negative and
					// added when positive.
					if(fi<-0.8f) 
							ori[0]-=(float) (4*theta/Math.PI*Math.PI/2);
						else
							ori[0]+=(float)(4*theta/Math.PI*Math.PI/2);
					ori[1]=preO1;ori[2]=preO2;
				}else{SensorManager.getOrientation(outR, ori);}
				

				// Degrees truncated toward zero.
				int phoneTiltY = (int) Math.toDegrees(theta);
				int phoneTiltX = (int) Math.toDegrees(fi);

				// With fi positive, left-right tilt is mirrored about ±90, e.g. 30 becomes 150 and
				// -30 becomes -150, so phoneTiltY spans -180 to 180.
				if(phoneTiltX>0){
					if(phoneTiltY>0){phoneTiltY=180-phoneTiltY;}
					else{phoneTiltY=-180-phoneTiltY;}
				}
				
				//what should be shown for facePlaneTilt in CompassView
				int facePlaneTilt;
				// Within ±45 the left-right tilt is shown; beyond it the forward/back tilt is
				// offset from ±90, e.g. phoneTiltY 100 and phoneTiltX 10 give 100.
				if(phoneTiltY<45&&phoneTiltY>-45) facePlaneTilt=phoneTiltY;
					else if(phoneTiltY<0) facePlaneTilt=-90-phoneTiltX;
						else facePlaneTilt=90+phoneTiltX;

				//heading:

				heading = smoothHeading(ori[0]);
				// While the popup is active no values reach the subclass; only range flags are
				// recorded.
				if (!check[0]) {
					onUpdateCompass(heading, ori, new int[] { phoneTiltX, phoneTiltY }, magNorm, facePlaneTilt);
				} else {
					// popup active: record which headings and tilts have been reached
					if (!check[1] && heading < Math.PI / 2 && heading > 0) {
						check[1] = true;
					} else if (!check[2] && heading > -Math.PI && heading < -Math.PI / 2) {
						check[2] = true;
					}

					// Each pair uses else-if, so one event sets at most one flag of the pair.
					if (!check[3] && phoneTiltY < -90) {
						check[3] = true;
					} else if (!check[4] && phoneTiltY < 90 && phoneTiltY > 0) {
						check[4] = true;
					}

					if (!check[5] && phoneTiltX < -70) {
						check[5] = true;
					} else if (!check[6] && phoneTiltX > 70) {
						check[6] = true;
					}

					// hide needs all seven flags; clearing check[0] resumes onUpdateCompass from
					// the next event.
					if (hide()) {
						hidePopup();
						check[0] = false;
					}
				}
			}
		}
	}

	/**
	 * The magnetometer is registered at the faster game rate, so its events trigger most
	 * recomputations.
	 */
	public void start() {
		// listen to these sensors
		mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);
		mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void stop() {
		// turn off sensors, because we don't need them anymore
		mSensorManager.unregisterListener(this);
	}

	private float norm(float[] v){
		return (float)Math.sqrt(v[0]*v[0]+v[1]*v[1]+v[2]*v[2]);
	}
	

	/**
	 * Maps raw axes to screen axes with a table indexed by display rotation 0 to 3: sign for x,
	 * sign for y, source index for x, source index for y; e.g. rotation 1 gives x = -acc[1], y =
	 * -acc[0].
	 */
	private float[] adjustOrientation(float[] acc) {
		float[] values = new float[3];
		int sign[][] = {
				{    1,    -1, 0,    1 },	// 0: standard portrait
				{    -1,    -1, 1,    0 },	// 1: standard landscape
				{    -1,    1, 0,    1 },	// 2: reverse portrait
				{    1,    1, 1,    0 }	// 3: reverse landscape
		};
		int rotation = mWindowManager.getDefaultDisplay().getRotation();
		values[0] = sign[rotation][0] * acc[sign[rotation][2]];
		values[1] = sign[rotation][1] * acc[sign[rotation][3]];
		values[2] = acc[2];
		
		return values;
	}

	// averages the last SMOOTH_CNT headings via their sines and cosines
	private float smoothHeading(double headingNow) {
		double heading = headingNow;
		double sin = Math.sin(headingNow);
		double cos = Math.cos(headingNow);
		// For the first SMOOTH_CNT calls the raw heading is returned unsmoothed.
		if (angleCnt >= SMOOTH_CNT) {
			// Shifts the window one slot left and sums its 14 older values plus the new one;
			// averaging sines and cosines handles wraparound, so 179° and -179° average to 180°,
			// not 0°.
			double sumSin = sin, sumCos = cos;
			for (int i = 1; i < SMOOTH_CNT; i++) {
				angleV[i - 1][0] = angleV[i][0];
				angleV[i - 1][1] = angleV[i][1];
				sumSin += angleV[i][0];
				sumCos += angleV[i][1];
			}
			angleV[SMOOTH_CNT - 1][0] = sin;
			angleV[SMOOTH_CNT - 1][1] = cos;
			sin=sumSin/SMOOTH_CNT;
			cos=sumCos/SMOOTH_CNT;
			heading = Math.atan2(sin,cos);
		} else {			
			angleV[angleCnt][0] = sin;
			angleV[angleCnt++][1] = cos;
		}
		return (float) heading;
	}

	private boolean hide() {
		return check[0] && check[1] && check[2] && check[3] && check[4] && check[5] && check[6];
	}

	/**
	 * Exponential smoothing in place, e.g. stored 10, new 20, alpha 0.4 gives 14; with null output
	 * the input array itself becomes the stored state.
	 */
	protected float[] lowPass(float[] input, float[] output, float alpha) {
		if (output == null)
			return input;

		for (int i = 0; i < input.length; i++) {
			output[i] = output[i] + alpha * (input[i] - output[i]);
		}
		return output;
	}

	/**
	 * Only flag 0 changes here; flags 1 to 6 keep what earlier activations recorded.
	 */
	public void setPopupActive(boolean isActive) {
		check[0] = isActive;
	}

	/**
	 * accel carries {phoneTiltX, phoneTiltY} in degrees; heading is the smoothed azimuth in
	 * radians.
	 */
	public abstract void onUpdateCompass(float heading, float[] orientation, int[] accel, float magnetic, int facePlaneTilt);

	public abstract void hidePopup();
}
