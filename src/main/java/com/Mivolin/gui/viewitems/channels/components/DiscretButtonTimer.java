/*
 * Controls a DiscretOut channel directly: each click flips the channel value, restyles the button
 * and reports the new value to the button listener. Turning on shows the active background and
 * blue text at once. Turning off restores the background at once but resets the text colours only
 * after a 500 ms delay through tempStatus.
 */
package com.Mivolin.gui.viewitems.channels.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

import com.Mivolin.gui.R;
import com.Mivolin.gui.listeners.OnButtonStateListener;
import com.Mivolin.gui.listeners.OnChanellStateChangedListener;
import com.Mivolin.model.data.channels.DiscretOut;

public class DiscretButtonTimer extends DiscretButton {
    /**
     * Lets the delayed Runnable reach this view.
     */
    private final DiscretButtonTimer parent=this;
    private OnChanellStateChangedListener listener;
    private DiscretOut channel;
    private final static String TAG="1m_DiscretButtonTimer";
    public DiscretButtonTimer(final Context context, final OnButtonStateListener listener, String name, Typeface typeface, final DiscretOut channel) {
        super(context, typeface);
        this.channel=channel;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters: the value is flipped first, so both setStatus and the listener
                // see the new value. From false, a click stores true, restyles as active and
                // reports true.
                channel.setValue(!channel.getValue());
                // The empty value is ignored by this override.
                setStatus(channel.getValue(), "");
                listener.onAction(channel.getValue());
            }
        });
        // The initial look is always the inactive one, whatever value the channel holds.
        this.setBackgroundResource(R.drawable.on_button);
        text.setText(name);
        text.setShadowLayer(3.0f,1.0f,1.0f,Color.parseColor("#686868"));
        text.setTextColor(Color.parseColor("#242424"));
    }
    @Override
    public void setStatus(Boolean active, String value) {
        // active must not be null because it is unboxed here.
        if (active) {
            this.setBackgroundResource(R.drawable.onn_passive);
            text.setTextColor(Color.parseColor("#00ccff"));
        } else {
            this.setBackgroundResource(R.drawable.on_button);
            // The colours are restored 500 ms later on the UI thread, which is not held meanwhile.
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    parent.tempStatus();
                }
            }, 500);

        }
    }
    /**
     * The posted Runnable calls this to put back the unpressed text colours and shadow.
     */
    public synchronized void tempStatus() {
        text.setShadowLayer(3.0f,1.0f,1.0f,Color.parseColor("#686868"));
        text.setTextColor(Color.parseColor("#242424"));
    }
}
