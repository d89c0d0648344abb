/*
 * Two callbacks on channels: one receives a whole ArrayList of Channel objects, the other a single
 * Channel.
 */
package com.Mivolin.gui.listeners;

import com.Mivolin.model.data.channels.Channel;

import java.util.ArrayList;

public interface OnChanellStateChangedListener {

    void onStateChanged(ArrayList<Channel> cha);

    void needAddActivity(Channel cha);
}
