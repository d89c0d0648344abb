/*
 * Builds the starting channel list for a controller type. Null, Undefined and unlisted types get
 * an empty list. Relay122 gets two discrete outputs and two discrete inputs. Relay120 gets the
 * same minus the second input. Gate100 gets an analog temperature channel and a discrete diode
 * channel. Each channel's number and ID both equal its position in the list, starting at 0. Names
 * come from the app's string resources, so the application context must already be available.
 */
package com.Mivolin.controllers.mode;

import android.content.res.Resources;

import com.Mivolin.App;
import com.Mivolin.controllers.ControllerType;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.channels.AnalogOut;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.DiscretIn;
import com.Mivolin.model.data.channels.DiscretOut;

import java.util.ArrayList;

/**
 * Класс для создания изначальных "голых" каналов для некоторых типов контроллеров.
 */
public class ControllersChannelsBuilder
{
	public static ArrayList<Channel> buildDefaultChannels(ControllerType controllerType)
	{
		// Null is handled before the switch, because switching on a null enum throws
		// NullPointerException.
		if (controllerType == null) return buildUndefinedChannels();
		
		switch (controllerType)
	    {
	    case Undefined:
	        
	        return buildUndefinedChannels();
	    	
	        
	    case Relay120:
	    	
	    	return buildRelay120Channels();
	    	
	    	
	    case Relay122:
	    	
	    	return buildRelay122Channels();
	        
	        
	    case Gate100:
	    	
	    	return buildGate100Channels();
	    	
	        
	    default:
	        
	    	return buildUndefinedChannels();
	    }
	}
	
	
	/**
	 * Returns a new mutable list on each call, so a caller that adds channels does not affect
	 * later results.
	 */
	private static ArrayList<Channel> buildUndefinedChannels()
	{
		return new ArrayList<Channel>();
	}
	
	
	private static ArrayList<Channel> buildGate100Channels()
	{
		ArrayList<Channel> channels = new ArrayList<Channel>();
		
		Resources res = App.getContext().getResources();
		
		AnalogOut temperatureChannel = new AnalogOut();
		temperatureChannel.setNumber(0);
		temperatureChannel.setID(0);
		temperatureChannel.setName(res.getString(R.string.controllers_channel_temperature_label));
		
		DiscretOut diodeChannel = new DiscretOut();
		diodeChannel.setNumber(1);
		diodeChannel.setID(1);
		diodeChannel.setName(res.getString(R.string.controllers_channel_diode_label));
		
		
		channels.add(temperatureChannel);
		channels.add(diodeChannel);
		
		return channels;
	}
	
	
	/**
	 * Outputs take numbers 0 and 1 and inputs take 2 and 3. Adding them in that order keeps list
	 * index i holding channel number i.
	 */
	private static ArrayList<Channel> buildRelay122Channels()
	{
		ArrayList<Channel> channels = new ArrayList<Channel>();
		
		Resources res = App.getContext().getResources();
		
		DiscretOut out1 = new DiscretOut();
		out1.setNumber(0);
		out1.setID(0);
		out1.setName(res.getString(R.string.controllers_channel_out1));
		
		DiscretOut out2 = new DiscretOut();
		out2.setNumber(1);
		out2.setID(1);
		out2.setName(res.getString(R.string.controllers_channel_out2));
		
		DiscretIn in1 = new DiscretIn();
		in1.setNumber(2);
		in1.setID(2);
		in1.setName(res.getString(R.string.controllers_channel_in1));
		
		DiscretIn in2 = new DiscretIn();
		in2.setNumber(3);
		in2.setID(3);
		in2.setName(res.getString(R.string.controllers_channel_in2));
		
		
		channels.add(out1);
		channels.add(out2);
		channels.add(in1);
		channels.add(in2);
		
		return channels;
	}
	
	
	/**
	 * Same layout as Relay122 without the second input, so numbers run 0 to 2 and the list has
	 * three entries.
	 */
	private static ArrayList<Channel> buildRelay120Channels()
	{
		ArrayList<Channel> channels = new ArrayList<Channel>();
		
		Resources res = App.getContext().getResources();
		
		DiscretOut out1 = new DiscretOut();
		out1.setNumber(0);
		out1.setID(0);
		out1.setName(res.getString(R.string.controllers_channel_out1));
		
		DiscretOut out2 = new DiscretOut();
		out2.setNumber(1);
		out2.setID(1);
		out2.setName(res.getString(R.string.controllers_channel_out2));
		
		DiscretIn in1 = new DiscretIn();
		in1.setNumber(2);
		in1.setID(2);
		in1.setName(res.getString(R.string.controllers_channel_in1));
		
		
		channels.add(out1);
		channels.add(out2);
		channels.add(in1);
		
		return channels;
	}
}
