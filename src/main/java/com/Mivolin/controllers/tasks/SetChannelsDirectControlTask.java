/*
 * Builds an encrypted packet for command code 0xE3 from the controller's MAC bytes, a count byte
 * and the channel-to-value map. DirectControlTaskHelper's isBlockingBySameTask picks this class.
 */
package com.Mivolin.controllers.tasks;

import com.Mivolin.model.data.networkdevices.NetworkDevice;
import com.Mivolin.network.Converter;
import com.Mivolin.protocols.UDPPacket_v1;

import java.util.Map;

import javax.crypto.SecretKey;

public class SetChannelsDirectControlTask extends DirectControlTask {

    public SetChannelsDirectControlTask(NetworkDevice controller, int packetID, Map<Byte, Integer> channelsAndValues, SecretKey key) {
        needConfirm.set(true);
        this.packetId = packetID;

        commandCode = (byte) 0xE3;
        setCommandCode(commandCode);

        if (controller != null) {
            this.controller = controller;

            UDPPacket_v1 udpPacket = new UDPPacket_v1();
            udpPacket.setPacketType((byte) 4);
            udpPacket.setCommandCode(commandCode);
            // The count is the map size cast to byte, so 256 entries would be sent as 0 and 300 as
            // 44.
            udpPacket.setParameters(new Object[]{Converter.getByteArrayFromString(controller.getMAC()), (byte) channelsAndValues.size(), channelsAndValues});
            udpPacket.setUdpPacketID(packetID);
            udpPacket.setDirectControlSecretKey(key);
            commandDataForSending = udpPacket.makePacket(true, true);
            dataLength = udpPacket.getDataLength();
        }
    }

}
