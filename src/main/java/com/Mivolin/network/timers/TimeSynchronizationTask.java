package com.Mivolin.network.timers;

import java.util.TimerTask;

/**
 * Timer class (not implemented yet).
 * This timer is responsible for time synchronization between
 * Host (server) and client (mobile application).
 */
public class TimeSynchronizationTask extends TimerTask {
    /**
     * Each tick does nothing, so scheduling this task has no effect.
     */
    @Override
    public void run() {
    }
}
