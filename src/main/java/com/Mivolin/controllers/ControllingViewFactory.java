/*
 * Picks the direct-control view for a network device from the integer visual type of its device
 * type, and builds it with the application context, the given inflater and container, and the
 * listener that will receive channel changes.
 */
package com.Mivolin.controllers;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.Mivolin.App;
import com.Mivolin.gui.viewitems.direct_control.ControllingView;
import com.Mivolin.gui.viewitems.direct_control.Gate_IR_RF_TemperatureView;
import com.Mivolin.gui.viewitems.direct_control.TwoOutTwoInControllingView;
import com.Mivolin.gui.viewitems.direct_control.UndefinedControllingView;
import com.Mivolin.model.data.networkdevices.NetworkDevice;

public class ControllingViewFactory
{	
	private static final String TAG = "1m_ControllingViewFactory";
	
	
	public static ControllingView createControllingView(LayoutInflater inflater, ViewGroup container, NetworkDevice device, DirectControlListener directControlListener)
	{
		// The visual type decides the view, not the device type enum itself, so device types that
		// share a visual type get the same view class.
		int controllerVisualType = device.getType().getVisualType();
		
		App.printDebugLogToConsole(TAG, "createControllingView() controllerVisualType = " + controllerVisualType);
		
		
		switch (controllerVisualType)
		{
		// Два выхода, два входа.
		case 2:
			
			return new TwoOutTwoInControllingView(App.getContext(), inflater, container, device, directControlListener);
		
		
		// Шлюз IR/RF с датчиком температуры.
		case 3:
			
			return new Gate_IR_RF_TemperatureView(App.getContext(), inflater, container, device, directControlListener);
			
		
		// Visual type 0 and any value without its own case, such as 1 or 4, fall through to the
		// undefined view.
		case 0:
			
		default:
			
			return new UndefinedControllingView(App.getContext(), inflater, container, device, directControlListener);
		}
	}
}
