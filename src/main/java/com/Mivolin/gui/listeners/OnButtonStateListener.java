/*
 * Single-method callback that passes one boolean state to the implementer.
 */
package com.Mivolin.gui.listeners;

public interface OnButtonStateListener {

    void onAction(boolean s);
}
