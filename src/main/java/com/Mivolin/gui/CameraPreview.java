package com.Mivolin.gui;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.Mivolin.App;

/**
 * Shows the camera preview and hands every frame to the PreviewCallback; autofocus is started with
 * the preview. The camera itself is opened and released by CameraTestActivity.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "1m_CameraPreview";
	private static final String TAG_LOG = "CameraPreview ";

	private SurfaceHolder holder;
	private Camera camera;
	private PreviewCallback previewCallback;
	private AutoFocusCallback autoFocusCallback;

	public CameraPreview(Context context, Camera camera, PreviewCallback previewCb, AutoFocusCallback autoFocusCb) {
		super(context);
		this.camera = camera;
		this.previewCallback = previewCb;
		this.autoFocusCallback = autoFocusCb;

		holder = getHolder();
		holder.addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		App.printDebugLogToConsole(TAG, "surfaceCreated()");
		// getCameraInstance() returns null when the camera cannot be opened.
		if (camera == null)
			return;
		try {
			camera.setPreviewDisplay(holder);
		} catch (Exception e) {
			App.addLog(TAG_LOG + "surfaceCreated() Exception = " + e);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera is released in CameraTestActivity.onPause().
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		App.printDebugLogToConsole(TAG, "surfaceChanged() width = " + width + ", height = " + height);
		if (camera == null)
			return;

		// The preview is restarted for the new surface.
		try {
			camera.stopPreview();
		} catch (Exception e) {
			// the preview was not running
		}

		try {
			// The activity is fixed in portrait.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(previewCallback);
			camera.startPreview();
			camera.autoFocus(autoFocusCallback);
		} catch (Exception e) {
			App.addLog(TAG_LOG + "surfaceChanged() Exception = " + e);
		}
	}
}
