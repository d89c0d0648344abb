/*
 * Builds, sends and parses the UDP packets of one protocol version, and runs the session-key
 * handshake that precedes encrypted traffic. Every packet has a 25-byte header (0xfe start byte,
 * packet type, sender type, 20-byte UID, 2-byte data length), then the payload, then a 2-byte CRC.
 * Callers set the packet type, command code and parameters; makePacket then builds the payload for
 * that type, encrypts it where needed and appends the CRC. Incoming datagrams reach
 * onUDPDataReceived through UDPReceiver. They go through the same header, length and CRC checks,
 * are decrypted, and are dispatched by type into result fields that callers read through getters.
 * Handshake progress is kept in shared flags that are polled by retry loops on a separate thread.
 */
package com.Mivolin.protocols;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.Mivolin.App;
import com.Mivolin.DataFacade;
import com.Mivolin.components.DaemonThread;
import com.Mivolin.controllers.ControllersHelper;
import com.Mivolin.database.DataBaseConverter;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.ChannelInfo;
import com.Mivolin.model.data.channels.ChannelsHelper;
import com.Mivolin.network.CRC16;
import com.Mivolin.network.ConnectionInformator;
import com.Mivolin.network.Converter;
import com.Mivolin.network.RepeatSignal;
import com.Mivolin.network.control.NetworkManager;
import com.Mivolin.network.control.gate.GateController;
import com.Mivolin.network.listeners.UDPConnectionListener;
import com.Mivolin.network.udp.ReceivingUDPDataListener;
import com.Mivolin.network.udp.UDPReceiver;
import com.Mivolin.security.Security;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.utils.OsHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * One instance holds the state for both directions: builders write data, dataLength and
 * maidPacketData, and parsers write decryptedData, senderUID and the received-result fields. The
 * builders and the two parsing entry points are synchronized on the instance, so a build and a
 * parse do not interleave their use of these fields.
 */
public class UDPPacket_v1 extends UDPPacket implements ReceivingUDPDataListener {
    private static final String TAG = "1m_UDPPacket_v1";
    private static final String TAG_LOG = TAG + " ";

    /**
     * Symmetric key for non-handshake payloads. It is reassigned on every build or decode: from
     * Security for the partner UID, from directControlSecretKey for direct control, or newly
     * generated in handleMasterConnectingData.
     */
    private SecretKey sessionKey;
    /**
     * Key for the encrypted part of device-settings (0x05) packets. While it is null, those
     * packets carry only their plain part.
     */
    private SecretKey keyForDeviceSettings;
    /**
     * Written into the last two bytes before the CRC of data-sending and device-settings payloads.
     * In the code shown it changes only through setUdpPacketID.
     */
    private int udpPacketID;

    /**
     * Pause in milliseconds between two connection attempts. It is skipped after the last attempt.
     */
    private static final long CONNECTION_ATTEMPT_TIMEOUT = 2000;
    /**
     * Longest wait for one answer. The wait loops poll every 100 ms, so this is about 50 checks
     * per attempt.
     */
    private static final long WAITING_ANSWER_TIMEOUT = 5000;
    /**
     * With a 5 s wait per attempt and a 2 s pause between attempts, a master connection that gets
     * no answer ends after about 3*5 + 2*2 = 19 seconds.
     */
    private static final int MAX_CONNECTIONS_ATTEMPTS = 3;

    /**
     * Upper bound for waitingSessionKeyPacketCompleted, which polls sessionKeyPacketCompleted in
     * 100 ms steps.
     */
    private static final long WAITING_SESSION_KEY_COMMAND_TIMEOUT = 10000;

    /**
     * Client-attempt counter and success flag, both reset by setConnectAsClientData. The success
     * flag is set by handleMasterConnectingData.
     */
    private int connectAsClientAttempts;
    private boolean connectAsClientSuccessful;

    /**
     * Told the client-side handshake result by sendConnectionAsClientResultToListener. The result
     * is dropped when this is null.
     */
    private UDPConnectionListener connectionAsClientListener;
    public void setConnectionAsClientListener(UDPConnectionListener listener) { connectionAsClientListener = listener; }

    public void removeConnectionAsClientListener() { connectionAsClientListener = null; }

    public static final int BYTES_COUNT_FOR_UDP_PACKET_ID = 2;
    public static final byte BYTES_COUNT_FOR_DATA_LENGTH = 2;//short
    public static final byte BYTES_COUNT_FOR_CRC = 2;//short
    /**
     * 1 start byte + 1 packet type + 1 sender type + 20 UID bytes + 2 length bytes = 25; the
     * payload of every packet starts at this offset.
     */
    public static final byte BYTES_COUNT_FOR_HEADER = 25;
    public static final int BYTES_COUNT_FOR_SSID_LENGTH = 1;//byte
    public static final int BYTES_COUNT_FOR_PASSWORD_LENGTH = 1;//byte
    public static final int BYTES_COUNT_FOR_IP = 4;
    public static final int BYTES_COUNT_FOR_NET_MASK = 4;
    public static final int BYTES_COUNT_FOR_ACTIVATION_CODE = 1;//byte

    private static byte UDP_PROTOCOL_VERSION = 0x01;
    /**
     * Set by handlers that run on the receiving thread and polled by the wait loops on the
     * connecting thread.
     */
    private boolean answerForConnectionAsClientCommandReceived;
    private boolean answerForConnectionAsMasterCommandReceived;
    /**
     * Selects the session-key layout that createSessionKeyData builds. When true, makePacket also
     * uses the plain layout with no encryption for every packet type.
     */
    private boolean androidIsMaster;
    /**
     * Overwritten on every build with either the Security UID or the device MAC padded to 20
     * bytes.
     */
    protected byte[] androidUID = new byte[20];
    private byte[] clientIP;
    private byte[] masterIP;
    /**
     * RSA-encrypted session key that handleMasterConnectingData produces.
     * createSessionKeyDataAsClient reads its length, so it must be set before a client-side 0x02
     * packet is built.
     */
    private byte[] encryptedSessionKeyData;
    /**
     * Serves twice: it is the type written into byte 1 of outgoing headers, and
     * handleDecryptedData only handles an incoming packet whose type equals it.
     */
    private byte waitingPacketType;
    /**
     * Raw length bytes 23-24 of the last parsed header, decoded later by readDataFromPacketData.
     */
    private byte[] packetDataLengthBytes = new byte[2];
    /**
     * Shared by building and parsing. While building it is the payload length; while parsing,
     * readDataFromPacketData sets it and verifyCRC uses it to find the CRC, so the two must run in
     * that order.
     */
    private int dataLength;
    /**
     * Working buffer for the non-master packet layout. It is first sized from the previous
     * dataLength and then resized once the real payload length is known.
     */
    private byte[] maidPacketData;

    private byte[] senderUID;
    private byte senderType;
    /**
     * Partner UID for client-side sessions. It is the key under which session keys are looked up
     * and stored, and it starts empty until setConnectAsClientData or setMasterConnectingUID sets
     * it.
     */
    private byte[] masterConnectingUID = new byte[0];

    private byte[] certificateBytes;
    private byte[] signatureBytes;
    private byte[] encryptedDataBytes;
    private int encryptedDataLength;
    private byte[] packetDataBytes;
    private byte[] decryptedData;
    private byte receivedPacketType;
    private int slaveCertLength;

    /**
     * Source address of the last datagram. senderIsConnectingClient compares it with clientIP.
     */
    private byte[] receivePacketIP;

    /**
     * Reference count of users that need datagrams. The listener stays registered with UDPReceiver
     * while the count is above zero.
     */
    private AtomicInteger udpListeners = new AtomicInteger(0);

    private boolean connectAsMasterSuccessful;
    private int connectAsMasterAttempts;
    private UDPConnectionListener connectionAsMasterListener;

    /**
     * Polled by waitingSessionKeyPacketCompleted.
     */
    private boolean sessionKeyPacketCompleted = false;

    public void setConnectionAsMasterListener(UDPConnectionListener listener) { connectionAsMasterListener = listener; }

    public void removeConnectionAsMasterListener() { connectionAsMasterListener = null; }

    /**
     * Partner UID that initUdpPacketId uses when this side is master.
     */
    private byte[] clientConnectingUID = new byte[0];
    /**
     * Packet number and packet count. Outgoing builders always set them to 0 and 1, and incoming
     * command headers overwrite them with the received values.
     */
    private int packetNumber = 0;
    private int packetsCount = 0;
    /**
     * Results of the last parsed gate answer, read through getGateState, getReceivedChannelsData
     * and getReceivedServiceData.
     */
    private byte gateState;
    private byte[] receivedServiceData = new byte[0];
    private HashMap<Integer,ChannelInfo> receivedChannelsData = new HashMap<>();

    /**
     * Only records the target master. No retry loop is started here; the client side proceeds when
     * the master's 0x02 packet arrives and handleMasterConnectingData answers it.
     */
    @Override
    public void connectAsClient(byte[] masterUID,byte[] masterIP) {
        App.addLog(TAG_LOG + "connectAsClient() masterUID = " + masterUID);
        setConnectAsClientData(masterUID, masterIP);
    }

    public void setConnectAsClientData(byte[] masterUID, byte[] masterIP) {
        // A null or empty UID is ignored, so the previous target and counters are kept.
        if(masterUID==null || masterUID.length==0) return;
        App.addLog(TAG_LOG + "setConnectAsClientData() masterUID = " + Converter.bytesToHex(masterUID));
        androidIsMaster = false;
        // The UID is copied, so later changes by the caller do not affect senderIsConnectingMaster
        // or the key lookups.
        masterConnectingUID = Arrays.copyOf(masterUID, masterUID.length);
        // 0x02 makes the master's session-key packet pass the type check in handleDecryptedData.
        waitingPacketType = 0x02;
        connectAsClientSuccessful = false;
        connectAsClientAttempts = 0;
        this.masterIP = masterIP;
    }

    private byte commandCodeOfDataSending;
    private byte[] receivedData;
    private byte commandCodeOfDeviceSettings;
    /**
     * Controller address in the home network, filled by handleSetHomeNetworkDataForDeviceSettings
     * and read through a copy.
     */
    private byte[] ipInHomeNetwork = new byte[4];

    private static final int BYTES_COUNT_FOR_REQUEST_TYPE = 1;
    private static final int BYTES_COUNT_FOR_TIME = 8;
    private static final int BYTES_COUNT_FOR_PACKET_NUMBER_IN_HEADER_FOR_DATA_SENDING = 2;
    private static final int BYTES_COUNT_FOR_PACKETS_COUNT_IN_HEADER_FOR_DATA_SENDING = 2;
    private static final int BYTES_COUNT_FOR_COMMAND_CODE_IN_HEADER_FOR_DATA_SENDING = 1;
    private static final int BYTES_COUNT_FOR_COMMAND_DATA_LENGTH_IN_HEADER_FOR_DATA_SENDING = 2;

    /**
     * Header in front of command data: 2 + 2 + 1 + 2 = 7 bytes. Byte 0 is the command code, bytes
     * 1-2 the packet number, bytes 3-4 the packet count and bytes 5-6 the command data length.
     */
    private static final int BYTES_COUNT_FOR_HEADER_FOR_DATA_SENDING = BYTES_COUNT_FOR_PACKET_NUMBER_IN_HEADER_FOR_DATA_SENDING +
            BYTES_COUNT_FOR_PACKETS_COUNT_IN_HEADER_FOR_DATA_SENDING +
            BYTES_COUNT_FOR_COMMAND_CODE_IN_HEADER_FOR_DATA_SENDING +
            BYTES_COUNT_FOR_COMMAND_DATA_LENGTH_IN_HEADER_FOR_DATA_SENDING;

    private static final int BYTES_COUNT_FOR_DATA_SENDING_PACKET_NUMBER = 2;
    private static final int BYTES_COUNT_FOR_DATA_SENDING_PACKET_COUNT = 2;
    private static final int BYTES_COUNT_FOR_DATA_SENDING_COMMAND_DATA_LENGTH = 2;
    private static final int BYTES_COUNT_FOR_DATA_SENDING_CHANNELS_COUNT = 2;
    private static final int BYTES_COUNT_FOR_DATA_SENDING_CHANNEL_NUMBER = 2;
    private static final int BYTES_COUNT_FOR_DATA_SENDING_CHANNEL_STATE = 1;
    private static final int BYTES_COUNT_FOR_DATA_SENDING_CHANNEL_VALUE = 4;
    /**
     * Received channel entries take 2 + 1 + 4 = 7 bytes. Outgoing 0x83 entries leave out the state
     * byte and take 6 bytes.
     */
    private static final int BYTES_COUNT_FOR_DATA_SENDING_CHANNEL_ALL_INFO = BYTES_COUNT_FOR_DATA_SENDING_CHANNEL_NUMBER +
            BYTES_COUNT_FOR_DATA_SENDING_CHANNEL_STATE +
            BYTES_COUNT_FOR_DATA_SENDING_CHANNEL_VALUE;

    private static final int BYTES_COUNT_FOR_SESSION_KEY_LENGTH = 2;
    private static final int BYTES_COUNT_FOR_CERTIFICATE_LENGTH = 2;
    private static final int BYTES_COUNT_FOR_SIGNATURE_LENGTH = 2;
    /**
     * Size of the RSA block holding the device-settings key, read by
     * getEncryptedDataFromAnswerForDeviceSettings and getSecretKeyForDeviceSetting.
     */
    private static final int BYTES_COUNT_FOR_KEY_RSA = 64;

    /**
     * Number of packet-id bytes after the time field in a received command: 2 for type 0x04, 0
     * otherwise. handleDecryptedData sets it before the header parsers read it.
     */
    private int packetIdBytesCount;

    /**
     * Offset of the response MAC in direct-control payloads. The fixed offsets used later are 7
     * for the MAC, 13 for the request packet id, 15 for the status and 16 onward for the versions
     * or value lists.
     */
    private static final int BYTES_COUNT_FOR_DIRECT_CONTROL_HEADER = 7;
    private static final int BYTES_COUNT_FOR_DIRECT_CONTROL_PACKET_ID = 2;
    private static final int BYTES_COUNT_FOR_DIRECT_CONTROL_SSID_LENGTH = 1;
    private static final int BYTES_COUNT_FOR_DIRECT_CONTROL_PASSWORD_LENGTH = 1;
    private static final int BYTES_COUNT_FOR_DIRECT_CONTROL_HARDWARE_VERSION = 4;
    private static final int BYTES_COUNT_FOR_DIRECT_CONTROL_FIRMWARE_VERSION = 4;
    private static final int BYTES_COUNT_FOR_DIRECT_CONTROL_DESTINATION_RESPONSE_MAC = 6;
    private static final int BYTES_COUNT_FOR_DIRECT_CONTROL_CONTROLLER_STATUS = 1;
    private static final int BYTES_COUNT_FOR_DIRECT_CONTROL_CHANNELS_COUNT = 1;
    private static final int BYTES_COUNT_FOR_DIRECT_CONTROL_CHANNEL_NUMBER = 1;
    private static final int BYTES_COUNT_FOR_DIRECT_CONTROL_CHANNEL_VALUE = 2;
    private static final int BYTES_COUNT_FOR_DIRECT_CONTROL_PARAMS_COUNT = 1;
    private static final int BYTES_COUNT_FOR_DIRECT_CONTROL_PARAM_NUMBER = 1;
    private static final int BYTES_COUNT_FOR_DIRECT_CONTROL_PARAM_VALUE = 2;

    private static final int BYTES_COUNT_FOR_ENCRYPTED_DATA_LENGTH = 2;//short

    /**
     * getAndIncrement returns the old count, so only the call that moves it from 0 to 1 registers
     * with UDPReceiver; later calls only count.
     */
    private void addUDPListener() {
        if(udpListeners.getAndIncrement()==0) {
            startUDPDataListening();
        }
    }

