/*
 * Shows direct control for a device with a temperature reading on channel 0 and a two-button
 * output on channel 1. The constructor inflates the layout, looks up the views and wires the
 * buttons. Clicks send value 1 or 0 for channel 1 through the shared listener. Channel lists
 * passed to onStateChanged update the temperature text and mark which button is activated.
 * Connection changes only enable or disable the two buttons.
 */
package com.Mivolin.gui.viewitems.direct_control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Mivolin.controllers.DirectControlListener;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.ChannelsHelper;
import com.Mivolin.model.data.networkdevices.NetworkDevice;

import java.util.ArrayList;
import java.util.Iterator;

public class Gate_IR_RF_TemperatureView extends ControllingView {
    private static final byte CH_BUTTON_CLICKS_COUNT = 2;
    private static final byte CH_DIODE = 1;
    private static final byte CH_TEMPERATURE = 0;
    private View diodeOff;
    private View diodeOn;
    private View mainView;
    private TextView temperatureText;

    @Override
    public void needAddActivity(Channel channel) {
    }

    public Gate_IR_RF_TemperatureView(Context context, LayoutInflater inflater, ViewGroup parent,
            NetworkDevice controller, DirectControlListener listener) {
        super(context, inflater, parent, controller, listener);
        // initViews must finish before any state or connection callback arrives, because those
        // callbacks read the view fields it assigns.
        initObjects();
        initViews();
    }

    public void onControllerStateChanged(boolean isConnected) {
        // Only the buttons follow the connection; the temperature text keeps its last value.
        this.diodeOn.setEnabled(isConnected);
        this.diodeOff.setEnabled(isConnected);
    }

    private void initViews() {
        this.mainView = this.inflater.inflate(R.layout.controlling_view_gate_ir_rf_temperate,
                this.parentViewGroup, false);
        addView(this.mainView);
        this.diodeOn = this.mainView.findViewById(R.id.direct_control_gate100_diode_on);
        this.diodeOff = this.mainView.findViewById(R.id.direct_control_gate100_diode_off);
        this.temperatureText = (TextView) this.mainView
                .findViewById(R.id.direct_control_gate100_temperature_value);
        // Must follow the findViewById calls above, because the listeners are set on the views
        // they return.
        setViewListeners();
        setControllerTitle();
    }

    private void setControllerTitle() {
        TextView title = (TextView) this.mainView.findViewById(R.id.direct_control_gate100_title);
        // The title shows the device alias and is set only here.
        title.setText(this.controller.getAlias());
    }

    private void setViewListeners() {
        setChOut1OnOnClickListener();
        setChOut1OffOnClickListener();
    }

    private void setChOut1OnOnClickListener() {
        this.diodeOn.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Always sends 1 on channel 1. The button's activated look changes only when the
                // device reports the new value back through onStateChanged.
                Gate_IR_RF_TemperatureView.this.outListener
                        .onChannelValueChanged(Gate_IR_RF_TemperatureView.this.controller, CH_DIODE,
                                1);
            }
        });
    }

    private void setChOut1OffOnClickListener() {
        this.diodeOff.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                Gate_IR_RF_TemperatureView.this.outListener
                        .onChannelValueChanged(Gate_IR_RF_TemperatureView.this.controller, CH_DIODE,
                                0);
            }
        });
    }

    public void onStateChanged(ArrayList<Channel> channels) {
        Iterator iterator = channels.iterator();
        while (iterator.hasNext()) {
            setChannelState((Channel) iterator.next());
        }
    }

    private void setChannelState(Channel channel) {
        // Channel numbers other than 0 and 1 reach the default case and are ignored.
        int channelNumb = channel.getNumber();
        int channelValue = ChannelsHelper.getChannelValueAsInteger(channel);
        switch (channelNumb) {
            case CH_TEMPERATURE:
                setTemperatureValue(channelValue);
                return;
            case CH_DIODE:
                setStateOut1(channelValue);
                return;
            default:
                return;
        }
    }

    /**
     * Any nonzero value, including a negative one, counts as on. Exactly one of the two buttons is
     * left activated.
     */
    private void setStateOut1(int state) {
        if (state == 0) {
            this.diodeOn.setActivated(false);
            this.diodeOff.setActivated(true);
            return;
        }
        this.diodeOn.setActivated(true);
        this.diodeOff.setActivated(false);
    }

    private void setTemperatureValue(int t) {
        // Example: a channel value of 23 is shown as "23 C".
        this.temperatureText.setText(String.valueOf(t) + " C");
    }

    private void initObjects() {
    }
}
