/*
 * Two-part image switch: tapping the left half reports false and tapping the right half reports
 * true. The halves call back into the ToggleButton itself, which redraws both halves and then
 * forwards its resulting state to the outer listener. A null state is treated as false.
 */
package com.Mivolin.gui.viewitems.channels.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.Mivolin.gui.R;
import com.Mivolin.gui.listeners.OnButtonStateListener;

public class ToggleButton extends LinearLayout implements OnButtonStateListener {

    private RightPart right;
    private LeftPart left;
    private OnButtonStateListener listener;
    /**
     * Last state drawn; onAction forwards this value after setState has updated it.
     */
    private boolean state;

    public ToggleButton(Context context, OnButtonStateListener listener) {
        super(context);
        right = new RightPart(context, this);
        left = new LeftPart(context, this);
        this.listener = listener;
        this.setOrientation(HORIZONTAL);
        state = false;
        this.addView(left);
        this.addView(right);
        // Draws both halves in the off look.
        setState(false);
    }

    public ToggleButton(Context context, OnButtonStateListener listener, Boolean initialState) {
        super(context);
        right = new RightPart(context, this);
        left = new LeftPart(context, this);
        this.listener = listener;
        this.setOrientation(HORIZONTAL);
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        this.addView(left);
        this.addView(right);

        // A null initial state leaves the field at its default false; setState then maps null to
        // false as well.
        if (initialState != null) {
            state = initialState;
        }
        setState(initialState);
    }

    /**
     * Both halves always receive the same value: true gives toggle_left_on and toggle_right_on,
     * false gives the plain drawables.
     */
    public void setState(Boolean state) {
        if (state == null) {
            this.state = false;
            state = false;
        }
        left.setState(state);
        right.setState(state);
        if (this.state != state) {
            this.state = state;
        }
        this.state = state;
    }

    @Override
    public void onAction(boolean state) {
        // Updates the visuals before notifying, so the listener sees the new state. Tapping the
        // left half gives setState(false), then listener.onAction(false), and it is still reported
        // if the state did not change.
        setState(state);
        listener.onAction(this.state);
    }

    /**
     * Left half; its listener is the enclosing ToggleButton, so a tap runs
     * ToggleButton.onAction(false).
     */
    private class LeftPart extends AppCompatImageView {

        private Drawable on;
        private Drawable off;

        public LeftPart(Context context, final OnButtonStateListener listener) {
            super(context);

            // 44 by 56 sp minimum, converted to pixels with the display metrics and truncated.
            int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 44, this.getResources().getDisplayMetrics());
            int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 56, this.getResources().getDisplayMetrics());

            this.setMinimumHeight(heightPx);
            this.setMinimumWidth(widthPx);

            on = context.getResources().getDrawable(R.drawable.toggle_left_on);
            off = context.getResources().getDrawable(R.drawable.toggle_left);
            this.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    listener.onAction(false);
                }
            });
        }

        /**
         * Background only; the half holds no state of its own.
         */
        public void setState(boolean state) {
            if (state) {
                this.setBackgroundResource(R.drawable.toggle_left_on);
            } else {
                this.setBackgroundResource(R.drawable.toggle_left);
            }
        }
    }

    /**
     * Right half; a tap runs ToggleButton.onAction(true) through the enclosing button.
     */
    private class RightPart extends AppCompatImageView {

        private Drawable on;
        private Drawable off;

        public RightPart(Context context, final OnButtonStateListener listener) {
            super(context);

            int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 44, this.getResources().getDisplayMetrics());
            int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 56, this.getResources().getDisplayMetrics());

            this.setMinimumHeight(heightPx);
            this.setMinimumWidth(widthPx);

            on = context.getResources().getDrawable(R.drawable.toggle_right_on);
            off = context.getResources().getDrawable(R.drawable.toggle_right);
            this.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    listener.onAction(true);
                }
            });
        }

        /**
         * Mirrors LeftPart.setState with the right-hand drawables, so both halves flip together.
         */
        public void setState(boolean state) {
            if (state) {
                this.setBackgroundResource(R.drawable.toggle_right_on);
            } else {
                this.setBackgroundResource(R.drawable.toggle_right);
            }
        }
    }
}
