package com.Mivolin.network.listeners;

import android.net.wifi.ScanResult;

import java.util.List;

/**
 * Listener interface.
 * Method is triggered (fired) after all WiFi networks around have been scanned.
 *
 * Methods:
 * onAllWiFiNetworksScanned(List<ScanResult> list) - fired if all WiFi networks around have been scanned.
 */
public interface WiFiScanListener {
    /**
     * Method fired if all WiFi networks around have been scanned.
     *
     * @param list list of all WiFi networks detected.
     */
    void onAllWiFiNetworksScanned(List<ScanResult> list);
}
