/*
 * Shows a TriggerOut channel as a row with a toggle placed at the right edge and centred
 * vertically, and registers itself as that toggle's listener. Toggle actions come back through
 * onAction, which reloads the channel from the current system's configuration and checks
 * remote-control permission. If control is refused it puts the toggle back to the stored value and
 * shows a toast; otherwise it stores the new value and passes the channel on to the state-changed
 * listener. onChanged pushes incoming channel values onto the toggle and reports the channel's
 * active flag upward.
 */
package com.Mivolin.gui.viewitems.channels;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.RelativeLayout;

import com.Mivolin.App;
import com.Mivolin.configuration.ConfigHelper;
import com.Mivolin.gui.listeners.OnButtonStateListener;
import com.Mivolin.gui.listeners.OnChanellStateChangedListener;
import com.Mivolin.gui.viewitems.channels.components.ToggleButton;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.TriggerOut;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.permissions.PermissionsHelper;

import java.io.Serializable;
import java.util.ArrayList;

public class TriggerOutView extends ChannelView<TriggerOut> implements OnButtonStateListener, Serializable {
    private ToggleButton valueMonitor;
    /**
     * Kept apart from the superclass copy because onAction swaps it for a fresh instance from the
     * configuration whenever the lookup succeeds.
     */
    private TriggerOut channel;

    public TriggerOutView(TriggerOut channel, OnChanellStateChangedListener listener,Context context,Typeface typeface) {
        super(channel, listener,context,typeface);
        valueMonitor=new ToggleButton(context,this,channel.getValue());
        valueMonitor.setState(channel.getValue());
        this.channel=channel;
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,1);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL,1);
        valueMonitor.setLayoutParams(rlp);
        addView(valueMonitor);
    }



    @Override
    public void onAction(boolean action) {
        TriggerOut req=null;
        try {
            // Any failure in the lookup chain, including a cast or a missing configuration, is
            // only printed, so req stays null and the cached channel is used instead.
            req = (TriggerOut) ConfigHelper.getConfigDbByName(App.getConSystemName()).getSystem().getChannelById(channel.getID());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(req!=null) channel=req;
        if(!PermissionsHelper.isChannelAvailableForRemoteControl(channel.getPermissions()))
        {
            MivoLinNotificationManager.showToastControlBanned(App.getContext());
            // Restores the toggle to the stored value so the screen does not show a change that
            // was never sent.
            valueMonitor.setState(channel.getValue());
        }
        else {
            // The parent is told first; the value is set and the listener called afterwards.
            onChildViewAction();
            channel.setValue(action);
            ArrayList<Channel> list = new ArrayList<Channel>();
            list.add(channel);
            // The listener always gets a one-element list holding just this channel.
            listener.onStateChanged(list);
        }
    }

    @Override
    public void onChanged(TriggerOut view) {
        try{
            // A null view ends in the catch below with nothing updated.
            valueMonitor.setState(view.getValue());
            sendChannelStateToMainActivity(view.getActive());
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
    }
}
