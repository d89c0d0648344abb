/*
 * Shows an analog output as a row with a text-and-arrow button on top, reading "value unit", and a
 * pair of step buttons below it. Both widgets use this view as their button listener, and
 * onChanged refreshes both from the channel. A tap on the arrow goes to onAction, which reloads
 * the channel from the stored configuration. It then checks remote-control permission and asks the
 * listener to open an editing screen.
 */
package com.Mivolin.gui.viewitems.channels;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import com.Mivolin.App;
import com.Mivolin.configuration.ConfigHelper;
import com.Mivolin.gui.listeners.OnButtonStateListener;
import com.Mivolin.gui.listeners.OnChanellStateChangedListener;
import com.Mivolin.gui.viewitems.channels.components.DoubleDiscretButtonWithArrow;
import com.Mivolin.gui.viewitems.channels.components.TextWithArrowButton;
import com.Mivolin.model.data.channels.AnalogOut;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.permissions.PermissionsHelper;

public class AnalogOutView extends ChannelView<AnalogOut> implements OnButtonStateListener {

    private DoubleDiscretButtonWithArrow buttons;
    private TextWithArrowButton textWithArrow;
    /**
     * The view's own reference to the channel, replaced in onAction by the configuration copy when
     * one is found.
     */
    private AnalogOut channel;
    private static final String TAG = "1m_AnalogOutView";

    public AnalogOutView(AnalogOut channel, OnChanellStateChangedListener listener,
                         Context context, Typeface font) {
        super(channel, listener, context, font);
        this.channel = channel;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.topMargin = 8;
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        textWithArrow = new TextWithArrowButton(context, this, channel);
        textWithArrow.setLayoutParams(lp);
        addView(textWithArrow);

        // The text button needs an ID before the step buttons can be placed below it with the
        // BELOW rule.
        if (Build.VERSION.SDK_INT < 17) {
            textWithArrow.setId(getChildAt(getChildCount() - 1).getId() - 10000);
        } else {
            textWithArrow.setId(View.generateViewId());
        }

        // The step buttons get the outer listener directly, while their arrow presses come back to
        // this view.
        buttons = new DoubleDiscretButtonWithArrow(context, listener, channel, font, this);
        RelativeLayout.LayoutParams l1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        l1.topMargin = 8;
        l1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        l1.addRule(RelativeLayout.BELOW, textWithArrow.getId());
        buttons.setLayoutParams(l1);
        addView(buttons);
        onChanged(channel);
    }

    @Override
    public void onChanged(AnalogOut channel) {
        try {
            // Value and unit are joined with a space, so 12 with unit "%" reads "12 %".
            textWithArrow.setStatus(channel.getActive(), channel.getValue().toString() + " " + channel.getMeasure());
            buttons.setStatus(channel.getValue());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAction(boolean value) {

        AnalogOut cChanel=null;
        Configuration configuration;
        try {
            configuration = ConfigHelper.getConfigDbByName(App.getConSystemName());
            // A missing configuration, system or channel raises an exception that is caught below,
            // and the current channel stays in use.
            cChanel = (AnalogOut) configuration.getSystem().getChannelById(channel.getID());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cChanel!=null){
            channel = cChanel;
        }

        // Without control rights only a toast is shown and the listener is not called.
        if (!PermissionsHelper.isChannelAvailableForRemoteControl(channel.getPermissions())){
            MivoLinNotificationManager.showToastControlBanned(App.getContext());
            return;
        }

        // Uses the base class listener, which does nothing while the row is disabled.
        listener.needAddActivity(channel);

    }


}
