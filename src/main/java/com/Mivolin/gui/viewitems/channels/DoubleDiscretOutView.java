/*
 * Shows a two-state output as a pair of buttons on the right. The buttons are built with the outer
 * listener, so they handle presses themselves. onChanged updates the buttons from the value and
 * reports the channel's active flag to the main screen.
 */
package com.Mivolin.gui.viewitems.channels;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.RelativeLayout;

import com.Mivolin.gui.listeners.OnChanellStateChangedListener;
import com.Mivolin.gui.viewitems.channels.components.DoubleDiscretButton;
import com.Mivolin.model.data.channels.DiscretOut;
import com.Mivolin.model.data.channels.DoubleDiscretOut;

public class DoubleDiscretOutView extends ChannelView<DiscretOut> {

    private DoubleDiscretButton buttons;

    public DoubleDiscretOutView(DoubleDiscretOut channel, OnChanellStateChangedListener listener,
                                Context context, Typeface font) {
        super(channel, listener, context, font);
        buttons = new DoubleDiscretButton(context, listener, channel, font, this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (getHeight() - buttons.getHeight() / 2.0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        lp.addRule(RelativeLayout.CENTER_VERTICAL, 1);
        buttons.setLayoutParams(lp);
        addView(buttons);
    }


    @Override
    public void onChanged(DiscretOut channel) {
        try {
            buttons.setStatus(channel.getValue());
            // The broadcast state is active and active, so it simply reflects the channel's active
            // flag.
            sendChannelStateToMainActivity(channel.getActive());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setEnableState(boolean state) {
        super.setEnableState(state);
        // The base constructor calls this method before buttons is assigned, so the null check
        // covers that first call.
        if (buttons != null)
            buttons.setClickable(state);
    }

}
