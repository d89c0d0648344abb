/*
 * Prebuilds a UDP packet for one gate under command code -126 with a single parameter byte of -1.
 * No confirmation is needed, so the base task reports it done after the first send.
 */
package com.Mivolin.network.control.gate.tasks;

import com.Mivolin.protocols.UDPPacket_v1;

public class GetChannelsFromGateTask extends UDPTask{

	public GetChannelsFromGateTask(byte[] gateUID,int packetUDPID,boolean gzipEnabled, boolean changeDirection){
		needConfirm.set(false);
		setCommandCode((byte)-126);
		setGateUID(gateUID);
		
		UDPPacket_v1 newUDPPacket = new UDPPacket_v1();
		newUDPPacket.setMasterConnectingUID(gateUID);
		newUDPPacket.setPacketType((byte)4);
		newUDPPacket.setCommandCode((byte)-126);
		newUDPPacket.setUdpPacketID(packetUDPID);
		newUDPPacket.setParameters(new Object[]{(Byte)(byte)-1});
		// The bytes are built once, and every later send returns exactly these bytes.
		commandDataForSending=newUDPPacket.makePacket(gzipEnabled, changeDirection);
		dataLength = newUDPPacket.getDataLength();
	}

}
