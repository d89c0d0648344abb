/*
 * Two callbacks on a ColorOut channel: onHSV returns an int and onBackHsv returns nothing.
 */
package com.Mivolin.gui.listeners;

import com.Mivolin.model.data.channels.ColorOut;

public interface HsvListener {

    int onHSV(ColorOut c);

    void onBackHsv(ColorOut c);
}
