/*
 * Base row for every channel type: it inflates a shared item layout and shows the channel name in
 * white with the given font. Subclass widgets go into a container inside it. The row starts
 * disabled. setEnableState and setWaitingValueChangingState swap between the real listener and a
 * do-nothing stub, and change the transparency and clickability of the whole view tree. The row
 * also reports connection and waiting states to the main screen as broadcasts tagged with the
 * channel ID.
 */
package com.Mivolin.gui.viewitems.channels;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.gui.R;
import com.Mivolin.gui.listeners.OnChanellStateChangedListener;
import com.Mivolin.gui.listeners.OnConnectionStateListener;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.osmesseging.Commands;

import java.util.ArrayList;

public abstract class ChannelView<T extends Channel> extends RelativeLayout implements OnConnectionStateListener {

    /**
     * Assigned first in the constructor so that addView and the broadcast helpers can rely on it.
     */
    protected final T channel;
    /**
     * Holds the inflated layout; subclass widgets go into it rather than directly into this view.
     */
    RelativeLayout container;

    /**
     * outListener keeps the listener given to the constructor; listener is the one subclasses
     * call, and it is swapped for a stub while the row is disabled or waiting.
     */
    protected OnChanellStateChangedListener outListener, listener;

    private final static String TAG = "1m_ChannelView";

    public ChannelView(T channel, OnChanellStateChangedListener listener,
                       Context context, Typeface font) {
        super(context);
        this.channel = channel;
        container = (RelativeLayout) inflate(context, R.layout.item_channel, null);
        TextView chanelName = (TextView) container.findViewById(R.id.chanelName);
        chanelName.setTextColor(Color.WHITE);
        chanelName.setTypeface(font);
        outListener = listener;
        chanelName.setText(channel.getName());
        // Every row starts faded to 0.3 with a stub listener until a caller enables it.
        setEnableState(false);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        lp.addRule(RelativeLayout.CENTER_VERTICAL, 1);
        container.setLayoutParams(lp);
        // The two-argument addView is not overridden, so the container goes into this view itself,
        // while single-argument calls from subclasses go into the container.
        addView(container, -1);
    }

    @Override
    public void addView(View child) {
        // Widgets are made non-clickable when added, so they take taps only after
        // setEnableState(true) turns clickability back on.
        if(channel != null)
            child.setClickable(false);
        container.addView(child);
    }

    public T getChannel() {
        return channel;
    }
     /**
     * OnConnectionStateListener
     */
     @Override
     public void onConnectionStateChanged(boolean visible) {
        sendChannelStateToMainActivity(visible);
    }

    /**
     * Walks the whole view tree; true restores full opacity and the real listener, false installs
     * a stub so presses are dropped.
     */
    public void setEnableState(boolean state) {
        setViewClickable(this, state);
        if (state) {
            setAlpha(1f);
            listener = outListener;
        } else {
            listener = new OnChanellStateChangedListener() {
                @Override
                public void onStateChanged(ArrayList<Channel> chanelViewHashMap) {
                }

                @Override
                public void needAddActivity(Channel channel) {
                }
            };
            setAlpha(0.3f);
        }
    }

    /**
     * Same switch as setEnableState, but the faded state is 0.85, lighter than the disabled 0.3.
     */
    public void setWaitingValueChangingState(boolean state) {
        setViewClickable(this, state);
        if (state) {
            setAlpha(1f);
            listener = outListener;
        } else {
            listener = new OnChanellStateChangedListener() {
                @Override
                public void onStateChanged(ArrayList<Channel> chanelViewHashMap) {
                }

                @Override
                public void needAddActivity(Channel channel) {
                }
            };
            setAlpha(0.85f);
        }
    }

    public void onChanged(T channel) {

    }

    /**
     * ClickableState helpers
     */
    public void onChildViewAction() {
        sendWaitingChannelStatusToMainActivity(false);
    }

    /**
     * Recursive, so nested groups such as the container and its widgets are all updated.
     */
    private void setViewClickable(View v, boolean isClickable) {
        if (v == null) {
            return;
        }
        v.setClickable(isClickable);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int idx = 0; idx < vg.getChildCount(); idx++) {
                setViewClickable(vg.getChildAt(idx), isClickable);
            }
        }
    }

    /**
     * UI NOTIFICATIONS
     */
    protected void sendChannelStateToMainActivity(boolean state) {
        if (channel == null) {
            return;
        }
        Intent out = new Intent("com.mivolin.broadcast.messeging.client.in");
        out.putExtra("channel_id", channel.getID());
        // A true state is sent only when the channel itself is active.
        out.putExtra("channel_state", state && channel.getActive());
        out.putExtra("command", Commands.ChangeChannelState);
        App.getContext().sendBroadcast(out);

    }

    /**
     * Same broadcast as above but with the waiting-state command.
     */
    protected void sendWaitingChannelStatusToMainActivity(boolean state) {
        if (channel == null) {
            return;
        }
        Intent out = new Intent("com.mivolin.broadcast.messeging.client.in");
        out.putExtra("channel_id", channel.getID());
        out.putExtra("channel_state", state && channel.getActive());
        out.putExtra("command", Commands.ChangeChannelWaitingState);
        App.getContext().sendBroadcast(out);
    }
}
