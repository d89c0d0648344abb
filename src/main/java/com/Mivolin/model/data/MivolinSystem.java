/*
 * Tracks whether a named system is connected and notifies registered OnConnectionStateListener
 * objects when that flag changes. Listeners live in a HashSet guarded by synchronizing on the set
 * itself, so registering the same listener twice keeps one entry. setIsConnection notifies only on
 * an actual change, while showCurConnectionState replays the current flag to every listener.
 */
package com.Mivolin.model.data;

import com.Mivolin.gui.listeners.OnConnectionStateListener;

import java.util.HashSet;

public class MivolinSystem {

    private static final String TAG = "1m_MivolinSystem";
    private String name;
    private boolean isConnection = false;
    private HashSet<OnConnectionStateListener> connectionListeners = new HashSet<OnConnectionStateListener>();


    public MivolinSystem(String name) {
        this.name = name;
    }

    public boolean isConnection() {
        return isConnection;
    }

    public void setIsConnection(boolean isConnection) {
        try {
            // Repeating a value does nothing: calling with true twice notifies once.
            if (this.isConnection != isConnection) {
                this.isConnection = isConnection;
                HashSet<OnConnectionStateListener> listeners;
                synchronized (connectionListeners) {
                    // Listeners run on a copy taken under the lock, so the lock is not held during
                    // callbacks and a listener may add or remove listeners without breaking the
                    // loop.
                    listeners = new HashSet<OnConnectionStateListener>(connectionListeners);
                }
                for (OnConnectionStateListener listener : listeners) {
                    listener.onConnectionStateChanged(isConnection);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    public void addConnectionListener(OnConnectionStateListener listener) {
        if (listener != null)
            synchronized (connectionListeners) {
                connectionListeners.add(listener);
            }
    }

    public void removeConnectionListener(OnConnectionStateListener listener) {
        synchronized (connectionListeners) {
            if (listener != null && connectionListeners.contains(listener))
                connectionListeners.remove(listener);
        }
    }

    public void removeAllConnectionListener() {
        synchronized (connectionListeners) {
            connectionListeners.clear();
        }
    }

    public void showCurConnectionState() {
        try {
            synchronized (connectionListeners) {
                // This loop walks the live set while holding its lock, so listeners must not add
                // or remove listeners from inside this callback.
                for (OnConnectionStateListener listener : connectionListeners) {
                    listener.onConnectionStateChanged(isConnection);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return name;
    }
}
