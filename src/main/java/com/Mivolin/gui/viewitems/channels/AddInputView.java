/*
 * Shows a pseudo-analog channel as a row with a right-aligned text-and-arrow button. The button's
 * label is the name of the command that matches the channel's current value. Taps come back
 * through onAction, which reloads the channel from the stored configuration of the connected
 * system. It then checks remote-control permission and asks the listener to open an editing screen
 * for the channel.
 */
package com.Mivolin.gui.viewitems.channels;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.RelativeLayout;

import com.Mivolin.App;
import com.Mivolin.configuration.ConfigHelper;
import com.Mivolin.gui.R;
import com.Mivolin.gui.listeners.OnButtonStateListener;
import com.Mivolin.gui.listeners.OnChanellStateChangedListener;
import com.Mivolin.gui.viewitems.channels.components.TextWithArrowButton;
import com.Mivolin.model.data.channels.PseudoAnalog;
import com.Mivolin.model.data.channels.UnknownChannel;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.permissions.PermissionsHelper;

public class AddInputView extends ChannelView<PseudoAnalog> implements OnButtonStateListener {

    /**
     * Starts as the constructor argument and may be replaced by the configuration copy in
     * onAction; the base class field keeps the original object.
     */
    private PseudoAnalog channel;
    private TextWithArrowButton textWithArrow;

    private static final String TAG = "1m_AddInputView";

    public AddInputView(PseudoAnalog channel, OnChanellStateChangedListener listener,
                        Context context, Typeface font) {
        super(channel, listener, context, font);
        this.channel = channel;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        lp.addRule(RelativeLayout.CENTER_VERTICAL, 1);
        textWithArrow = new TextWithArrowButton(context, this, channel);
        textWithArrow.setLayoutParams(lp);
        addView(textWithArrow);
        // Fills the button label right away rather than waiting for the first update.
        onChanged(channel);
        // Runs after onChanged, so for channels of unknown type this fixed resource text replaces
        // any command name.
        if (channel instanceof UnknownChannel) {
            textWithArrow.setStatus(channel.getActive(), context.getResources().getString(R.string.UnknownChannelButText));
        }
    }

    @Override
    public void onChanged(PseudoAnalog channel) {
        try {
            // The value is truncated to an int and used as a command code, so 3.0 shows the name
            // of the command with code 3; a missing command or value lands in the catch below and
            // leaves the label as it was.
            textWithArrow.setStatus(channel.getActive(), channel.getCommandByCode(channel.getValue().intValue())
                    .getName());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAction(boolean value) {

        PseudoAnalog cChanel=null;
        Configuration configuration;
        try {
            // Fetches the latest stored copy of this channel by ID so the permission check uses
            // current data; any failure keeps the channel already held.
            configuration = ConfigHelper.getConfigDbByName(App.getConSystemName());
            if (configuration != null && configuration.getSystem() != null) {
                cChanel = (PseudoAnalog) configuration.getSystem().getChannelById(channel.getID());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cChanel!=null){
            channel = cChanel;
        }

        // When control is not allowed, a toast is shown and the listener is never called.
        if (!PermissionsHelper.isChannelAvailableForRemoteControl(channel.getPermissions())) {
            MivoLinNotificationManager.showToastControlBanned(App.getContext());
            return;
        }

        // Goes through the base class listener, which is a do-nothing stub while the row is
        // disabled.
        listener.needAddActivity(this.channel);
    }

}
