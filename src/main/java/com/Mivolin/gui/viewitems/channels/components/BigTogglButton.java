/*
 * A two-part switch in which tapping the left image asks for off and tapping the right image asks
 * for on. Each half reports back to the enclosing button as its listener, so every tap goes
 * through setState. setState redraws both halves from one boolean and calls the outer listener
 * only when the value differs from the stored one.
 */
package com.Mivolin.gui.viewitems.channels.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.LinearLayout;

import com.Mivolin.gui.R;
import com.Mivolin.gui.listeners.OnButtonStateListener;

public class BigTogglButton extends LinearLayout implements OnButtonStateListener{
    private RightPart right;
    private LeftPart left;
    private OnButtonStateListener listener;
    /**
     * The last value set; it is compared in setState to decide whether the outer listener is
     * notified.
     */
    private boolean state;
    public BigTogglButton(Context context, OnButtonStateListener listener) {
        super(context);
        right = new RightPart(context,this);
        left = new LeftPart(context,this);
        this.listener=listener;
        setOrientation(HORIZONTAL);
        // Setting false first makes the following setState(false) a no-change call, so building
        // the view fires no callback.
        this.state=false;
        addView(left);
        addView(right);
        setState(false);
    }
    public BigTogglButton(Context context, OnButtonStateListener listener, Boolean i) {
        super(context);
        right = new RightPart(context,this);
        left = new LeftPart(context,this);
        this.listener=listener;
        setOrientation(HORIZONTAL);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(left);
        addView(right);
        // When i is null, state keeps its default of false and setState treats null as false, so
        // neither constructor notifies the listener.
        if(i!=null)
            this.state=i;
        setState(i);
    }
    public void setState(Boolean state){
        // A null argument clears both values before the comparison. Called with null while state
        // is true, the switch turns off silently with no callback.
        if(state==null) {
            this.state = false;
            state=false;
        }
        left.setState(state);
        right.setState(state);

        // Notifies only on a real change. From false, tapping the right half gives setState(true),
        // which differs and calls listener.onAction(true); tapping it again gives no callback.
        if(this.state!=state)
            listener.onAction(state);
        // Stored only after notification, so a listener reading this view during the callback
        // still sees the old state.
        this.state=state;
    }
    @Override
    public void onAction(boolean action) {
        // Both halves call this when tapped, which routes their requests through the change check.
        setState(action);
    }
    /**
     * Both halves get the same boolean, so in the on state each one shows its own "on" image.
     */
    private class LeftPart extends AppCompatImageView {
        private Drawable on;
        private Drawable off;
        public LeftPart(Context context, final OnButtonStateListener listener) {
            super(context);
            on = context.getResources().getDrawable(R.drawable.toggle_left_on_big);
            off = context.getResources().getDrawable(R.drawable.toggle_left_big);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The left half only ever requests off.
                    listener.onAction(false);
                }
            });
        }
        public void setState(boolean state){
            if(state)
                setImageDrawable(on);
            else
                setImageDrawable(off);
        }
    }
    private class RightPart extends AppCompatImageView {
        private Drawable on;
        private Drawable off;
        public RightPart(Context context, final OnButtonStateListener listener) {
            super(context);
            on = context.getResources().getDrawable(R.drawable.toggle_right_on_big);
            off = context.getResources().getDrawable(R.drawable.toggle_right_big);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The right half only ever requests on.
                    listener.onAction(true);
                }

            });
        }
        public void setState(boolean state){
            if(state)
                setImageDrawable(on);
            else
                setImageDrawable(off);
        }
    }
}
