/*
 * Turns a NetworkDevice into a vertical, centred LinearLayout for its list item, and picks the
 * content from the visual type of the device's ControllerType. Visual type 1 gets two relay views,
 * built from channels 0 and 1. Those views are also added to the caller's channelViews set, so the
 * caller keeps references to them. Every other visual type gets an empty layout. All views are
 * created with the application context from App.
 */
package com.Mivolin.controllers;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.Mivolin.App;
import com.Mivolin.gui.listeners.OnChanellStateChangedListener;
import com.Mivolin.gui.viewitems.channels.ChannelView;
import com.Mivolin.gui.viewitems.channels.DoubleDiscretOutView;
import com.Mivolin.model.data.channels.DoubleDiscretOut;
import com.Mivolin.model.data.networkdevices.NetworkDevice;

import java.util.Set;

/**
 * Builder of ControllerViewItem
 */

public class ControllerItemViewBuilder {
    private static final String TAG = "1m_" + ControllerItemViewBuilder.class.getSimpleName();
    private static final String TAG_LOG = ControllerItemViewBuilder.class.getSimpleName() + " ";

    /**
     * Only visual type 1 gets channel views; 0 and every other value fall through to an empty
     * layout. For example, Relay120 (visual type 1) gets two relay views, while Relay122 (visual
     * type 2) gets an empty container.
     */
    public static View build(NetworkDevice controller, OnChanellStateChangedListener onChanellStateChangedListener, Set<ChannelView> channelViews){


        switch (controller.getType().getVisualType()){
            case 1: {

                return buildRelayOneInTwoOut(controller, onChanellStateChangedListener, channelViews);
            }
            case 0 : {

                return buildUndefined(controller, onChanellStateChangedListener, channelViews);
            }
            default:{

                return buildUndefined(controller, onChanellStateChangedListener, channelViews);
            }
        }
    }

    /**
     * Returns an empty vertical container, adds nothing to channelViews, and never reads the
     * controller.
     */
    private static View buildUndefined(NetworkDevice controller, OnChanellStateChangedListener onChanellStateChangedListener, Set<ChannelView> channelViews) {

        LinearLayout linearLayout = new LinearLayout(App.getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setGravity(Gravity.CENTER);


        return linearLayout;
    }

    private static View buildRelayOneInTwoOut(NetworkDevice controller, OnChanellStateChangedListener onChanellStateChangedListener, Set<ChannelView> channelViews) {

        LinearLayout linearLayout = new LinearLayout(App.getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setGravity(Gravity.CENTER);

        // Precondition: the device has at least two channels, with DoubleDiscretOut at indices 0
        // and 1, as ControllerChannelsBuilder produces. Otherwise the cast or get throws.
        DoubleDiscretOut relay1Channel = (DoubleDiscretOut) controller.getChannels().get(0);
        DoubleDiscretOut relay2Channel = (DoubleDiscretOut) controller.getChannels().get(1);

        DoubleDiscretOutView relay1View = new DoubleDiscretOutView(relay1Channel, onChanellStateChangedListener,App.getContext(),null);
        DoubleDiscretOutView relay2View = new DoubleDiscretOutView(relay2Channel, onChanellStateChangedListener,App.getContext(),null);

        // Both relay views start enabled, regardless of the channel values.
        relay1View.setEnableState(true);
        relay2View.setEnableState(true);

        // channelViews is a Set, so adding views that are already present leaves its size
        // unchanged.
        channelViews.add(relay1View);
        channelViews.add(relay2View);

        // The add order sets the display order: relay 1 above relay 2.
        linearLayout.addView(relay1View);
        linearLayout.addView(relay2View);

        return linearLayout;
    }




}
