/*
 * A clickable box with a centred white text label whose minimum size and text scale follow the
 * display metrics. setStatus records the label text and switches between a pressed look
 * (downStyle) and an unpressed look (upStyle), which subclasses may override. Taps on the label
 * are forwarded to the box so that its click listener fires.
 */
package com.Mivolin.gui.viewitems.channels.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Mivolin.gui.R;
import com.Mivolin.gui.listeners.OnButtonStateListener;

public class DiscretButton extends RelativeLayout {
    protected OnButtonStateListener listener;
    protected Context context;
    protected TextView text;
    protected String textFirst;
    protected String textSecond;


    public DiscretButton(Context context, Typeface typeface) {
        super(context);
        this.context = context;
        // 34 sp and 56 sp are turned into pixels using the display density and font scale, and the
        // cast truncates any fraction.
        int heigh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 34, getResources().getDisplayMetrics());
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 56, getResources().getDisplayMetrics());
        setMinimumHeight(heigh);
        setMinimumWidth(width);
        setPadding(5, 5, 5, 5);
        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        int densityDpi = (int) (getResources().getDisplayMetrics().density * DisplayMetrics.DENSITY_DEFAULT);
        // integer scale factor relative to 320 dpi
        int scale = Math.max(1, densityDpi / 320);
        // setTextSize takes sp. At density 4.0 (640 dpi) scale is 2, giving 16 sp text and a label
        // width of 160 pixels below. At 480 dpi the integer division still gives 1.
        text.setTextSize(scale * 8);
        text.setTextColor(Color.WHITE);
        final DiscretButton temp=this;
        text.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                temp.performClick();
            }
        });
        // The label width is a fixed pixel count, 80 times scale, and does not follow the minimum
        // width set above.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(scale * 80, LayoutParams.WRAP_CONTENT);
        rlp.setMargins(5, 5, 5, 5);
        rlp.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
        text.setLayoutParams(rlp);
        addView(text);
        setAddStatesFromChildren(true);

    }

    public void setStatus(Boolean active, String value) {
        // A null value falls back to a fixed default label.
        if(value==null){
            textFirst="Вкл";
            textSecond="Вкл";
        }
        else{
            textFirst=value;
            textSecond=value;
        }
        // active must not be null because it is unboxed here.
        if (active) downStyle();
        else upStyle();
    }

    /**
     * The label text is left unchanged here, so the pressed look keeps whatever text was shown
     * before.
     */
    protected void downStyle() {
        this.setBackground(context.getResources().getDrawable(R.drawable.button_pressed));
        text.setTextColor(Color.parseColor("#00ccff"));
        text.setShadowLayer(3.0f,0.0f,0.0f,Color.parseColor("#00ccff"));
    }

    protected void upStyle() {
        this.setBackground(context.getResources().getDrawable(R.drawable.button_unpressed));
        // Only the unpressed look writes the stored text into the label.
        text.setText(textSecond);
        text.setShadowLayer(3.0f,1.0f,1.0f,Color.parseColor("#686868"));
        text.setTextColor(Color.parseColor("#242424"));
    }
}
