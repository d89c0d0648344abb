/*
 * Shows a discrete input as a status indicator on the right. For ordinary channels the indicator
 * mirrors the value. For impulse channels a true value lights it for 1.5 seconds, after which a
 * timer posts a message to the handler that turns it off. A new pulse during that time restarts
 * the timer.
 */
package com.Mivolin.gui.viewitems.channels;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import com.Mivolin.gui.listeners.OnChanellStateChangedListener;
import com.Mivolin.gui.viewitems.channels.components.DiscretProcess;
import com.Mivolin.model.data.channels.DiscretIn;

import java.util.Timer;
import java.util.TimerTask;

public class DiscretInView extends ChannelView<DiscretIn> {

    private DiscretProcess valueMonitor;
    /**
     * Milliseconds an impulse stays lit.
     */
    private final int ACTIVE_SHOW_TIME = 1500;
    private Timer timer;
    private boolean isTimerRunning;

    /**
     * Created while the view is built, so it runs on that thread's looper and lets the timer
     * thread change the indicator through a message.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            valueMonitor.setStatus(false);
        }
    };

    private static final String TAG = "1m_DiscretInView";

    public DiscretInView(DiscretIn channel, OnChanellStateChangedListener listener,
                         Context context, Typeface font) {
        super(channel, listener, context, font);

        // An impulse channel starts off, so the indicator lights only on an incoming pulse.
        if(channel.getIsImpulse()){
            channel.setValue(false);
        }

        isTimerRunning = false;
        timer = new Timer();

        valueMonitor = new DiscretProcess(context);
        valueMonitor.setStatus(channel.getValue());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        lp.addRule(RelativeLayout.CENTER_VERTICAL, 1);
        valueMonitor.setLayoutParams(lp);
        addView(valueMonitor);

    }



    @Override
    public void onChanged(DiscretIn channel) {
        if (channel == null || valueMonitor == null) {
            return;
        }
        if (!channel.getIsImpulse()) {
            valueMonitor.setStatus(channel.getValue());
        } else {

            // For impulse channels false values are ignored; the indicator goes off only through
            // the timer.
            if (channel.getValue()) {
                if(isTimerRunning){
                    timer.cancel();
                    timer.purge();
                }

                valueMonitor.setStatus(true);

                isTimerRunning = true;
                // A cancelled Timer cannot schedule again, so it is replaced; pulses at 0 ms and
                // 1000 ms turn the indicator off at 2500 ms.
                timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.obtainMessage(1).sendToTarget();
                        isTimerRunning = false;
                    }
                }, ACTIVE_SHOW_TIME);
            }

        }
    }

}
