/*
 * A progress dialog that holds a seek bar mirroring an analog output channel. Each slider move and
 * each release writes progress plus the channel minimum to the channel and forwards it to the
 * given listener as a one-element list. It also listens for a double discrete state change, sets
 * the channel to its max when that is true and to its min otherwise, and forwards the result the
 * same way.
 */
package com.Mivolin.gui.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.SeekBar;

import com.Mivolin.gui.R;
import com.Mivolin.gui.listeners.OnChanellStateChangedListener;
import com.Mivolin.gui.viewitems.channels.components.AnimSeekBarDrawable;
import com.Mivolin.gui.viewitems.channels.components.DoubleDiscretButton;
import com.Mivolin.model.data.channels.AnalogOut;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.DoubleDiscretOut;

import java.util.ArrayList;

public class AnalogOutDialog extends ProgressDialog  implements OnChanellStateChangedListener {
    private SeekBar valueMonitor;
    private DoubleDiscretButton buttons;
    private OnChanellStateChangedListener listener;
    private AnalogOut channel;

    public AnalogOutDialog (Context context, AnalogOut _channel, OnChanellStateChangedListener _listener) {
        super(context);
        listener = _listener;
        channel = _channel;
        DoubleDiscretOut buttonsInput= new DoubleDiscretOut();

        // Only a value strictly above the minimum counts as on, so a value equal to the minimum
        // gives false.
        if(channel.getValue()> channel.getMinValue()){
            buttonsInput.setValue(true);
        }else buttonsInput.setValue(false);

        valueMonitor = new SeekBar(context);
        // The drawable is given the raw stored value cut to int, with the int limits.
        valueMonitor.setProgressDrawable(new AnimSeekBarDrawable(context.getResources(), channel.getValue().intValue(),
                channel.getMinValue().intValue(), channel.getMaxValue().intValue(), "", true, context));
        valueMonitor.setThumb(context.getResources().getDrawable(R.drawable.seek_thumb));
        valueMonitor.setOnSeekBarChangeListener(new Listener());
    }

    private class Listener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Each drag step sends the progress with the minimum added right away. Releasing sends
            // the value again.
            channel.setValue(i+channel.getMinValue());
            ArrayList<Channel> channels = new ArrayList<>();
            channels.add(channel);
            listener.onStateChanged(channels);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Progress is an offset from the minimum: progress 7 with min 10 stores 17.
            channel.setValue(seekBar.getProgress()+channel.getMinValue());
            ArrayList<Channel> channels = new ArrayList<>();
            channels.add(channel);
            listener.onStateChanged(channels);
        }
    }

    @Override
    public void onStateChanged(ArrayList<Channel> stateChangedChannels) {
        // Only the first element is read, and it must be a DoubleDiscretOut or the cast throws.
        DoubleDiscretOut dd = (DoubleDiscretOut) stateChangedChannels.get(0);
        if(dd.getValue()){
            channel.setValue(channel.getMaxValue());
        } else channel.setValue(channel.getMinValue());
        ArrayList<Channel> channels = new ArrayList<>();
        channels.add(channel);
        listener.onStateChanged(channels);
    }

    @Override
    public void needAddActivity(Channel channel) {

    }
}
