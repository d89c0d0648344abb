/*
 * Shows a dialog for one analog output channel with an on/off button pair and a stepped slider,
 * and passes every committed change to the main activity as a one-element channel list. The
 * constructor reads the channel's limits, step count, scale and unit, and then builds the buttons
 * and the slider into the layout's container. Dragging the slider only rewrites the value label.
 * Releasing it converts the step index to DB units, stores that on the channel and sends it.
 * Pressing on or off sets the channel to its max or min, moves the slider to match and sends the
 * value.
 */
package com.Mivolin.gui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.MainActivity;
import com.Mivolin.gui.R;
import com.Mivolin.gui.listeners.OnButtonStateListener;
import com.Mivolin.gui.viewitems.channels.components.AnimSeekBarDrawable;
import com.Mivolin.gui.viewitems.channels.components.OffDiscretButton;
import com.Mivolin.gui.viewitems.channels.components.OnDiscretButton;
import com.Mivolin.model.data.channels.AnalogOut;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.network.Converter;
import com.Mivolin.utils.TypeConverter;

import java.util.ArrayList;

public class AnalogOutChannelDialog extends Dialog implements OnButtonStateListener {

    private Context context = App.getContext();
    /**
     * Lets the anonymous cancel listener reach the dialog; it is set only when a channel was
     * given.
     */
    private AnalogOutChannelDialog thisDialog;
    private OffDiscretButton offButton;
    private OnDiscretButton onButton;
    private LinearLayout buttons;
    private TextView curValue;
    private SeekBar slider;
    private AnalogOut channel;
    private int maxValue;
    private int minValue;
    private int range;
    private int scale;
    private int ratio;
    private String measure;
    /**
     * Units per slider step. For example, min 0, max 100 and 20 steps give 5.0.
     */
    private double step;
    private int stepsCount;
    private int marginExtraBig;
    private int marginSmall;
    private int marginBig;
    private MainActivity mainActivity;

