/*
 * Shows a discrete output as a bare row with only its name, relying on the base class; it adds no
 * widgets and overrides nothing.
 */
package com.Mivolin.gui.viewitems.channels;

import android.content.Context;
import android.graphics.Typeface;

import com.Mivolin.gui.listeners.OnChanellStateChangedListener;
import com.Mivolin.model.data.channels.DiscretOut;

public class DiscretOutView extends ChannelView<DiscretOut> {

    public DiscretOutView(DiscretOut channel, OnChanellStateChangedListener listener,
                          Context context, Typeface font) {
        super(channel, listener, context, font);
    }

}
