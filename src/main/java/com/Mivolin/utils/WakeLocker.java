/*
 * Holds one lazily created partial wake lock for the app and lets callers acquire and release it
 * through static methods.
 */
package com.Mivolin.utils;

import android.content.Context;
import android.os.PowerManager;

import com.Mivolin.App;

public class WakeLocker {
	
    private static final String TAG_LOG = "WakeLocker ";
	
    private static final String PARTIAL_WAKELOCKER_TAG = "mivolin.wakelocker.partial.tag";
    private static PowerManager.WakeLock partialWakeLock;
	
    
    /**
     * Acquiring partial wake locker will prevent CPU from sleeping but will not prevent the screen from going off. 
     */
	public static void acquirePartialWakeLock() {
		
		App.addLog(TAG_LOG + "acquirePartialWakeLock()");
		
		if (partialWakeLock == null) {
		
			createPartialWakeLock();
		}
		
		// Acquired with no timeout. With the platform's default reference counting, every acquire
		// needs a matching release before the CPU may sleep.
		partialWakeLock.acquire();		
	}
	
	private static void createPartialWakeLock() {
		
		
		PowerManager powerManager = (PowerManager) App.getContext().getSystemService(Context.POWER_SERVICE);
        
		partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PARTIAL_WAKELOCKER_TAG);
	}
	
	public static void releasePartialWakeLock() {
		
		App.addLog(TAG_LOG + "releasePartialWakeLock()");
		
        // Release is skipped when the lock was never created or is not held, so extra calls do
        // nothing.
        if (partialWakeLock != null && partialWakeLock.isHeld()) {
        	
        	partialWakeLock.release();
        }
	}
	
	
}
