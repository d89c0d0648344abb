/*
 * Builds the handshake packet for command code 0xE0, which carries the controller's MAC bytes. The
 * constructor stores the key and the encryption flag before makeTaskData reads them.
 * DirectControlTaskHelper treats this class as blocking every other task of the same controller.
 */
package com.Mivolin.controllers.tasks;

import com.Mivolin.App;
import com.Mivolin.model.data.networkdevices.NetworkDevice;
import com.Mivolin.network.Converter;
import com.Mivolin.protocols.UDPPacket_v1;

import javax.crypto.SecretKey;

public class HandshakeDirectControlTask extends DirectControlTask {

    private static final String TAG = "1m_cHandshakeDirectControlTask";

    private boolean needEncryptCommandOfDirectControl;
    private SecretKey key;

    public HandshakeDirectControlTask(NetworkDevice controller, int packetID, boolean needEncryptCommandOfDirectControl, SecretKey secretKey) {

        needConfirm.set(true);
        this.packetId = packetID;
        this.needEncryptCommandOfDirectControl = needEncryptCommandOfDirectControl;
        this.key = secretKey;
        commandCode = (byte) 0xE0;

        setCommandCode(commandCode);

        // makeTaskData runs only here, after controller and packetId are set, since it reads both
        // fields.
        if (controller != null) {
            this.controller = controller;
            makeTaskData(controller.getMAC());
        }
    }

    private void makeTaskData(String macAddress) {

        App.printDebugLogToConsole(TAG, "makeTaskData() 1 mac = " + macAddress);
        String mac = macAddress;
        if (macAddress.equals("")){
            mac = this.controller.getMAC();
        }

        App.printDebugLogToConsole(TAG, "makeTaskData() 2 mac = " + mac);

        UDPPacket_v1 udpPacket = new UDPPacket_v1();
        udpPacket.setPacketType((byte) 4);
        udpPacket.setCommandCode(commandCode);
        udpPacket.setParameters(new Object[]{Converter.getByteArrayFromString(mac)});
        udpPacket.setUdpPacketID(packetId);

        App.printDebugLogToConsole(TAG, "makeTaskData() key = " + this.key +", needEncryptCommandOfDirectControl = " + this.needEncryptCommandOfDirectControl);
        // The key is attached only when the flag is true, and the same flag is passed as
        // makePacket's second argument. With false, the packet gets neither the key nor a true
        // argument.
        if (needEncryptCommandOfDirectControl)
        udpPacket.setDirectControlSecretKey(this.key);
        commandDataForSending = udpPacket.makePacket(true, needEncryptCommandOfDirectControl);
        dataLength = udpPacket.getDataLength();
    }
}
