/*
 * Single-method callback whose onGroupClick hands the implementer one GroupsInterface object.
 */
package com.Mivolin.gui.listeners;

import com.Mivolin.model.data.groups.GroupsInterface;

public interface OnGroupsInterfaceClickListener {
	public void onGroupClick(GroupsInterface gi);  
}
