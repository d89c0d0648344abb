/*
 * Single-method callback through which an implementer receives an AnalogOut channel object.
 */
package com.Mivolin.gui.listeners;

import com.Mivolin.model.data.channels.AnalogOut;

public interface AnalogFullListener {

    void onFullAnalog(AnalogOut a);
}
