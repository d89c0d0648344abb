/*
 * Shows an input-value channel through an input layout on the right, with this view as the
 * layout's listener. Model updates arrive through onChanged and layout updates through
 * onStateChanged; either way the layout shows the channel value. Requests to open an editing
 * screen are passed on with this view's own channel.
 */
package com.Mivolin.gui.viewitems.channels;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.RelativeLayout;

import com.Mivolin.gui.listeners.OnChanellStateChangedListener;
import com.Mivolin.gui.viewitems.channels.components.InputValueLayout;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.InputVal;

import java.util.ArrayList;

public class InputValView extends ChannelView<InputVal> implements OnChanellStateChangedListener {

    private InputValueLayout valueMonitor;

    private static final String TAG = "1m_InputValView";

    public InputValView(InputVal channel, OnChanellStateChangedListener listener,
                        Context context, Typeface font) {
        super(channel, listener, context, font);

        valueMonitor = new InputValueLayout(context, this, channel);
        valueMonitor.setStatus(channel.getValue());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        lp.addRule(RelativeLayout.CENTER_VERTICAL, 1);
        valueMonitor.setLayoutParams(lp);
        addView(valueMonitor);
    }

    @Override
    public void onChanged(InputVal channel) {
        if (channel == null || valueMonitor == null) {
            return;
        }
        valueMonitor.setStatus(channel.getValue());
    }

    /**
     * UI interaction listeners
     */

    @Override
    public void onStateChanged(ArrayList<Channel> channels) {
        // Reads only the first list element, and ignores it unless it is an input-value channel.
        if (channels!=null && channels.get(0)!=null && channels.get(0) instanceof InputVal){
            valueMonitor.setStatus(((InputVal) channels.get(0)).getValue());
        }
    }

    @Override
    public void needAddActivity(Channel channel) {
        // Forwards this view's channel, not the argument, through the base listener, which does
        // nothing while the row is disabled.
        listener.needAddActivity(this.channel);
    }
}
