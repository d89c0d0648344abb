/*
 * Prebuilds a UDP packet that carries the given channel list to one gate under command code -125.
 * Because confirmation is required, the base task keeps it due for resending until it is confirmed
 * or five sends have been made.
 */
package com.Mivolin.network.control.gate.tasks;

import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.protocols.UDPPacket_v1;

import java.util.ArrayList;

public class SendChannelsToGateUDPTask extends UDPTask {

	
	public SendChannelsToGateUDPTask(byte[] gateUID, ArrayList <Channel> channels, int packetUDPID, boolean gzipEnabled, boolean changeDirection) {
		needConfirm.set(true);
		setCommandCode((byte)-125);
		setGateUID(gateUID);
		
		UDPPacket_v1 newUDPPacket = new UDPPacket_v1();
		newUDPPacket.setMasterConnectingUID(gateUID);
		newUDPPacket.setPacketType((byte)4);
		newUDPPacket.setCommandCode((byte)-125);
		newUDPPacket.setParameters(new Object[]{channels});
		newUDPPacket.setUdpPacketID(packetUDPID);
		// The channels are serialized now, so later edits to the list do not change the bytes
		// being sent.
		commandDataForSending=newUDPPacket.makePacket(gzipEnabled, changeDirection);
		dataLength = newUDPPacket.getDataLength();
	}

}
