/*
 * Binds a Group model to the shared row built by GroupViewAbstract, with Integer as the item type,
 * so the superclass does all inflation, name display and click wiring.
 */
package com.Mivolin.gui.viewitems.groups;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import com.Mivolin.gui.listeners.OnGroupsInterfaceClickListener;
import com.Mivolin.model.data.groups.Group;

public class GroupView extends GroupViewAbstract<Group, Integer> {

    public GroupView(Context context, Group group, OnGroupsInterfaceClickListener listener, Typeface font, boolean isParent) {
        super(context, group, listener, font, isParent);
    }

    /**
     * Forwards a click to the listener's onGroupClick with this view's group.
     */
    private class OnGroupListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            listener.onGroupClick(group);
        }

    }

    @Override
    public void addItem(Integer group) {

    }

    @Override
    public void removeItem(Integer group) {

    }

}
