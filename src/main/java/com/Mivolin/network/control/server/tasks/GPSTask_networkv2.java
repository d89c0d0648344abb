/*
 * Sends the device location through the Task model with command 0x4a, longitude first. The
 * location is captured at construction, but the packet and listener are built only in doRequest.
 * Replies reach responseCaught, which ignores them.
 */
package com.Mivolin.network.control.server.tasks;

import android.location.Location;

import com.Mivolin.protocols.MSGPacket;
import com.Mivolin.protocols.MSGPacket_v1;

public class GPSTask_networkv2 extends Task{

	private Location location;

	public GPSTask_networkv2 (Location location) {
		this.location = location; 
	}
	
	@Override
	public void doRequest() {
    	this.listener = new ResponseListener(this);
    	this.message = new MSGPacket_v1(); 
    	this.message.setCommandCode((byte) 0x4a);
    	this.message.setParameters(new Double(location.getLongitude()), new Double(location.getLatitude()));
	}

	@Override
	public boolean isAbortable() { 
		return false;
	}

	@Override
	public boolean isRootTask() { 
		return false;
	}

	@Override
	protected void responseCaught(MSGPacket response) {}

}
