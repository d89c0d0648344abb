/*
 * Drives a device with two relay outputs (channels 0 and 1) and two inputs (channels 2 and 3). In
 * the constructor, initObjects loads drawables, strings and colours and reads a device parameter
 * that picks blind mode. initViews then shows either the open/close pair or the four on/off
 * buttons, wires their listeners and sets the titles. Button presses go out as channel values
 * through the shared listener. onStateChanged later marks buttons activated and paints the input
 * indicators from the values the device reports. Only the chosen mode's buttons are looked up, so
 * the other mode's button fields stay null.
 */
package com.Mivolin.gui.viewitems.direct_control;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.controllers.DirectControlListener;
import com.Mivolin.gui.R;
import com.Mivolin.gui.viewitems.controller_parameters.TwoOutTwoInParametersView;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.ChannelsHelper;
import com.Mivolin.model.data.networkdevices.NetworkDevice;

import java.util.ArrayList;
import java.util.Iterator;

public class TwoOutTwoInControllingView extends ControllingView {
    /**
     * These numbers are channel numbers in the commands sent and in the state switch. In blind
     * mode they also index the ArrayList passed to onStateChanged, which must therefore hold
     * channel n at position n.
     */
    public static final byte CH_NUMB_IN1 = (byte) 2;
    public static final byte CH_NUMB_IN2 = (byte) 3;
    public static final byte CH_NUMB_OUT1 = (byte) 0;
    public static final byte CH_NUMB_OUT2 = (byte) 1;
    private static final String TAG = "1m_cTwoOutTwoInControllingView";
    private static final String TAG_LOG = "cTwoOutTwoInControllingView ";
    // A touch-up only switches the output off again if the press lasted longer than this
    private static final long UNTOUCH_TIMEOUT = 1000;
    /**
     * Fixed in initObjects and read by every branch that chooses between the blind and usual
     * views, listeners and state handling.
     */
    private boolean blindMode;
    private View chBlindModeClose;
    /**
     * Each press-and-hold button has its own start time. It is set to the press time on
     * ACTION_DOWN and goes back to 0 once a release has sent the off commands, so 0 means no
     * pending press.
     */
    private long chBlindModeCloseTimeTouchStart = 0;
    private View chBlindModeOpen;
    private long chBlindModeOpenTimeTouchStart = 0;
    private ImageView chIn1Img;
    private TextView chIn1Text;
    private ImageView chIn2Img;
    private TextView chIn2Text;
    private Drawable chInActiveImg;
    private String chInActiveText;
    private Drawable chInDisableImg;
    private Drawable chInInactiveImg;
    private String chInInactiveText;
    private View chOut1Off;
    private View chOut1On;
    private long chOut1OnTimeTouchStart = 0;
    private View chOut2Off;
    private View chOut2On;
    private long chOut2OnTimeTouchStart = 0;
    private View mainView;
    private Resources res;
    private int textColorActive;
    private int textColorDisable;
    private int textColorInactive;

    @Override
    public void needAddActivity(Channel channel) {
    }

    /**
     * Every button command goes to the listener given here, always with this view's device and
     * channel number 0 or 1.
     */
    public TwoOutTwoInControllingView(Context context, LayoutInflater inflater, ViewGroup parent,
            NetworkDevice controller, DirectControlListener listener) {
        super(context, inflater, parent, controller, listener);
        initObjects();
        initViews();
    }

    /**
     * Only the current mode's buttons are touched, because the other mode's button fields are
     * never assigned and are null.
     */
    public void onControllerStateChanged(boolean isConnected) {
        App.printDebugLogToConsole(TAG, "onControllerStateChanged() ");
        if (this.blindMode) {
            this.chBlindModeOpen.setEnabled(isConnected);
            this.chBlindModeClose.setEnabled(isConnected);
        } else {
            this.chOut1On.setEnabled(isConnected);
            this.chOut1Off.setEnabled(isConnected);
            this.chOut2On.setEnabled(isConnected);
            this.chOut2Off.setEnabled(isConnected);
        }
        // The inputs get the disabled colour and image on every call, whatever isConnected is.
        // They keep that look until the next onStateChanged repaints them.
        this.chIn1Text.setTextColor(this.textColorDisable);
        this.chIn2Text.setTextColor(this.textColorDisable);
        this.chIn1Img.setImageDrawable(this.chInDisableImg);
        this.chIn2Img.setImageDrawable(this.chInDisableImg);
    }

