/*
 * Builds a packet for command code 0xE7 that carries the controller's MAC bytes, then a home
 * network name and a password, each as UTF-8 bytes preceded by a one-byte length. The packet is
 * encrypted with the given key and requires confirmation.
 */
package com.Mivolin.controllers.tasks;

import com.Mivolin.model.data.networkdevices.NetworkDevice;
import com.Mivolin.network.Converter;
import com.Mivolin.protocols.UDPPacket_v1;

import java.io.UnsupportedEncodingException;

import javax.crypto.SecretKey;

public class HomeNetworkDirectControlTask extends DirectControlTask {

	public HomeNetworkDirectControlTask(NetworkDevice controller, int packetID, String homeNetworkName, String homeNetworkPassword, SecretKey secretKey) {
		needConfirm.set(true);
		this.packetId = packetID;

		commandCode = (byte) 0xE7;
		setCommandCode(commandCode);

		if (controller != null) {
			this.controller = controller;

			UDPPacket_v1 udpPacket = new UDPPacket_v1();
			udpPacket.setPacketType((byte) 4);
			udpPacket.setCommandCode(commandCode);

			byte[] homeNetworkNameBytesArray = new byte[0];
            try {
				homeNetworkNameBytesArray = homeNetworkName.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
            // The length is the UTF-8 byte count, not the character count, cast to byte: a
            // 300-byte name gives 300 - 256 = 44, and a two-letter Cyrillic name gives 4.
            Byte homeNetworkNameBytesArrayLength = (byte)homeNetworkNameBytesArray.length;

			// If encoding failed, the array would stay empty and its length byte would be 0, as
			// for the name above.
			byte[] homeNetworkPasswordBytesArray = new byte[0];
			try {
				homeNetworkPasswordBytesArray = homeNetworkPassword.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Byte homeNetworkPasswordBytesArrayLength = (byte)homeNetworkPasswordBytesArray.length;

			udpPacket.setParameters(new Object[]{Converter.getByteArrayFromString(controller.getMAC()),
					homeNetworkNameBytesArrayLength, homeNetworkNameBytesArray,
					homeNetworkPasswordBytesArrayLength, homeNetworkPasswordBytesArray});

			udpPacket.setUdpPacketID(packetID);
			udpPacket.setDirectControlSecretKey(secretKey);
			commandDataForSending = udpPacket.makePacket(true, true);
			dataLength = udpPacket.getDataLength();
		}
	}
}
