/*
 * Chooses the parameter-editing view for a device from its device type enum. Relay122 gets the
 * two-out two-in view. Undefined and every other type get the undefined view. All views are built
 * with the application context.
 */
package com.Mivolin.controllers.parameters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.Mivolin.App;
import com.Mivolin.gui.viewitems.controller_parameters.ControllerParametersView;
import com.Mivolin.gui.viewitems.controller_parameters.TwoOutTwoInParametersView;
import com.Mivolin.gui.viewitems.controller_parameters.UndefinedParametersView;
import com.Mivolin.model.data.networkdevices.NetworkDevice;

/**
 * Фабрика View для параметров контроллеров.
 */
public class ControllersParametersViewFactory
{
	public static ControllerParametersView createParametersView(LayoutInflater inflater, ViewGroup container, NetworkDevice device)
	{
		ControllerParametersView view = null;
		
		// This switch uses the type enum itself, not the visual type the direct-control factory
		// uses. A Relay120 device therefore gets the undefined parameters view here.
		switch (device.getType())
	    {
	    case Undefined:
	        
	        view = new UndefinedParametersView(App.getContext(), inflater, container, device);
	        break;
	        
	    case Relay122:
	        
	        view = new TwoOutTwoInParametersView(App.getContext(), inflater, container, device);
	        break;
	
	    default:
	        
	        view = new UndefinedParametersView(App.getContext(), inflater, container, device);
	    }
		
		return view;
	}
}
