// Stand-in for the smart-home gate on the user's LAN (UDP 7780): join, session key, states and
// values of the system in stubs/data/system.json; written from what the app sends and expects,
// not the real gate.
package standins;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Runs a UDP endpoint that answers phones speaking a framed protocol: each frame is checked for
 * the 0xFE start byte, its length field and its CRC16, and only frames whose sender type is 2 are
 * handled. A join is answered with a self-signed certificate, a session-key frame yields an
 * RSA-decrypted AES key kept per sender UID, and data frames are AES-decrypted and dispatched on
 * their command byte. Replies and pushes carry channel ids, states and values read from
 * SystemData, and gate-side changes go to every session with a key, an address and a nonzero
 * state. The session map is only read or changed inside methods synchronized on the instance, from
 * both the receive thread and the public calls.
 */
public class GateStandIn {

    public static final int PORT = 7780;
    public static final String DEFAULT_BIND = "0.0.0.0";

    // frame: FE, type, sender type, sender UID 20, payload length 2, payload, CRC16 2
    static final int HEADER = 25;
    static final byte TYPE_JOIN = 1;
    static final byte TYPE_SESSION_KEY = 2;
    static final byte TYPE_DATA = 4;
    static final byte SENDER_GATE = 1;
    static final byte SENDER_ANDROID = 2;

    static final byte CMD_SERVICE = (byte) 0x80;
    static final byte CMD_SET_STATE = (byte) 0x81;
    static final byte CMD_PUSH = (byte) 0x82;
    static final byte CMD_SET_VALUES = (byte) 0x83;
    static final byte CMD_GET_ALL = (byte) 0x85;

    /** One phone that sent its session key. */
    static class Session {
        final String uid;
        SecretKey key;
        SocketAddress address;
        int state;              // 0 none, 1 common, 2 controllable
        boolean versionMatches;

        Session(String uid) {
            this.uid = uid;
        }
    }

    private final SystemData data;
    private final String bindAddress;
    private final int port;
    private DatagramSocket socket;
    private Thread thread;
    private volatile boolean running;
    private KeyPair keyPair;
    private byte[] certificate;
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private int packetId = 1 + new Random().nextInt(65535);
    private int lastCommand = -1;
    private byte[] lastCommandData = new byte[0];
    private int pushAcks;
    private int joins;

    public GateStandIn(String dataPath) throws Exception {
        this(new SystemData(dataPath));
    }

    public GateStandIn(SystemData data) {
        this(data, DEFAULT_BIND, PORT);
    }

    public GateStandIn(SystemData data, String bindAddress, int port) {
        this.data = data;
        this.bindAddress = bindAddress;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        String bind = args.length > 0 ? args[0] : DEFAULT_BIND;
        String path = args.length > 1 ? args[1] : SystemData.DEFAULT_PATH;
        int port = args.length > 2 ? Integer.parseInt(args[2]) : PORT;
        GateStandIn gate = new GateStandIn(new SystemData(path), bind, port);
        gate.start();
        SystemData.readCommands("value ID N | message N | alarm on|off | armed on|off", w -> {
            switch (w[0]) {
                case "value":
                    gate.setChannelValue(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                    break;
                case "message":
                    gate.pushMessage(Integer.parseInt(w[1]));
                    break;
                case "alarm":
                    gate.setAlarm(onOff(w[1]));
                    break;
                case "armed":
                    gate.setArmed(onOff(w[1]));
                    break;
                default:
                    throw new IllegalArgumentException(w[0]);
            }
        });
        gate.thread.join();
    }

    private static boolean onOff(String word) {
        if (!word.matches("on|off")) {
            throw new IllegalArgumentException(word);
        }
        return word.equals("on");
    }

    /** Makes the gate's key and certificate, binds the UDP port; returns when listening. */
    public synchronized void start() throws Exception {
        if (keyPair == null) {
            makeCertificate();
        }
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.setBroadcast(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(bindAddress), port));
        running = true;
        thread = new Thread(this::receiveLoop, "gate-standin");
        thread.setDaemon(true);
        thread.start();
        log("listening on UDP " + bindAddress + ":" + port + ", gate " + data.gateIdHex() + ", version " + data.version);
    }

    public void stop() {
        running = false;
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
        if (thread != null) {
            try {
                thread.join(2000);
            } catch (InterruptedException ignored) {
            }
        }
        log("stopped");
    }

    // ---- API for tests ----

    public SystemData getData() {
        return data;
    }

    public int getChannelValue(int id) {
        return data.getValue(id);
    }

    /** Changes a channel at the gate side and pushes 0x82 with it to the connected phones. */
    public void setChannelValue(int id, int value) {
        data.setValue(id, value);
        log("channel " + id + " set to " + value + " at the gate");
        push(Arrays.asList(id));
    }

