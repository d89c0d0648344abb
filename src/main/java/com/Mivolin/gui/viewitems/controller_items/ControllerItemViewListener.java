/*
 * Callbacks from a ControllerItemView, each given its device: a main-layout click, or a settings
 * click.
 */
package com.Mivolin.gui.viewitems.controller_items;

import com.Mivolin.model.data.networkdevices.NetworkDevice;

public interface ControllerItemViewListener {
	
	public void onMainLayoutClick(NetworkDevice controller);
	public void onSettingsClick(NetworkDevice controller);
	
}
