/*
 * A pair of off and on buttons for a DoubleDiscretOut channel that is rebuilt on every setStatus
 * call. The child buttons report back to this view, and onAction reloads the channel from the
 * current configuration and checks remote-control permission. If control is refused it redraws the
 * stored state and shows a toast; otherwise it writes the value, sends the channel to the listener
 * and notifies the parent view.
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
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.DiscretOut;
import com.Mivolin.model.data.channels.DoubleDiscretOut;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.permissions.PermissionsHelper;

import java.util.ArrayList;

public class DoubleDiscretButton extends LinearLayout implements OnButtonStateListener {
    private Context context;
    private OnChanellStateChangedListener listener;
    private DoubleDiscretOut channel;
    private ChannelView<DiscretOut> parentView;


    public DoubleDiscretButton(Context context, OnChanellStateChangedListener listener, DoubleDiscretOut channel, Typeface typeface, ChannelView<DiscretOut> parentView) {
        super(context);
        this.channel=channel;
        this.context=context;
        this.listener=listener;
        this.parentView=parentView;
        // A null channel value is shown as false, and because setStatus writes the value back, the
        // channel then holds false.
        setStatus(channel.getValue()!=null?channel.getValue():false);

    }

    @Override
    public void onAction(boolean action) {
        DoubleDiscretOut req;
        try {
            // Any failure in the lookup is only printed, and the cached channel is used instead.
            req = (DoubleDiscretOut) ConfigHelper.getConfigDbByName(App.getConSystemName()).getSystem().getChannelById(channel.getID());
        } catch (Exception e) {
            e.printStackTrace();
            req=null;
        }
        if(req!=null) channel=req;
        if(!PermissionsHelper.isChannelAvailableForRemoteControl(channel.getPermissions()))
        {
            MivoLinNotificationManager.showToastControlBanned(App.getContext());
            // If the stored value is null, unboxing throws and the catch shows the opposite of the
            // request. Tapping on (true) then draws the off state.
            try {
                setStatus(channel.getValue());
            } catch (Exception e) {
                setStatus(!action);
            }
        }
        else {
            // The listener is told before the parent view.
            channel.setValue(action);
            ArrayList<Channel> list = new ArrayList<Channel>();
            list.add(channel);
            listener.onStateChanged(list);
            parentView.onChildViewAction();
        }
    }
    public void setStatus(boolean active){
        // setStatus also writes the value into the channel, so redrawing after a refused request
        // stores that value again.
        if(channel!=null)
            channel.setValue(active);

        // Both children are recreated on each call, so references to earlier children no longer
        // reach the displayed buttons.
        this.removeAllViews();
        LayoutParams llp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp.setMargins(10, 0, 0, 0);
        OnDiscretButton on=new OnDiscretButton(context, this,active);
        OffDiscretButton off=new OffDiscretButton(context,this,active);
        on.setLayoutParams(llp);
        off.setLayoutParams(llp);
        this.setOrientation(HORIZONTAL);
        // One params object with a 10 px left margin is shared by both children, and off is added
        // first so it sits on the left.
        this.addView(off);
        this.addView(on);
    }
}
