/*
 * Scans a barcode from the live camera preview and returns its text to the calling activity. Each
 * resume opens the camera, builds a ZBar scanner and adds a fresh CameraPreview that receives this
 * class's frame and autofocus callbacks. Each pause releases the camera and removes that view, so
 * the two steps stay paired. Preview frames go to the scanner until one decodes; then the text is
 * set as the result under the extra "qr" and the activity finishes. The previewing flag, shared by
 * the autofocus loop and the frame callback, ends further focusing once the camera is released or
 * a code is found.
 */
package com.Mivolin.gui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.Mivolin.App;
import com.Mivolin.R;
import com.Mivolin.notifications.MivoLinLogWriter;
import com.Mivolin.notifications.log.Event;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

@SuppressWarnings("deprecation")
public class CameraTestActivity extends AppCompatActivity {
	private Context context;
	private static final String TAG = "1m_CAmeraActivity";

	private Camera mCamera;
	private CameraPreview mPreview;
	private Handler autoFocusHandler;

	FrameLayout preview;
	ImageScanner scanner;

	private boolean barcodeScanned = false;
	/**
	 * Cleared by releaseCamera and by a successful scan, and set again on each resume; doAutoFocus
	 * reads it so the focus loop stops using the camera after either.
	 */
	private boolean previewing = true;
	
	static {
	     System.loadLibrary("iconv");
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.printDebugLogToConsole(TAG, "onCreate()");

        context = this;

        setContentView(R.layout.main_camera);
        App.printDebugLogToConsole(TAG, "onCreate() after setContentView()");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        Event event = new Event("CameraTestActivity onCreate()");
		MivoLinLogWriter.getInstance().add(event);
		event.addAction("start");

        // Created on the main thread, so doAutoFocus runs there; onPause removes pending posts
        // through this same handler.
        autoFocusHandler = new Handler();

    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        App.printDebugLogToConsole(TAG, "onResume()");
        
        Event event = new Event("CameraTestActivity onResume()");

        // Create an instance of Camera
        mCamera = getCameraInstance();
        previewing = true;

        App.printDebugLogToConsole(TAG, "onResume() Instance barcode scanner");
        scanner = new ImageScanner();
        // A density of 3 makes the scanner check every third pixel row and column, which is less
        // work per frame than checking every line.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        // A new preview view is built on each resume because the camera object is new; the
        // matching removeView in onPause keeps only one view in the frame.
        mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
        preview = (FrameLayout) findViewById(R.id.cameraPreview);
        preview.addView(mPreview);
        
        App.printDebugLogToConsole(TAG, "onResume() CameraPreview was added");
        event.addAction("CameraPreview was added");

    }
    
    @Override
    public void onPause() {
        super.onPause();
        Event event = new Event("CameraTestActivity onPause()");
		MivoLinLogWriter.getInstance().add(event);
		event.addAction("call releaseCamera");
        // releaseCamera clears the frame callback and the previewing flag before the camera is
        // freed, so no later frame or focus tick uses it.
        releaseCamera();              // release the camera immediately on pause event
        // Drops a focus tick that is still waiting out its one-second delay.
        autoFocusHandler.removeCallbacks(doAutoFocus);
        preview.removeView(mPreview);
    }

    /** A safe way to get an instance of the Camera object. */
    public static Camera getCameraInstance(){
        App.printDebugLogToConsole(TAG, "getCameraInstance()");
        Event event = new Event("CameraTestActivity getCameraInstance()");
        Camera c = null;
        try {
            App.printDebugLogToConsole(TAG, "getCameraInstance() try Camera.open()");
            // Camera.open() takes the first back-facing camera; if that camera is busy or absent,
            // the exception is logged and null is returned.
            c = Camera.open();
            App.printDebugLogToConsole(TAG, "getCameraInstance() Camera.open() OK");
        }
        catch (Exception e){
            App.printDebugLogToConsole(TAG, "getCameraInstance() Camera.open() Exception = " + e);
            event.addAction("Exception " + e);
        }
		MivoLinLogWriter.getInstance().add(event);
		event.addAction("return " + c);
        return c; // returns null if camera is unavailable
    }

    private void releaseCamera(){
    	App.printDebugLogToConsole(TAG, "releaseCamera()");
    	Event event = new Event("CameraTestActivity releaseCamera()");
        if (mCamera != null){
        	previewing = false;
            // Detached before release so the frame callback can no longer fire against a freed
            // camera.
            mCamera.setPreviewCallback(null);
            mPreview.getHolder().removeCallback(mPreview);
            mCamera.release();        // release the camera for other applications
            mCamera = null;
            event.addAction("mCamera.release()");
        }
    }

    private Runnable doAutoFocus = new Runnable() {
            public void run() {
                App.printDebugLogToConsole(TAG, "doAutoFocus()");
                Event event = new Event("CameraTestActivity doAutoFocus");
        		MivoLinLogWriter.getInstance().add(event);
        		event.addAction("start");
            	// Skips focusing once previewing is false; no new autofocus callback then follows,
            	// so the loop ends.
            	if (previewing)
                    mCamera.autoFocus(autoFocusCB);
            }
    };

    PreviewCallback previewCb = new PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
        	App.printDebugLogToConsole(TAG, "PreviewCallback()");
            Camera.Parameters parameters = camera.getParameters();
            Size size = parameters.getPreviewSize();

            // Y800 is 8-bit grayscale of width*height bytes; in the default NV21 preview format
            // the frame begins with a luminance plane of that size, and that plane is what the
            // scanner reads.
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            // scanImage returns the number of symbols decoded, so any nonzero value means at least
            // one code was read.
            int result = scanner.scanImage(barcode);
            
            if (result != 0) {
                // The preview is stopped and the callback cleared first, so no further frames are
                // scanned while the activity finishes.
                previewing = false;
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                
                SymbolSet syms = scanner.getResults();
                // Each decoded symbol sets the result under the extra "qr" and calls finish.
                for (Symbol sym : syms) {
                	barcodeScanned = true;
                	Intent intent = new Intent();
        			intent.putExtra("qr", sym.getData());
        			CameraTestActivity.this.setResult(RESULT_OK, intent);
        			finish();
                }
                
            }
        }
    };

    // Mimic continuous auto-focusing
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
        	App.printDebugLogToConsole(TAG, "AutoFocusCallback()");
            // Each completed focus schedules the next attempt one second later. autoFocus, this
            // callback and doAutoFocus therefore form a loop until previewing is false or onPause
            // removes the pending post.
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };
}