    /** Raises a message on the first notification channel (kind 4): pushes its id, then clears it. */
    public void pushMessage(int messageId) {
        SystemData.Channel channel = null;
        for (SystemData.Channel c : data.channels) {
            if (c.kind == 4) {
                channel = c;
                break;
            }
        }
        if (channel == null) {
            log("no notification channel in the data");
            return;
        }
        setChannelValue(channel.id, messageId);
        // the message is an event: the next full answer must not show it again
        data.setValue(channel.id, 0);
    }

    /** Sets the security alarm channel (the second kind-6 channel) and pushes it. */
    public void setAlarm(boolean on) {
        setChannelValue(alarmChannelId(), on ? 1 : 0);
    }

    /** Sets the security armed channel (the first kind-6 channel) and pushes it. */
    public void setArmed(boolean on) {
        setChannelValue(armedChannelId(), on ? 1 : 0);
    }

    public int armedChannelId() {
        return data.securityChannels().get(0).id;
    }

    public int alarmChannelId() {
        return data.securityChannels().get(1).id;
    }

    /** Last command code received in a data frame (0x80..0x85), -1 before any. */
    public synchronized int getLastCommand() {
        return lastCommand;
    }

    public synchronized byte[] getLastCommandData() {
        return lastCommandData.clone();
    }

    /** Number of phones that hold a session key. */
    public synchronized int getSessionCount() {
        int n = 0;
        for (Session s : sessions.values()) {
            if (s.key != null) {
                n++;
            }
        }
        return n;
    }

    /** State the phones asked for with 0x81: 2 controllable, 1 common, 0 none (highest of all phones). */
    public synchronized int getClientState() {
        int state = 0;
        for (Session s : sessions.values()) {
            state = Math.max(state, s.state);
        }
        return state;
    }

    /** How many joins (type 1) reached the gate. */
    public synchronized int getJoinCount() {
        return joins;
    }

    /** How many 0x82 acknowledgements the phones sent. */
    public synchronized int getPushAcks() {
        return pushAcks;
    }

    /** Tells every phone the gate closes the link (0x80 [00]) and forgets them. */
    public synchronized void sendDisconnect() {
        for (Session s : sessions.values()) {
            if (s.key != null && s.address != null) {
                sendData(s, CMD_SERVICE, new byte[]{0});
                log("-> " + s.address + " 0x80 disconnect");
            }
        }
        sessions.clear();
    }

    // ---- receiving ----

