/*
 * Shows an analog output channel as an off/on pair of image buttons that sets the channel either
 * to zero or to its maximum. A tap on either button calls onAction. It reloads the channel from
 * the configuration database by ID and checks remote-control permission. If allowed, it writes the
 * new value, sends a one-element list to the listener and tells the parent view. If not, it shows
 * a toast and redraws with the current value. setStatus rebuilds both buttons on every call.
 */
package com.Mivolin.gui.viewitems.channels.components;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;

import com.Mivolin.App;
import com.Mivolin.configuration.ConfigHelper;
import com.Mivolin.gui.listeners.OnButtonStateListener;
import com.Mivolin.gui.listeners.OnChanellStateChangedListener;
import com.Mivolin.gui.viewitems.channels.ChannelView;
import com.Mivolin.model.data.channels.AnalogOut;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.permissions.PermissionsHelper;

import java.util.ArrayList;

public class DoubleDiscretButtonWithArrow extends LinearLayout implements OnButtonStateListener {


    /**
     * May be replaced in onAction by the copy looked up from the configuration database, so later
     * calls work on that copy.
     */
    private AnalogOut channel;
    private Context context;
    private OnChanellStateChangedListener listener;
    private ChannelView<AnalogOut> parentView;

    public DoubleDiscretButtonWithArrow(Context context, OnChanellStateChangedListener listener, AnalogOut channel,
                                        Typeface typeFace, ChannelView<AnalogOut> view) {
        super(context);
        this.channel = channel;
        this.context = context;
        this.listener = listener;
        this.parentView = view;
        // A null channel value is drawn as 0, and setStatus also writes that 0 back into the
        // channel.
        setStatus(channel.getValue() == null ? 0 : channel.getValue());
    }

    @Override
    public void onAction(boolean state) {

        AnalogOut accesChannel;
        try {
            // Lookup by channel ID in the current system's configuration; any exception leaves the
            // previously held channel in use.
            accesChannel = (AnalogOut) ConfigHelper.getConfigDbByName(App.getConSystemName()).getSystem().getChannelById(channel.getID());
        } catch (Exception e) {
            e.printStackTrace();
            accesChannel = null;
        }

        if (accesChannel != null) {
            channel = accesChannel;
        }

        // Permissions are read from the refreshed channel when the lookup succeeded.
        if (PermissionsHelper.isChannelAvailableForRemoteControl(channel.getPermissions())) {
            // For example, the on button with a maximum of 100 stores 100, and the off button
            // stores 0.
            channel.setValue(getValueByButton(state));

            ArrayList<Channel> channels = new ArrayList<>();
            channels.add(channel);
            listener.onStateChanged(channels);

            parentView.onChildViewAction();
        } else {
            MivoLinNotificationManager.showToastControlBanned(App.getContext());

            try {
                // A null value fails when unboxed to int, and the catch then redraws as 0.
                setStatus(channel.getValue());
            } catch (Exception ignored) {
                setStatus(0);
            }


        }

    }

    /**
     * Maps the button side to a value: true gives the channel's maximum, false gives 0.
     */
    private int getValueByButton(boolean state) {
        if (state) {
            return channel.getMaxValue();
        }
        return 0;
    }

    public void setStatus(int value) {
        if (channel != null) {
            channel.setValue(value);
        }
//        -- Create two buttons
        this.removeAllViews();
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(10, 0, 0, 0);
        // Both buttons get the same flag, value > 0, so 0 gives false and 5 gives true; each
        // button picks its drawable from it.
        OnDiscretButton onButton = new OnDiscretButton(context, this, value > 0);
        OffDiscretButton offButton = new OffDiscretButton(context, this, value > 0);
        onButton.setLayoutParams(layoutParams);
        offButton.setLayoutParams(layoutParams);

        this.setOrientation(HORIZONTAL);
        // Added first, so the off button sits to the left of the on button.
        this.addView(offButton);
        this.addView(onButton);
    }
}