    /**
     * Must run before initViews: that method reads blindMode and res, and the input state methods
     * use the drawables, texts and colours loaded here.
     */
    private void initObjects() {
        this.res = getContext().getResources();
        this.chInActiveImg = this.res.getDrawable(R.drawable.relay_in_active);
        this.chInInactiveImg = this.res.getDrawable(R.drawable.relay_in_inactive);
        this.chInDisableImg = this.res.getDrawable(R.drawable.relay_in_disable);
        this.chInActiveText = this.res.getString(R.string.controllers_state_active);
        this.chInInactiveText = this.res.getString(R.string.controllers_state_inactive);
        // The input text colours reuse the button background colour resources for their active,
        // inactive and disabled looks.
        this.textColorActive = this.res.getColor(R.color.button_clickable_bg_activated);
        this.textColorInactive = this.res.getColor(R.color.button_clickable_bg);
        this.textColorDisable = this.res.getColor(R.color.button_clickable_bg_disabled);
        // A first parameter value of 1 selects the open/close blind mode
        this.blindMode = this.controller.getParameters().get(TwoOutTwoInParametersView.PARAM_NUMB_RELAY_MODE_TYPE)
                .getValue() == 1;
    }

    private void initViews() {
        this.mainView = this.inflater
                .inflate(R.layout.controlling_view_relay_two_in_two_out, this.parentViewGroup, false);
        addView(this.mainView);
        // The layout holds both button groups. One is shown and the other set to GONE, and only
        // the shown group's buttons are looked up.
        if (this.blindMode) {
            this.mainView.findViewById(R.id.direct_control_relay122_blind_mode)
                    .setVisibility(View.VISIBLE);
            this.mainView.findViewById(R.id.direct_control_relay122_usual_mode)
                    .setVisibility(View.GONE);
            this.chBlindModeOpen = this.mainView
                    .findViewById(R.id.direct_control_relay122_ch_blind_mode_open);
            this.chBlindModeClose = this.mainView
                    .findViewById(R.id.direct_control_relay122_ch_blind_mode_close);
        } else {
            // Set for each output below from its impulse flag.
            int visibility;
            this.mainView.findViewById(R.id.direct_control_relay122_blind_mode)
                    .setVisibility(View.GONE);
            this.mainView.findViewById(R.id.direct_control_relay122_usual_mode)
                    .setVisibility(View.VISIBLE);
            this.chOut1On = this.mainView.findViewById(R.id.direct_control_relay122_ch_out1_on);
            this.chOut1Off = this.mainView.findViewById(R.id.direct_control_relay122_ch_out1_off);
            // An impulse output keeps only its on button, which becomes press-and-hold in
            // setChOut1ButtonsListeners, so its off button is hidden.
            if (this.controller.getChannels().get(CH_NUMB_OUT1).getIsImpulse()) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }
            this.chOut1Off.setVisibility(visibility);
            this.chOut2On = this.mainView.findViewById(R.id.direct_control_relay122_ch_out2_on);
            this.chOut2Off = this.mainView.findViewById(R.id.direct_control_relay122_ch_out2_off);
            if (this.controller.getChannels().get(CH_NUMB_OUT2).getIsImpulse()) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }
            this.chOut2Off.setVisibility(visibility);
        }
        // The input views are looked up in both modes, because both modes display input states.
        this.chIn1Img = (ImageView) this.mainView
                .findViewById(R.id.direct_control_relay122_ch1_in_img);
        this.chIn1Text = (TextView) this.mainView
                .findViewById(R.id.direct_control_relay122_ch1_in_state);
        this.chIn2Img = (ImageView) this.mainView
                .findViewById(R.id.direct_control_relay122_ch2_in_img);
        this.chIn2Text = (TextView) this.mainView
                .findViewById(R.id.direct_control_relay122_ch2_in_state);
        // Listeners must be set after the button fields above are assigned.
        setViewListeners();
        setControllerTitle();
        initChannelsNames();
    }

    private void setControllerTitle() {
        TextView title = (TextView) this.mainView.findViewById(R.id.direct_control_relay122_title);
        // Nothing in this view updates the title after construction.
        title.setText(this.controller.getAlias());
    }

    /**
     * Titles come from the device's channel names, and the matching default string resource is
     * used when a name is empty. The whole body shares one try block, so a failure such as a null
     * name stops the remaining titles, which keep whatever the layout gives them. Titles already
     * set stay, and the exception is logged instead of thrown.
     */
    private void initChannelsNames() {
        try {
            String name;
            TextView chName = (TextView) this.mainView
                    .findViewById(R.id.direct_control_relay122_ch1_title);
            String channelName = this.controller.getChannels().get(CH_NUMB_OUT1).getName();
            if (channelName.equals("")) {
                name = this.res.getString(R.string.controllers_channel_out1);
            } else {
                name = channelName;
            }
            chName.setText(name);
            chName = (TextView) this.mainView.findViewById(R.id.direct_control_relay122_ch2_title);
            channelName = this.controller.getChannels().get(CH_NUMB_OUT2).getName();
            if (channelName.equals("")) {
                name = this.res.getString(R.string.controllers_channel_out2);
            } else {
                name = channelName;
            }
            chName.setText(name);
            chName = (TextView) this.mainView.findViewById(R.id.direct_control_relay122_ch1_in_title);
            channelName = this.controller.getChannels().get(CH_NUMB_IN1).getName();
            if (channelName.equals("")) {
                name = this.res.getString(R.string.controllers_channel_in1);
            } else {
                name = channelName;
            }
            chName.setText(name);
            chName = (TextView) this.mainView.findViewById(R.id.direct_control_relay122_ch2_in_title);
            channelName = this.controller.getChannels().get(CH_NUMB_IN2).getName();
            if (channelName.equals("")) {
                name = this.res.getString(R.string.controllers_channel_in2);
            } else {
                name = channelName;
            }
            chName.setText(name);
        } catch (Exception e) {
            e.printStackTrace();
            App.addLog("cTwoOutTwoInControllingView initChannelsNames() Exception e = " + e);
        }
    }

    /**
     * Blind mode returns early, so the usual-mode buttons, which are null in that mode, are never
     * given listeners.
     */
    private void setViewListeners() {
        if (this.blindMode) {
            setChBlindModeButtonOpenOnTouchListener();
            setChBlindModeButtonCloseOnTouchListener();
            return;
        }
        setChOut1ButtonsListeners();
        setChOut2ButtonsListeners();
    }

    /**
     * Blind "open": on press, channel 1 is set off before channel 0 is set on, so both
     * directions are never driven together.
     */
    private void setChBlindModeButtonOpenOnTouchListener() {
        this.chBlindModeOpen.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    TwoOutTwoInControllingView.this.outListener
                            .onChannelValueChanged(TwoOutTwoInControllingView.this.controller,
                                    CH_NUMB_OUT2, 0);
                    TwoOutTwoInControllingView.this.outListener
                            .onChannelValueChanged(TwoOutTwoInControllingView.this.controller, CH_NUMB_OUT1,
                                    1);
                    // The press time is what the release check below compares against.
                    TwoOutTwoInControllingView.this.chBlindModeOpenTimeTouchStart = System
                            .currentTimeMillis();
                }
                // Example: pressed at 5000 ms and released at 5800 ms gives 6000 < 5800, which is
                // false, so no off commands are sent and channel 0 stays at 1. Released at 6500 ms
                // gives 6000 < 6500, which is true, so both channels go to 0. With no recorded
                // press the start is 0, so any release sends the off commands.
                if (event.getAction() == MotionEvent.ACTION_UP
                        && TwoOutTwoInControllingView.this.chBlindModeOpenTimeTouchStart
                                + TwoOutTwoInControllingView.UNTOUCH_TIMEOUT < System
                                        .currentTimeMillis()) {
                    TwoOutTwoInControllingView.this.outListener
                            .onChannelValueChanged(TwoOutTwoInControllingView.this.controller, CH_NUMB_OUT1,
                                    0);
                    TwoOutTwoInControllingView.this.outListener
                            .onChannelValueChanged(TwoOutTwoInControllingView.this.controller,
                                    CH_NUMB_OUT2, 0);
                    // Marks that no press is pending.
                    TwoOutTwoInControllingView.this.chBlindModeOpenTimeTouchStart = 0;
                }
                return false;
            }
        });
    }

    /**
     * Mirror of the open button. On press, channel 0 is sent 0 before channel 1 is sent 1. A
     * release more than UNTOUCH_TIMEOUT ms later sends 0 to both, channel 0 first.
     */
    private void setChBlindModeButtonCloseOnTouchListener() {
        this.chBlindModeClose.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    TwoOutTwoInControllingView.this.outListener
                            .onChannelValueChanged(TwoOutTwoInControllingView.this.controller, CH_NUMB_OUT1,
                                    0);
                    TwoOutTwoInControllingView.this.outListener
                            .onChannelValueChanged(TwoOutTwoInControllingView.this.controller,
                                    CH_NUMB_OUT2, 1);
                    TwoOutTwoInControllingView.this.chBlindModeCloseTimeTouchStart = System
                            .currentTimeMillis();
                }
                if (event.getAction() == MotionEvent.ACTION_UP
                        && TwoOutTwoInControllingView.this.chBlindModeCloseTimeTouchStart
                                + TwoOutTwoInControllingView.UNTOUCH_TIMEOUT < System
                                        .currentTimeMillis()) {
                    TwoOutTwoInControllingView.this.outListener
                            .onChannelValueChanged(TwoOutTwoInControllingView.this.controller, CH_NUMB_OUT1,
                                    0);
                    TwoOutTwoInControllingView.this.outListener
                            .onChannelValueChanged(TwoOutTwoInControllingView.this.controller,
                                    CH_NUMB_OUT2, 0);
                    TwoOutTwoInControllingView.this.chBlindModeCloseTimeTouchStart = 0;
                }
                return false;
            }
        });
    }

    /**
     * An impulse output gets press-and-hold behaviour on its on button alone, since its off button
     * is hidden in initViews. Otherwise each button sends its value on click.
     */
    private void setChOut1ButtonsListeners() {
        if (this.controller.getChannels().get(CH_NUMB_OUT1).getIsImpulse()) {
            setChOut1OnOnTouchListener();
            return;
        }
        setChOut1OnOnClickListener();
        setChOut1OffOnClickListener();
    }

    /**
     * A press sends 1 on channel 0. A release more than UNTOUCH_TIMEOUT ms after the press sends
     * 0, and a shorter tap sends nothing on release.
     */
    private void setChOut1OnOnTouchListener() {
        this.chOut1On.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    TwoOutTwoInControllingView.this.outListener
                            .onChannelValueChanged(TwoOutTwoInControllingView.this.controller, CH_NUMB_OUT1,
                                    1);
                    // The release check compares against this timestamp.
                    TwoOutTwoInControllingView.this.chOut1OnTimeTouchStart = System
                            .currentTimeMillis();
                }
                if (event.getAction() == MotionEvent.ACTION_UP
                        && TwoOutTwoInControllingView.this.chOut1OnTimeTouchStart
                                + TwoOutTwoInControllingView.UNTOUCH_TIMEOUT < System
                                        .currentTimeMillis()) {
                    TwoOutTwoInControllingView.this.outListener
                            .onChannelValueChanged(TwoOutTwoInControllingView.this.controller, CH_NUMB_OUT1,
                                    0);
                    TwoOutTwoInControllingView.this.chOut1OnTimeTouchStart = 0;
                }
                return false;
            }
        });
    }

    /**
     * Click handlers only send the command. The activated look follows when the device reports the
     * new value through onStateChanged.
     */
    private void setChOut1OnOnClickListener() {
        this.chOut1On.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                TwoOutTwoInControllingView.this.outListener
                        .onChannelValueChanged(TwoOutTwoInControllingView.this.controller, CH_NUMB_OUT1, 1);
            }
        });
    }

    private void setChOut1OffOnClickListener() {
        this.chOut1Off.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                TwoOutTwoInControllingView.this.outListener
                        .onChannelValueChanged(TwoOutTwoInControllingView.this.controller, CH_NUMB_OUT1, 0);
            }
        });
    }

    /**
     * Same choice as setChOut1ButtonsListeners, applied to channel 1.
     */
    private void setChOut2ButtonsListeners() {
        if (this.controller.getChannels().get(CH_NUMB_OUT2).getIsImpulse()) {
            setChOut2OnOnTouchListener();
            return;
        }
        setChOut2OnOnClickListener();
        setChOut2OffOnClickListener();
    }

    /**
     * Same timing rule as the channel 0 press-and-hold button, applied to channel 1.
     */
    private void setChOut2OnOnTouchListener() {
        this.chOut2On.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    TwoOutTwoInControllingView.this.outListener
                            .onChannelValueChanged(TwoOutTwoInControllingView.this.controller, CH_NUMB_OUT2,
                                    1);
                    TwoOutTwoInControllingView.this.chOut2OnTimeTouchStart = System
                            .currentTimeMillis();
                }
                if (event.getAction() == MotionEvent.ACTION_UP
                        && TwoOutTwoInControllingView.this.chOut2OnTimeTouchStart
                                + TwoOutTwoInControllingView.UNTOUCH_TIMEOUT < System
                                        .currentTimeMillis()) {
                    TwoOutTwoInControllingView.this.outListener
                            .onChannelValueChanged(TwoOutTwoInControllingView.this.controller, CH_NUMB_OUT2,
                                    0);
                    TwoOutTwoInControllingView.this.chOut2OnTimeTouchStart = 0;
                }
                return false;
            }
        });
    }

    private void setChOut2OnOnClickListener() {
        this.chOut2On.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                TwoOutTwoInControllingView.this.outListener
                        .onChannelValueChanged(TwoOutTwoInControllingView.this.controller, CH_NUMB_OUT2, 1);
            }
        });
    }

    private void setChOut2OffOnClickListener() {
        this.chOut2Off.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                TwoOutTwoInControllingView.this.outListener
                        .onChannelValueChanged(TwoOutTwoInControllingView.this.controller, CH_NUMB_OUT2, 0);
            }
        });
    }

    /**
     * Dispatches by mode: blind mode reads channels by list position, and usual mode routes each
     * channel by its own number.
     */
    public void onStateChanged(ArrayList<Channel> channels) {
        if (this.blindMode) {
            setChannelsStateBlindMode(channels);
        } else {
            setChannelsStateUsualMode(channels);
        }
    }

    /**
     * Positions 0 to 3 are read directly, so a list with fewer than four entries throws
     * IndexOutOfBoundsException.
     */
    private void setChannelsStateBlindMode(ArrayList<Channel> channels) {
        // The open button follows channel 0 and the close button follows channel 1.
        setStateBlindModeOpen(ChannelsHelper.getChannelValueAsInteger(channels.get(CH_NUMB_OUT1)));
        setStateBlindModeClose(ChannelsHelper.getChannelValueAsInteger(channels.get(CH_NUMB_OUT2)));
        setStateIn1(ChannelsHelper.getChannelValueAsInteger(channels.get(CH_NUMB_IN1)));
        setStateIn2(ChannelsHelper.getChannelValueAsInteger(channels.get(CH_NUMB_IN2)));
    }

    /**
     * Only positive values mark the button activated, so a negative value shows as off here,
     * whereas setStateOut1 treats any nonzero value as on. Example: -1 leaves the open button
     * unactivated.
     */
    private void setStateBlindModeOpen(int state) {
        boolean activated;
        if (state > 0) {
            activated = true;
        } else {
            activated = false;
        }
        this.chBlindModeOpen.setActivated(activated);
    }

    private void setStateBlindModeClose(int state) {
        boolean activated;
        if (state > 0) {
            activated = true;
        } else {
            activated = false;
        }
        this.chBlindModeClose.setActivated(activated);
    }

    /**
     * Accepts any number of channels in any order; each one is routed by its own number.
     */
    private void setChannelsStateUsualMode(ArrayList<Channel> channels) {
        Iterator iterator = channels.iterator();
        while (iterator.hasNext()) {
            setChannelStateUsualMode((Channel) iterator.next());
        }
    }

    private void setChannelStateUsualMode(Channel channel) {
        int channelNumb = channel.getNumber();
        int channelValue = ChannelsHelper.getChannelValueAsInteger(channel);
        // Numbers outside 0 to 3 reach the default case and are ignored.
        switch (channelNumb) {
            case CH_NUMB_OUT1:
                setStateOut1(channelValue);
                return;
            case CH_NUMB_OUT2:
                setStateOut2(channelValue);
                return;
            case CH_NUMB_IN1:
                setStateIn1(channelValue);
                return;
            case CH_NUMB_IN2:
                setStateIn2(channelValue);
                return;
            default:
                return;
        }
    }

    /**
     * Exactly one of the pair is activated: the off button for 0, the on button for any other
     * value. For an impulse output the off button is hidden but still toggled.
     */
    private void setStateOut1(int state) {
        if (state == 0) {
            this.chOut1On.setActivated(false);
            this.chOut1Off.setActivated(true);
            return;
        }
        this.chOut1On.setActivated(true);
        this.chOut1Off.setActivated(false);
    }

    /**
     * Same pairing as setStateOut1, applied to channel 1.
     */
    private void setStateOut2(int state) {
        if (state == 0) {
            this.chOut2On.setActivated(false);
            this.chOut2Off.setActivated(true);
            return;
        }
        this.chOut2On.setActivated(true);
        this.chOut2Off.setActivated(false);
    }

    /**
     * 0 shows the inactive image, text and colour, and any other value shows the active set.
     * Either way this replaces the disabled look set by onControllerStateChanged.
     */
    private void setStateIn1(int type) {
        if (type == 0) {
            this.chIn1Img.setImageDrawable(this.chInInactiveImg);
            this.chIn1Text.setText(this.chInInactiveText);
            this.chIn1Text.setTextColor(this.textColorInactive);
            return;
        }
        this.chIn1Img.setImageDrawable(this.chInActiveImg);
        this.chIn1Text.setText(this.chInActiveText);
        this.chIn1Text.setTextColor(this.textColorActive);
    }

    /**
     * Same mapping as setStateIn1, applied to the second input.
     */
    private void setStateIn2(int type) {
        if (type == 0) {
            this.chIn2Img.setImageDrawable(this.chInInactiveImg);
            this.chIn2Text.setText(this.chInInactiveText);
            this.chIn2Text.setTextColor(this.textColorInactive);
            return;
        }
        this.chIn2Img.setImageDrawable(this.chInActiveImg);
        this.chIn2Text.setText(this.chInActiveText);
        this.chIn2Text.setTextColor(this.textColorActive);
    }
}
