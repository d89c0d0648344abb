/*
 * An icon for a discrete state: setStatus shows the on image only for Boolean.TRUE, while null and
 * false both show the off image.
 */
package com.Mivolin.gui.viewitems.channels.components;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;

import com.Mivolin.gui.R;

public class DiscretProcess extends AppCompatImageView {

    private Context context;

    public DiscretProcess(Context context) {
        super(context);
        this.context=context;
    }
    public void setStatus(Boolean active){
        boolean act=false;
        if(active!=null&&active) act=true;
        if(act)
            this.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_discret_on));
        else
            this.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_discret_off));
    }
}
