/*
 * Builds the list of controller parameters. Each one pairs a numeric index with a title read from
 * string resources. The list runs from index 0 to 12. It starts with a relay mode, then gives two
 * channels a type, on-delay, off-delay and initial state each, then gives two more channels a type
 * and a link each.
 */
package com.Mivolin.controllers.parameters;

import android.content.res.Resources;

import com.Mivolin.App;
import com.Mivolin.controllers.ControllerType;
import com.Mivolin.gui.R;

import java.util.ArrayList;

/**
 * Класс для возможных параметров контроллера.
 */
public class ControllerParametersBuilder
{
	/**
	 * Returns a fresh list built by buildRelay122Channels on each call, so a caller may modify it
	 * freely.
	 */
	public static ArrayList<ControllersParameter> build(ControllerType controllerType)
	{
		return buildRelay122Channels();
	}
	
	
	private static ArrayList<ControllersParameter> buildRelay122Channels()
	{
		ArrayList<ControllersParameter> parameters = new ArrayList<ControllersParameter>();
		
		Resources res = App.getContext().getResources();
		
		// Each title is read once and shared. Several parameters carry the same title text and
		// differ only by index.
		String relayMode = res.getString(R.string.controllers_channel_relay_mode);
		String type = res.getString(R.string.controllers_channel_type_title);
		String delayOn = res.getString(R.string.controllers_channel_delay_on_title);
		String delayOff = res.getString(R.string.controllers_channel_delay_off_title);
		String initialState = res.getString(R.string.controllers_channel_initial_state_title);
		String link = res.getString(R.string.controllers_channel_link_title);
		
		// Index layout: 0 is the mode. Channel 0 uses 1–4. Channel 1 uses 5–8 (type 5, on-delay 6,
		// off-delay 7, initial state 8). The third channel has type 9 and link 10. The fourth has
		// type 11 and link 12.
		ControllersParameter channel0Mode = new ControllersParameter(0, relayMode);
		ControllersParameter channel0Type = new ControllersParameter(1, type);
		ControllersParameter channel1Type = new ControllersParameter(5, type);
		ControllersParameter channel2Type = new ControllersParameter(9, type);
		ControllersParameter channel3Type = new ControllersParameter(11, type);
		ControllersParameter channel0DelayOn = new ControllersParameter(2, delayOn);
		ControllersParameter channel0DelayOff = new ControllersParameter(3, delayOff);
		ControllersParameter channel0InitialState = new ControllersParameter(4, initialState);
		ControllersParameter channel1DelayOn = new ControllersParameter(6, delayOn);
		ControllersParameter channel1DelayOff = new ControllersParameter(7, delayOff);
		ControllersParameter channel1InitialState = new ControllersParameter(8, initialState);
		ControllersParameter controller1Link = new ControllersParameter(10, link);
		ControllersParameter controller2Link = new ControllersParameter(12, link);
		
		
		// List position is the parameter index: readers look parameters up by position.
		parameters.add(channel0Mode);
		parameters.add(channel0Type);
		parameters.add(channel0DelayOn);
		parameters.add(channel0DelayOff);
		parameters.add(channel0InitialState);
		parameters.add(channel1Type);
		parameters.add(channel1DelayOn);
		parameters.add(channel1DelayOff);
		parameters.add(channel1InitialState);
		parameters.add(channel2Type);
		parameters.add(controller1Link);
		parameters.add(channel3Type);
		parameters.add(controller2Link);
		
		return parameters;
	}
}
