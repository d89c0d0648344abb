/*
 * Callbacks a screen implements to follow controller work: the start and results of a scan,
 * channel changes, progress of adding controllers to a system with per-controller state changes, a
 * password change, and a request to turn on Wi-Fi.
 */
package com.Mivolin.controllers;

import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.networkdevices.NetworkDevice;

import java.util.Collection;
import java.util.LinkedHashSet;

public interface ControllersUI
{

    void onScanControllersStarted();


    void onControllersScanned(LinkedHashSet<NetworkDevice> scannedDevs);


    void onControllersChannelsChanged(Collection<Channel> controllersAllChannels);


    void onControllersAddingToSystemStarted();


    void onControllerStateChanged(NetworkDevice controller, NetworkDevice.State state);


    void onControllersAddingToSystemFinished();


    void onControllerChangedPassword(String pasNew);


    void onTurnOnWiFiForWorkWithControllers();

}
