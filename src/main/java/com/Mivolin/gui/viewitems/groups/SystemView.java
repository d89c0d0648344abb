/*
 * Row view for a SystemChannel that reuses GroupViewAbstract's layout and click wiring with Group
 * as the item type; the superclass builds the row and reports clicks on it to the listener.
 */
package com.Mivolin.gui.viewitems.groups;

import android.content.Context;
import android.graphics.Typeface;

import com.Mivolin.gui.listeners.OnGroupsInterfaceClickListener;
import com.Mivolin.model.data.groups.Group;
import com.Mivolin.model.data.groups.SystemChannel;

public class SystemView extends GroupViewAbstract<SystemChannel, Group> {

    public SystemView(Context context, SystemChannel group, OnGroupsInterfaceClickListener listener, Typeface font, boolean isParent) {
        super(context, group, listener, font, isParent);
    }

    @Override
    public void addItem(Group group) {

    }

    @Override
    public void removeItem(Group group) {

    }

}
