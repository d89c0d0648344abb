/*
 * Defines the shared base for UDP datagram packets: protocol constants, per-packet fields and one
 * process-wide source port, with encoding, parsing and sending left abstract. A client gets its
 * source port from getMyPort, which picks it once and keeps it for all instances until
 * recreateMyPort replaces it. Each packet holds the peer UID, a DatagramSocket, raw and decrypted
 * data, a CRC buffer and an optional direct-control SecretKey. makePacket, readPacket and sendData
 * are the abstract entry points for building, reading and transmitting.
 */
package com.Mivolin.protocols;

import com.Mivolin.network.RepeatSignal;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.LinkedHashMap;
import java.util.Random;

import javax.crypto.SecretKey;

public abstract class UDPPacket {
    // Transfer protocol protocols and const data.
    public final static int PORT_DESTINATION = 7780;  // Constant destination port.

    /**
     * Shared by every instance because it is static; -1 is the unset marker that getMyPort tests
     * with myPort < 0, and any port from getRandomPort is at least 1, so the first draw ends the
     * lazy setup.
     */
    private static int myPort = -1;  // Random source port for declare client UDPPacket identity.

    // Supported protocol values of client type.
    public final static byte CLIENT_TYPE_ALL = (byte) 0xFF;          // FF.
    /**
     * Single-device types are 01 to 03, while CLIENT_TYPE_ALL uses 0xFF, which equals -1 as a
     * signed Java byte.
     */
    public final static byte CLIENT_TYPE_GATE = (byte) 0x01;         // 01.
    public final static byte CLIENT_TYPE_ANDROID = (byte) 0x02;      // 02.
    public final static byte CLIENT_TYPE_CONTROLLER = (byte) 0x03;   // 03.

    /**
     * The id range spans the full two-byte unsigned space, 0 to 65535; these constants are ints,
     * so 0xFFFF stays 65535 instead of wrapping as it would in a byte.
     */
    public final static int UDP_PACKET_ID_MIN_VALUE = 0x0000;
    public final static int UDP_PACKET_ID_MAX_VALUE = 0xFFFF;
    public final static int UDP_PACKET_ID_ALLOWED_RANGE = 20;

    public final static byte START_BYTE = (byte) 0xFE;
    public final static int SENDER_UID_LENGTH = 20;
    /**
     * Declared as a byte, with the same value as SENDER_UID_LENGTH; outerDeviceUID below is sized
     * from it.
     */
    public final static byte UID_LENGTH = 20;

    public final static int CRC_LENGTH = 2;

    public final static int All_DATA_LENGTH = 2048;

    // Packet types
    public final static byte PACKET_TYPE_JOIN_REQUEST = 1;
    public final static byte PACKET_TYPE_SESSION_KEY = 2;
    public final static byte PACKET_TYPE_ACTIVATION = 3;
    public final static byte PACKET_TYPE_DATA_SENDING = 4;
    public final static byte PACKET_TYPE_DEVICE_SETTINGS = 5;

    // PACKET_TYPE_DEVICE_SETTINGS additional
    public final static byte PACKET_TYPE_DEVICE_SETTINGS_REQUEST_TYPE_STATUS_ONLY = 0;
    public final static byte PACKET_TYPE_DEVICE_SETTINGS_REQUEST_TYPE_CONNECTION_REQUEST = 1;
    public final static byte PACKET_TYPE_DEVICE_SETTINGS_COMMANDS_ENCRYPTED_AES = 2;

    // Commands codes
    public final static byte COMMAND_CODE_GATE_SERVICE = (byte) 0x80;
    public final static byte COMMAND_CODE_GATE_SET_GATE_STATE = (byte) 0x81;
    public final static byte COMMAND_CODE_GATE_GET_CHANNELS_VALUES = (byte) 0x82;
    public final static byte COMMAND_CODE_GATE_SET_CHANNELS_VALUES = (byte) 0x83;
    public final static byte COMMAND_CODE_GATE_SET_SCENARIOS_STATES = (byte) 0x84;
    public final static byte COMMAND_CODE_GATE_REQUEST_CHANNELS_VALUES = (byte) 0x85;

    /**
     * Sub-values used with COMMAND_CODE_GATE_SERVICE; they are distinct, so a receiver can tell
     * the two apart.
     */
    public final static byte COMMAND_CODE_GATE_SERVICE_FIRST_BYTE_DISCONNECT = 0x0;
    public final static byte COMMAND_CODE_GATE_SERVICE_FIRST_BYTE_PING = 0x6;

    // Commands codes for controller
    public final static byte COMMAND_SET_HOME_NETWORK_AND_STATIC_IP = (byte) 0xF0;
    public final static byte COMMAND_SEND_ACTIVATION_CODE = (byte) 0xF1;

