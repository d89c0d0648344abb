/*
 * Shows a colour output as a square swatch filled with the channel's colour value, and a long
 * press hands the channel to the HSV listener. No state listener is passed to the base class, and
 * this class sets the swatch colour only in its constructor.
 */
package com.Mivolin.gui.viewitems.channels;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.Mivolin.gui.listeners.HsvListener;
import com.Mivolin.model.data.channels.ColorOut;

public class ColorOutView extends ChannelView<ColorOut> {

    private ImageView color;

    public ColorOutView(ColorOut channel, Context context, final HsvListener hsvListener, Typeface font) {
        super(channel, null, context, font);
        // With a density of 2 the height is 320 pixels, which gives a 40-pixel side, one eighth of
        // the height.
        int height = (int) (context.getResources().getDisplayMetrics().density * 160);
        color = new ImageView(context);
        color.setBackgroundColor(channel.getValue());
        int d = (int) ((float) (height * 40 / 320));
        color.setMinimumHeight(d);
        color.setMinimumWidth(d);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        lp.addRule(RelativeLayout.CENTER_VERTICAL, 1);
        color.setLayoutParams(lp);
        addView(color);
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                hsvListener.onHSV(getChannel());
                // Returning false reports the long press as not consumed.
                return false;
            }
        });
    }

    public ColorOut getChannel() {
        return channel;
    }

}
