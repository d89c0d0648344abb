package com.Mivolin.network.timers;

import android.content.Context;
import android.location.Location;

import com.Mivolin.gps.GPSManager;
import com.Mivolin.network.control.server.tasks.GPSTask_networkv2;

import java.util.TimerTask;

/**
 * Timer class.
 * This timer is responsible for GPS location data send to Host (server).
 * Here we call GPSManager class to get location data, then send this data
 * to Host (server) by doRequest() method.
 */
public class GpsTimerTask extends TimerTask {
    /**
     * Static, so each new task replaces the manager shared by all instances.
     */
    private static GPSManager manager;

    public GpsTimerTask(Context context) {
        manager = GPSManager.getInstance(context);
    }

    @Override
    public void run() {
        Location location = manager.getLocation();
        // With no location yet, this tick sends nothing to the Host.
        if (location != null) {
            new GPSTask_networkv2(location).doRequest();
        }
    }
}// class
