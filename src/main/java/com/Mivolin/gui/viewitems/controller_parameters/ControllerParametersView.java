/*
 * Base for views that show a network device's parameters; the constructor keeps the device,
 * inflater and parent group for subclasses to build their layout. Subclasses return their values
 * as two byte-keyed maps, one holding text from the UI and one holding integer controller values.
 */
package com.Mivolin.gui.viewitems.controller_parameters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.Mivolin.model.data.networkdevices.NetworkDevice;

import java.util.Map;

public abstract class ControllerParametersView extends RelativeLayout {
	protected NetworkDevice controller;
	
	protected ViewGroup parentViewGroup;
	protected LayoutInflater inflater;
	
	public ControllerParametersView(Context context,
			LayoutInflater inflater, ViewGroup parentViewGroup,
			NetworkDevice controller) {
		super(context);
		this.controller = controller;
		this.inflater = inflater;
		this.parentViewGroup = parentViewGroup;
	};
	
	public abstract Map<Byte, String> getAllUiParameters();
	
	public abstract Map<Byte, Integer> getAllControllerParameters();
}
