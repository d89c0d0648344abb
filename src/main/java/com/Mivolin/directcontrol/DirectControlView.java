package com.Mivolin.directcontrol;

import com.Mivolin.model.data.networkdevices.NetworkDevice;

import java.util.LinkedHashSet;

/**
 * LinkedHashSet keeps each device once, in the order it was added.
 */
public interface DirectControlView {

    // колбэк из контроллера после завершения поиска устройств
    void onControllersScanned(LinkedHashSet<NetworkDevice> networkDevices);
}
