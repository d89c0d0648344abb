/*
 * Shows a read-only analog input as a row with its value and unit on the right. The value is
 * converted to units and formatted with as many decimals as the converter's scale gives for the
 * channel. Weather-condition channels show the text for their value code instead, and no unit.
 * onChanged repeats the same formatting when new data arrives.
 */
package com.Mivolin.gui.viewitems.channels;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Mivolin.gui.listeners.OnChanellStateChangedListener;
import com.Mivolin.model.data.channels.AnalogIn;
import com.Mivolin.model.data.channels.WheatherConditionsAnalogIn;
import com.Mivolin.network.Converter;

import java.text.DecimalFormat;

public class AnalogInView extends ChannelView<AnalogIn> {

    /**
     * Indexed by the scale, so a scale of 2 picks "0.00" and a converted 21.456 is shown as
     * "21.46".
     */
    final String[] DECIMAL_FORMATS = new String[]{"0", "0.0", "0.00", "0.000", "0.0000", "0.00000"};

    /**
     * v holds the value text and t the unit text.
     */
    TextView v, t;

    private static final String TAG = "1m_AnalogInView";

    public AnalogInView(AnalogIn channel, OnChanellStateChangedListener listener,
                        Context context, Typeface font) {
        super(channel, listener, context, font);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        v = new TextView(context);
        t = new TextView(context);

        DecimalFormat dFormatter = new DecimalFormat(DECIMAL_FORMATS[Converter.getScaleForAnalogChannel(channel)]);
        String sVl = dFormatter.format(Converter.dbValuesToUnits(channel));
        v.setText(sVl);

        // For weather channels the condition text overwrites the number set just above.
        boolean isWeatherConditions = channel instanceof WheatherConditionsAnalogIn;
        if (isWeatherConditions)
            v.setText(((WheatherConditionsAnalogIn) channel).getConditionsByCode(channel.getValue()));

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
        lp.topMargin = (int) (getHeight() - ll.getHeight() / 2.0);

        ll.setLayoutParams(lp);

        t.setText(channel.getMeasure());

        ll.addView(v);
        // The unit label is added only for numeric channels, since a condition text carries no
        // unit.
        if (!isWeatherConditions)
            ll.addView(t);
        addView(ll);

    }

    @Override
    public void onChanged(AnalogIn channel) {
        if (channel instanceof WheatherConditionsAnalogIn)
            v.setText(((WheatherConditionsAnalogIn) channel).getConditionsByCode(channel.getValue()));
        else {
            DecimalFormat dFormatter = new DecimalFormat(DECIMAL_FORMATS[Converter.getScaleForAnalogChannel(channel)]);
            String sVl = dFormatter.format(Converter.dbValuesToUnits(channel));
            v.setText(sVl);
        }
    }

}