    /**
     * Only the call that brings the count back to 0 unregisters. Each call must be paired with an
     * earlier addUDPListener.
     */
    private void removeUDPListener() {
        if(udpListeners.decrementAndGet()==0) {
            stopUDPDataListening();
        }
    }

    /**
     * Another client attempt is allowed only while not connected, fewer than three attempts have
     * been made, and ConnectionInformator still reports a local connection for the master UID.
     */
    private boolean needTryConnectAsClientOneMoreTime() {
        return !connectAsClientSuccessful && (connectAsClientAttempts < MAX_CONNECTIONS_ATTEMPTS) && ConnectionInformator.getInstance().isNeedConnectLocally(masterConnectingUID);
    }

    /**
     * Exits on the answer flag, on the timeout, or once ConnectionInformator stops asking for a
     * local connection. An interrupt is caught and the loop goes on polling.
     */
    private void waitingConnectionAsClientAnswer() {
        long endOfWaitingTime = System.currentTimeMillis()+ WAITING_ANSWER_TIMEOUT;
        while(!answerForConnectionAsClientCommandReceived && System.currentTimeMillis() < endOfWaitingTime && ConnectionInformator.getInstance().isNeedConnectLocally(masterConnectingUID)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void sleepConnectionAttemptTimeout() {
        //*Need to sleep some time before the next connection attempt
        try {
            Thread.sleep(CONNECTION_ATTEMPT_TIMEOUT);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same polling pattern with the 10-second limit: it ends when sessionKeyPacketCompleted is
     * set, the time is up, or the local connection is no longer wanted.
     */
    private void waitingSessionKeyPacketCompleted() {
        long endOfWaitingTime = System.currentTimeMillis()+ WAITING_SESSION_KEY_COMMAND_TIMEOUT;
        while(!sessionKeyPacketCompleted && System.currentTimeMillis() < endOfWaitingTime && ConnectionInformator.getInstance().isNeedConnectLocally(masterConnectingUID)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports success or failure only when a listener is set and the local connection is still
     * wanted for the master UID; otherwise the result is dropped.
     */
    private void sendConnectionAsClientResultToListener() {
        App.printDebugLogToConsole(TAG,"sendConnectionAsClientResultToListener() connectionAsClientListener = "+connectionAsClientListener+
                ", isNeedConnectLocally = "+(ConnectionInformator.getInstance().isNeedConnectLocally(masterConnectingUID))+
        ", masterConnectingUID = "+(masterConnectingUID==null?"null":Converter.bytesToHex(masterConnectingUID)));
        if (connectionAsClientListener != null && ConnectionInformator.getInstance().isNeedConnectLocally(masterConnectingUID)) {
            App.printDebugLogToConsole(TAG,"sendConnectionAsClientResultToListener() connectAsClientSuccessful = "+connectAsClientSuccessful);
            if (connectAsClientSuccessful) {
                connectionAsClientListener.onUDPConnectedAsClient(masterConnectingUID);
            } else {
                connectionAsClientListener.onUDPConnectionAsClientAttemptFailed(masterConnectingUID);
            }
        }
    }


    @Override
    public void connectAsMaster(final byte[] clientIP) {
        // A null or empty address is logged and nothing is started.
        if(clientIP==null || clientIP.length==0) {
            App.addLog(TAG_LOG + "connectAsMaster() clientIP = " + clientIP);
            return;
        }
        App.addLog(TAG_LOG + "connectAsMaster() clientIP = " + Converter.bytesToHex(clientIP));
        androidIsMaster = true;
        // The address is copied, so the retry thread and senderIsConnectingClient keep comparing
        // against the value given here.
        this.clientIP = Arrays.copyOf(clientIP, clientIP.length);
        // The first packet a master sends is a 0x02 packet carrying its certificate.
        waitingPacketType = 0x02;
        connectAsMasterSuccessful = false;
        connectAsMasterAttempts = 0;
        // The retry loop runs on a DaemonThread, so the caller returns at once and the result
        // arrives through connectionAsMasterListener.
        new DaemonThread(new Runnable() {
            @Override
            public void run() {
                // Registration comes before the first send, so a quick reply is not missed. It is
                // paired with removeUDPListener after the loop.
                addUDPListener();
                while(needTryConnectAsMasterOneMoreTime()) {
                    // The flag is reset before each send, so the wait below ends only on an answer
                    // to this attempt or on its timeout.
                    answerForConnectionAsMasterCommandReceived = false;
                    // With androidIsMaster true, makePacket builds the plain layout: 2-byte
                    // certificate length plus certificate, and a new packet id registered for the
                    // partner.
                    byte[] packet = makePacket(false,false);
                    sendData(clientIP, packet);
                    waitingConnectionAsMasterAnswer();
                    connectAsMasterAttempts++;
                    // The pause is skipped once the connection succeeds, the attempts run out or
                    // the connection is no longer wanted.
                    if(needTryConnectAsMasterOneMoreTime()) {
                        sleepConnectionAttemptTimeout();
                    }
                }
                // The result is reported before the listener is released;
                // handleClientConnectingData, which sets the success flag, runs on the receiving
                // path.
                sendConnectionAsMasterResultToListener();
                removeUDPListener();
            }
        }).start();
    }

    /**
     * Same rules as the client check, plus App.isUserSetConnectionToSystem, which must stay true
     * for another attempt to be made.
     */
    private boolean needTryConnectAsMasterOneMoreTime() {
        return !connectAsMasterSuccessful && (connectAsMasterAttempts < MAX_CONNECTIONS_ATTEMPTS) && ConnectionInformator.getInstance().isNeedConnectLocally(clientIP) && App.isUserSetConnectionToSystem();
    }

    /**
     * Ends on an answer, after 5 seconds, or once the connection to clientIP is no longer wanted;
     * interrupts are swallowed.
     */
    private void waitingConnectionAsMasterAnswer() {
        long endOfWaitingTime = System.currentTimeMillis()+ WAITING_ANSWER_TIMEOUT;
        while(!answerForConnectionAsMasterCommandReceived && System.currentTimeMillis() < endOfWaitingTime && ConnectionInformator.getInstance().isNeedConnectLocally(clientIP)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports the outcome for clientIP only while the listener is set and the connection is still
     * wanted.
     */
    private void sendConnectionAsMasterResultToListener() {
        if (connectionAsMasterListener != null && ConnectionInformator.getInstance().isNeedConnectLocally(clientIP)) {
            if (connectAsMasterSuccessful) {
                connectionAsMasterListener.onUDPConnectedAsMaster(clientIP);
            } else {
                connectionAsMasterListener.onUDPConnectionAsMasterAttemptFailed(clientIP);
            }
        }
    }

    /**
     * Errors are logged and not passed on, so callers cannot tell a failed send from a sent one.
     * The socket is checked once before synchronizing, because a null object cannot be locked, and
     * again inside the lock.
     */
    @Override
    public void sendData(byte[] ip, byte[] dataWithPacketIdAndCRC) {
        if(socket ==null) {
            App.addLog(TAG_LOG + "sendData()  1 socket == null, finish");
            return;
        }
        boolean sendSuccessful = false;
        synchronized (socket) {
            if(socket ==null) {
                App.addLog(TAG_LOG + "sendData()  2 socket == null, finish");
                return;
            }
            try {
                InetAddress IPAddress = InetAddress.getByAddress(ip);
                // Fixed 2048-byte buffer: a longer packet makes the arraycopy throw, and the
                // generic catch below logs it.
                byte[] packetData = new byte[2048];
                System.arraycopy(dataWithPacketIdAndCRC, 0, packetData, 0, dataWithPacketIdAndCRC.length);
                // The datagram length is the real packet length, not the buffer size, and every
                // packet goes to port 7780.
                DatagramPacket datagramPacket = new DatagramPacket(packetData, dataWithPacketIdAndCRC.length, IPAddress, 7780);
                //Sending the datagram packet via socket object
                socket.send(datagramPacket);
                App.addLog(TAG_LOG + "sendData() data has been sent");
                sendSuccessful = true;
            } catch (SocketException e) {
                App.addLog(TAG_LOG + "sendData() SocketException = " + e);
                e.printStackTrace();
            } catch (UnknownHostException e) {
                App.addLog(TAG_LOG + "sendData() UnknownHostException = " + e);
                e.printStackTrace();
            } catch (IOException e) {
                App.addLog(TAG_LOG + "sendData() IOException = " + e);
                e.printStackTrace();
            } catch (Exception e) {
                App.addLog(TAG_LOG + "sendData() Exception = " + e);
                e.printStackTrace();
            }
        }

        if(!sendSuccessful) {
            App.addLog(TAG_LOG + "sendData() sendSuccessful = false");
        }
    }

    private void startUDPDataListening() {
        UDPReceiver udpReceiver = UDPReceiver.getInstance();
        udpReceiver.addReceivingDataListener(this);
    }

    private void stopUDPDataListening() {
        UDPReceiver udpReceiver = UDPReceiver.getInstance();
        udpReceiver.removeReceivingDataListener(this);
    }

    /**
     * Plain layout used for join requests and for every master packet. Example: a 10-byte payload
     * gives a 37-byte array with the header in bytes 0-24, the payload in 25-34, and 35-36 left
     * zero for makePacket to fill with the CRC.
     */
    @Override
    protected synchronized byte[] makePacketWithoutPacketIdAndCRC() {
        App.addLog(TAG_LOG + "makePacketWithoutPacketIdAndCRC() data = " + Converter.bytesToHex(data));
        byte[] dataWithEmptyPacketIdAndCRC = new byte[data.length + BYTES_COUNT_FOR_HEADER + BYTES_COUNT_FOR_CRC];
        dataWithEmptyPacketIdAndCRC[0] = (byte) 0xfe;
        dataWithEmptyPacketIdAndCRC[1] = waitingPacketType;
        // Sender type is always 2 in outgoing headers. handleDecryptedData ignores incoming
        // packets with this sender type.
        dataWithEmptyPacketIdAndCRC[2] = 2;
        // Exactly 20 bytes are copied, so the UID from Security must be at least 20 bytes long.
        androidUID = getAndroidUID();
        System.arraycopy(androidUID, 0, dataWithEmptyPacketIdAndCRC, 3, 20);
        byte[] dataLengthBytes = Converter.intToByteArray_2(data.length, true);
        System.arraycopy(dataLengthBytes, 0, dataWithEmptyPacketIdAndCRC, 23, 2);
        System.arraycopy(data, 0, dataWithEmptyPacketIdAndCRC, BYTES_COUNT_FOR_HEADER, data.length);
        App.addLog(TAG_LOG + "makePacketWithoutPacketIdAndCRC() dataWithEmptyPacketIdAndCRC = " + Converter.bytesToHex(dataWithEmptyPacketIdAndCRC));
        return dataWithEmptyPacketIdAndCRC;
    }

    /**
     * Falls back to 20 zero bytes when Security has no UID, so the header still has a complete UID
     * field.
     */
    private byte[] getAndroidUID() {
        byte[] androidUID = Security.getUID();
        if(androidUID==null) {
            androidUID = new byte[20];
            Arrays.fill(androidUID, (byte) 0);
        }
        return androidUID;
    }

    /**
     * Non-master layout: the header, then a payload encrypted when makeDataForPacket decides so,
     * then two zero bytes that makePacket overwrites with the CRC.
     */
    protected synchronized byte[] makeDecryptedPacketWithoutCRC(boolean isDirectControl,boolean isEncryptedData) throws IOException {
        makePacketDataHeaderWithoutDataLength(isDirectControl);
        addPacketDataToMaidPacketData(isDirectControl,isEncryptedData);
        //*add 2 bytes for CRC
        byte[] packetData = new byte[maidPacketData.length+2];
        System.arraycopy(maidPacketData, 0, packetData, 0, maidPacketData.length);
        return packetData;
    }

    private void makePacketDataHeaderWithoutDataLength(boolean isDirectControl) {
        maidPacketData = new byte[dataLength+BYTES_COUNT_FOR_HEADER];
        maidPacketData[0] = (byte) 0xfe;
        maidPacketData[1] = waitingPacketType;
        maidPacketData[2] = 2;
        // Direct-control packets carry the device MAC in the UID slot instead of the Security UID.
        if(isDirectControl) {
            androidUID = getDeviceMac();
        } else {
            androidUID = getAndroidUID();
        }
        System.arraycopy(androidUID, 0, maidPacketData, 3, 20);
    }

    /**
     * Parses the hex MAC from OsHelper and copies at most 20 bytes into a zeroed 20-byte array.
     * For example, a 6-byte MAC fills bytes 0-5 and leaves 6-19 zero.
     */
    private byte[] getDeviceMac() {
        String hexMac = OsHelper.getDeviceMac(App.getContext());
        byte[] bytesMac0 = new byte[20];
        byte[] bytesMac = Converter.getByteArrayFromString(hexMac);
        System.arraycopy(bytesMac, 0, bytesMac0, 0, bytesMac.length<=20?bytesMac.length:20);
        return bytesMac0;
    }

    /**
     * The payload length is only known after encryption, so the header is copied into a new buffer
     * of 25 + final length. The length then goes into bytes 23-24 and the payload from byte 25.
     */
    private void addPacketDataToMaidPacketData(boolean isDirectControl,boolean isEncryptedData) throws IOException {
        byte[] dataForPacket = makeDataForPacket(isDirectControl,isEncryptedData);
        dataLength = dataForPacket.length;
        byte[] maidPacketDataCopy = Arrays.copyOf(maidPacketData, maidPacketData.length);
        maidPacketData = new byte[dataLength+BYTES_COUNT_FOR_HEADER];
        System.arraycopy(maidPacketDataCopy, 0, maidPacketData, 0, maidPacketDataCopy.length);
        byte[] dataLengthBytes = Converter.intToByteArray_2(dataLength, true);
        System.arraycopy(dataLengthBytes, 0, maidPacketData, 23, 2);
        System.arraycopy(dataForPacket, 0, maidPacketData, BYTES_COUNT_FOR_HEADER, dataLength);
    }

    /**
     * Types 0x02 and 0x05 are never encrypted here. Any other type is encrypted unless it is
     * direct control without the encryption flag. Non-direct packets use the session key stored
     * for masterConnectingUID; direct packets with the flag use directControlSecretKey.
     */
    private byte[] makeDataForPacket(boolean isDirectControl,boolean isEncryptedData) throws IOException {
        App.printDebugLogToConsole(TAG, "makeDataForPacket() isDirectControl = " + isDirectControl+", waitingPacketType = "+waitingPacketType);
        byte[] dataForPacket = data;
        if(!(waitingPacketType==0x02 || waitingPacketType==0x05) && (!isDirectControl || isEncryptedData)) {
            if(isDirectControl) {
                getSessionKeyOfDirectControl();
            } else {
                getSessionKeyFromSecurity(masterConnectingUID);
            }
            try {
                // getSessionKeyFromSecurity already throws when no key is found. This check covers
                // the direct-control path, where directControlSecretKey can be null.
                if(sessionKey==null) {
                    App.addLog(TAG_LOG + "makeDataForPacket() sessionKey==null");
                    throw new IOException("sessionKey==null");
                }
                App.printDebugLogToConsole(TAG, "makeDataForPacket() data = " + data + ", sessionKey = "+sessionKey);
                // Uses the shared DataFacade.security when present, otherwise a new Security built
                // with the stored activation state. The same pattern recurs wherever Security is
                // used below.
                boolean isActivated = (boolean) new SettingsManager(App.getContext()).getSettings(SettingsTabs.ActivationState);
                Security security = DataFacade.security!=null?DataFacade.security:new Security(App.getContext(), isActivated);
                dataForPacket = security.synch_encrypt(data, sessionKey);
                App.printDebugLogToConsole(TAG, "makeDataForPacket() encryptedData = " + Converter.bytesToHex(dataForPacket));
            } catch (Exception e) {
                App.addLog(TAG_LOG + "makeDataForPacket() IOException = " + e);
                throw new IOException(e);
            }
        }
        return dataForPacket;
    }

    /**
     * Copies the inherited direct-control key into sessionKey for both encryption and decryption.
     */
    private void getSessionKeyOfDirectControl() {
        sessionKey = directControlSecretKey;
    }

    /**
     * createData fills data for the current type. The packet then takes the plain layout (type
     * 0x01 or master) or the layout that can be encrypted, and its last two bytes are filled with
     * the CRC of everything before them. If building throws, packetData stays empty, the CRC step
     * fails and is logged, and an empty array is returned.
     */
    @Override
    public synchronized byte[] makePacket(boolean isDirectControl,boolean isEncryptedData) {
        App.addLog(TAG_LOG + " makePacket() isDirectControl = "+ isDirectControl +", PacketType = " + String.format("%02X ",waitingPacketType) + ", androidIsMaster = " + androidIsMaster);
        createData();
        byte[] packetData = new byte[0];
        // When this side is master, every packet type uses the plain layout and is never
        // encrypted.
        if(waitingPacketType==0x01 || androidIsMaster) {
            packetData = makePacketWithoutPacketIdAndCRC();
        } else {
            try {
                packetData = makeDecryptedPacketWithoutCRC(isDirectControl,isEncryptedData);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // getCRC16 skips the last two bytes, so the zero placeholder is not included in the
            // checksum it replaces.
            crc_16 = Converter.intToByteArray_2(getCRC16(packetData), true);
            System.arraycopy(crc_16, 0, packetData, packetData.length - 2, 2);
        } catch (Exception e) {
            App.addLog(TAG_LOG + "makePacket() Exception = " + e);
            e.printStackTrace();
        }
        App.printDebugLogToConsole(TAG,"makePacket() with crc result = "+Converter.bytesToHex(packetData));
        return packetData;
    }

    /**
     * Chooses the payload builder by waitingPacketType. Type 0x03 only logs and any unknown type
     * does nothing, so data keeps the previous payload. Type 0x02 also registers a new packet id
     * for the partner.
     */
    private void createData() {
        switch (waitingPacketType) {
            case 0x01: {
                createJoinRequestData();
                return;
            }
            case 0x02: {
                createSessionKeyData();
                initUdpPacketId();
                return;
            }
            case 0x03: {
                createActivationData();
                return;
            }
            case 0x04: {
                createDataSendingData();
                return;
            }
            case 0x05: {
                createDataDeviceSettings();
                return;
            }
            default: {
            }
        }
    }

    /**
     * A join request has an empty payload, giving a 27-byte packet: the header plus the CRC.
     */
    private void createJoinRequestData() {
        App.addLog(TAG_LOG + " createJoinRequestData()");
        data = new byte[0];
        dataLength = data.length;
    }

    private void createSessionKeyData() {
        App.addLog(TAG_LOG + " createSessionKeyData() androidIsMaster = " + androidIsMaster);
        if(androidIsMaster) {
            createSessionKeyDataAsMaster();
        } else {
            createSessionKeyDataAsClient();
        }
    }

    /**
     * Gets a new id from GateController and stores it as the next packet id for the partner:
     * clientConnectingUID when master, masterConnectingUID when client.
     */
    private void initUdpPacketId() {
        byte[] sessionPartnerUid;
        if(androidIsMaster) {
            sessionPartnerUid = clientConnectingUID;
        } else {
            sessionPartnerUid = masterConnectingUID;
        }
        int packetId = GateController.createNewPacketID();
        App.printDebugLogToConsole(TAG,"initUdpPacketId() packetId = "+packetId+", sessionPartnerUid = "+ Converter.bytesToHex(sessionPartnerUid));
        GateController.storeNextPacketIdForGate(sessionPartnerUid, packetId);
    }

    private void createActivationData() {
        App.addLog(TAG_LOG + " createActivationData()");
    }

    /**
     * Layout: 7-byte header, command data, 8-byte time, 2-byte packet id, 2-byte CRC. Example:
     * command 0x80 with 1 data byte gives 7 + 1 + 8 + 2 = 18 bytes before the CRC and 20 in total;
     * the CRC covers bytes 0-17.
     */
    private void createDataSendingData() {
        App.addLog(TAG_LOG + " createDataSendingData()");
        byte[] commandData = createCommandDataForDataSending();
        byte[] header = createHeaderForDataSending(commandData);
        byte[] time = createBytesTimes();
        byte[] udpPacketIdBytes = createBytesUdpPacketId();
        byte[] dataWithoutCrc = new byte[BYTES_COUNT_FOR_HEADER_FOR_DATA_SENDING+commandData.length+BYTES_COUNT_FOR_TIME+BYTES_COUNT_FOR_UDP_PACKET_ID];
        System.arraycopy(header, 0, dataWithoutCrc, 0, BYTES_COUNT_FOR_HEADER_FOR_DATA_SENDING);
        System.arraycopy(commandData, 0, dataWithoutCrc, BYTES_COUNT_FOR_HEADER_FOR_DATA_SENDING, commandData.length);
        System.arraycopy(time, 0, dataWithoutCrc, BYTES_COUNT_FOR_HEADER_FOR_DATA_SENDING+commandData.length, BYTES_COUNT_FOR_TIME);
        System.arraycopy(udpPacketIdBytes, 0, dataWithoutCrc, BYTES_COUNT_FOR_HEADER_FOR_DATA_SENDING+commandData.length+BYTES_COUNT_FOR_TIME, BYTES_COUNT_FOR_UDP_PACKET_ID);
        data = new byte[dataWithoutCrc.length+BYTES_COUNT_FOR_CRC];
        System.arraycopy(dataWithoutCrc,0,data,0,dataWithoutCrc.length);
        // The whole buffer, with its zero CRC slot, is passed in; getCRC16 excludes the last two
        // bytes, so the checksum covers only what comes before them.
        byte[] crc = createCrc(data);
        System.arraycopy(crc,0,data,dataWithoutCrc.length,BYTES_COUNT_FOR_CRC);
        App.printDebugLogToConsole(TAG,"createDataSendingData() dataWithCrc = "+Converter.bytesToHex(data));
    }

    /**
     * A device-settings payload is the current decryptedData sent as is, followed by the part
     * encrypted with keyForDeviceSettings. Either part may be empty, and with both empty the
     * payload is empty.
     */
    private void createDataDeviceSettings() {
        App.addLog(TAG_LOG + " createDataDeviceSettings()");
        byte[] dataForDeviceSettingsDecryptPart = createDataForDeviceSettingsDecryptPart();
        App.printDebugLogToConsole(TAG,"createDataDeviceSettings() decryptPart = "+Converter.bytesToHex(dataForDeviceSettingsDecryptPart));
        byte[] dataForDeviceSettingsEncryptPart = createCommandDataForDeviceSettingsEncryptPart();
        App.printDebugLogToConsole(TAG,"createDataDeviceSettings() encryptPart = "+Converter.bytesToHex(dataForDeviceSettingsEncryptPart));
        data = new byte[dataForDeviceSettingsDecryptPart.length+dataForDeviceSettingsEncryptPart.length];
        if(dataForDeviceSettingsDecryptPart.length>0) {
            System.arraycopy(dataForDeviceSettingsDecryptPart, 0, data, 0, dataForDeviceSettingsDecryptPart.length);
        }
        if(dataForDeviceSettingsEncryptPart.length>0) {
            System.arraycopy(dataForDeviceSettingsEncryptPart, 0, data, dataForDeviceSettingsDecryptPart.length, dataForDeviceSettingsEncryptPart.length);
        }
        App.printDebugLogToConsole(TAG,"createDataDeviceSettings() res = "+Converter.bytesToHex(data));
    }

    /**
     * Returns the field itself, not a copy. handleCommandOfDeviceSettings and setDecryptedData set
     * the plain part of the next 0x05 packet through this field.
     */
    private byte[] createDataForDeviceSettingsDecryptPart() {
        byte[] dataForDeviceSettingsDecryptPart;
        if(decryptedData==null) {
            dataForDeviceSettingsDecryptPart = new byte[0];
        } else {
            dataForDeviceSettingsDecryptPart = decryptedData;
        }
        return dataForDeviceSettingsDecryptPart;
    }

    /**
     * If computing the CRC throws, two zero bytes are returned instead.
     */
    private byte[] createCrc(byte[] headerAndCommandDataWithoutPacketId) {
        byte[] crc = new byte[2];//*if some exception next code will not work correctly
        try {
            crc = Converter.intToByteArray_2(getCRC16(headerAndCommandDataWithoutPacketId), true);
        } catch (Exception e) {
            App.addLog(TAG_LOG + "createCrc() Exception = " + e);
            e.printStackTrace();
        }
        return crc;
    }

    /**
     * 8 bytes of the current time in milliseconds, in the byte order that Converter's flag
     * selects.
     */
    private byte[] createBytesTimes() {
        return Converter.longToByteArray_8(System.currentTimeMillis(),true);
    }

    private byte[] createBytesUdpPacketId() {
        return Converter.intToByteArray_2(udpPacketID,true);
    }

    /**
     * Writes the command code at byte 0, the packet number at 1-2, the packet count at 3-4 and the
     * command data length at 5-6. For example, 3 bytes of command data put 3 into bytes 5-6.
     */
    private byte[] createHeaderForDataSending(byte[] commandData) {
        byte[] headerData = new byte[BYTES_COUNT_FOR_HEADER_FOR_DATA_SENDING];
        int commandDataLength = commandData.length;
        headerData[0] = commandCode;
        byte[] packetNumberBytes = Converter.intToByteArray_2(packetNumber,true);
        System.arraycopy(packetNumberBytes, 0, headerData, BYTES_COUNT_FOR_COMMAND_CODE_IN_HEADER_FOR_DATA_SENDING, BYTES_COUNT_FOR_DATA_SENDING_PACKET_NUMBER);
        byte[] packetsCountBytes = Converter.intToByteArray_2(packetsCount,true);
        System.arraycopy(packetsCountBytes, 0, headerData, BYTES_COUNT_FOR_COMMAND_CODE_IN_HEADER_FOR_DATA_SENDING+BYTES_COUNT_FOR_PACKET_NUMBER_IN_HEADER_FOR_DATA_SENDING, BYTES_COUNT_FOR_DATA_SENDING_PACKET_COUNT);
        byte[] commandDataLengthBytes = Converter.intToByteArray_2(commandDataLength,true);
        System.arraycopy(commandDataLengthBytes, 0, headerData, BYTES_COUNT_FOR_COMMAND_CODE_IN_HEADER_FOR_DATA_SENDING+BYTES_COUNT_FOR_PACKET_NUMBER_IN_HEADER_FOR_DATA_SENDING+BYTES_COUNT_FOR_PACKETS_COUNT_IN_HEADER_FOR_DATA_SENDING, BYTES_COUNT_FOR_DATA_SENDING_COMMAND_DATA_LENGTH);
        return headerData;
    }

    /**
     * Builds command data from parameters according to commandCode. The required parameter types
     * and positions are fixed per case, and each case marks a single packet (number 0, count 1).
     * Any other code returns null.
     */
    private byte[] createCommandDataForDataSending() {
        byte[] commandData = null;
        switch (commandCode) {
            // One byte taken from parameters[0] as a Byte. It stays 0 when parameters is null.
            case (byte) 0x80: { // gate service
                packetNumber = 0;
                packetsCount = 1;
                dataLength = 1;
                commandData = new byte[dataLength];
                if (parameters != null) {
                    App.printDebugLogToConsole(TAG, "makePacket() GATE_SERVICE set data[0] = " + (Byte) parameters[0]);
                    commandData[0] = (Byte) parameters[0];
                }
                break;
            }
            // Three bytes: an Integer from parameters[0] in two bytes, then a Byte from
            // parameters[1]. Unlike 0x80, parameters must be set here.
            case (byte) 0x81: { // set gate state
                packetNumber = 0;
                packetsCount = 1;
                dataLength = 3;
                App.printDebugLogToConsole(TAG + hashCode(), "createCommandDataForDataSending() COMMAND_CODE_GATE_SET_GATE_STATE dataLength = 3");
                commandData = new byte[dataLength];
                Integer systemVersion = (Integer) parameters[0];
                App.printDebugLogToConsole(TAG + hashCode(), "createCommandDataForDataSending() COMMAND_CODE_GATE_SET_GATE_STATE systemVersion = " + systemVersion);
                System.arraycopy(Converter.intToByteArray_2(systemVersion, true), 0, commandData, 0, 2);
                commandData[2] = (Byte) parameters[1];
                App.printDebugLogToConsole(TAG + hashCode(), "createCommandDataForDataSending() COMMAND_CODE_GATE_SET_GATE_STATE commandData = " + Converter.bytesToHex(commandData));
                break;
            }
            case (byte) 0x82: { // get channels values
                packetNumber = 0;
                packetsCount = 1;
                dataLength = 1;
                commandData = new byte[dataLength];
                if (parameters != null) {
                    App.printDebugLogToConsole(TAG, "makePacket() COMMAND_CODE_GATE_GET_CHANNELS_VALUES set data[0] = " + ((Byte) parameters[0]).toString());
                    commandData[0] = (Byte) parameters[0];
                }
                break;
            }
            // A 2-byte channel count, then 6 bytes per channel (2-byte ID, 4-byte value). Example:
            // two channels give 2 + 6*2 = 14 bytes; the second ID is at bytes 8-9 and its value at
            // 10-13.
            case (byte) 0x83: { // set channel values
                packetNumber = 0;
                packetsCount = 1;
                ArrayList<Channel> channels = (ArrayList<Channel>) parameters[0];
                int channelsCount = channels.size();
                dataLength = BYTES_COUNT_FOR_DATA_SENDING_CHANNELS_COUNT + (BYTES_COUNT_FOR_DATA_SENDING_CHANNEL_NUMBER+BYTES_COUNT_FOR_DATA_SENDING_CHANNEL_VALUE)*channelsCount;
                commandData = new byte[dataLength];
                byte[] channelsCountBytes = Converter.intToByteArray_2(channelsCount, true);
                System.arraycopy(channelsCountBytes, 0, commandData, 0, BYTES_COUNT_FOR_DATA_SENDING_CHANNELS_COUNT);
                for (int i = 0; i < channelsCount; i++) {
                    int channelID = channels.get(i).getID();
                    int channelOperationValue;
                    // A Boolean value is sent as 1 or 0. Any other value falls through the
                    // ClassCastException and is cast to an int.
                    try {
                        boolean channelState = (boolean) channels.get(i).getValue();
                        channelOperationValue = channelState ? 1 : 0;
                    } catch (ClassCastException ex) {
                        channelOperationValue = (int) channels.get(i).getValue();
                    }
                    byte[] channelIdBytes = Converter.intToByteArray_2(channelID, true);
                    int startWriteIndex = BYTES_COUNT_FOR_DATA_SENDING_CHANNELS_COUNT + i * (BYTES_COUNT_FOR_DATA_SENDING_CHANNEL_NUMBER+BYTES_COUNT_FOR_DATA_SENDING_CHANNEL_VALUE);
                    System.arraycopy(channelIdBytes, 0, commandData, startWriteIndex, BYTES_COUNT_FOR_DATA_SENDING_CHANNEL_NUMBER);
                    int startValueIndex = startWriteIndex+BYTES_COUNT_FOR_DATA_SENDING_CHANNEL_NUMBER;
                    byte[] channelValueBytes = Converter.intToByteArray_4(channelOperationValue,true);
                    System.arraycopy(channelValueBytes, 0, commandData, startValueIndex, BYTES_COUNT_FOR_DATA_SENDING_CHANNEL_VALUE);
                }
                App.printDebugLogToConsole(TAG,"makePacket() COMMAND_CODE_GATE_GET_CHANNELS_VALUES commandData = " + Converter.bytesToHex(commandData));
                break;
            }
            // The command is sent with an empty command-data field.
            case (byte) 0x85: {
                packetNumber = 0;
                packetsCount = 1;
                dataLength = 0;//We do not send any data for this command
                commandData = new byte[dataLength];
                break;
            }
            // Only the 6-byte destination MAC taken from parameters[0].
            case (byte) 0xE0:
            case (byte) 0xE2:
            case (byte) 0xE4: {
                packetNumber = 0;
                packetsCount = 1;
                dataLength = BYTES_COUNT_FOR_DIRECT_CONTROL_DESTINATION_RESPONSE_MAC;
                commandData = new byte[dataLength];
                System.arraycopy((byte[])parameters[0],0,commandData,0,BYTES_COUNT_FOR_DIRECT_CONTROL_DESTINATION_RESPONSE_MAC);
                break;
            }
            // With an empty key, only the MAC is sent. Otherwise the buffer is MAC length + 255
            // bytes, and the key is written at MAC length + 20. Example: a 6-byte MAC and a
            // 32-byte key give 261 bytes with the key at 26-57; the key can be at most 235 bytes
            // long.
            case (byte) 0xE1: { // set secret key
                packetNumber = 0;
                packetsCount = 1;
                byte[] sourceMac = (byte[])parameters[0];
                dataLength = sourceMac.length;
                byte[] keyData = (byte[])parameters[1];
                App.printDebugLogToConsole(TAG,"createCommandDataForDataSending() COMMAND_DIRECT_CONTROL_SET_SECRET_KEY keyData = "+ Converter.bytesToHex(keyData));
                if(keyData.length==0) {
                    commandData = new byte[dataLength];
                    System.arraycopy(sourceMac,0,commandData,0,sourceMac.length);
                } else {
                    dataLength = sourceMac.length + 255;
                    commandData = new byte[dataLength];
                    //*the whole buffer is filled with random bytes, then mac and key are written over it
                    new Random().nextBytes(commandData);
                    System.arraycopy(sourceMac,0,commandData,0,sourceMac.length);
                    System.arraycopy(keyData,0,commandData,sourceMac.length+20,keyData.length);
                }
                break;
            }
            // The MAC, a 1-byte count from parameters[1], then 3 bytes per entry (1-byte number,
            // 2-byte value) from the map in parameters[2]. Example: count 2 gives 6 + 1 + 6 = 13
            // bytes. The count must match the map size, because the buffer is sized from the count
            // while the loop walks the map.
            case (byte) 0xE3:
            case (byte) 0xE5: {
                packetNumber = 0;
                packetsCount = 1;
                if (commandCode == (byte) 0xE5) {
                    dataLength = 9;
                }
                byte valuesCount = (Byte) parameters[1];
                dataLength = BYTES_COUNT_FOR_DIRECT_CONTROL_DESTINATION_RESPONSE_MAC + BYTES_COUNT_FOR_DIRECT_CONTROL_CHANNELS_COUNT + (BYTES_COUNT_FOR_DIRECT_CONTROL_CHANNEL_NUMBER+BYTES_COUNT_FOR_DIRECT_CONTROL_CHANNEL_VALUE)*valuesCount;
                commandData = new byte[dataLength];
                System.arraycopy((byte[])parameters[0],0,commandData,0,BYTES_COUNT_FOR_DIRECT_CONTROL_DESTINATION_RESPONSE_MAC);
                System.arraycopy(new byte[]{valuesCount}, 0, commandData, BYTES_COUNT_FOR_DIRECT_CONTROL_DESTINATION_RESPONSE_MAC, BYTES_COUNT_FOR_DIRECT_CONTROL_CHANNELS_COUNT);
                Map<Byte,Integer> number_valueMap = (Map<Byte,Integer>) parameters[2];
                Set<Byte> numbers = number_valueMap.keySet();
                int i = BYTES_COUNT_FOR_DIRECT_CONTROL_DESTINATION_RESPONSE_MAC + BYTES_COUNT_FOR_DIRECT_CONTROL_CHANNELS_COUNT;
                byte[] numberBytes = new byte[1];
                // Entries are written in the map's key iteration order, so a LinkedHashMap keeps
                // the caller's order on the wire.
                for(Byte number : numbers) {
                    int value = number_valueMap.get(number);
                    numberBytes[0] = number;
                    System.arraycopy(numberBytes, 0, commandData, i, BYTES_COUNT_FOR_DIRECT_CONTROL_CHANNEL_NUMBER);
                    i+=BYTES_COUNT_FOR_DIRECT_CONTROL_CHANNEL_NUMBER;
                    System.arraycopy(Converter.intToByteArray_2(value,true), 0, commandData, i, BYTES_COUNT_FOR_DIRECT_CONTROL_CHANNEL_VALUE);
                    i+=BYTES_COUNT_FOR_DIRECT_CONTROL_CHANNEL_VALUE;
                }
                break;
            }
            // The MAC followed by a 2-byte packet id from the Integer in parameters[1]: 8 bytes.
            case (byte) 0xE6: {
                packetNumber = 0;
                packetsCount = 1;
                dataLength = BYTES_COUNT_FOR_DIRECT_CONTROL_DESTINATION_RESPONSE_MAC + BYTES_COUNT_FOR_DIRECT_CONTROL_PACKET_ID;
                commandData = new byte[dataLength];
                System.arraycopy((byte[])parameters[0],0,commandData,0,BYTES_COUNT_FOR_DIRECT_CONTROL_DESTINATION_RESPONSE_MAC);
                System.arraycopy(Converter.intToByteArray_2((Integer) parameters[1],true),0,commandData,BYTES_COUNT_FOR_DIRECT_CONTROL_DESTINATION_RESPONSE_MAC,2);
                break;
            }
            case (byte) 0xE7: {
                //*mac, then two fields each prefixed by one length byte
                packetNumber = 0;
                packetsCount = 1;
                Byte firstFieldLength = (Byte) parameters[1];
                Byte secondFieldLength = (Byte) parameters[3];
                // Example: field lengths 4 and 8 give 4 + 6 + 1 + 1 + 8 = 20 bytes. The MAC is at
                // 0-5, the first length at 6, the first field at 7-10, the second length at 11 and
                // the second field at 12-19.
                dataLength = firstFieldLength + BYTES_COUNT_FOR_DIRECT_CONTROL_DESTINATION_RESPONSE_MAC + 1 + 1 + secondFieldLength;
                commandData = new byte[dataLength];
                System.arraycopy((byte[])parameters[0],0,commandData,0,BYTES_COUNT_FOR_DIRECT_CONTROL_DESTINATION_RESPONSE_MAC);
                commandData[BYTES_COUNT_FOR_DIRECT_CONTROL_DESTINATION_RESPONSE_MAC] = firstFieldLength;
                int currentIndex = BYTES_COUNT_FOR_DIRECT_CONTROL_DESTINATION_RESPONSE_MAC + 1;
                System.arraycopy((byte[])parameters[2],0,commandData,currentIndex,firstFieldLength);
                currentIndex+=firstFieldLength;
                commandData[currentIndex] = secondFieldLength;
                System.arraycopy((byte[])parameters[4],0,commandData,currentIndex+1,secondFieldLength);
                break;
            }
            default: {
                break;
            }
        }
        App.printDebugLogToConsole(TAG,"createCommandDataForDataSending() commandData = " + Converter.bytesToHex(commandData));
        return commandData;
    }

    /**
     * Returns an empty array when no key is set or no command data comes out. Otherwise it builds
     * the same header, command, time, packet id and CRC layout as data sending and encrypts it
     * with keyForDeviceSettings. An encryption failure also yields an empty array.
     */
    private byte[] createCommandDataForDeviceSettingsEncryptPart() {
        App.printDebugLogToConsole(TAG,"createCommandDataForDeviceSettingsEncryptPart() start");
        if(keyForDeviceSettings==null) {
            App.printDebugLogToConsole(TAG,"createCommandDataForDeviceSettingsEncryptPart() keyForDeviceSettings = NULL, return new byte[0]");
            return new byte[0];
        }
        byte[] commandData = createCommandDataForDeviceSettings();
        if(commandData.length<1 || keyForDeviceSettings==null) {
            App.printDebugLogToConsole(TAG,"createCommandDataForDeviceSettingsEncryptPart() commandData.length==0, return new byte[0]");
            return new byte[0];
        }

        byte[] header = createHeaderForDataSending(commandData);
        byte[] time = createBytesTimes();
        byte[] udpPacketIdBytes = createBytesUdpPacketId();
        byte[] dataWithoutCrc = new byte[BYTES_COUNT_FOR_HEADER_FOR_DATA_SENDING+commandData.length+BYTES_COUNT_FOR_TIME+BYTES_COUNT_FOR_UDP_PACKET_ID];
        System.arraycopy(header, 0, dataWithoutCrc, 0, BYTES_COUNT_FOR_HEADER_FOR_DATA_SENDING);
        System.arraycopy(commandData, 0, dataWithoutCrc, BYTES_COUNT_FOR_HEADER_FOR_DATA_SENDING, commandData.length);
        System.arraycopy(time, 0, dataWithoutCrc, BYTES_COUNT_FOR_HEADER_FOR_DATA_SENDING+commandData.length, BYTES_COUNT_FOR_TIME);
        System.arraycopy(udpPacketIdBytes, 0, dataWithoutCrc, BYTES_COUNT_FOR_HEADER_FOR_DATA_SENDING+commandData.length+BYTES_COUNT_FOR_TIME, BYTES_COUNT_FOR_UDP_PACKET_ID);
        byte[] dataWithCrc = new byte[dataWithoutCrc.length+BYTES_COUNT_FOR_CRC];
        System.arraycopy(dataWithoutCrc,0,dataWithCrc,0,dataWithoutCrc.length);
        byte[] crc = createCrc(dataWithCrc);
        System.arraycopy(crc,0,dataWithCrc,dataWithoutCrc.length,BYTES_COUNT_FOR_CRC);
        App.printDebugLogToConsole(TAG,"createCommandDataForDeviceSettingsEncryptPart() res = "+Converter.bytesToHex(dataWithCrc));

        boolean isActivated = (boolean) new SettingsManager(App.getContext()).getSettings(SettingsTabs.ActivationState);
        Security security = DataFacade.security!=null?DataFacade.security:new Security(App.getContext(), isActivated);
        byte[] encrypted = new byte[0];
        try {
            encrypted = security.synch_encrypt(dataWithCrc, keyForDeviceSettings);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        App.printDebugLogToConsole(TAG,"createCommandDataForDeviceSettingsEncryptPart() encrypted = "+ Converter.bytesToHex(encrypted));
        return encrypted;
    }

    /**
     * 0xF0 and 0xF1 have builders; any other command code gives empty command data, and so no
     * encrypted part.
     */
    private byte[] createCommandDataForDeviceSettings() {
        byte[] commandData = new byte[0];
        App.printDebugLogToConsole(TAG,"createCommandDataForDeviceSettings() commandCode = "+String.format("%02X ",commandCode));
        switch (commandCode) {
            case (byte) 0xF0: { // set home network data
                commandData = createCommandDataForDeviceSettingsSetHomeNetworkData();
                break;
            }
            case (byte) 0xF1: { // send activation code
                commandData = createCommandDataForDeviceSettingsSendActivationCode();
                break;
            }
            default: {break;}
        }
        App.printDebugLogToConsole(TAG,"createCommandDataForDeviceSettings() commandData = "+Converter.bytesToHex(commandData));
        return commandData;
    }

    /**
     * Layout: SSID length, SSID bytes, password length, password bytes, 4-byte IP, 4-byte netmask,
     * with lengths counted in UTF-8 bytes. Example: a 3-byte SSID and an 8-byte password give 1 +
     * 3 + 1 + 8 + 4 + 4 = 21 bytes.
     */
    private byte[] createCommandDataForDeviceSettingsSetHomeNetworkData() {
        byte[] commandData;
        packetNumber = 0;
        packetsCount = 1;
        try {
            String ssid = (String) parameters[0];
            String ssidPass = (String) parameters[1];
            byte[] ip = (byte[]) parameters[2];
            byte[] netMask = (byte[]) parameters[3];
            byte ssidLength = (byte) ssid.getBytes("UTF-8").length;
            byte ssidPassLength = (byte) ssidPass.getBytes("UTF-8").length;
            dataLength = BYTES_COUNT_FOR_SSID_LENGTH+ssidLength+BYTES_COUNT_FOR_PASSWORD_LENGTH+ssidPassLength+BYTES_COUNT_FOR_IP+BYTES_COUNT_FOR_NET_MASK;
            commandData = new byte[dataLength];
            commandData[0]=ssidLength;
            byte[] ssidBytes = ssid.getBytes("UTF-8");
            System.arraycopy(ssidBytes,0,commandData,1,ssidLength);
            int currentIndex = 1+ssidLength;
            commandData[currentIndex]=ssidPassLength;
            currentIndex+=1;
            byte[] ssidPassBytes = ssidPass.getBytes("UTF-8");
            System.arraycopy(ssidPassBytes,0,commandData,currentIndex,ssidPassLength);
            currentIndex+=ssidPassLength;
            System.arraycopy(ip,0,commandData,currentIndex,BYTES_COUNT_FOR_IP);
            currentIndex+=BYTES_COUNT_FOR_IP;
            System.arraycopy(netMask,0,commandData,currentIndex,BYTES_COUNT_FOR_NET_MASK);
            return commandData;
        } catch (Exception e) {
            e.printStackTrace();
            dataLength=0;
            App.addLog(TAG_LOG + "createCommandDataForDeviceSettingsSetHomeNetworkData() " + " Exception = " + e);
            commandData = new byte[0];
            return commandData;
        }
    }

    /**
     * A 1-byte length followed by the code bytes from parameters[0]; for example, a 6-byte code
     * gives 7 bytes. On any error it returns empty data.
     */
    private byte[] createCommandDataForDeviceSettingsSendActivationCode() {
        byte[] commandData;
        packetNumber = 0;
        packetsCount = 1;
        try {
            byte[] activationCodeBytes = (byte[]) parameters[0];
            byte activationCodeLength = (byte) activationCodeBytes.length;
            App.printDebugLogToConsole(TAG,"createCommandDataForDeviceSettingsSendActivationCode() activationCode = "+Converter.bytesToHex(activationCodeBytes));
            dataLength = BYTES_COUNT_FOR_ACTIVATION_CODE+activationCodeLength;
            commandData = new byte[dataLength];
            commandData[0]=activationCodeLength;
            System.arraycopy(activationCodeBytes,0,commandData,1,activationCodeLength);
            return commandData;
        } catch (Exception e) {
            e.printStackTrace();
            dataLength=0;
            App.addLog(TAG_LOG + "createCommandDataForDeviceSettingsSendActivationCode() " + " Exception = " + e);
            commandData = new byte[0];
            return commandData;
        }
    }

    /**
     * The master's session payload is a 2-byte certificate length followed by the certificate. A
     * certificate that fails to encode becomes a length of 0 with no bytes.
     */
    private void createSessionKeyDataAsMaster() {
        App.addLog(TAG_LOG + " createSessionKeyDataAsMaster()");
        byte[] androidWorkCertificate = getAndroidWorkCertificate();
        int certificateLength = androidWorkCertificate.length;
        byte[] certificateLengthBytes = Converter.intToByteArray_2(certificateLength, true);
        dataLength = BYTES_COUNT_FOR_CERTIFICATE_LENGTH + certificateLength;
        data = new byte[dataLength];
        System.arraycopy(certificateLengthBytes, 0, data, 0, BYTES_COUNT_FOR_CERTIFICATE_LENGTH);
        System.arraycopy(androidWorkCertificate, 0, data, BYTES_COUNT_FOR_CERTIFICATE_LENGTH, certificateLength);
    }

    /**
     * Returns the mobile certificate from Security, or an empty array when encoding it fails.
     */
    private byte[] getAndroidWorkCertificate() {
        byte[] androidWorkCertificateBytes;
        try {
            boolean isActivated = (boolean) new SettingsManager(App.getContext()).getSettings(SettingsTabs.ActivationState);
            Security security = DataFacade.security!=null?DataFacade.security:new Security(App.getContext(), isActivated);
            androidWorkCertificateBytes = Security.getMobileCertificateBytes(false);
        } catch (CertificateEncodingException e) {
            androidWorkCertificateBytes = new byte[0];
            App.addLog(TAG_LOG + "getAndroidWorkCertificate() CertificateEncodingException() = " + e);
            e.printStackTrace();
        }

        return androidWorkCertificateBytes;
    }

    /**
     * Layout: 2-byte key-data length, encrypted key data, 2-byte certificate length, certificate,
     * 2-byte signature length, signature. Example: 64 + 500 + 64 bytes of content give 2 + 64 + 2
     * + 500 + 2 + 64 = 634 bytes. The signature is computed over the encrypted key data.
     */
    private void createSessionKeyDataAsClient() {
        int sessionKeyDataLength = encryptedSessionKeyData.length;
        byte[] sessionKeyDataLengthBytes = Converter.intToByteArray_2(sessionKeyDataLength, true);
        byte[] androidWorkCertificate = getAndroidWorkCertificate();
        int certificateLength = androidWorkCertificate.length;
        byte[] certificateLengthBytes = Converter.intToByteArray_2(certificateLength, true);
        byte[] signatureBytes = createSignatureForConnectionAsClient(this.encryptedSessionKeyData);
        App.printDebugLogToConsole(TAG,"createSessionKeyDataAsClient() encryptedSessionKeyData.length = "+this.encryptedSessionKeyData.length);
        int signatureLength = signatureBytes.length;
        byte[] signatureLengthBytes = Converter.intToByteArray_2(signatureLength, true);
        App.printDebugLogToConsole(TAG,"createSessionKeyDataAsClient() signatureBytes = "+ Converter.bytesToHex(signatureBytes));
        dataLength = sessionKeyDataLength + BYTES_COUNT_FOR_SESSION_KEY_LENGTH+BYTES_COUNT_FOR_CERTIFICATE_LENGTH +certificateLength+BYTES_COUNT_FOR_SIGNATURE_LENGTH+signatureLength;
        data = new byte[dataLength];
        System.arraycopy(sessionKeyDataLengthBytes, 0, data, 0, BYTES_COUNT_FOR_SESSION_KEY_LENGTH);
        System.arraycopy(encryptedSessionKeyData, 0, data, BYTES_COUNT_FOR_SESSION_KEY_LENGTH, sessionKeyDataLength);
        System.arraycopy(certificateLengthBytes, 0, data, BYTES_COUNT_FOR_SESSION_KEY_LENGTH+sessionKeyDataLength, BYTES_COUNT_FOR_CERTIFICATE_LENGTH);
        System.arraycopy(androidWorkCertificate,0,data,BYTES_COUNT_FOR_SESSION_KEY_LENGTH+sessionKeyDataLength+BYTES_COUNT_FOR_CERTIFICATE_LENGTH,certificateLength);
        System.arraycopy(signatureLengthBytes,0,data,BYTES_COUNT_FOR_SESSION_KEY_LENGTH+sessionKeyDataLength+BYTES_COUNT_FOR_CERTIFICATE_LENGTH+certificateLength,BYTES_COUNT_FOR_SIGNATURE_LENGTH);
        System.arraycopy(signatureBytes,0,data,BYTES_COUNT_FOR_SESSION_KEY_LENGTH+sessionKeyDataLength+BYTES_COUNT_FOR_CERTIFICATE_LENGTH+certificateLength+BYTES_COUNT_FOR_SIGNATURE_LENGTH, signatureLength);
    }

    /**
     * Signs the given bytes with the mobile key through Security. Any failure returns an empty
     * signature, which is then sent with length 0.
     */
    private byte[] createSignatureForConnectionAsClient(byte[] encryptedSessionKeyData) {
        App.addLog(TAG_LOG + "createSignatureForConnectionAsClient()");
        byte[] signatureBytes = new byte[0];
        try {
            boolean isActivated = (boolean) new SettingsManager(App.getContext()).getSettings(SettingsTabs.ActivationState);
            Security security = DataFacade.security!=null?DataFacade.security:new Security(App.getContext(), isActivated);
            signatureBytes = security.getSignatureBytes(false, encryptedSessionKeyData);
        } catch (NoSuchAlgorithmException e) {
            App.addLog(TAG_LOG + "createSignatureForConnectionAsClient() NoSuchAlgorithmException = " + e);
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            App.addLog(TAG_LOG + "createSignatureForConnectionAsClient() InvalidKeyException = " + e);
            e.printStackTrace();
        } catch (SignatureException e) {
            App.addLog(TAG_LOG + "createSignatureForConnectionAsClient() SignatureException = " + e);
            e.printStackTrace();
        }
        return signatureBytes;
    }

    /**
     * Leaves out the last two bytes, which are the CRC slot. For a 20-byte array it covers bytes
     * 0-17.
     */
    @Override
    public int getCRC16(byte[] bytes) {
        CRC16 crc16 = new CRC16();
        crc16.update(bytes, 0, bytes.length - 2);
        return crc16.getValue();
    }

    @Override
    public byte getPacketType() {
        return waitingPacketType;
    }

    @Override
    public void setPacketType(byte packetType) {
        this.waitingPacketType = packetType;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public DatagramSocket getSocket() {
        return socket;
    }

    @Override
    public void setSocket(DatagramSocket socket) {
        this.socket = socket;
    }

    /**
     * Checks the header, length and CRC, then gets plain payload bytes: types other than 0x02 are
     * decrypted with the session key stored for masterConnectingUID, while 0x02 payloads are kept
     * or decrypted by the branch chosen below. Finally the payload is dispatched by
     * handleDecryptedData.
     */
    @Override
    public synchronized void readPacket(byte[] packetData) throws IOException, RepeatSignal {
        parsingHeaderFromPacketData(packetData);
        readDataFromPacketData(packetData);
        verifyCRC(packetData);
        decryptedData = null;
        App.addLog(TAG_LOG + "readPacket() receivedPacketType = " + receivedPacketType);
        // synchDecryptData looks up the key again itself. The call before it makes a missing key
        // throw before any decryption starts.
        if (receivedPacketType != 0x02) {
            encryptedDataBytes = packetDataBytes;
            getSessionKeyFromSecurity(masterConnectingUID);
            synchDecryptData(false);
        } else if(sessionKeyPacketFromMaster()){
            App.addLog(TAG_LOG + "readPacket() sessionKeyPacketFromMaster ");
            decryptedData = packetDataBytes;
        } else {
            App.addLog(TAG_LOG + "readPacket() sessionKeyPacketFromClient ");
            encryptedDataBytes = getEncryptedData();
            certificateBytes = getCertificate();
            signatureBytes = getSignature();
            getClientUIDfromCertificate();
            asyncDecryptData();
        }

        // Every decrypt path must leave decryptedData set. Otherwise the packet is rejected and
        // nothing is dispatched.
        if (decryptedData == null) {
            App.addLog(TAG_LOG + "readPacket() throw new IOException - wrong decrypt");
            throw new IOException("Wrong decrypt");
        }
        App.printDebugLogToConsole(TAG,"readPacket() decrypted data = "+ Arrays.toString(decryptedData));
        handleDecryptedData();
    }

    //packet structure
    //1byte startPacket = (byte) 0xfe;
    //1byte packetType;
    //1byte senderType;
    //20byte senderUID = new byte[20];
    //2byte dataLength;
    //0-n byte packetData;
    //2byte crc;

    private void parsingHeaderFromPacketData(byte[] packetData) throws IOException {
        // A packet needs at least 27 bytes: the 25-byte header and the 2-byte CRC.
        if (packetData.length < BYTES_COUNT_FOR_HEADER + BYTES_COUNT_FOR_CRC) {
            App.addLog(TAG_LOG + "parsingHeaderFromPacketData() throw new IOException packetData.length = " + packetData.length);
            throw new IOException("packetData.length = " + packetData.length);
        }
        byte[] headerData = new byte[BYTES_COUNT_FOR_HEADER];
        System.arraycopy(packetData, 0, headerData, 0, BYTES_COUNT_FOR_HEADER);
        if (headerData[0] != (byte) 0xfe) {
            App.addLog(TAG_LOG + "parsingHeaderFromPacketData() throw new IOException Start byte error = " + headerData[0]);
            throw new IOException("Start byte error (" + headerData[0] + ")");
        }
        // Packet type, sender type and UID are stored for the handlers, and the raw length bytes
        // are kept for readDataFromPacketData.
        receivedPacketType = headerData[1];
        senderType = headerData[2];
        senderUID = new byte[20];
        System.arraycopy(headerData, 3, senderUID, 0, 20);
        App.addLog(TAG_LOG + "parsingHeaderFromPacketData() receivedPacketType  = " + receivedPacketType +" senderType = " + senderType + " senderUID = " + Converter.bytesToHex(senderUID));
        System.arraycopy(headerData, 23, packetDataLengthBytes, 0, 2);
    }

    /**
     * A zero or negative length is rejected, so a packet with an empty payload cannot be read.
     * Bytes beyond 25 + length + 2 are ignored, which matters because onUDPDataReceived passes the
     * datagram's whole buffer.
     */
    private void readDataFromPacketData(byte[] packetData) throws IOException {
        dataLength = Converter.byteArrayToInt(packetDataLengthBytes, false);
        if (dataLength <= 0 || packetData.length < dataLength + BYTES_COUNT_FOR_HEADER + BYTES_COUNT_FOR_CRC) {
            App.addLog(TAG_LOG + "readDataFromPacketData() throw new IOException dataLength = " + dataLength +" packetData.length = " + packetData.length);
            throw new IOException("There is no packet data (dataLength = " + dataLength + ") packetData.length = " + packetData.length);
        }
        packetDataBytes = new byte[dataLength];
        System.arraycopy(packetData, BYTES_COUNT_FOR_HEADER, packetDataBytes, 0, dataLength);
        App.printDebugLogToConsole(TAG,"readDataFromPacketData() dataLength = "+dataLength+", packetDataBytes = "+Converter.bytesToHex(packetDataBytes));
    }

    /**
     * The CRC sits right after the payload and is compared with a CRC16 of everything before it.
     * Example: with dataLength 10 it is read from bytes 35-36 and computed over 0-34. A mismatch
     * throws RepeatSignal, not IOException.
     */
    private void verifyCRC(byte[] packetData) throws RepeatSignal {
        byte[] crc = new byte[2];
        System.arraycopy(packetData, BYTES_COUNT_FOR_HEADER+dataLength, crc, 0, 2);
        int cr = Converter.byteArrayToInt(crc, false);
        byte[] packetDataWithEmptyCRC = packetData.clone();
        CRC16 crc16 = new CRC16();
        crc16.update(packetDataWithEmptyCRC, 0, dataLength + BYTES_COUNT_FOR_HEADER);
        if (crc16.getValue() != cr) {
            App.addLog(TAG_LOG + "verifyCRC() throw new RepeatSignal - CRC failed");
            throw new RepeatSignal();
        }
        App.printDebugLogToConsole(TAG,"verifyCRC() crc - OK");
    }

    /**
     * Reads a 2-byte length and that many bytes from the start of the payload. It also sets
     * encryptedDataLength, so it must run before getCertificate and getSignature.
     */
    private byte[] getEncryptedData() {
        byte[] encryptedDataLengthBytes = new byte[2];
        System.arraycopy(packetDataBytes, 0, encryptedDataLengthBytes, 0, 2);
        encryptedDataLength = Converter.byteArrayToInt(encryptedDataLengthBytes, false);
        byte[] encryptedSessionKeyData = new byte[encryptedDataLength];
        System.arraycopy(packetDataBytes, 2, encryptedSessionKeyData, 0, encryptedDataLength);
        return encryptedSessionKeyData;
    }

    /**
     * The certificate length is at encryptedDataLength + 2 and the certificate follows it.
     * slaveCertLength is recorded for getSignature.
     */
    private byte[] getCertificate() {
        byte[] certificateLengthBytes = new byte[2];
        System.arraycopy(packetDataBytes, encryptedDataLength+2, certificateLengthBytes, 0, 2);
        slaveCertLength = Converter.byteArrayToInt(certificateLengthBytes, false);
        byte[] cert = new byte[slaveCertLength];
        System.arraycopy(packetDataBytes, encryptedDataLength +2+2, cert, 0, slaveCertLength);
        return cert;
    }

    /**
     * Example: 64 bytes of encrypted data and a 500-byte certificate put the signature length at 2
     * + 64 + 2 + 500 = 568 and the signature from 570.
     */
    private byte[] getSignature() {
        byte[] signatureLengthBytes = new byte[2];
        System.arraycopy(packetDataBytes, encryptedDataLength +2+2+ slaveCertLength, signatureLengthBytes, 0, 2);
        int signatureLength = Converter.byteArrayToInt(signatureLengthBytes, false);
        byte[] signature = new byte[signatureLength];
        System.arraycopy(packetDataBytes, encryptedDataLength +2+2+ slaveCertLength+2, signature, 0, signatureLength);
        return signature;
    }

    /**
     * senderUID is replaced by element 3 of the verification result. A failed verification, or a
     * null there, ends the parse with IOException.
     */
    private void getClientUIDfromCertificate() throws IOException {
        Object[] checkingResult = verifyClientCertificateAndSignature();
        senderUID = checkingResult == null ? null : (byte[]) checkingResult[3];
        if (senderUID == null) {
            App.addLog(TAG_LOG + "getSlaveUID() senderUID = null");
            throw new IOException("senderUID is NULL");
        }
    }

    /**
     * Certificate, signature and data are all reversed before Security verifies them. Certificate,
     * signature and I/O errors are logged and give null.
     */
    private Object[] verifyClientCertificateAndSignature() {
        try {
            boolean isActivated = (boolean) new SettingsManager(App.getContext()).getSettings(SettingsTabs.ActivationState);
            Security security = DataFacade.security!=null?DataFacade.security:new Security(App.getContext(), isActivated);
            return security.verifySlaveCertificateAndSignature(Converter.reverseByteArray(certificateBytes), Converter.reverseByteArray(signatureBytes), Converter.reverseByteArray(encryptedDataBytes));
        } catch (CertificateException e) {
            App.addLog(TAG_LOG + "verifyClientCertificateAndSignature() CertificateException = " + e);
            e.printStackTrace();
        } catch (SignatureException e) {
            App.addLog(TAG_LOG + "verifyClientCertificateAndSignature() SignatureException = " + e);
            e.printStackTrace();
        } catch (IOException e) {
            App.addLog(TAG_LOG + "verifyClientCertificateAndSignature() IOException = " + e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reverses the encrypted bytes and decrypts them with the mobile private key. Any failure is
     * rethrown as IOException.
     */
    private void asyncDecryptData() throws IOException {
        try {
            boolean isActivated = (boolean) new SettingsManager(App.getContext()).getSettings(SettingsTabs.ActivationState);
            Security security = DataFacade.security!=null?DataFacade.security:new Security(App.getContext(), isActivated);
            this.decryptedData = security.asynch_decrypt(Converter.reverseByteArray(this.encryptedDataBytes), security.getMobilePrivateKey(false));
        } catch (Exception ex) {
            App.addLog(TAG_LOG + "asyncDecryptData() throw new IOException - asynch_decrypt ex = " + ex);
            throw new IOException(ex);
        }
    }

    /**
     * The key comes from directControlSecretKey or from Security for masterConnectingUID. Every
     * failure, including a missing key, becomes IOException.
     */
    private void synchDecryptData(boolean isDirectControl) throws IOException {
        App.printDebugLogToConsole(TAG,"synchDecryptData() call getSessionKeyFromSecurity(),isDirectControl = "+isDirectControl);
        try {
            if(isDirectControl) {
                getSessionKeyOfDirectControl();
            } else {
                getSessionKeyFromSecurity(masterConnectingUID);
            }
            App.printDebugLogToConsole(TAG,"synchDecryptData() sessionKey = "+((sessionKey==null)?"null":"not null")+", masterConnectingUID = "+Converter.bytesToHex(masterConnectingUID));
            boolean isActivated = (boolean) new SettingsManager(App.getContext()).getSettings(SettingsTabs.ActivationState);
            Security security = DataFacade.security!=null?DataFacade.security:new Security(App.getContext(), isActivated);
            this.decryptedData = security.synch_decrypt(encryptedDataBytes, sessionKey);
        } catch (Exception ex) {
            App.addLog(TAG_LOG + "synchDecryptData() throw new IOException - synch_decrypt ex = " + ex);
            throw new IOException(ex);
        }
    }

    /**
     * The decrypted payload holds a 2-byte length and then the key. Example: length 16 means bytes
     * 2-17; they are reversed and become an AES key stored for senderUID.
     */
    private void setReceivedSessionKeyToSecurity() {
        byte[] sessionKeyLengthBytes = new byte[2];
        System.arraycopy(decryptedData, 0, sessionKeyLengthBytes, 0, 2);
        int sessionKeyLength = Converter.byteArrayToInt(sessionKeyLengthBytes, false);
        byte[] sessionKeyBytes = new byte[sessionKeyLength];
        App.addLog(TAG_LOG + "setReceivedSessionKeyToSecurity() sessionKeyLength = " + sessionKeyLength);
        System.arraycopy(decryptedData, 2, sessionKeyBytes, 0, sessionKeyLength);
        SecretKeySpec receivedSessionKey = new SecretKeySpec(Converter.reverseByteArray((sessionKeyBytes)), 0, sessionKeyBytes.length, "AES");
        storeSessionKey(senderUID, receivedSessionKey);
    }

    /**
     * Saves the key to preferences first, then registers it with Security for the packets that
     * follow.
     */
    private void storeSessionKey(byte[] sessionKeyUID, SecretKey sessionKey) {
        saveSessionKeyAndItLifetimeToPref(sessionKeyUID, sessionKey, System.currentTimeMillis());
        setSessionKeyToSecurity(sessionKeyUID, sessionKey);
    }

    /**
     * Keys are built from Arrays.toString of the UID, e.g. {1,2} gives "[1, 2]_sk" and "[1,
     * 2]_sk_lt". The _sk_lt entry receives the time passed in, and commit writes synchronously.
     */
    private void saveSessionKeyAndItLifetimeToPref(byte[] sessionKeyUID, SecretKey sessionKey, long lifetimeOfSessionKey) {
        String sessionKeyUIDString = Arrays.toString(sessionKeyUID);
        String value = DataBaseConverter.createString(sessionKey);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(sessionKeyUIDString+"_sk", value);
        editor.putLong(sessionKeyUIDString+"_sk_lt", lifetimeOfSessionKey);
        editor.commit();
    }

    /**
     * The key is registered under the UID and under its reverse, so a lookup matches whichever
     * byte order a peer uses.
     */
    private void setSessionKeyToSecurity(byte[] senderUID, SecretKey sessionKey) {
        boolean isActivated = (boolean) new SettingsManager(App.getContext()).getSettings(SettingsTabs.ActivationState);
        Security security = DataFacade.security!=null?DataFacade.security:new Security(App.getContext(), isActivated);
        security.setLocalSessionKeys(senderUID, sessionKey);

        security.setLocalSessionKeys(Converter.reverseByteArray(senderUID), sessionKey);
    }

    /**
     * Tries the UID, then its reverse. If both fail, sessionKey is left null and IOException is
     * thrown.
     */
    private void getSessionKeyFromSecurity(byte[] senderUID) throws IOException {
        boolean isActivated = (boolean) new SettingsManager(App.getContext()).getSettings(SettingsTabs.ActivationState);
        Security security = DataFacade.security!=null?DataFacade.security:new Security(App.getContext(), isActivated);
        sessionKey = security.getLocalSessionKey(senderUID);

        if (sessionKey == null) {
            sessionKey = security.getLocalSessionKey(Converter.reverseByteArray(senderUID));
        }

        if (sessionKey == null) {
            App.addLog(TAG_LOG + "getSessionKeyFromSecurity() session key from Security is NULL for " + Converter.bytesToHex(senderUID));
            App.addLog(TAG_LOG + "getSessionKeyFromSecurity() masterConnectingUID " + Converter.bytesToHex(senderUID));
            throw new IOException("sessionKey from security is NULL");
        }
    }

    private void handleDecryptedData() {
        App.addLog(TAG_LOG + "handleDecryptedData() receivedPacketType = " + receivedPacketType + ", waitingPacketType = " + waitingPacketType);
        // A packet is handled only if its type is the awaited one and its sender type is not 2,
        // the value this class writes into its own headers.
        if (receivedPacketType != waitingPacketType || senderType == 0x02) return;

        // Only data-sending packets carry the 2-byte packet id after the time field, so the header
        // parsers read 0 id bytes for the other types.
        packetIdBytesCount = receivedPacketType==0x04?BYTES_COUNT_FOR_UDP_PACKET_ID:0;
        switch (receivedPacketType) {
            case 0x02: {
                handleSessionKeyData();
                break;
            }
            case 0x03: {
                handleActivationData();
                break;
            }
            case 0x04: {
                handleDataSending();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Client data is taken only when the source IP equals clientIP. Master data is taken only when
     * the sender UID, in either byte order, equals masterConnectingUID.
     */
    private void handleSessionKeyData() {
        App.addLog(TAG_LOG + "handleSessionKeyData() ");
        if (senderIsConnectingClient() && !sessionKeyPacketFromMaster()) {
            handleClientConnectingData();
        }

        if (senderIsConnectingMaster() && sessionKeyPacketFromMaster()) {
            handleMasterConnectingData();
        }
    }

    private boolean senderIsConnectingClient() {
        return Arrays.equals(clientIP,receivePacketIP);
    }

    /**
     * The UID is compared as sent and reversed, matching the two byte orders used for session-key
     * storage.
     */
    private boolean senderIsConnectingMaster() {
        App.printDebugLogToConsole(TAG,"senderIsConnectingMaster() senderUID = " + Converter.bytesToHex(senderUID)+", masterConnectingUID = "+Converter.bytesToHex(masterConnectingUID));
        byte[] reversedSenderUID = Converter.reverseByteArray(senderUID);
        App.printDebugLogToConsole(TAG,"senderIsConnectingMaster() return "+(Arrays.equals(senderUID,masterConnectingUID) || Arrays.equals(reversedSenderUID,masterConnectingUID)));
        return Arrays.equals(senderUID,masterConnectingUID) || Arrays.equals(reversedSenderUID,masterConnectingUID);
    }

    private boolean sessionKeyPacketFromMaster() {
        return true;
    }

    /**
     * Stores the received key, then sets the flags that end connectAsMaster's wait loop and its
     * retry loop.
     */
    private void handleClientConnectingData() {
        setReceivedSessionKeyToSecurity();
        answerForConnectionAsMasterCommandReceived = true;
        connectAsMasterSuccessful = true;
    }

    /**
     * Generates a session key and stores it for the master before replying, so that later packets
     * encrypted with it can be decrypted. It then encrypts the key with the master's public key,
     * sends it in a client 0x02 packet, and reports success. If the key or the public key is
     * missing, it returns without notifying anyone.
     */
    private void handleMasterConnectingData() {
        App.printDebugLogToConsole(TAG,"handleMasterConnectingData()");
        sessionKey = generateSessionKey();
        if(sessionKey==null) {
            App.addLog(TAG_LOG + "handleMasterConnectingData() sessionKey = null");
            return;
        }
        storeSessionKey(masterConnectingUID, sessionKey);

        PublicKey masterPublicKey = getMasterPublicKey();
        if(masterPublicKey==null) {
            App.addLog(TAG_LOG + "handleMasterConnectingData() masterPublicKey = null");
            return;
        }
        byte[] decryptedSessionKeyData = createDecryptedSessionKeyData(sessionKey);//*last 8 bytes are the current time
        Converter.reverseByteArray(decryptedSessionKeyData);
        App.printDebugLogToConsole(TAG,"handleMasterConnectingData() decryptedSessionKeyData = "+decryptedSessionKeyData);
        // Stored in the field because makePacket, through createSessionKeyDataAsClient, reads it
        // when building the reply.
        encryptedSessionKeyData = asynchEncryptSessionKeyDataByMasterPublicKey(decryptedSessionKeyData, masterPublicKey);
        sendSessionKeyToMaster();
        connectAsClientSuccessful = true;
        sendConnectionAsClientResultToListener();
    }

    private PublicKey getMasterPublicKey() {
        return getPublicKeyFromCertificate(getMasterCertificate());
    }

    private byte[] getMasterCertificate() {
        //*Whole packet data is the master certificate
        byte[] masterCertificate = new byte[packetDataBytes.length];
        System.arraycopy(packetDataBytes,0,masterCertificate,0,masterCertificate.length);
        return masterCertificate;
    }

    /**
     * Returns null when the certificate cannot be parsed or read.
     */
    private PublicKey getPublicKeyFromCertificate(byte[] certificate) {
        try {
            boolean isActivated = (boolean) new SettingsManager(App.getContext()).getSettings(SettingsTabs.ActivationState);
            Security security = DataFacade.security!=null?DataFacade.security:new Security(App.getContext(), isActivated);
            return security.getPublicKeyFromCertificate(certificate);
        } catch (CertificateException e) {
            e.printStackTrace();
            App.addLog(TAG_LOG + "getPublicKeyFromCertificate() CertificateException = " + e);
        } catch (IOException e) {
            App.addLog(TAG_LOG + "getPublicKeyFromCertificate() IOException = " + e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when Security fails to generate a key; the caller then stops the handshake.
     */
    private SecretKey generateSessionKey() {
        SecretKey sessionKey = null;
        try {
            sessionKey = Security.generateSecretKey();
        } catch (IOException e) {
            App.addLog(TAG_LOG + "generateSessionKey() IOException = " + e);
            e.printStackTrace();
        }
        return sessionKey;
    }

    /**
     * Example: a 16-byte key gives 2 + 16 + 8 = 26 bytes, with the length at 0-1, the key at 2-17
     * and the current time at 18-25.
     */
    private byte[] createDecryptedSessionKeyData(SecretKey sessionKey) {
        byte[] sessionKeyBytes = sessionKey.getEncoded();
        int sessionKeyLength = sessionKeyBytes.length;
        byte[] sessionKeyLengthBytes = Converter.intToByteArray_2(sessionKeyLength, true);
        App.printDebugLogToConsole(TAG,"createDecryptedSessionKeyData() sessionKeyLength = "+sessionKeyLength+", sessionKeyLengthBytes = "+sessionKeyLengthBytes);
        byte[] decryptedSessionKeyData = new byte[sessionKeyLength + BYTES_COUNT_FOR_SESSION_KEY_LENGTH+BYTES_COUNT_FOR_TIME];
        byte[] currentTimeBytes = Converter.longToByteArray_8(System.currentTimeMillis(), true);
        System.arraycopy(sessionKeyLengthBytes, 0, decryptedSessionKeyData, 0, BYTES_COUNT_FOR_SESSION_KEY_LENGTH);
        System.arraycopy(sessionKeyBytes, 0, decryptedSessionKeyData, BYTES_COUNT_FOR_SESSION_KEY_LENGTH, sessionKeyLength);
        System.arraycopy(currentTimeBytes, 0, decryptedSessionKeyData, BYTES_COUNT_FOR_SESSION_KEY_LENGTH+sessionKeyLength, BYTES_COUNT_FOR_TIME);
        return decryptedSessionKeyData;
    }

    /**
     * Returns an empty array when public-key encryption fails, so the reply then carries an empty
     * key field.
     */
    private byte[] asynchEncryptSessionKeyDataByMasterPublicKey(byte[] data, PublicKey masterPublicKey) {
        byte[] encryptedSessionKeyData = new byte[0];
        try {
            boolean isActivated = (boolean) new SettingsManager(App.getContext()).getSettings(SettingsTabs.ActivationState);
            Security security = DataFacade.security!=null?DataFacade.security:new Security(App.getContext(), isActivated);
            encryptedSessionKeyData = security.asynch_encrypt(data, masterPublicKey);
        } catch (InvalidKeyException e) {
            App.addLog(TAG_LOG + "asynchEncryptSessionKeyDataByMasterPublicKey() InvalidKeyException = " + e);
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            App.addLog(TAG_LOG + "asynchEncryptSessionKeyDataByMasterPublicKey() IllegalBlockSizeException = " + e);
            e.printStackTrace();
        } catch (BadPaddingException e) {
            App.addLog(TAG_LOG + "asynchEncryptSessionKeyDataByMasterPublicKey() BadPaddingException = " + e);
            e.printStackTrace();
        }
        return encryptedSessionKeyData;
    }

    private void sendSessionKeyToMaster() {
        if(masterIP==null || masterIP.length==0) {
            masterIP = NetworkManager.getNetMask(App.getContext());
        }
        // waitingPacketType is still 0x02 and androidIsMaster false, so this builds the client
        // session payload without symmetric encryption and registers a new packet id for the
        // master.
        byte[] packetData = makePacket(false,false);
        sendData(masterIP, packetData);
    }

    private void handleActivationData() {
        App.addLog(TAG_LOG + "handleActivationData() ");
    }

    /**
     * Parses the command header of a decrypted 0x04 payload and dispatches on its command code.
     */
    private void handleDataSending() {
        handleCommandDataForDataSending(getCommandHeaderAndReturnCommandData());
    }

    /**
     * Layout: code at 0, packet number at 1-2, count at 3-4, length at 5-6, command data from 7,
     * then 8 time bytes, then packetIdBytesCount id bytes. Example: length 3 puts the data at 7-9,
     * the time at 10-17 and the id at 18-19. On errors the values parsed so far are kept.
     */
    private byte[] getCommandHeaderAndReturnCommandData() {
        byte[] commandData = new byte[0];
        try {
            commandCodeOfDataSending = decryptedData[0];
            App.addLog(TAG_LOG + "getCommandHeaderAndReturnCommandData() commandCodeOfDataSending = " + String.format("%02X ",commandCodeOfDataSending));
            byte[] packetNumberBytes = new byte[BYTES_COUNT_FOR_DATA_SENDING_PACKET_NUMBER];
            System.arraycopy(decryptedData,BYTES_COUNT_FOR_COMMAND_CODE_IN_HEADER_FOR_DATA_SENDING,packetNumberBytes,0,BYTES_COUNT_FOR_DATA_SENDING_PACKET_NUMBER);
            packetNumber = Converter.byteArrayToInt(packetNumberBytes, false);
            byte[] packetsCountBytes = new byte[BYTES_COUNT_FOR_DATA_SENDING_PACKET_COUNT];
            System.arraycopy(decryptedData,BYTES_COUNT_FOR_COMMAND_CODE_IN_HEADER_FOR_DATA_SENDING+BYTES_COUNT_FOR_DATA_SENDING_PACKET_NUMBER,packetsCountBytes,0,BYTES_COUNT_FOR_DATA_SENDING_PACKET_COUNT);
            packetsCount = Converter.byteArrayToInt(packetsCountBytes, false);
            byte[] commandDataLengthBytes = new byte[BYTES_COUNT_FOR_DATA_SENDING_COMMAND_DATA_LENGTH];
            System.arraycopy(decryptedData, BYTES_COUNT_FOR_COMMAND_CODE_IN_HEADER_FOR_DATA_SENDING + BYTES_COUNT_FOR_DATA_SENDING_PACKET_NUMBER + BYTES_COUNT_FOR_DATA_SENDING_PACKET_COUNT, commandDataLengthBytes, 0, BYTES_COUNT_FOR_DATA_SENDING_COMMAND_DATA_LENGTH);
            int commandDataLength = Converter.byteArrayToInt(commandDataLengthBytes, false);
            commandData = new byte[commandDataLength];
            System.arraycopy(decryptedData, BYTES_COUNT_FOR_COMMAND_CODE_IN_HEADER_FOR_DATA_SENDING + BYTES_COUNT_FOR_DATA_SENDING_PACKET_NUMBER + BYTES_COUNT_FOR_DATA_SENDING_PACKET_COUNT + BYTES_COUNT_FOR_DATA_SENDING_COMMAND_DATA_LENGTH, commandData, 0, commandDataLength);

            byte[] udpPacketIdBytes = new byte[packetIdBytesCount];
            System.arraycopy(decryptedData, BYTES_COUNT_FOR_COMMAND_CODE_IN_HEADER_FOR_DATA_SENDING + BYTES_COUNT_FOR_DATA_SENDING_PACKET_NUMBER + BYTES_COUNT_FOR_DATA_SENDING_PACKET_COUNT + BYTES_COUNT_FOR_DATA_SENDING_COMMAND_DATA_LENGTH+commandDataLength+BYTES_COUNT_FOR_TIME, udpPacketIdBytes, 0, packetIdBytesCount);
            udpPacketIdFromSender = Converter.byteArrayToInt(udpPacketIdBytes, false);
        } catch (Exception e) {
            e.printStackTrace();
            App.addLog(TAG_LOG + "getCommandHeaderAndReturnCommandData() Exception = " + e);
        }
        return commandData;
    }

    /**
     * 0x85 answers are parsed like 0x82; unknown codes are ignored.
     */
    private void handleCommandDataForDataSending(byte[] commandData) {
        App.addLog(TAG_LOG + "handleCommandDataForDataSending() commandCodeOfDataSending = " + String.format("%02X ",commandCodeOfDataSending) +", commandData = "+Converter.bytesToHex(commandData));
        switch (commandCodeOfDataSending) {
            case (byte) 0x80: {
                handleGateServiceData(commandData);
                break;
            }
            case (byte) 0x81: {
                handleGateStateCommandAnswerData(commandData);
                break;
            }
            case (byte) 0x82: {
                handleGetChannelsFromGateCommand(commandData);
                break;
            }
            case (byte) 0x83: {
                handleSetChannelsFromGateCommand(commandData);
                break;
            }
            case (byte) 0x85: {
                handleGetChannelsFromGateCommand(commandData);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Stores the command data as received, without copying it, for getReceivedServiceData.
     */
    private void handleGateServiceData(byte[] commandData) {
        receivedServiceData = commandData;
    }

    /**
     * Byte 0 is the gate state and the rest is a channel list.
     */
    private void handleGateStateCommandAnswerData(byte[] gateStateCommandAnswerData) {
        App.addLog(TAG_LOG + "handleGateStateCommandAnswerData() gateStateCommandAnswerData = " + Converter.bytesToHex(gateStateCommandAnswerData));
        getGateStateFromTheFirstByte(gateStateCommandAnswerData);
        byte[] channelsData = new byte[gateStateCommandAnswerData.length-1];
        System.arraycopy(gateStateCommandAnswerData, 1, channelsData, 0, channelsData.length);
        receivedChannelsData = getChannelsData(channelsData);
    }

    private void getGateStateFromTheFirstByte(byte[] stateAndValuesCommandGateData) {
        gateState = stateAndValuesCommandGateData[0];
    }

    /**
     * A 2-byte count, then 7 bytes per channel: 2-byte number, 1 state byte, 4-byte value.
     * Example: count 2 needs 16 bytes, and the second channel has its number at 9-10, state at 11
     * and value at 12-15. On truncated input the exception is caught and the channels parsed so
     * far are returned.
     */
    private HashMap<Integer,ChannelInfo> getChannelsData(byte[] channelsData) {
        HashMap<Integer,ChannelInfo> channelsDataMap = new HashMap<>();
        try {
            byte[] channelsCountBytes = new byte[BYTES_COUNT_FOR_DATA_SENDING_CHANNELS_COUNT];
            System.arraycopy(channelsData, 0, channelsCountBytes, 0, BYTES_COUNT_FOR_DATA_SENDING_CHANNELS_COUNT);
            int channelsCount = Converter.byteArrayToInt(channelsCountBytes, true);
            int currentIndex = BYTES_COUNT_FOR_DATA_SENDING_CHANNELS_COUNT;
            for (int i = 0; i < channelsCount; i++) {
                byte[] channelNumberBytes = new byte[BYTES_COUNT_FOR_DATA_SENDING_CHANNEL_NUMBER];
                System.arraycopy(channelsData, currentIndex, channelNumberBytes, 0, BYTES_COUNT_FOR_DATA_SENDING_CHANNEL_NUMBER);
                int channelNumber = Converter.byteArrayToInt(channelNumberBytes, false);
                currentIndex += BYTES_COUNT_FOR_DATA_SENDING_CHANNEL_NUMBER;
                boolean channelState = ChannelsHelper.isChannelEnable(channelsData[currentIndex]);
                currentIndex += BYTES_COUNT_FOR_DATA_SENDING_CHANNEL_STATE;
                byte[] channelValueBytes = new byte[BYTES_COUNT_FOR_DATA_SENDING_CHANNEL_VALUE];
                System.arraycopy(channelsData, currentIndex, channelValueBytes, 0, BYTES_COUNT_FOR_DATA_SENDING_CHANNEL_VALUE);
                currentIndex += BYTES_COUNT_FOR_DATA_SENDING_CHANNEL_VALUE;
                int channelValue = Converter.byteArrayToInt(channelValueBytes, true);
                channelsDataMap.put(channelNumber, new ChannelInfo(channelValue, channelState, (byte) -1));
            }
        } catch (Exception e) {
            e.printStackTrace();
            App.addLog(TAG_LOG + "getChannelsData() Exception = " + e);
        }
        return channelsDataMap;
    }

    private void handleSetChannelsFromGateCommand(byte[] commandData) {
        getGateStateAndChannelsData(commandData);
    }

    /**
     * A one-byte answer holds only the state, so the channel map is cleared rather than left from
     * an earlier answer.
     */
    private void getGateStateAndChannelsData(byte[] commandData) {
        getGateStateFromTheFirstByte(commandData);
        if(commandData.length==1) {
            receivedChannelsData=new HashMap<>();
        } else {
            byte[] channelsData = new byte[commandData.length - 1];
            System.arraycopy(commandData, 1, channelsData, 0, channelsData.length);
            receivedChannelsData = getChannelsData(channelsData);
        }
    }

    private void handleGetChannelsFromGateCommand(byte[] commandData) {
        App.printDebugLogToConsole(TAG, "handleGateStateCommandAnswerData()");
        getGateStateAndChannelsData(commandData);
    }

    public byte getGateState() {
        return gateState;
    }

    public HashMap<Integer,ChannelInfo> getReceivedChannelsData() {
        return receivedChannelsData;
    }

    public byte[] getReceivedServiceData() {
        return receivedServiceData;
    }

    public void setReceivedData(byte[] receivedData) {
        this.receivedData = receivedData;
    }

    /**
     * Decodes receivedData like readPacket, with two additions: direct-control packets without
     * encryption keep their payload as is, and encrypted direct-control packets use
     * directControlSecretKey. A CRC mismatch surfaces as RepeatSignal; every other failure
     * surfaces as IOException.
     */
    public synchronized void handleReceivedData(boolean isDirectControl,boolean isEncryptedData) throws IOException, RepeatSignal {
        App.printDebugLogToConsole(TAG, "handleReceivedData() isDirectControl = " + isDirectControl+", isEncryptedData = "+isEncryptedData);
        if (receivedData == null) {
            App.addLog(TAG_LOG + "handleReceivedData() receivedData == null");
            throw new IOException("receivedData == null");
        }
        parsingHeaderFromPacketData(receivedData);
        readDataFromPacketData(receivedData);
        verifyCRC(receivedData);
        if(isDirectControl && !isEncryptedData) {
            decryptedData = packetDataBytes;
        } else {
            decryptedData = null;
            if (receivedPacketType != 0x02) {
                encryptedDataBytes = packetDataBytes;
                App.printDebugLogToConsole(TAG, "handleReceivedData() isDirectControl = " + isDirectControl+", isEncryptedData = "+isEncryptedData);
                if (isDirectControl) {
                    getSessionKeyOfDirectControl();
                } else {
                    getSessionKeyFromSecurity(masterConnectingUID);
                }
                synchDecryptData(isDirectControl);
            } else if (sessionKeyPacketFromMaster()) {
                decryptedData = packetDataBytes;
            } else {
                encryptedDataBytes = getEncryptedData();
                certificateBytes = getCertificate();
                signatureBytes = getSignature();
                getClientUIDfromCertificate();
                asyncDecryptData();
            }
        }

        if (decryptedData == null) {
            App.addLog(TAG_LOG + "handleReceivedData() throw new IOException - wrong decrypt");
            throw new IOException("Wrong decrypt");
        }
        App.addLog(TAG_LOG + "handleReceivedData() decrypted data = " + Converter.bytesToHex(decryptedData));
        handleDecryptedData();
    }

    @Override
    public byte[] getDecryptedData() {
        return decryptedData;
    }

    @Override
    public void setDecryptedData(byte[] decryptedData) {
        this.decryptedData = decryptedData;
    }

    public byte getReceivedPacketType() {
        return receivedPacketType;
    }

    public byte getSenderType() {
        return senderType;
    }

    public byte[] getSenderUID() {
        return senderUID;
    }

    private int udpPacketIdFromSender;

    public int getUdpPacketIdFromSender() {
        return udpPacketIdFromSender;
    }

    /**
     * Same 2-byte length plus key layout as setReceivedSessionKeyToSecurity, but the bytes are
     * returned without reversing.
     */
    public static byte[] getSessionKeyBytesFromDecryptedData(byte[] decryptedData) {
        byte[] sessionKeyLengthBytes = new byte[2];
        System.arraycopy(decryptedData, 0, sessionKeyLengthBytes, 0, 2);
        int sessionKeyLength = Converter.byteArrayToInt(sessionKeyLengthBytes, false);
        byte[] sessionKeyBytes = new byte[sessionKeyLength];
        System.arraycopy(decryptedData, 2, sessionKeyBytes, 0, sessionKeyLength);
        return sessionKeyBytes;
    }

    /**
     * Runs for each datagram UDPReceiver delivers while this object is registered. It decodes the
     * datagram as a non-direct packet, and every failure is logged and not rethrown.
     */
    @Override
    public void onUDPDataReceived(DatagramPacket datagramPacket) {
        App.addLog(TAG_LOG + "onUDPDataReceived()");

        // The source address must be set before decoding, because senderIsConnectingClient
        // compares it during handling.
        receivePacketIP = datagramPacket.getAddress().getAddress();
        setReceivedData(datagramPacket.getData());
        try {
            handleReceivedData(false,false);
        } catch (IOException e) {
            App.addLog(TAG_LOG + "onUDPDataReceived() IOException = " + e);
            e.printStackTrace();
        } catch (RepeatSignal repeatSignal) {
            App.addLog(TAG_LOG + "onUDPDataReceived() RepeatSignal = " + repeatSignal);
            repeatSignal.printStackTrace();
        }
    }

    @Override
    public byte getCommandCode() {
        return commandCode;
    }

    @Override
    public void setCommandCode(byte commandCode) {
        this.commandCode = commandCode;
    }

    @Override
    public Object[] getParameters() {
        return parameters;
    }

    @Override
    public void setParameters(Object[] parameters) {
        this.parameters = parameters;
    }

    public byte getCommandCodeOfDataSending() {
        return commandCodeOfDataSending;
    }

    public void setMasterConnectingUID(byte[] masterConnectingUID) {
        this.masterConnectingUID = masterConnectingUID;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setUdpPacketID(int udpPacketID) {
        this.udpPacketID = udpPacketID;
    }

    /**
     * The destination MAC is bytes 7-12 of the decrypted direct-control payload.
     */
    @Override
    public String getResponseMac() {
        int responseMacStartIndex = BYTES_COUNT_FOR_DIRECT_CONTROL_HEADER;
        byte[] destinationMacBytes = new byte[6];
        System.arraycopy(decryptedData, responseMacStartIndex, destinationMacBytes, 0, 6);
        return Converter.byteArrayToString(destinationMacBytes);
    }

    /**
     * The 2-byte request packet id follows the MAC, at bytes 13-14.
     */
    @Override
    public int getRequestPacketId() {
        int responseMacStartIndex = BYTES_COUNT_FOR_DIRECT_CONTROL_HEADER;
        int destinationMacLength = 6;
        byte[] requestPacketIdBytes = new byte[2];
        System.arraycopy(decryptedData, responseMacStartIndex+destinationMacLength, requestPacketIdBytes, 0, 2);
        return Converter.byteArrayToInt(requestPacketIdBytes,false);
    }

    @Override
    public byte getControllerStatus() {
        // The status byte follows header, MAC and packet id: 7 + 6 + 2 = 15.
        return decryptedData[7+6+2];
    }

    @Override
    public int getControllerHardwareVersion() {
        byte[] hardwareVersionBytes = new byte[BYTES_COUNT_FOR_DIRECT_CONTROL_HARDWARE_VERSION];
        // The hardware version is bytes 16-19 and the firmware version, read next, is 20-23.
        System.arraycopy(decryptedData, 7+6+2+1, hardwareVersionBytes, 0, BYTES_COUNT_FOR_DIRECT_CONTROL_HARDWARE_VERSION);
        return Converter.byteArrayToInt(hardwareVersionBytes,false);
    }

    @Override
    public int getControllerFirmwareVersion() {
        byte[] firmwareVersionBytes = new byte[BYTES_COUNT_FOR_DIRECT_CONTROL_FIRMWARE_VERSION];
        System.arraycopy(decryptedData, 7+6+2+1+BYTES_COUNT_FOR_DIRECT_CONTROL_HARDWARE_VERSION, firmwareVersionBytes, 0, BYTES_COUNT_FOR_DIRECT_CONTROL_FIRMWARE_VERSION);
        return Converter.byteArrayToInt(firmwareVersionBytes,false);
    }

    /**
     * The count is at byte 16 and entries start at 17, 3 bytes each (1-byte number, 2-byte value);
     * count 2 uses bytes 17-22. A negative count byte gives no entries, any parse error gives an
     * empty map, and LinkedHashMap keeps the wire order.
     */
    @Override
    public LinkedHashMap<Byte, Integer> getChannelsValuesDirectControl() {
        try {
            LinkedHashMap<Byte, Integer> channelsValues = new LinkedHashMap<>();
            byte channelsCount = decryptedData[16];
            int currentIndex = 17;
            for (byte i = 0; i < channelsCount; i++) {
                byte channelNumber = decryptedData[currentIndex];
                currentIndex += BYTES_COUNT_FOR_DIRECT_CONTROL_CHANNEL_NUMBER;
                byte[] channelValueBytes = new byte[BYTES_COUNT_FOR_DIRECT_CONTROL_CHANNEL_VALUE];
                System.arraycopy(decryptedData, currentIndex, channelValueBytes, 0, BYTES_COUNT_FOR_DIRECT_CONTROL_CHANNEL_VALUE);
                int channelValue = Converter.byteArrayToInt(channelValueBytes, true);
                channelsValues.put(channelNumber, channelValue);
                currentIndex += BYTES_COUNT_FOR_DIRECT_CONTROL_CHANNEL_VALUE;
            }
            return channelsValues;
        } catch (Exception e) {
            e.printStackTrace();
            App.addLog(TAG_LOG + "getChannelsValuesDirectControl() Exception = " + e);
            return new LinkedHashMap<>();
        }
    }

    /**
     * Same layout as the channel values: count at 16, then 1-byte number and 2-byte value per
     * entry, with an empty map on errors.
     */
    @Override
    public LinkedHashMap<Byte, Integer> getParamsValuesDirectControl() {
        try {
            LinkedHashMap<Byte, Integer> paramsValues = new LinkedHashMap<>();
            byte paramsCount = decryptedData[16];
            int currentIndex = 17;
            for (byte i = 0; i < paramsCount; i++) {
                byte paramNumber = decryptedData[currentIndex];
                currentIndex += BYTES_COUNT_FOR_DIRECT_CONTROL_PARAM_NUMBER;
                byte[] paramValueBytes = new byte[BYTES_COUNT_FOR_DIRECT_CONTROL_PARAM_VALUE];
                System.arraycopy(decryptedData, currentIndex, paramValueBytes, 0, BYTES_COUNT_FOR_DIRECT_CONTROL_PARAM_VALUE);
                int paramValue = Converter.byteArrayToInt(paramValueBytes, true);
                paramsValues.put(paramNumber, paramValue);
                currentIndex += BYTES_COUNT_FOR_DIRECT_CONTROL_PARAM_VALUE;
            }
            return paramsValues;
        } catch (Exception e) {
            e.printStackTrace();
            App.addLog(TAG_LOG + "getParamsValuesDirectControl() Exception = " + e);
            return new LinkedHashMap<>();
        }
    }

    /**
     * These static readers work on the raw, undecrypted packet: the request type is the first byte
     * after the 25-byte header.
     */
    public static byte getRequestTypeForPacketTypeDeviceSettings(byte[] receivedData) {
        return receivedData[25];
    }

    public static int getControllerHardwareVersionForPacketTypeDeviceSettings(byte[] receivedData) {
        //25+1
        int startIndex = BYTES_COUNT_FOR_HEADER+BYTES_COUNT_FOR_REQUEST_TYPE;
        byte[] controllerHardwareVersionBytes = new byte[BYTES_COUNT_FOR_DIRECT_CONTROL_HARDWARE_VERSION];
        System.arraycopy(receivedData, startIndex, controllerHardwareVersionBytes, 0, BYTES_COUNT_FOR_DIRECT_CONTROL_HARDWARE_VERSION);
        App.printDebugLogToConsole(TAG,"getControllerFirmwareVersionForPacketTypeDeviceSettings() controllerHardwareVersionBytes = "+Converter.bytesToHex(controllerHardwareVersionBytes));
        return Converter.byteArrayToInt(controllerHardwareVersionBytes,false);
    }

    public static int getControllerFirmwareVersionForPacketTypeDeviceSettings(byte[] receivedData) {
        //25+1+4
        int startIndex = BYTES_COUNT_FOR_HEADER+BYTES_COUNT_FOR_REQUEST_TYPE+BYTES_COUNT_FOR_DIRECT_CONTROL_HARDWARE_VERSION;
        byte[] controllerFirmwareVersionBytes = new byte[BYTES_COUNT_FOR_DIRECT_CONTROL_FIRMWARE_VERSION];
        System.arraycopy(receivedData, startIndex, controllerFirmwareVersionBytes, 0, BYTES_COUNT_FOR_DIRECT_CONTROL_FIRMWARE_VERSION);
        App.printDebugLogToConsole(TAG,"getControllerFirmwareVersionForPacketTypeDeviceSettings() controllerFirmwareVersionBytes = "+Converter.bytesToHex(controllerFirmwareVersionBytes));
        return Converter.byteArrayToInt(controllerFirmwareVersionBytes,false);
    }

    /**
     * Reads byte 34, after the header, request type and both 4-byte versions.
     */
    public static byte getControllerStateForPacketTypeDeviceSettings(byte[] receivedData) {
        //25+1+4+4
        int startIndex = BYTES_COUNT_FOR_HEADER+BYTES_COUNT_FOR_REQUEST_TYPE+BYTES_COUNT_FOR_DIRECT_CONTROL_HARDWARE_VERSION+BYTES_COUNT_FOR_DIRECT_CONTROL_FIRMWARE_VERSION;
        return receivedData[startIndex];
    }

    /**
     * The IP is bytes 35-38. A packet too short for them gives four zero bytes.
     */
    public static byte[] getControllerIpInHomeNetworkFromDecryptedData(byte[] data) {
        byte[] controllerIpInHomeNetwork = new byte[4];
        try {
            int startIndex = BYTES_COUNT_FOR_HEADER+BYTES_COUNT_FOR_REQUEST_TYPE+BYTES_COUNT_FOR_DIRECT_CONTROL_HARDWARE_VERSION+BYTES_COUNT_FOR_DIRECT_CONTROL_FIRMWARE_VERSION+BYTES_COUNT_FOR_DIRECT_CONTROL_CONTROLLER_STATUS;
            System.arraycopy(data, startIndex, controllerIpInHomeNetwork, 0, 4);
        } catch (Exception e) {
            App.addLog(TAG_LOG + "getControllerIpInHomeNetworkFromDecryptedData() Exception = " + e);
            Arrays.fill(controllerIpInHomeNetwork, (byte) 0);
        }
        return controllerIpInHomeNetwork;
    }

    /**
     * Data starts at byte 35. With setKey, exactly 64 bytes are taken; otherwise everything up to
     * the CRC. Example: a 100-byte packet gives 100 - 37 = 63 bytes, covering 35-97.
     */
    public static byte[] getEncryptedDataFromAnswerForDeviceSettings(byte[] packetData,boolean setKey) {
        byte[] encryptedData;
        int startIndex = BYTES_COUNT_FOR_HEADER+BYTES_COUNT_FOR_REQUEST_TYPE+BYTES_COUNT_FOR_DIRECT_CONTROL_HARDWARE_VERSION+BYTES_COUNT_FOR_DIRECT_CONTROL_FIRMWARE_VERSION+BYTES_COUNT_FOR_DIRECT_CONTROL_CONTROLLER_STATUS;
        if(setKey) {
            encryptedData = new byte[BYTES_COUNT_FOR_KEY_RSA];
            System.arraycopy(packetData, startIndex, encryptedData, 0, BYTES_COUNT_FOR_KEY_RSA);
        } else {
            int encryptedDataLength = packetData.length-(startIndex+BYTES_COUNT_FOR_CRC);
            encryptedData = new byte[encryptedDataLength];
            System.arraycopy(packetData, startIndex, encryptedData, 0, encryptedDataLength);
        }
        return encryptedData;
    }

    /**
     * Decrypts the 64 bytes at offset 35 with the mobile private key, reads a 2-byte length and
     * the key, and reverses the key before building it. Any failure returns null.
     */
    public static SecretKey getSecretKeyForDeviceSetting(byte[] receivedData) {
        SecretKey key;
        try {
            int startIndex = BYTES_COUNT_FOR_HEADER+BYTES_COUNT_FOR_REQUEST_TYPE+BYTES_COUNT_FOR_DIRECT_CONTROL_HARDWARE_VERSION+BYTES_COUNT_FOR_DIRECT_CONTROL_FIRMWARE_VERSION+BYTES_COUNT_FOR_DIRECT_CONTROL_CONTROLLER_STATUS;
            byte[] keyBytesEncrypted = new byte[BYTES_COUNT_FOR_KEY_RSA];
            System.arraycopy(receivedData,startIndex,keyBytesEncrypted,0,keyBytesEncrypted.length);
            boolean isActivated = (boolean) new SettingsManager(App.getContext()).getSettings(SettingsTabs.ActivationState);
            Security security = DataFacade.security!=null?DataFacade.security:new Security(App.getContext(),isActivated);
            byte[] keyBytesDecrypted = security.asynch_decrypt(keyBytesEncrypted,security.getMobilePrivateKey(false));

            byte[] keyBytesLengthBytes = new byte[BYTES_COUNT_FOR_SESSION_KEY_LENGTH];
            System.arraycopy(keyBytesDecrypted,0,keyBytesLengthBytes,0,BYTES_COUNT_FOR_SESSION_KEY_LENGTH);
            int keyBytesLength = Converter.byteArrayToInt(keyBytesLengthBytes,false);
            byte[] keyBytes = new byte[keyBytesLength];
            System.arraycopy(keyBytesDecrypted,BYTES_COUNT_FOR_SESSION_KEY_LENGTH,keyBytes,0,keyBytesLength);

            key = Security.createSessionKeyFromBytes(Converter.reverseByteArray(keyBytes));
            return key;
        } catch (Exception e) {
            App.addLog(TAG_LOG + "getSecretKeyForDeviceSetting() Exception = "+e);
            key = null;
        }
        return key;
    }

    /**
     * The decrypted payload replaces decryptedData, so it is also sent as the plain part of the
     * next 0x05 packet this object builds.
     */
    public void handleCommandOfDeviceSettings(byte[] decryptedData) {
        this.decryptedData = decryptedData;
        handleCommandDataForDeviceSettings(getCommandHeaderAndReturnCommandDataForDeviceSettings());
    }

    /**
     * Same header layout as the data-sending parser. It uses the packetIdBytesCount left by the
     * last handleDecryptedData call, which is 0 unless that packet was type 0x04.
     */
    private byte[] getCommandHeaderAndReturnCommandDataForDeviceSettings() {
        byte[] commandData = new byte[0];
        try {
            commandCodeOfDeviceSettings = decryptedData[0];
            App.addLog(TAG_LOG + "getCommandHeaderAndReturnCommandDataForDeviceSettings() commandCodeOfDeviceSettings = " + String.format("%02X ",commandCodeOfDeviceSettings));
            byte[] packetNumberBytes = new byte[BYTES_COUNT_FOR_DATA_SENDING_PACKET_NUMBER];
            System.arraycopy(decryptedData,BYTES_COUNT_FOR_COMMAND_CODE_IN_HEADER_FOR_DATA_SENDING,packetNumberBytes,0,BYTES_COUNT_FOR_DATA_SENDING_PACKET_NUMBER);
            packetNumber = Converter.byteArrayToInt(packetNumberBytes, false);
            byte[] packetsCountBytes = new byte[BYTES_COUNT_FOR_DATA_SENDING_PACKET_COUNT];
            System.arraycopy(decryptedData,BYTES_COUNT_FOR_COMMAND_CODE_IN_HEADER_FOR_DATA_SENDING+BYTES_COUNT_FOR_DATA_SENDING_PACKET_NUMBER,packetsCountBytes,0,BYTES_COUNT_FOR_DATA_SENDING_PACKET_COUNT);
            packetsCount = Converter.byteArrayToInt(packetsCountBytes, false);
            byte[] commandDataLengthBytes = new byte[BYTES_COUNT_FOR_DATA_SENDING_COMMAND_DATA_LENGTH];
            System.arraycopy(decryptedData, BYTES_COUNT_FOR_COMMAND_CODE_IN_HEADER_FOR_DATA_SENDING + BYTES_COUNT_FOR_DATA_SENDING_PACKET_NUMBER + BYTES_COUNT_FOR_DATA_SENDING_PACKET_COUNT, commandDataLengthBytes, 0, BYTES_COUNT_FOR_DATA_SENDING_COMMAND_DATA_LENGTH);
            int commandDataLength = Converter.byteArrayToInt(commandDataLengthBytes, false);
            commandData = new byte[commandDataLength];
            System.arraycopy(decryptedData, BYTES_COUNT_FOR_COMMAND_CODE_IN_HEADER_FOR_DATA_SENDING + BYTES_COUNT_FOR_DATA_SENDING_PACKET_NUMBER + BYTES_COUNT_FOR_DATA_SENDING_PACKET_COUNT + BYTES_COUNT_FOR_DATA_SENDING_COMMAND_DATA_LENGTH, commandData, 0, commandDataLength);

            byte[] udpPacketIdBytes = new byte[packetIdBytesCount];
            System.arraycopy(decryptedData, BYTES_COUNT_FOR_COMMAND_CODE_IN_HEADER_FOR_DATA_SENDING + BYTES_COUNT_FOR_DATA_SENDING_PACKET_NUMBER + BYTES_COUNT_FOR_DATA_SENDING_PACKET_COUNT + BYTES_COUNT_FOR_DATA_SENDING_COMMAND_DATA_LENGTH+commandDataLength+BYTES_COUNT_FOR_TIME, udpPacketIdBytes, 0, packetIdBytesCount);
            udpPacketIdFromSender = Converter.byteArrayToInt(udpPacketIdBytes, false);
        } catch (Exception e) {
            e.printStackTrace();
            App.addLog(TAG_LOG + "getCommandHeaderAndReturnCommandDataForDeviceSettings() Exception = " + e);
        }
        return commandData;
    }

    /**
     * Only the 0xF0 answer is handled; other device-settings codes are ignored.
     */
    private void handleCommandDataForDeviceSettings(byte[] commandData) {
        App.addLog(TAG_LOG + "handleCommandDataForDeviceSettings() commandCodeOfDeviceSettings = " + String.format("%02X ",commandCodeOfDeviceSettings) +", commandData = "+Converter.bytesToHex(commandData));
        switch (commandCodeOfDeviceSettings) {
            case (byte) 0xF0: { // set home network data
                handleSetHomeNetworkDataForDeviceSettings(commandData);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Byte 0 is the controller status and bytes 1-4 its home-network IP. Fewer than 5 bytes zero
     * the stored IP.
     */
    private void handleSetHomeNetworkDataForDeviceSettings(byte[] commandData) {
        App.printDebugLogToConsole(TAG,"handleSetHomeNetworkDataForDeviceSettings() commandData = "+Converter.bytesToHex(commandData));
        byte status = commandData[0];
        App.printDebugLogToConsole(TAG,"handleControllerAnswerStatus() status = "+status+", isSystemPasswordSet = "+ControllersHelper.isSystemPasswordSet(status)+", isHomeNetworkSet = "+ControllersHelper.isHomeNetworkSet(status)+", isConnectedToHomeNetwork = "+ControllersHelper.isConnectedToHomeNetwork(status)+", isHomeNetworkNotFound = "+ControllersHelper.isHomeNetworkNotFound(status)+", isWrongPasswordOfNetwork = "+ControllersHelper.isWrongPasswordOfNetwork(status));
        if(commandData.length<1+4) {
            Arrays.fill(ipInHomeNetwork, (byte) 0);
        } else {
            System.arraycopy(commandData,1,ipInHomeNetwork,0,4);
        }
    }

    /**
     * Returns a copy, so callers cannot change the stored address.
     */
    public byte[] getIpInHomeNetworkForEncryptedPacket() {
        byte[] ip = new byte[4];
        System.arraycopy(ipInHomeNetwork,0,ip,0,4);
        return ip;
    }

    public SecretKey getKeyForDeviceSettings() {
        return keyForDeviceSettings;
    }

    public void setKeyForDeviceSettings(SecretKey keyForDeviceSettings) {
        this.keyForDeviceSettings = keyForDeviceSettings;
    }
}
