/*
 * Prebuilds a UDP packet under command code -128 with parameter byte 6. The task requires
 * confirmation, so the base task keeps it due until it is confirmed or five sends are used.
 */
package com.Mivolin.network.control.gate.tasks;

import com.Mivolin.protocols.UDPPacket_v1;

public class PingToGateTask extends UDPTask {

	public PingToGateTask(byte[] gateUID,int packetUDPID, boolean gzipEnabled, boolean changeDirection){
		needConfirm.set(true);
		setCommandCode((byte)-128);
		
		// With an empty gate UID no packet is built. The data stays null and the length 0, yet the
		// task still reports that it needs to be sent.
		if (gateUID.length > 0){
			setGateUID(gateUID);
			UDPPacket_v1 newUDPPacket = new UDPPacket_v1();
			newUDPPacket.setMasterConnectingUID(gateUID);
			newUDPPacket.setPacketType((byte)4);
			newUDPPacket.setCommandCode((byte)-128);
			newUDPPacket.setParameters(new Object[]{(Byte)(byte)6});
			newUDPPacket.setUdpPacketID(packetUDPID);
			commandDataForSending=newUDPPacket.makePacket(gzipEnabled, changeDirection);
			dataLength = newUDPPacket.getDataLength();
		}
	}

}
