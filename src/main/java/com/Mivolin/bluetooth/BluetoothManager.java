package com.Mivolin.bluetooth;

import com.Mivolin.App;

/**
 * Started with the app and stopped with the service; no part of the app uses Bluetooth yet, so
 * nothing is opened here.
 */
public class BluetoothManager {

    private static final String TAG_LOG = "BluetoothManager ";

    private static boolean started = false;

    public static void init() {
        App.addLog(TAG_LOG + "init()");
        started = true;
    }

    public static void stop() {
        if (started) {
            App.addLog(TAG_LOG + "stop()");
        }
        started = false;
    }
}
