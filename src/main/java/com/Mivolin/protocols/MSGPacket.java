/*
 * Declares the contract for a framed message packet exchanged over streams: command codes for
 * mobile and gate traffic, framing constants, raw header fields, and abstract methods that
 * subclasses implement to build, read and interpret packets. Sending goes through makePacket with
 * a SecretKey, receiving through readPacket from an InputStream with a key, and connect runs over
 * an input and output stream pair. The public byte-array fields hold the header values and payload
 * of one packet, while the many get methods return decoded results as typed objects or Object
 * arrays. No behaviour is defined here; every method is abstract.
 */
package com.Mivolin.protocols;

import com.Mivolin.model.data.channels.ChannelInfo;
import com.Mivolin.model.data.groups.SystemChannel;
import com.Mivolin.model.data.notifications.ImNotification;
import com.Mivolin.network.RepeatSignal;
import com.Mivolin.network.control.server.tasks.ConfigurationFailed;
import com.Mivolin.network.control.server.tasks.ProtocolVersionException;
import com.Mivolin.network.control.server.tasks.ServerBusyException;
import com.Mivolin.network.exception.InvalidGateIDException;
import com.Mivolin.network.exception.InvalidSubjectDNNameException;
import com.Mivolin.network.submodel.Time;
import com.Mivolin.permissions.SystemTariff;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.crypto.SecretKey;

public abstract class MSGPacket {
    /**
     * Mobile command codes run from 64 to 77, skip 78 through 81, and resume at 82 and 83; they
     * share the single commandCode byte with the gate codes below, so each value must stay
     * distinct from those.
     */
    public final static byte MOBILE_SERVICE = 64;
    public final static byte MOBILE_CRL_REQUEST = 65;
    public final static byte MOBILE_CRL_DOWNLOAD = 66;
    public final static byte MOBILE_IDENTIFICATION = 67;
    public final static byte MOBILE_CERTIFICATION = 68;
    public final static byte MOBILE_GET_USER_DATA = 69;
    public final static byte MOBILE_GET_SYSTEMS = 70;
    public final static byte MOBILE_CONFIGURATION_REQUEST = 71;
    public final static byte MOBILE_CONFIGURATION_DOWNLOAD = 72;
    public final static byte MOBILE_TIME_SYNCHRONIZATION = 73;
    public final static byte MOBILE_LOCATION_MESSAGE = 74;
    public final static byte MOBILE_SERVER_SET_GATE_STATE = 75;
    public final static byte MOBILE_SERVER_GET_CHANNELS_VALUES = 76;
    public final static byte MOBILE_SERVER_SET_CHANNELS_VALUES = 77;
    public final static byte MOBILE_SERVER_NOTIFICATIONS = 82;
    public final static byte MOBILE_SYSTEM_TARIFF_INFO = 83;


    /**
     * Gate codes are written as negative decimals because Java bytes are signed: 0x80 is 128
     * unsigned, which wraps to -128, so -128..-123 is 0x80..0x85; UDPPacket declares the same six
     * values as (byte) casts of hex literals.
     */
    public final static byte GATE_SERVICE = -128;       // 0x80 or 1000 0000
    public final static byte GATE_SET_GATE_STATE = -127;       // 0x81 or 1000 0001
    public final static byte GATE_GET_CHANNELS_VALUES = -126;  // 0x82 or 1000 0010
    public final static byte GATE_SET_CHANNELS_VALUES = -125;  // 0x83 or 1000 0011
    public final static byte GATE_SET_SCENARIOS_STATES = -124; // 0x84 or 1000 0100
    public final static byte GATE_REQUEST_CHANNELS_VALUES = -123;  // 0x85 or 1000 0101

    /**
     * An instance field, not static, so it is read through a packet object; being final and
     * initialised to 1, it is the same in every instance.
     */
    public final byte protocolVersion = 1;