    /**
     * Direct-control commands occupy 0xE0 to 0xE7 and controller commands 0xF0 and 0xF1; neither
     * block overlaps the 0x80 to 0x85 gate codes.
     */
    public final static byte COMMAND_DIRECT_CONTROL_HANDSHAKE = (byte) 0xE0;
    public final static byte COMMAND_DIRECT_CONTROL_SET_SECRET_KEY = (byte) 0xE1;
    public final static byte COMMAND_DIRECT_CONTROL_GET_CHANNELS_VALUES = (byte) 0xE2;
    public final static byte COMMAND_DIRECT_CONTROL_SET_CHANNEL_VALUE = (byte) 0xE3;
    public final static byte COMMAND_DIRECT_CONTROL_GET_PARAMETERS = (byte) 0xE4;
    public final static byte COMMAND_DIRECT_CONTROL_SET_PARAMETER_VALUE = (byte) 0xE5;
    public final static byte COMMAND_DIRECT_CONTROL_CHANNELS_FROM_CONTROLLER = (byte) 0xE6;
    public final static byte COMMAND_DIRECT_CONTROL_SET_HOME_NETWORK = (byte) 0xE7;


    /**
     * Reached only through the plain getter and setter at the end of the class, which store and
     * return the same reference.
     */
    protected SecretKey directControlSecretKey;

    /**
     * Preallocated with UID_LENGTH zero bytes, so getOuterDeviceUID returns null only if
     * setOuterDeviceUID was given null.
     */
    protected byte[] outerDeviceUID = new byte[UID_LENGTH];
    protected DatagramSocket socket;
    public byte[] packetDataBytes = null;
    public byte[] crc_16 = new byte[2]; // Эти байты для записи при отправке и считывания при чтении.
    public byte[] data = null;
    public byte[] decryptedData = null;
    public int dataLength = 0;
    public Object[] parameters = null;

    public byte commandCode = 0x00;


    /**
     * Returns the internal array itself, so any change a caller makes to it alters this packet's
     * UID.
     */
    public byte[] getOuterDeviceUID() {
        return outerDeviceUID;
    }

    /**
     * Stores the caller's array reference without copying it or checking its length, so later
     * edits by the caller show up here.
     */
    public void setOuterDeviceUID(byte[] outerDeviceUID) {
        this.outerDeviceUID = outerDeviceUID;
    }

    public UDPPacket() {
    }

    /**
     * The first call draws a random port and caches it; later calls return the cached value, so
     * every UDPPacket in the process reports the same source port.
     */
    public static int getMyPort() {
        if (myPort < 0) myPort = getRandomPort();
        return myPort;
    }

    // Picks a port in 1..65533 other than the destination port.
    private static int getRandomPort() {
        Random generator = new Random();
        int random;
        do {
            // If nextInt returns 7779, random becomes 7780, equal to PORT_DESTINATION, so the loop
            // draws again; any other value ends the loop at once.
            random = generator.nextInt(65533) + 1;
        } while (random == UDPPacket.PORT_DESTINATION);

        return random;
    }

    /**
     * Overwrites the cached port unconditionally, so later getMyPort calls return the new value;
     * the new draw can by chance equal the old port.
     */
    public static void recreateMyPort() {
        myPort = getRandomPort();
    }

    public abstract void setCommandCode(byte code);

    /**
     * The two flags select the direct-control and encrypted-data variants of the encoding.
     */
    public abstract byte[] makePacket(boolean isDirectControl, boolean isEncryptedData);

    public abstract byte getCommandCode();

    public abstract byte getPacketType();

    public abstract byte[] getDecryptedData();

    public abstract void setDecryptedData(byte[] bytes);

    protected abstract byte[] makePacketWithoutPacketIdAndCRC();

    public abstract int getCRC16(byte[] bytes);

    public abstract byte[] getData();

    public abstract void setData(byte[] data);

    /**
     * Parses a whole received datagram held in a byte array, unlike MSGPacket.readPacket, which
     * reads from a stream.
     */
    public abstract void readPacket(byte[] packet) throws RepeatSignal, IOException;

    public abstract Object[] getParameters();

    public abstract void setParameters(Object[] parameters);

    public abstract String getResponseMac();

    public abstract void connectAsClient(byte[] toUID, byte[] fromUid);

    public abstract void connectAsMaster(byte[] fromUid);

    public abstract void setPacketType(byte packetType);

    public abstract int getControllerHardwareVersion();

    public abstract int getControllerFirmwareVersion();

    public abstract byte getControllerStatus();

    public abstract DatagramSocket getSocket();

    public abstract void setSocket(DatagramSocket socket);

    public abstract void sendData(byte[] uid, byte[] pass);

    public abstract LinkedHashMap<Byte, Integer> getChannelsValuesDirectControl();

    public abstract LinkedHashMap<Byte, Integer> getParamsValuesDirectControl();

    public SecretKey getDirectControlSecretKey() {
        return directControlSecretKey;
    }

    public void setDirectControlSecretKey(SecretKey directControlSecretKey) {
        this.directControlSecretKey = directControlSecretKey;
    }

    public abstract int getRequestPacketId();
}
