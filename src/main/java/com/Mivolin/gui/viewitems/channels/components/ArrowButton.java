/*
 * A horizontal strip with a padded background that holds a single arrow image and acts as one
 * clickable button. A tap on the arrow is forwarded to the strip, and every tap on the strip
 * reports true to the listener, whatever the current state. setStatus chooses between the
 * downStyle and upStyle hooks, which are empty here and meant to be overridden.
 */
package com.Mivolin.gui.viewitems.channels.components;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.Mivolin.gui.R;
import com.Mivolin.gui.listeners.OnButtonStateListener;
import com.Mivolin.model.data.channels.PseudoAnalog;

public class ArrowButton extends LinearLayout implements OnButtonStateListener {
    protected OnButtonStateListener listener;
    protected Context context;
    private PseudoAnalog channel;
    protected ImageView arrow;
    public ArrowButton(Context context, OnButtonStateListener listener,PseudoAnalog channel) {
        super(context);
        this.context=context;
        this.channel=channel;
        this.listener=listener;
        setPadding(15,15,15,15);
        setOrientation(HORIZONTAL);
        setBackgroundColor(context.getResources().getColor(R.color.sliding_menu_item_bg));
        arrow=new ImageView(context);
        arrow.setImageDrawable(context.getResources().getDrawable(R.drawable.item_arrow));
        // Captures the outer view so the image's click handler can forward the tap to it.
        final ArrowButton pr=this;
        arrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                pr.performClick();
            }
        });

        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(arrow);
        // Lets the strip show the pressed state of its child image.
        setAddStatesFromChildren(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Always reports true, so this button can only request "on" and never toggles.
                listener.onAction(true);
            }
        });
    }
    /**
     * The value argument is ignored, and active must not be null because it is unboxed.
     */
    public void setStatus(Boolean active, String value){
        if(active)
            downStyle();
        else
            upStyle();
    }

    /**
     * Empty hook; setStatus(true, ...) leaves the look unchanged unless a subclass fills it in.
     */
    protected void downStyle() {
    }
    @Override
    public void onAction(boolean action) {

    }
    protected void upStyle() {

    }
}
