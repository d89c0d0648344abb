/*
 * Image button that calls its listener with true when tapped. Its background follows the given
 * boolean in the reverse way from the off button: false shows on_button and true shows
 * onn_passive.
 */
package com.Mivolin.gui.viewitems.channels.components;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.Mivolin.gui.R;
import com.Mivolin.gui.listeners.OnButtonStateListener;

public class OnDiscretButton extends AppCompatImageView {

    private static final String TAG = "1m_OnDiscretButton";

    public OnDiscretButton(Context context, OnButtonStateListener listener, boolean state) {
        super(context);

        // Same 34 by 56 sp minimum as the off button, so the pair lines up in a horizontal row.
        int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 34, this.getResources().getDisplayMetrics());
        int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 56, this.getResources().getDisplayMetrics());

        this.setMinimumHeight(heightPx);
        this.setMinimumWidth(widthPx);

        // Inverted test: on_button is drawn while the state is false, and onn_passive while it is
        // true.
        if (!state) {
            this.setBackgroundResource(R.drawable.on_button);
        } else {
            this.setBackgroundResource(R.drawable.onn_passive);

        }
        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The on side always reports true.
                listener.onAction(true);
            }
        });
    }

    /**
     * Same inverted mapping as the constructor, so a redraw matches the initial look.
     */
    public void setState(boolean state) {
        if (state) {
            setBackgroundResource(R.drawable.onn_passive);
        } else {
            setBackgroundResource(R.drawable.on_button);
        }
    }

    private ImageView getThis() {
        return this;
    }
}
