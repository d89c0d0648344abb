/*
 * Implements the controller lifecycle: start() logs, stores the default Wi-Fi, then scans
 * controllers, and stop() logs and reconnects to the default Wi-Fi.
 */
package com.Mivolin.directcontrol;

import com.Mivolin.App;

public class DirectControlManager implements DirectControlModel {

    private static final String TAG = "1m_" + DirectControlManager.class.getSimpleName();

    private static final String TAG_LOG = "DirectControlManager ";

    private DirectControlView view;

    public DirectControlManager(DirectControlView view) {
        this.view = view;
    }

    @Override
    public void start() {
        App.addLog(TAG_LOG + "start() ");

        // The default Wi-Fi is stored before the scan starts, so that step runs ahead of any
        // scanning.
        storeDefaultWiFi();
        scanControllers();
    }

    @Override
    public void stop() {
        App.addLog(TAG_LOG + "stop() ");

        connectToDefaultWiFi();
    }

    private void storeDefaultWiFi() {

    }


    private void scanControllers() {

    }

    private void connectToDefaultWiFi() {

    }

}
