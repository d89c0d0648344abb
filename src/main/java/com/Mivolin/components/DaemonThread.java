/*
 * Thread subclass whose constructors mark every new instance as a daemon before it can be started,
 * so it does not keep the JVM alive.
 */
package com.Mivolin.components;

/**
 * Class-helper to build daemon threads
 */
public class DaemonThread extends  Thread {

    public DaemonThread() {
        super();
        this.setDaemon(true);
    }


    public DaemonThread(Runnable runnableObject) {
        super(runnableObject);
        this.setDaemon(true);
    }
}
