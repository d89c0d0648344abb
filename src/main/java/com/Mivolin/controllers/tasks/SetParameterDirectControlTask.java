/*
 * Builds an encrypted packet for command code 0xE5 that carries the controller's MAC bytes, a
 * one-byte parameter count and the parameter-to-value map. The packet is built once in the
 * constructor, and the task requires confirmation.
 */
package com.Mivolin.controllers.tasks;

import com.Mivolin.model.data.networkdevices.NetworkDevice;
import com.Mivolin.network.Converter;
import com.Mivolin.protocols.UDPPacket_v1;

import java.util.Map;

import javax.crypto.SecretKey;

public class SetParameterDirectControlTask extends DirectControlTask {

    public SetParameterDirectControlTask(NetworkDevice controller, int packetID, Map<Byte, Integer> paramsAndValues, SecretKey key) {
        needConfirm.set(true);
        this.packetId = packetID;

        commandCode = (byte) 0xE5;
        setCommandCode(commandCode);

        if (controller != null) {
            this.controller = controller;

            UDPPacket_v1 udpPacket = new UDPPacket_v1();
            udpPacket.setPacketType((byte) 4);
            udpPacket.setCommandCode(commandCode);
            // The count byte is paramsAndValues.size() cast to byte: 3 entries give 3 and 257 give
            // 1. A null map throws NullPointerException here.
            udpPacket.setParameters(new Object[]{Converter.getByteArrayFromString(controller.getMAC()), (byte) paramsAndValues.size(), paramsAndValues});
            udpPacket.setUdpPacketID(packetID);
            udpPacket.setDirectControlSecretKey(key);
            commandDataForSending = udpPacket.makePacket(true, true);
            dataLength = udpPacket.getDataLength();
        }
    }
}