    private void receiveLoop() {
        byte[] buf = new byte[2048];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (Exception e) {
                if (running) {
                    log("receive failed: " + e);
                }
                break;
            }
            try {
                handle(Arrays.copyOf(p.getData(), p.getLength()), p.getSocketAddress());
            } catch (Exception e) {
                log("<- " + p.getSocketAddress() + " bad packet: " + e);
            }
        }
    }

    private synchronized void handle(byte[] frame, SocketAddress from) throws Exception {
        if (frame.length < HEADER + 2 || frame[0] != (byte) 0xFE) {
            log("<- " + from + " not a frame (" + frame.length + " bytes)");
            return;
        }
        int len = le(frame, 23, 2);
        if (frame.length < HEADER + len + 2) {
            log("<- " + from + " short frame, length field " + len);
            return;
        }
        if (crc16(frame, 0, HEADER + len) != le(frame, HEADER + len, 2)) {
            log("<- " + from + " CRC error");
            return;
        }
        byte type = frame[1];
        byte sender = frame[2];
        if (sender != SENDER_ANDROID) {
            // own broadcasts and other devices
            return;
        }
        String uid = SystemData.bytesToHex(Arrays.copyOfRange(frame, 3, 23));
        byte[] payload = Arrays.copyOfRange(frame, HEADER, HEADER + len);
        switch (type) {
            case TYPE_JOIN:
                joins++;
                log("<- " + from + " join from " + uid);
                sendFrame(from, TYPE_SESSION_KEY, certificate);
                log("-> " + from + " certificate (" + certificate.length + " bytes)");
                break;
            case TYPE_SESSION_KEY:
                takeSessionKey(uid, payload, from);
                break;
            case TYPE_DATA:
                handleData(uid, payload, from);
                break;
            default:
                log("<- " + from + " packet type " + type + " ignored");
        }
    }

    // [encLen 2][RSA(gate key, [keyLen 2][AES key][time 8])][certLen 2][cert][sigLen 2][sig]
    private void takeSessionKey(String uid, byte[] p, SocketAddress from) throws Exception {
        int encLen = le(p, 0, 2);
        byte[] enc = Arrays.copyOfRange(p, 2, 2 + encLen);
        int pos = 2 + encLen;
        int certLen = le(p, pos, 2);
        byte[] cert = Arrays.copyOfRange(p, pos + 2, pos + 2 + certLen);
        pos += 2 + certLen;
        int sigLen = le(p, pos, 2);
        byte[] sig = Arrays.copyOfRange(p, pos + 2, pos + 2 + sigLen);

        byte[] plain = rsaDecrypt(enc);
        int keyLen = le(plain, 0, 2);
        byte[] key = Arrays.copyOfRange(plain, 2, 2 + keyLen);
        long time = leLong(plain, 2 + keyLen);

        String sigCheck = "no signature";
        if (sigLen > 0 && certLen > 0) {
            X509Certificate phone = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(cert));
            sigCheck = "signature " + (verify(phone.getPublicKey(), enc, sig) ? "ok" : "WRONG");
        }
        Session s = sessions.get(uid);
        if (s == null) {
            s = new Session(uid);
            sessions.put(uid, s);
        }
        s.key = new SecretKeySpec(key, "AES");
        s.address = from;
        s.state = 0;
        log("<- " + from + " session key from " + uid + " (" + keyLen + " bytes, time " + time + ", cert "
                + certLen + " bytes, " + sigCheck + ")");
    }

    private void handleData(String uid, byte[] payload, SocketAddress from) throws Exception {
        Session s = sessions.get(uid);
        if (s == null || s.key == null) {
            log("<- " + from + " data from " + uid + " without a session key: dropped");
            return;
        }
        s.address = from;
        byte[] inner = aes(Cipher.DECRYPT_MODE, s.key, payload);
        // [cmd][pktNum 2][pktCount 2][cmdLen 2][cmdData][time 8][packetId 2][CRC16 2]
        if (crc16(inner, 0, inner.length - 2) != le(inner, inner.length - 2, 2)) {
            log("<- " + from + " inner CRC error: dropped");
            return;
        }
        byte cmd = inner[0];
        int cmdLen = le(inner, 5, 2);
        byte[] cmdData = Arrays.copyOfRange(inner, 7, 7 + cmdLen);
        int appPacketId = le(inner, 7 + cmdLen + 8, 2);
        lastCommand = cmd & 0xFF;
        lastCommandData = cmdData;
        String head = "<- " + from + String.format(" 0x%02X", cmd & 0xFF) + " id " + appPacketId + " data "
                + SystemData.bytesToHex(cmdData);
        switch (cmd) {
            case CMD_SET_STATE: {
                int version = le(cmdData, 0, 2);
                s.state = cmdData[2] & 0x3F;
                s.versionMatches = version == data.version;
                log(head + " (set state " + s.state + ", version " + version + ")");
                byte[] body = body(s, allIds());
                sendData(s, CMD_SET_STATE, body);
                log("-> " + from + String.format(" 0x81 state %02X, %d channels", body[0] & 0xFF, allIds().size()));
                break;
            }
            case CMD_GET_ALL: {
                log(head + " (get all)");
                sendData(s, CMD_GET_ALL, body(s, allIds()));
                log("-> " + from + " 0x85 " + allIds().size() + " channels");
                break;
            }
            case CMD_SET_VALUES: {
                int count = le(cmdData, 0, 2);
                List<Integer> changed = new ArrayList<>();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < count; i++) {
                    int id = le(cmdData, 2 + i * 6, 2);
                    int value = leInt(cmdData, 4 + i * 6);
                    SystemData.Channel c = data.channel(id);
                    if (c == null) {
                        sb.append(" ").append(id).append("=").append(value).append(" (unknown)");
                    } else if (c.type == 0 || c.type == 1) {
                        sb.append(" ").append(id).append("=").append(value).append(" (input, ignored)");
                    } else {
                        data.setValue(id, value);
                        changed.add(id);
                        sb.append(" ").append(id).append("=").append(value);
                    }
                }
                log(head + " (set values" + sb + ")");
                sendData(s, CMD_SET_VALUES, body(s, changed));
                log("-> " + from + " 0x83 " + changed.size() + " channels");
                if (!changed.isEmpty()) {
                    pushExcept(changed, s);
                }
                break;
            }
            case CMD_SERVICE: {
                if (cmdData.length > 0 && cmdData[0] == 6) {
                    log(head + " (ping)");
                    sendData(s, CMD_SERVICE, new byte[]{6});
                    log("-> " + from + " 0x80 ping answer");
                } else {
                    log(head + " (disconnect)");
                    sessions.remove(uid);
                }
                break;
            }
            case CMD_PUSH: {
                pushAcks++;
                log(head + " (push acknowledged)");
                break;
            }
            default:
                log(head + " (not handled)");
        }
    }

    // ---- sending ----

    private void push(List<Integer> ids) {
        pushExcept(ids, null);
    }

    private synchronized void pushExcept(List<Integer> ids, Session except) {
        for (Session s : sessions.values()) {
            if (s == except || s.key == null || s.address == null || s.state == 0) {
                continue;
            }
            sendData(s, CMD_PUSH, body(s, ids));
            log("-> " + s.address + " 0x82 push " + ids);
        }
    }

    // [state][count 2][per channel: id 2, state 1, value 4]
    private byte[] body(Session s, List<Integer> ids) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((s.versionMatches ? 0x80 : 0) | (s.state & 0x3F));
        writeLe(out, ids.size(), 2);
        for (int id : ids) {
            writeLe(out, id, 2);
            out.write(data.getState(id));
            writeLe(out, data.getValue(id), 4);
        }
        return out.toByteArray();
    }

    private List<Integer> allIds() {
        List<Integer> ids = new ArrayList<>();
        for (SystemData.Channel c : data.channels) {
            ids.add(c.id);
        }
        return ids;
    }

    private void sendData(Session s, byte cmd, byte[] cmdData) {
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        inner.write(cmd);
        writeLe(inner, 0, 2);
        writeLe(inner, 1, 2);
        writeLe(inner, cmdData.length, 2);
        inner.write(cmdData, 0, cmdData.length);
        writeLe(inner, System.currentTimeMillis(), 8);
        writeLe(inner, nextPacketId(), 2);
        byte[] b = inner.toByteArray();
        writeLe(inner, crc16(b, 0, b.length), 2);
        try {
            sendFrame(s.address, TYPE_DATA, aes(Cipher.ENCRYPT_MODE, s.key, inner.toByteArray()));
        } catch (Exception e) {
            log("send failed: " + e);
        }
    }

    private int nextPacketId() {
        packetId = packetId == 65535 ? 0 : packetId + 1;
        return packetId;
    }

    private void sendFrame(SocketAddress to, byte type, byte[] payload) throws Exception {
        byte[] f = frame(type, SENDER_GATE, data.gateId, payload);
        socket.send(new DatagramPacket(f, f.length, to));
    }

    // ---- frame and crypto helpers (shared with ControllerStandIn) ----

    static byte[] frame(byte type, byte senderType, byte[] uid, byte[] payload) {
        byte[] f = new byte[HEADER + payload.length + 2];
        f[0] = (byte) 0xFE;
        f[1] = type;
        f[2] = senderType;
        System.arraycopy(uid, 0, f, 3, Math.min(20, uid.length));
        f[23] = (byte) payload.length;
        f[24] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, f, HEADER, payload.length);
        int crc = crc16(f, 0, HEADER + payload.length);
        f[HEADER + payload.length] = (byte) crc;
        f[HEADER + payload.length + 1] = (byte) (crc >> 8);
        return f;
    }

    /** CRC-16/CCITT: polynomial 0x1021, start 0xFFFF, no reflection, no final xor. */
    static int crc16(byte[] b, int off, int len) {
        int crc = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    static byte[] aes(int mode, SecretKey key, byte[] b) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, key);
        return c.doFinal(b);
    }

    static int le(byte[] b, int off, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            v |= (b[off + i] & 0xFF) << (8 * i);
        }
        return v;
    }

    static int leInt(byte[] b, int off) {
        return le(b, off, 4);
    }

    static long leLong(byte[] b, int off) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v |= (long) (b[off + i] & 0xFF) << (8 * i);
        }
        return v;
    }

    static void writeLe(ByteArrayOutputStream out, long v, int n) {
        for (int i = 0; i < n; i++) {
            out.write((int) (v >> (8 * i)) & 0xFF);
        }
    }

    static boolean verify(PublicKey key, byte[] signed, byte[] sig) {
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(key);
            s.update(signed);
            return s.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }

    static void log(String who, String line) {
        System.out.println(who + " " + line);
        System.out.flush();
    }

    private void log(String line) {
        log("[gate]", line);
    }

    // RSA blocks of the key size, PKCS#1 v1.5
    private byte[] rsaDecrypt(byte[] enc) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        int block = 64;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off + block <= enc.length; off += block) {
            c.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            byte[] part = c.doFinal(enc, off, block);
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    // 512-bit RSA key as the app's own (Security.asynch_key_size); self-signed, UID extension 1.7.0.2
    private void makeCertificate() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(512);
        keyPair = g.generateKeyPair();
        X500Name name = new X500Name("CN=Gate stand-in");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
                new Date(now + 3650L * 86400000L), name, keyPair.getPublic());
        b.addExtension(new ASN1ObjectIdentifier("1.7.0.2"), false, new DEROctetString(data.gateId));
        X509Certificate cert = new JcaX509CertificateConverter()
                .getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        certificate = cert.getEncoded();
    }
}
