/*
 * The camera's life is tied to onResume and onPause, and the preview to the surface callbacks.
 * startPreview runs whenever both the camera and the holder exist, whichever of the two arrives
 * second. The receiver is registered only while the page is resumed, so shutter broadcasts act
 * only then. Each take stops the preview, writes the JPEG bytes to a new file, and then restarts
 * the preview.
 */
package com.veabuddy.camera;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.neusoft.xikang.buddy.agent.R;
import com.neusoft.xikang.buddy.agent.services.CameraBroadcastReceiver;
import com.neusoft.xikang.buddy.agent.utils.SettingsState;
import com.neusoft.xikang.buddy.agent.utils.VEABuddyLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The remote shutter: previews the back camera, and each CAMERA_BUTTON_RECEIVER broadcast (sent by
 * MusicService when the watch's CAMERA arrives while this page is in front) takes a picture. The
 * pictures are saved as JPEG files in this app's picture folder, which is recorded under the
 * setting "photo_path" so that PhoneService can send them to the watch.
 */
public class Camera extends Activity implements SurfaceHolder.Callback,
		CameraBroadcastReceiver.ICameraCallback {
	private static final String TAG = "Camera";

	private android.hardware.Camera mCamera;
	private SurfaceHolder mHolder;
	private CameraBroadcastReceiver mReceiver;
	private File mFolder;
	/** True while a picture is being taken; the preview is stopped until it is saved. */
	private boolean mTaking = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_layout);
		// The folder is app-specific external storage, which needs no storage permission and is
		// removed with the app.
		mFolder = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// The path is written at every creation, so readers of the setting know it even before the
		// first picture is taken.
		SettingsState.setValueByKey(this, "photo_path", mFolder.getAbsolutePath());
		SurfaceView surface = (SurfaceView) findViewById(R.id.camera_preview);
		surface.getHolder().addCallback(this);
		// The receiver is built once, and the same instance is registered and unregistered on
		// every resume and pause.
		mReceiver = new CameraBroadcastReceiver(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// open() with no argument opens the first back-facing camera. It throws
			// RuntimeException when the camera is busy or absent, which leaves mCamera null so the
			// preview and the shutter do nothing.
			mCamera = android.hardware.Camera.open();
		} catch (RuntimeException e) {
			VEABuddyLogger.getInstance(this).error(TAG, e);
		}
		// On the first resume the surface may not exist yet, and this call returns early.
		// surfaceCreated starts the preview later.
		startPreview();
		registerReceiver(mReceiver, new IntentFilter(CameraBroadcastReceiver.CAMERA_BUTTON_RECEIVER));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This pairs with registerReceiver in onResume. Unregistering a receiver that is not
		// registered throws IllegalArgumentException, so the two calls must stay balanced.
		unregisterReceiver(mReceiver);
		if (mCamera != null) {
			mCamera.stopPreview();
			// The camera is released so other apps can open it while this page is in the
			// background.
			mCamera.release();
			mCamera = null;
		}
		// The flag is reset because a picture callback lost with the released camera would
		// otherwise leave mTaking stuck and block every later shutter.
		mTaking = false;
	}

	/**
	 * The watch's shutter: takes one picture unless one is still being taken.
	 */
	@Override
	public void onReceiverCallback() {
		// takePicture must not be called again before its callback has run, so shutters that
		// arrive during a take are dropped here.
		if (mCamera == null || mTaking) {
			return;
		}
		mTaking = true;
		mCamera.takePicture(null, null, new android.hardware.Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
				savePicture(data);
				// The flag is cleared only after the file is written, so shutters that arrive
				// during the save are ignored.
				mTaking = false;
				// takePicture stops the preview, so it has to be started again before the next
				// shot.
				startPreview();
			}
		});
	}

	private void savePicture(byte[] data) {
		// Files are named IMG_ followed by the current milliseconds and .jpg, inside the folder
		// chosen in onCreate.
		File file = new File(mFolder, "IMG_" + System.currentTimeMillis() + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
		} catch (IOException e) {
			VEABuddyLogger.getInstance(this).error(TAG, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					VEABuddyLogger.getInstance(this).error(TAG, e);
				}
			}
		}
	}

	private void startPreview() {
		if (mCamera == null || mHolder == null) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			VEABuddyLogger.getInstance(this).error(TAG, e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The holder is kept because the camera may open after the surface does, in onResume, and
		// startPreview needs both.
		mHolder = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Forgetting the holder keeps startPreview from drawing into a surface that no longer
		// exists.
		mHolder = null;
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}
}
