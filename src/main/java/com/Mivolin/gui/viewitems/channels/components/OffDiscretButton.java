/*
 * Image button that calls its listener with false when tapped. It sets a minimum size from scaled
 * pixels and picks a background from the boolean it is given.
 */
package com.Mivolin.gui.viewitems.channels.components;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.Mivolin.gui.R;
import com.Mivolin.gui.listeners.OnButtonStateListener;

public class OffDiscretButton extends AppCompatImageView {

    public OffDiscretButton(Context context, OnButtonStateListener listener, boolean state) {
        super(context);

        // 34 by 56 sp, converted to pixels with the display metrics (including the font scale) and
        // truncated to int.
        int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 34, this.getResources().getDisplayMetrics());
        int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 56, this.getResources().getDisplayMetrics());

        this.setMinimumHeight(heightPx);
        this.setMinimumWidth(widthPx);

        // True gets off_button and false gets off_passive; setState applies the same mapping
        // later.
        if (state) {
            this.setBackgroundResource(R.drawable.off_button);
        } else {
            this.setBackgroundResource(R.drawable.off_passive);
        }
        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The off side always reports false, whatever state is currently shown.
                listener.onAction(false);
            }
        });
    }

    public void setState(boolean state) {
        if (state) {
            setBackgroundResource(R.drawable.off_button);
        } else {
            setBackgroundResource(R.drawable.off_passive);
        }
    }

    private ImageView getThis() {
        return this;
    }
}
