/*
 * Builds, at construction, the packet that carries a controller's MAC bytes and a mesh packet id
 * under command code 0xE6, encrypted with the given key. The task counts as done only after
 * setConfirmed(true) is called.
 */
package com.Mivolin.controllers.tasks;

import com.Mivolin.App;
import com.Mivolin.model.data.networkdevices.NetworkDevice;
import com.Mivolin.network.Converter;
import com.Mivolin.protocols.UDPPacket_v1;

import javax.crypto.SecretKey;

public class ChannelsFromControllerDirectControlTask extends DirectControlTask {

    private static final String TAG = "1m_ChannelsFromControllerDirectControlTask";

    public ChannelsFromControllerDirectControlTask(NetworkDevice controller, int packetID, SecretKey key, int meshPacketId) {
        App.printDebugLogToConsole(TAG, "ChannelsFromControllerDirectControlTask() udpPacketID = " + packetID + ", meshPacketId = " + meshPacketId);
        needConfirm.set(true);
        this.packetId = packetID;

        commandCode = (byte) 0xE6;
        setCommandCode(commandCode);

        // With a null controller no packet is built, so commandDataForSending stays null and
        // dataLength stays 0.
        if (controller != null) {
            this.controller = controller;

            UDPPacket_v1 udpPacket = new UDPPacket_v1();
            udpPacket.setPacketType((byte) 4);
            udpPacket.setCommandCode(commandCode);
            // meshPacketId is autoboxed to an Integer here and placed after the MAC bytes.
            udpPacket.setParameters(new Object[]{Converter.getByteArrayFromString(controller.getMAC()), meshPacketId});
            udpPacket.setUdpPacketID(packetID);
            udpPacket.setDirectControlSecretKey(key);
            commandDataForSending = udpPacket.makePacket(true, true);
            dataLength = udpPacket.getDataLength();
        }
    }

}
