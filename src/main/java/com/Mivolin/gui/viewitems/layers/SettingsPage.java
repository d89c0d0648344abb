/*
 * A LinearLayout whose only setup is vertical orientation, so added children stack top to bottom.
 */
package com.Mivolin.gui.viewitems.layers;

import android.content.Context;
import android.widget.LinearLayout;

public class SettingsPage extends LinearLayout {

    public SettingsPage(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
    }

}