    public AnalogOutChannelDialog(AnalogOut channel, MainActivity _mainActivity) {
        super(_mainActivity);
        mainActivity = _mainActivity;
        // A null channel returns before setContentView, so only mainActivity is set; the slider
        // stays null and getChannelID gives -1.
        if (channel == null) {
            return;
        } else {
            thisDialog = this;
            this.channel = channel;
            setTitle(channel.getName());
            setContentView(R.layout.dialog_analog_out_channel);
            measure = channel.getMeasure();
            scale = Converter.getScaleForAnalogChannel(channel);
            ratio = channel.getRatio();
            stepsCount = channel.getSteps();
            // Both limits are cut to int here, so any fraction is dropped from min, max, range and
            // step.
            maxValue = channel.getMaxValue().intValue();
            minValue = channel.getMinValue().intValue();
            range = maxValue - minValue;
            // The cast keeps the fraction: a range of 10 over 4 steps gives 2.5, not 2.
            step = range / (double) stepsCount;
            curValue = (TextView) findViewById(R.id.dialog_analog_out_curValue);
            // Starts the label from the stored value in units. Setting the slider's progress below
            // can call BarListener, which then rewrites the label with the step-rounded value.
            curValue.setText(TypeConverter.stringFromDouble(Converter.dbValuesToUnits(channel), scale) + " " + measure);
            createButtonsAndSlider();
            setCurrentValueToView();

            findViewById(R.id.dialog_analog_out_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    thisDialog.dismiss();
                }
            });
        }
    }

    public void setCurrentValueToView() {
        setSliderValue();
    }

    /**
     * The margins must be read first, because createButtons and createSlider both use them.
     */
    private void createButtonsAndSlider() {
        marginSmall = (int) context.getResources().getDimension(R.dimen.layout_margin_small);

        marginBig = (int) context.getResources().getDimension(R.dimen.layout_margin_big);

        marginExtraBig = (int) context.getResources().getDimension(R.dimen.layout_margin_extra_big);
        buttons = createButtons();
        slider = createSlider();
        // The slider now exists, so this sets its progress before it is added to the container.
        setCurrentValueToView();
        LinearLayout container = (LinearLayout) thisDialog.findViewById(R.id.dialog_analog_out_container);
        container.addView(buttons);
        container.addView(slider);
    }

    /**
     * Builds a centred horizontal row with the on button first and the off button after it, offset
     * by the extra-big left margin. Both buttons get this dialog as their listener, so presses
     * arrive in onAction.
     */
    private LinearLayout createButtons() {
        LinearLayout params = new LinearLayout(App.getContext());
        LinearLayout.LayoutParams buttonsLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonsLL.setMargins(marginSmall, marginSmall, marginSmall, marginSmall);
        params.setLayoutParams(buttonsLL);
        params.setGravity(Gravity.CENTER_HORIZONTAL);
        params.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams onBut_Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        onButton = new OnDiscretButton(context, this, false);
        onButton.setLayoutParams(onBut_Params);
        LinearLayout.LayoutParams offnBut_Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        offnBut_Params.setMargins(marginExtraBig, 0, 0, 0);
        offButton = new OffDiscretButton(context, this, true);
        offButton.setLayoutParams(offnBut_Params);
        params.addView(onButton);
        params.addView(offButton);
        return params;
    }


    /**
     * The slider's range is 0..stepsCount. The channel value, in DB units, is read back here in
     * units and mapped to the nearest step index for the progress.
     */
    private void setSliderValue() {
        // The slider is null only when the constructor returned early for a null channel, which
        // makes a public call safe then.
        if (slider != null) {
            // For example, min 0, step 5 and a value of 12 units give 12 / 5 = 2.4, which rounds
            // to progress 2.
            slider.setProgress((int) Math.round((Converter.dbValuesToUnits(channel) - minValue) / step));
        }
    }

    private SeekBar createSlider() {
        SeekBar progress = new SeekBar(context);
        // Falls back to the channel minimum when no value is stored yet; otherwise the stored DB
        // value is converted to units.
        double level = channel.getMinValue().intValue();

        if (channel.getValue() != null)
            level = Converter.dbValuesToUnits(channel);

        AnimSeekBarDrawable drawableBar = new AnimSeekBarDrawable(context.getResources(), level,
                channel.getMinValue().intValue(), channel.getMaxValue().intValue(), "", true, context);
        progress.setProgressDrawable(drawableBar);
        // The max is the step count, so progress is a step index and not a value in units.
        progress.setMax(stepsCount);
        progress.setThumb(context.getResources().getDrawable(R.drawable.seek_thumb));
        progress.setOnSeekBarChangeListener(new BarListener());
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        barParams.setMargins(marginSmall, marginBig, marginSmall, marginSmall);
        progress.setLayoutParams(barParams);
        return progress;
    }

    @Override
    public void onAction(boolean isSensorOn) {
        // On picks the max and off picks the min. The value is converted to DB units before it is
        // stored, and setSliderValue reads it back, so it must be stored before the view is
        // updated.
        int newValue = Converter.unitsToDbValues(channel, isSensorOn ? channel.getMaxValue() : channel.getMinValue());
        channel.setValue(newValue);
        setCurrentValueToView();
        sendNewChannelValue();
    }


    public int getChannelID() {
        return channel == null ? -1 : channel.getID();
    }

    private class BarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Shows the value for step i without changing the channel. With min 0 and step 5, i =
            // 3 shows 15 with scale decimals.
            String value = TypeConverter.stringFromDouble(minValue + step * i, scale);
            String text = value + " " + measure;
            curValue.setText(text);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The value is stored and sent only when the touch is released, so one drag sends one
            // update.
            channel.setValue(convertToDBUnitsValue(seekBar.getProgress()));
            sendNewChannelValue();
        }
    }

    private int convertToDBUnitsValue(int value) {
        // Computes min + (max - min) * i / steps, multiplying before it divides. With min 10, max
        // 30, 4 steps and i = 1: (20 * 1 + 10 * 4) / 4 = 15. It uses the getters directly, not the
        // int-truncated fields.
        double units = ((channel.getMaxValue() - channel.getMinValue()) * value + channel.getMinValue() * stepsCount) / (double) stepsCount;
        return Converter.unitsToDbValues(channel, units);
    }

    // Channel value as a percentage of its min..max range
    private int getConvertedFromDBUnitsChannelValue() {
        double units = Converter.dbValuesToUnits(channel);
        // The result is floored: 25 units on a 0..200 range gives 12.5, which becomes 12.
        double conv = Math.floor(((double)(units - channel.getMinValue().intValue()) / (channel.getMaxValue().intValue() - channel.getMinValue().intValue()) * 100));
        return (int) conv;
    }

    /**
     * Wraps the channel in a list because MainActivity.onStateChanged takes a list.
     */
    private void sendNewChannelValue(){
        ArrayList<Channel> valueList = new ArrayList<>();
        valueList.add(channel);
        mainActivity.onStateChanged(valueList);
    }
}
