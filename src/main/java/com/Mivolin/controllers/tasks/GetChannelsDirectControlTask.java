/*
 * Builds at construction an encrypted packet for command code 0xE2 that carries only the
 * controller's MAC bytes. The task needs a confirmation before isDone() reports true.
 */
package com.Mivolin.controllers.tasks;

import com.Mivolin.model.data.networkdevices.NetworkDevice;
import com.Mivolin.network.Converter;
import com.Mivolin.protocols.UDPPacket_v1;

import javax.crypto.SecretKey;

public class GetChannelsDirectControlTask extends DirectControlTask {

    public GetChannelsDirectControlTask(NetworkDevice controller, int packetID, SecretKey key) {
        needConfirm.set(true);
        this.packetId = packetID;

        commandCode = (byte) 0xE2;
        setCommandCode(commandCode);

        // A null controller leaves the task without packet data: commandDataForSending is null,
        // dataLength is 0 and getController() returns null.
        if (controller != null) {
            this.controller = controller;

            UDPPacket_v1 udpPacket = new UDPPacket_v1();
            udpPacket.setPacketType((byte) 4);
            udpPacket.setCommandCode(commandCode);
            udpPacket.setParameters(new Object[]{Converter.getByteArrayFromString(controller.getMAC())});
            udpPacket.setUdpPacketID(packetID);
            udpPacket.setDirectControlSecretKey(key);
            commandDataForSending = udpPacket.makePacket(true, true);
            dataLength = udpPacket.getDataLength();
        }
    }

}
