/*
 * Builds a packet for command code 0xE1 that carries the controller's MAC bytes followed by the
 * new key's encoded bytes, and keeps the new key for getNewKey(). The packet is protected with the
 * old key only when needPutEncoded is true.
 */
package com.Mivolin.controllers.tasks;

import com.Mivolin.model.data.networkdevices.NetworkDevice;
import com.Mivolin.network.Converter;
import com.Mivolin.protocols.UDPPacket_v1;

import javax.crypto.SecretKey;

public class KeySettingDirectControlTask extends DirectControlTask {

    private SecretKey newKey;

    public KeySettingDirectControlTask(NetworkDevice controller, int packetID, SecretKey newKey, boolean needPutEncoded, SecretKey oldKey) {
        needConfirm.set(true);
        this.packetId = packetID;
        this.newKey = newKey;

        commandCode = (byte) 0xE1;
        setCommandCode(commandCode);

        if (controller != null) {
            this.controller = controller;

            UDPPacket_v1 udpPacket = new UDPPacket_v1();
            udpPacket.setPacketType((byte) 4);
            udpPacket.setCommandCode(commandCode);
            // A null new key sends an empty byte array in its place.
            byte[] paramBytes = (newKey == null) ? (new byte[0]) : newKey.getEncoded();
            udpPacket.setParameters(new Object[]{Converter.getByteArrayFromString(controller.getMAC()), paramBytes});
            udpPacket.setUdpPacketID(packetID);

            // With needPutEncoded false, oldKey is ignored and makePacket gets false as its second
            // argument.
            if (needPutEncoded) {
                udpPacket.setDirectControlSecretKey(oldKey);
            }
            commandDataForSending = udpPacket.makePacket(true, needPutEncoded);
            dataLength = udpPacket.getDataLength();
        }
    }

    public SecretKey getNewKey() {
        return newKey;
    }

}
