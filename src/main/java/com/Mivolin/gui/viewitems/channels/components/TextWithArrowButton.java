/*
 * Clickable row showing arbitrary text with an arrow for any channel, reporting taps to an
 * OnButtonStateListener. Taps on the text or the arrow are forwarded to the row. The row looks up
 * the channel by ID in the configuration database, falls back to the held channel, and checks
 * remote-control permission. If allowed it calls onAction(true) on the listener; otherwise it
 * shows a "control banned" toast. setStatus only replaces the text.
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
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.permissions.PermissionsHelper;

public class TextWithArrowButton extends LinearLayout implements OnButtonStateListener {

    private static final String TAG = "1m_TextWithArrowButton";

    protected Context context;
    private Channel channel;
    protected TextView textView;
    protected ImageView arrow;

    /**
     * Receives onAction(true) after a permitted tap; it never receives false from this class.
     */
    protected OnButtonStateListener listener;

    public TextWithArrowButton(Context context, OnButtonStateListener listener, Channel channel) {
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
        textView.setText(context.getResources().getString(R.string.unknownValue));
        textView.setTextColor(context.getResources().getColor(R.color.button_clickable_text));
        // Rounds the float pixel width to nearest before the int cast, e.g. 80.5 becomes 81.
        textView.setWidth((int) (context.getResources().getDimension(R.dimen.view_textWithArrow_text_width) + .5f));
        // The dimension is already in pixels, so the unit is PX to avoid scaling it twice.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.view_textWithArrow_text_size));
        textView.setGravity(Gravity.CENTER_VERTICAL);

        final TextWithArrowButton parentView = this;
        // Forwarding to performClick sends child taps through the same permission check as the row
        // itself.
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

        // Pressed state from the text or arrow is shown on the row background too.
        this.setAddStatesFromChildren(true);
        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Channel accesChannel;
                try {
                    // Any exception while reading the configuration is printed and the held
                    // channel is used instead.
                    accesChannel = ConfigHelper.getConfigDbByName(App.getConSystemName()).getSystem().getChannelById(channel.getID());
                } catch (Exception e) {
                    e.printStackTrace();
                    accesChannel = null;
                }
                if (accesChannel == null) {
                    accesChannel = channel;
                }

                if (PermissionsHelper.isChannelAvailableForRemoteControl(accesChannel.getPermissions())) {
                    listener.onAction(true);

                } else {
                    MivoLinNotificationManager.showToastControlBanned(App.getContext());
                }
            }
        });


    }

    /**
     * The state argument is not read; only the text changes, and a null text is passed straight to
     * the TextView.
     */
    public void setStatus(Boolean state, String text) {
        try {
            textView.setText(text);
        } catch (NullPointerException e) {
            textView.setText("");
        }
    }

    @Override
    public void onAction(boolean state) {

    }
}
