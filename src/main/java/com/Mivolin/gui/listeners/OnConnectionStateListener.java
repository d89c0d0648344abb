/*
 * Single-method callback that delivers one boolean, haveConnection, to the implementer.
 */
package com.Mivolin.gui.listeners;

public interface OnConnectionStateListener {
    void onConnectionStateChanged(boolean haveConnection);
}
