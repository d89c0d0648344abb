/*
 * Fallback direct control panel for a device with no dedicated view: it shows a fixed layout and
 * ignores connection and channel-state updates.
 */
package com.Mivolin.gui.viewitems.direct_control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Mivolin.controllers.DirectControlListener;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.networkdevices.NetworkDevice;

import java.util.ArrayList;

public class UndefinedControllingView extends ControllingView {
    private View mainView;

    @Override
    public void needAddActivity(Channel channel) {
    }

    public UndefinedControllingView(Context context, LayoutInflater inflater, ViewGroup parent,
            NetworkDevice controller, DirectControlListener listener) {
        super(context, inflater, parent, controller, listener);
        initViews();
    }

    private void initViews() {
        // Inflation uses the parent only for layout params without attaching, and the inflated
        // layout is then added to this view.
        this.mainView = this.inflater.inflate(R.layout.controlling_view_undefined,
                this.parentViewGroup, false);
        addView(this.mainView);
    }

    public void onControllerStateChanged(boolean isConnected) {
    }

    /**
     * Incoming channel values are dropped, so nothing on this panel reflects device state.
     */
    public void onStateChanged(ArrayList<Channel> channels) {
    }
}
