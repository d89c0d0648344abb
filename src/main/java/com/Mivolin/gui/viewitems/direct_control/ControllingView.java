/*
 * Base for the per-device direct control panels. It holds the device, the inflater, the parent
 * group used when inflating, and the listener that receives channel commands. Inflation, state
 * display and the listener interface's methods are left to subclasses.
 */
package com.Mivolin.gui.viewitems.direct_control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.Mivolin.controllers.DirectControlListener;
import com.Mivolin.gui.listeners.OnChanellStateChangedListener;
import com.Mivolin.model.data.networkdevices.NetworkDevice;

public abstract class ControllingView extends RelativeLayout
        implements OnChanellStateChangedListener {
    protected NetworkDevice controller;
    protected LayoutInflater inflater;
    protected DirectControlListener outListener;
    protected ViewGroup parentViewGroup;

    public ControllingView(Context context, LayoutInflater inflater, ViewGroup parent,
            NetworkDevice controller, DirectControlListener listener) {
        super(context);
        this.outListener = listener;
        this.controller = controller;
        this.inflater = inflater;
        this.parentViewGroup = parent;
    }

    /**
     * Called with the connection state; subclasses enable or disable their controls from it.
     */
    public abstract void onControllerStateChanged(boolean isConnected);
}
