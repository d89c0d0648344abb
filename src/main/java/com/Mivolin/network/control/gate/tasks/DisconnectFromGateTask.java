/*
 * Prebuilds a UDP packet for one gate under command code -128 with a single parameter byte of 0.
 * No confirmation is required, so the base task counts it done after its first send.
 */
package com.Mivolin.network.control.gate.tasks;

import com.Mivolin.protocols.UDPPacket_v1;

public class DisconnectFromGateTask extends UDPTask {


	public DisconnectFromGateTask(byte[] gateUID,int packetUDPID, boolean gzipEnabled, boolean changeDirection) {
		needConfirm.set(false);
		setCommandCode((byte)-128);
		setGateUID(gateUID);
		
		UDPPacket_v1 newUDPPacket = new UDPPacket_v1();
		newUDPPacket.setMasterConnectingUID(gateUID);
		newUDPPacket.setPacketType((byte)4);
		newUDPPacket.setCommandCode((byte)-128);
		newUDPPacket.setUdpPacketID(packetUDPID);
		newUDPPacket.setParameters(new Object[]{(Byte)(byte)0});
		// The bytes and length are fixed here. Any later send reuses the same bytes, including the
		// packet ID passed in.
		commandDataForSending=newUDPPacket.makePacket(gzipEnabled, changeDirection);
		dataLength = newUDPPacket.getDataLength();

	}

}