    /**
     * Frame marker for these stream packets; UDPPacket uses 0xFE as its start byte, so the two
     * framings begin with different bytes.
     */
    public static final byte START_BYTE = (byte) 0xFD;
    /**
     * 0xFFFF is 65535, the largest value two unsigned bytes can hold, which matches the two-byte
     * packetsCount and packetNumber arrays.
     */
    public static final int MAX_PACKETS_COUNT = 0xFFFF;
    public static final int SENDER_LENGTH = 20;
    public static final int RECEIVER_LENGTH = 20;
    public static final int CRC_LENGTH = 2;
    public static final int HEADER_LENGTH = 51;

    /**
     * Both start at 0x00, a value outside the mobile range 64..83 and the gate range -128..-123.
     */
    public byte commandCode = 0x00;
    public byte mobileState = 0x00;
    public byte[] bytes = null;

    public byte[] crc_16 = new byte[2]; // Эти байты для записи при отправке и считывания при чтении.
    public byte[] data = null;
    /**
     * Length, number and count are kept as raw two-byte arrays; the int-valued accessors declared
     * below are the typed counterparts that subclasses must supply.
     */
    public byte[] dataLength = new byte[2];
    public byte[] packetNumber = new byte[2];
    public byte[] packetsCount = new byte[2];

    /**
     * Loosely typed payload set through the varargs setParameters; callers must know the element
     * order and types each command expects, because nothing here checks them.
     */
    public Object[] parameters = null;

    public abstract byte[] makePacket(SecretKey key) throws IOException;

    public abstract int getMaxPacketsCount();

    /**
     * Protected, so only subclasses and classes in this package can call it; it is the CRC-free
     * build step, kept apart from the public makePacket.
     */
    protected abstract byte[] makePacketWithoutCRC(SecretKey key) throws IOException;

    public abstract int getCRC16(byte[] bytes);

    public abstract void setCommandCode(byte code);

    public abstract void reset();

    public abstract boolean isNeedDisconnect();

    public abstract long getDisconnectTimeout();

    public abstract boolean isNeedRepeatLastPacket();

    public abstract int getDataLength();

    public abstract void setDataLength(int length);

    public abstract byte[] getData();

    public abstract void setData(byte[] data);

    public abstract void setPacketNumber(int value);

    public abstract int getPacketNumber();

    public abstract void setPacketsCount(int value);

    public abstract int getPacketsCount();

    /**
     * Callers reading a stream must handle RepeatSignal separately from IOException, since both
     * are checked and both are declared.
     */
    public abstract void readPacket(InputStream inputStream, SecretKey key) throws IOException, RepeatSignal;

    public abstract Object[] getParameters();

    public abstract void setParameters(Object... parameters);

    /**
     * Declares ten checked exceptions spanning I/O, certificate, signature and key errors, plus
     * ConfigurationFailed, ServerBusyException and ProtocolVersionException, so every caller must
     * catch or propagate each one.
     */
    public abstract boolean connect(InputStream input, OutputStream output, boolean fisrstPrimaryConnection,
                                    boolean initiate, byte[] uid) throws IOException, CertificateException, SignatureException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidSubjectDNNameException, InvalidGateIDException, ConfigurationFailed,
            ServerBusyException, ProtocolVersionException;

    public abstract Object[] getUserData();

    public abstract Object[] getCertificationData();

    public abstract Object[] getResponseFromChannelChanged();

    public abstract Object[] getResponseFromChannelChangedByGate();


    public abstract Object[] getGateStateFromServer();

    public abstract byte getGateState(boolean isTurnedOn);

    public abstract HashMap<Integer, ChannelInfo> getChannelValues();

    public abstract Object[] getChannelsStateFromGateByServer();

    public abstract SystemTariff getSystemTariff();

    public abstract HashMap<Integer, ChannelInfo> getChannelValuesWithPermissions();

    public abstract HashMap<Integer, ChannelInfo> getChannelValuesFromGate();

    public abstract Set<ImNotification> getNotifications();

    public abstract byte getCommandCode();

    public abstract byte getIdentificationStep();

    public abstract List<Time> getTime();

    public abstract SystemChannel[] getSystems();


    public abstract byte getServerState();

    public abstract void setMobileState(byte state);
}
