/*
 * Clickable row that shows an input value channel as single-line text followed by an arrow. Taps
 * on the text or the arrow are forwarded to the row, so all taps reach one handler. That handler
 * looks up the channel by ID in the configuration database and falls back to the held channel. It
 * then checks remote-control permission and either asks the listener to open an activity for the
 * channel or shows a "control banned" toast. setStatus replaces the text with the given integer.
 */
package com.Mivolin.gui.viewitems.channels.components;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.configuration.ConfigHelper;
import com.Mivolin.gui.R;
import com.Mivolin.gui.listeners.OnButtonStateListener;
import com.Mivolin.gui.listeners.OnChanellStateChangedListener;
import com.Mivolin.model.data.channels.InputVal;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.permissions.PermissionsHelper;

public class InputValueLayout extends LinearLayout implements OnButtonStateListener {

    private static final String TAG = "1m_InputValueLayout";

    protected Context context;
    private InputVal channel;
    protected TextView textView;
    protected ImageView arrow;

    protected OnChanellStateChangedListener listener;

    public InputValueLayout(Context context, OnChanellStateChangedListener listener, InputVal channel) {
        super(context);
        this.context = context;
        this.channel = channel;
        this.listener = listener;

        this.setPadding(15, 15, 15, 15);
        this.setOrientation(HORIZONTAL);
        this.setBackgroundResource(R.drawable.button_clickable);

        textView = new TextView(context);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setLines(1);
        // Placeholder text shown until setStatus is called.
        textView.setText(context.getResources().getString(R.string.unknownValue));
        textView.setTextColor(context.getResources().getColor(R.color.button_clickable_text));
        // getDimension returns float pixels; adding 0.5 before the int cast rounds to nearest,
        // e.g. 120.6 becomes 121.
        textView.setWidth((int) (context.getResources().getDimension(R.dimen.view_textWithArrow_text_width) + .5f));
        // COMPLEX_UNIT_PX because getDimension already returns a pixel size, so no further scaling
        // is applied.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.view_textWithArrow_text_size));
        textView.setGravity(Gravity.CENTER_VERTICAL);

        final InputValueLayout parentView = this;
        // Forwards the tap to the row so its permission-checking listener runs whichever child was
        // touched.
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                parentView.performClick();
            }
        });

        arrow = new ImageView(context);
        arrow.setImageDrawable(context.getResources().getDrawable(R.drawable.item_arrow));
        arrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                parentView.performClick();
            }
        });

        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        this.setGravity(Gravity.CENTER_VERTICAL);

        this.addView(textView);
        this.addView(arrow);

        // Lets the row's background drawable take on the pressed state of the child that was
        // touched.
        this.setAddStatesFromChildren(true);
        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                InputVal accesChannel;
                try {
                    // Any exception from the lookup is printed and treated like a missing channel.
                    accesChannel = (InputVal) ConfigHelper.getConfigDbByName(App.getConSystemName()).getSystem().getChannelById(channel.getID());
                } catch (Exception e) {
                    e.printStackTrace();
                    accesChannel = null;
                }
                if (accesChannel == null) {
                    accesChannel = channel;
                }

                if (PermissionsHelper.isChannelAvailableForRemoteControl(accesChannel.getPermissions())) {
                    // Passes the channel given at construction, not the looked-up copy.
                    listener.needAddActivity(channel);

                } else {
                    MivoLinNotificationManager.showToastControlBanned(App.getContext());
                }
            }
        });


    }


    @Override
    public void onAction(boolean state) {

    }

    /**
     * A null value throws on toString; the catch shows an empty string instead, and 42 shows "42".
     */
    public void setStatus(Integer value) {
        try {
            textView.setText(value.toString());
        } catch (NullPointerException e) {
            textView.setText("");
        }
    }
}
