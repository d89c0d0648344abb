/*
 * Shows a discrete output as a timer button the user toggles. A press goes to onAction, which
 * reloads the channel from the stored configuration and checks remote-control permission. It then
 * writes the new value and sends the channel to the listener. Impulse channels show the button as
 * on for 1.5 seconds, after which a timer message turns it off. Each new pulse replaces the timer
 * and drops messages from the old one.
 */
package com.Mivolin.gui.viewitems.channels;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.Mivolin.App;
import com.Mivolin.configuration.ConfigHelper;
import com.Mivolin.gui.listeners.OnButtonStateListener;
import com.Mivolin.gui.listeners.OnChanellStateChangedListener;
import com.Mivolin.gui.viewitems.channels.components.DiscretButtonTimer;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.DiscretOut;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.permissions.PermissionsHelper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DiscretTimerOutView extends ChannelView<DiscretOut> implements OnButtonStateListener {

    DiscretOut channel;

    private DiscretButtonTimer button;
    private final int ACTIVE_SHOW_TIME = 1500;
    /**
     * Hides the base class field, so onAction always calls the constructor's listener, even while
     * setEnableState has swapped in the stub.
     */
    private OnChanellStateChangedListener listener;
    private boolean isTimerRunning;
    private static final String TAG = "1m_DiscretTimerOutView";
    private Timer timer;

    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages tagged with an older timer are dropped, so only the latest pulse turns the
            // button off.
            if (msg.obj != null && msg.obj != timer) {
                return;
            }
            button.setStatus(false, "");
        }
    };

    public DiscretTimerOutView(DiscretOut channel, OnChanellStateChangedListener listener,
                               Context context, Typeface font) {
        super(channel, listener, context, font);
        this.listener = listener;
        this.channel = channel;

        // An impulse channel starts off, so the button lights only for a pulse.
        if (channel.getIsImpulse()) {
            channel.setValue(false);
        }

        button = new DiscretButtonTimer(context, this, "", font, channel);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        lp.addRule(RelativeLayout.CENTER_VERTICAL, 1);
        lp.setMargins(0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 60, getResources().getDisplayMetrics()) / 2, 0);
        button.setLayoutParams(lp);
        addView(button);

        isTimerRunning = false;
        timer = new Timer();
    }

    @Override
    public void onAction(boolean value) {

        DiscretOut cChanel=null;
        Configuration configuration;
        try {
            configuration = ConfigHelper.getConfigDbByName(App.getConSystemName());
            cChanel = (DiscretOut) configuration.getSystem().getChannelById(channel.getID());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cChanel!=null){
            channel = cChanel;
        }

        if (!PermissionsHelper.isChannelAvailableForRemoteControl(channel.getPermissions())){
            MivoLinNotificationManager.showToastControlBanned(App.getContext());
            // Sets the opposite of the pressed state, putting the button back where it was before
            // the tap.
            channel.setValue(!value);
            button.setStatus(channel.getValue(), "");
            return;
        }

        // Each call broadcasts that the channel is no longer waiting.
        onChildViewAction();

        // An impulse channel always sends true, whatever state the button reported.
        if (channel.getIsImpulse())
            channel.setValue(true);
        else {
            channel.setValue(value);
        }

        onChildViewAction();

        // The listener takes a list, so the single changed channel is wrapped in one.
        ArrayList<Channel> list = new ArrayList<>();
        list.add(channel);
        listener.onStateChanged(list);
        if (value && channel.getIsImpulse()) {
            setTimerForSetStateToOff();
        }
    }

    @Override
    public void onChanged(DiscretOut channel) {
        if (channel == null) {
            return;
        }
        // A missing value is treated as off.
        if (channel.getValue() == null) {
            channel.setValue(false);
        }
        if (!channel.getIsImpulse()) {
            button.setStatus(channel.getValue(), "");
        } else {
            if (channel.getValue()) {
                button.setStatus(true, "");
                setTimerForSetStateToOff();
                // The model is set back to false at once, while the button stays lit until the
                // timer ends.
                channel.setValue(false);
            }
        }
    }

    private void setTimerForSetStateToOff() {
        timer.cancel();
        timer.purge();
        // Removes queued messages tagged with the old timer, so an earlier pulse cannot end the
        // new one early.
        mHandler.removeMessages(1, timer);

        isTimerRunning = true;
        // Kept final so the task tags its message with this exact timer; taps at 0 ms and 1000 ms
        // turn the button off at 2500 ms.
        final Timer newTimer = new Timer();
        timer = newTimer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.obtainMessage(1, newTimer).sendToTarget();
                isTimerRunning = false;
                // Ends the timer's thread after its single run.
                newTimer.cancel();
            }
        }, ACTIVE_SHOW_TIME);
    }
}
