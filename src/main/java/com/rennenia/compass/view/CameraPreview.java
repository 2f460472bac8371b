/*
 * Wraps an already opened Camera in a SurfaceView. Once the surface exists, it becomes the preview
 * display and the preview starts. takePicture forwards the picture's JPEG bytes to the listener.
 * release stops the preview and frees the camera, after which this view must not be used again.
 */
package com.rennenia.compass.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the preview of an opened camera and hands the JPEG of a taken picture to its listener.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	public interface ShootListener {
		void onShoot(byte[] data);
	}

	private final Camera mCamera;
	private final ShootListener mListener;

	public CameraPreview(Context context, Camera camera, ShootListener listener) {
		super(context);
		mCamera = camera;
		mListener = listener;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// If the holder cannot be attached, the failure is only logged, startPreview is
			// skipped and the view stays blank.
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			Log.e("CAMERA", e.getLocalizedMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void takePicture() {
		// Null shutter and raw callbacks ask the camera for the compressed JPEG only.
		mCamera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				mListener.onShoot(data);
			}
		});
	}

	public void release() {
		mCamera.stopPreview();
		mCamera.release();
	}
}
