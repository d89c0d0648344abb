// Stand-in for the smart-home server: TCP 7778 (hello, activation, certificates, user, systems,
// configuration, tariff, control through the server) and HTTP 80 (site check), written from what
// the app sends and expects; not the real server.
package standins;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class ServerStandIn {

    public static final int TCP_PORT = 7778;
    public static final int HTTP_PORT = 80;
    public static final String UID_OID = "1.7.0.2";

    /** Configuration chunk size of the 0x48 packets. */
    static final int CONFIG_CHUNK = 512;
    /** The app's RSA keys are 512 bits: it decrypts in 64-byte blocks. */
    static final int DEVICE_KEY_BITS = 512;

    private volatile SystemData data;
    /** The systems of the user's account: the data file's, then those added with addSystem. */
    private final List<SystemData> systems = new CopyOnWriteArrayList<>();
    private final String bindAddress;
    private final int tcpPort;
    private final int httpPort;

    private final X509Certificate caCert;
    private final PrivateKey caKey;
    private KeyPair serverKeys;
    private byte[] serverCertDer;

    private final SecureRandom random = new SecureRandom();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    /** AES keys received in 0x43: the app keeps the last one when it connects again without a certificate. */
    private final List<SecretKey> activationKeys = new CopyOnWriteArrayList<>();
    private final List<String> deviceUids = new CopyOnWriteArrayList<>();
    private final List<String> removedUids = new CopyOnWriteArrayList<>();
    private final Map<Integer, Integer> ackCounts = new HashMap<>();

    private ServerSocket tcpSocket;
    private ServerSocket httpSocket;
    private volatile boolean running;

    private volatile int lastCommand = -1;
    private final List<Integer> commands = new CopyOnWriteArrayList<>();
    private final List<Integer> unanswered = new CopyOnWriteArrayList<>();
    private volatile byte[] lastCommandData;
    private volatile double[] lastLocation;
    private volatile int lastGateStateRequest = -1;

    public ServerStandIn(String dataPath) throws Exception {
        this(new SystemData(dataPath));
    }

    public ServerStandIn(SystemData data) throws Exception {
        this(data, "127.0.0.1", TCP_PORT, HTTP_PORT);
    }

    public ServerStandIn(SystemData data, String bindAddress, int tcpPort, int httpPort) throws Exception {
        this.data = data;
        systems.add(data);
        this.bindAddress = bindAddress;
        this.tcpPort = tcpPort;
        this.httpPort = httpPort;
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        caCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(
                Files.readAllBytes(Paths.get(data.dataDir, "ca.crt.der"))));
        caKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Files.readAllBytes(Paths.get(data.dataDir, "ca.key.p8.der"))));
    }

    /** Args: [bind address, default 127.0.0.1] [data file] [tcp port, 7778] [http port, 80]. */
    public static void main(String[] args) throws Exception {
        String bind = args.length > 0 ? args[0] : "127.0.0.1";
        String path = args.length > 1 ? args[1] : SystemData.DEFAULT_PATH;
        int tcp = args.length > 2 ? Integer.parseInt(args[2]) : TCP_PORT;
        int http = args.length > 3 ? Integer.parseInt(args[3]) : HTTP_PORT;
        ServerStandIn server = new ServerStandIn(new SystemData(path), bind, tcp, http);
        server.start();
        SystemData.readCommands("value ID N | notify N | service TEXT | disconnect [SECONDS]", w -> {
            switch (w[0]) {
                case "value":
                    server.setChannelValue(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                    break;
                case "notify":
                    server.pushSystemNotification(Integer.parseInt(w[1]));
                    break;
                case "service":
                    server.pushServiceNotification(String.join(" ", Arrays.copyOfRange(w, 1, w.length)));
                    break;
                case "disconnect":
                    if (w.length > 1) {
                        server.pushDisconnect(Integer.parseInt(w[1]));
                    } else {
                        server.pushDisconnect();
                    }
                    break;
                default:
                    throw new IllegalArgumentException(w[0]);
            }
        });
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- lifecycle

    public synchronized void start() throws Exception {
        if (running) {
            return;
        }
        serverKeys = newKeyPair(DEVICE_KEY_BITS);
        serverCertDer = issue("CN=1MServer", serverKeys.getPublic(), null).getEncoded();
        InetAddress address = InetAddress.getByName(bindAddress);
        tcpSocket = new ServerSocket();
        tcpSocket.setReuseAddress(true);
        tcpSocket.bind(new InetSocketAddress(address, tcpPort));
        httpSocket = new ServerSocket();
        httpSocket.setReuseAddress(true);
        httpSocket.bind(new InetSocketAddress(address, httpPort));
        running = true;
        daemon("server-tcp", this::acceptTcp);
        daemon("server-http", this::acceptHttp);
        log("listening on " + bindAddress + " tcp " + tcpPort + ", http " + httpPort + ", gate " + data.gateIdHex());
    }

    public synchronized void stop() {
        running = false;
        closeQuietly(tcpSocket);
        closeQuietly(httpSocket);
        for (Session s : sessions) {
            s.close();
        }
        sessions.clear();
        log("stopped");
    }

    // ---------------------------------------------------------------- API for tests

    public SystemData getData() {
        return data;
    }

    /** Serves changed data from now on, as the real server does when the account changes: open links stay. */
    public void setData(SystemData changed) {
        systems.set(systems.indexOf(data), changed);
        data = changed;
    }

    /** Adds another system of the same user: listed (0x46), configured (0x47) and controlled (75, 77, 83). */
    public void addSystem(SystemData other) {
        systems.add(other);
    }

    /** The system with this gate ID, else the data file's. */
    private SystemData systemOf(byte[] gate) {
        for (SystemData s : systems) {
            if (Arrays.equals(gate, s.gateId)) {
                return s;
            }
        }
        return data;
    }

    public int getChannelValue(int id) {
        return data.getValue(id);
    }

    /** Sets a value at the server side and pushes it (76) to the apps connected to the gate through the server. */
    public int setChannelValue(int id, int value) {
        data.setValue(id, value);
        return pushChannelValues(id);
    }

    /** Pushes 76 with the given channels (all when none given); returns the number of sessions reached. */
    public int pushChannelValues(int... ids) {
        List<SystemData.Channel> list = channelsOf(ids);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x80);
        write(out, SystemData.reverse(data.gateId));
        out.write(gateStateFor(true, data.version, data));
        out.write(0);
        le(out, list.size(), 2);
        for (SystemData.Channel c : list) {
            le(out, c.id, 2);
            out.write(data.getState(c.id));
            le(out, data.getValue(c.id), 4);
        }
        int count = 0;
        for (Session s : sessions) {
            if (s.controlMode && s.sendQuietly(76, out.toByteArray())) {
                count++;
            }
        }
        return count;
    }

    /** Pushes 82 with one system notification (type 2) carrying a message ID of the data file. */
    public int pushSystemNotification(int messageId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, 1, 2);
        le(out, System.currentTimeMillis(), 8);
        le(out, 2, 2);
        le(out, messageId, 2);
        write(out, SystemData.reverse(data.gateId));
        return pushToActivated(82, out.toByteArray());
    }

    /** Pushes 82 with one service notification (type 1) with a text. */
    public int pushServiceNotification(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        le(out, 1, 2);
        le(out, System.currentTimeMillis(), 8);
        le(out, 1, 2);
        le(out, t.length, 2);
        write(out, SystemData.reverse(t));
        return pushToActivated(82, out.toByteArray());
    }

    /** Pushes 64 [00]: the app disconnects. */
    public int pushDisconnect() {
        return pushToActivated(64, new byte[]{0});
    }

    /** Pushes 64 [00][seconds 2]: the app disconnects and waits that long before reconnecting. */
    public int pushDisconnect(int seconds) {
        return pushToActivated(64, new byte[]{0, (byte) seconds, (byte) (seconds >> 8)});
    }

    public int getLastCommand() {
        return lastCommand;
    }

    /** Codes of the commands received after the hello, in order. */
    public List<Integer> getCommands() {
        return new ArrayList<>(commands);
    }

    /** The next request with this code gets no answer, as from a server too busy to answer it. */
    public void leaveUnanswered(int command) {
        unanswered.add(command);
    }

    public byte[] getLastCommandData() {
        return lastCommandData;
    }

    /** {latitude, longitude} of the last 0x4A, or null. */
    public double[] getLastLocation() {
        return lastLocation;
    }

    /** State byte of the last 75 request (2 connect, 1 disconnect), -1 if none. */
    public int getLastGateStateRequest() {
        return lastGateStateRequest;
    }

    /** Number of [FF] acknowledgements received for a command (76, 82, 0x48). */
    public synchronized int getAckCount(int command) {
        Integer n = ackCounts.get(command);
        return n == null ? 0 : n;
    }

    /** Hex UIDs of the work certificates issued (0x44). */
    public List<String> getDeviceUids() {
        return new ArrayList<>(deviceUids);
    }

    /**
     * The devices activated so far are removed from the account (as in the user's cabinet): from now
     * on their requests are answered with bit 7 of the state byte clear.
     */
    public void removeDevices() {
        removedUids.addAll(deviceUids);
    }

    public int getSessionCount() {
        return sessions.size();
    }

    public boolean isControlMode() {
        for (Session s : sessions) {
            if (s.controlMode) {
                return true;
            }
        }
        return false;
    }

    /** Tariff of the system (83): the unpaid plan. */
    protected String tariffJson() {
        return "{\"can_remote_control\":0,\"can_remote_monitor\":0,\"can_get_weather_data\":0,"
                + "\"can_get_sunrise_sunset_data\":0,\"can_get_geolocation_data\":0,\"can_send_email\":0,"
                + "\"can_send_sms\":0,\"can_user_voice_commands\":0,\"count_send_sms\":0,"
                + "\"count_send_email\":0,\"max_connect_time\":0}";
    }

    protected String tariffName() {
        return "Unpaid";
    }

    private boolean tariffAllows(String key) {
        try {
            return new JSONObject(tariffJson()).optInt(key, 0) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- TCP

    private void acceptTcp() {
        while (running) {
            try {
                Socket socket = tcpSocket.accept();
                Session s = new Session(socket);
                sessions.add(s);
                daemon("server-session-" + socket.getPort(), s::run);
            } catch (IOException e) {
                if (running) {
                    log("accept error " + e);
                }
            }
        }
    }

    private class Session {
        final Socket socket;
        final String name;
        InputStream in;
        OutputStream out;
        volatile SecretKey key;
        volatile boolean activated;
        X509Certificate deviceCert;
        volatile boolean controlMode;
        List<byte[]> configChunks;
        int configNext;
        long closeAt = Long.MAX_VALUE;

        Session(Socket socket) {
            this.socket = socket;
            this.name = "#" + socket.getPort();
        }

        void run() {
            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
                socket.setSoTimeout(60000);
                if (!hello()) {
                    return;
                }
                while (running && System.currentTimeMillis() < closeAt) {
                    byte[] inner = readFrame();
                    if (inner == null) {
                        continue;
                    }
                    handle(inner);
                }
            } catch (java.io.EOFException e) {
                log(name + " closed by the app");
            } catch (Exception e) {
                if (running) {
                    log(name + " session error " + e);
                }
            } finally {
                close();
            }
        }

        void close() {
            controlMode = false;
            sessions.remove(this);
            closeQuietly(socket);
        }

        // FD 01 [certLen 2][cert rev][sigLen 2][sig rev][CRC]
        boolean hello() throws Exception {
            for (int attempt = 0; attempt < 3; attempt++) {
                DataInputStream din = new DataInputStream(in);
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                int start = din.readUnsignedByte();
                int version = din.readUnsignedByte();
                all.write(start);
                all.write(version);
                byte[] certLen = readN(din, 2, all);
                byte[] cert = SystemData.reverse(readN(din, leInt(certLen), all));
                byte[] sigLen = readN(din, 2, all);
                byte[] sig = SystemData.reverse(readN(din, leInt(sigLen), all));
                byte[] crc = new byte[2];
                din.readFully(crc);
                log(name + " <- hello version " + version + ", certificate " + cert.length + " bytes, signature " + sig.length + " bytes");
                if (start != 0xFD) {
                    log(name + " -> (bad start byte, closing)");
                    return false;
                }
                if (crc16(all.toByteArray()) != leInt(crc)) {
                    sendHelloError(2);
                    continue;
                }
                if (version != 1) {
                    sendHelloError(5);
                    return false;
                }
                byte[] rsa = new byte[0];
                if (cert.length > 0) {
                    X509Certificate c;
                    try {
                        c = (X509Certificate) CertificateFactory.getInstance("X.509")
                                .generateCertificate(new ByteArrayInputStream(cert));
                        c.verify(caCert.getPublicKey());
                        Signature s = Signature.getInstance("SHA256withRSA");
                        s.initVerify(c.getPublicKey());
                        s.update((byte) version);
                        s.update(cert);
                        if (!s.verify(sig)) {
                            throw new Exception("wrong hello signature");
                        }
                    } catch (Exception e) {
                        log(name + " certificate refused: " + e);
                        sendHelloError(1);
                        return false;
                    }
                    deviceCert = c;
                    activated = true;
                    byte[] aes = new byte[16];
                    random.nextBytes(aes);
                    key = new SecretKeySpec(aes, "AES");
                    ByteArrayOutputStream plain = new ByteArrayOutputStream();
                    le(plain, aes.length, 2);
                    write(plain, SystemData.reverse(aes));
                    le(plain, System.currentTimeMillis(), 8);
                    rsa = rsaEncrypt(plain.toByteArray(), c.getPublicKey());
                }
                Signature s = Signature.getInstance("SHA256withRSA");
                s.initSign(serverKeys.getPrivate());
                s.update((byte) 1);
                s.update(rsa);
                s.update(serverCertDer);
                byte[] signature = s.sign();
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                reply.write(0xFD);
                reply.write(1);
                le(reply, rsa.length, 2);
                write(reply, SystemData.reverse(rsa));
                le(reply, serverCertDer.length, 2);
                write(reply, SystemData.reverse(serverCertDer));
                le(reply, signature.length, 2);
                write(reply, SystemData.reverse(signature));
                le(reply, crc16(reply.toByteArray()), 2);
                synchronized (this) {
                    out.write(reply.toByteArray());
                    out.flush();
                }
                log(name + " -> hello reply, " + (activated ? "session key sent, device " + deviceCert.getSubjectX500Principal().getName()
                        : "no session key (no device certificate)"));
                return true;
            }
            return false;
        }

        void sendHelloError(int code) throws IOException {
            byte[] head = {(byte) 0xFD, (byte) code};
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            write(b, head);
            le(b, crc16(head), 2);
            synchronized (this) {
                out.write(b.toByteArray());
                out.flush();
            }
            log(name + " -> hello error " + code);
        }

        // FD [len 2][blob][CRC16 of FD+len+blob]; returns the decrypted inner packet or null
        byte[] readFrame() throws Exception {
            socket.setSoTimeout(1000);
            int start;
            try {
                start = in.read();
            } catch (SocketTimeoutException e) {
                return null;
            }
            if (start < 0) {
                throw new java.io.EOFException();
            }
            socket.setSoTimeout(30000);
            DataInputStream din = new DataInputStream(in);
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            all.write(start);
            byte[] len = readN(din, 2, all);
            byte[] blob = readN(din, leInt(len), all);
            byte[] crc = new byte[2];
            din.readFully(crc);
            if (start != 0xFD) {
                log(name + " <- bad start byte " + start);
                return null;
            }
            if (crc16(all.toByteArray()) != leInt(crc)) {
                log(name + " <- frame with a wrong CRC, dropped");
                return null;
            }
            byte[] enc = SystemData.reverse(blob);
            if (key != null) {
                byte[] inner = tryAes(enc, key);
                if (inner == null) {
                    log(name + " <- frame not readable with the session key");
                }
                return inner;
            }
            byte[] inner = tryRsa(enc);
            if (inner == null) {
                for (SecretKey k : activationKeys) {
                    inner = tryAes(enc, k);
                    if (inner != null) {
                        key = k;
                        break;
                    }
                }
            }
            if (inner == null) {
                log(name + " <- frame not readable without a session key");
            }
            return inner;
        }

        void handle(byte[] inner) throws Exception {
            int cmd = inner[0] & 0xFF;
            int dataLen = leInt(Arrays.copyOfRange(inner, 5, 7));
            byte[] d = Arrays.copyOfRange(inner, 7, 7 + dataLen);
            lastCommand = cmd;
            lastCommandData = d;
            commands.add(cmd);
            log(name + " <- " + hex2(cmd) + " " + hex(d));
            if (unanswered.remove((Integer) cmd)) {
                log(name + " -> (left unanswered)");
                return;
            }
            if (activated && deviceCert != null && uidOf(deviceCert) != null
                    && removedUids.contains(SystemData.bytesToHex(uidOf(deviceCert)))) {
                activated = false;
            }
            int state = activated ? 0x80 : 0x00;
            switch (cmd) {
                case 0x40:
                    if (d.length > 0 && d[0] == 0) {
                        log(name + " app disconnects");
                        closeAt = 0;
                    }
                    break;
                case 0x41:
                    // no CRL to hand out: the app asks again later
                    send(0x41, new byte[]{(byte) state});
                    break;
                case 0x43:
                    activation(d);
                    break;
                case 0x44:
                    certification();
                    break;
                case 0x45: {
                    if (!activated) {
                        send(0x45, new byte[]{0});
                        break;
                    }
                    ByteArrayOutputStream o = new ByteArrayOutputStream();
                    o.write(state);
                    byte[] login = data.login.getBytes(StandardCharsets.UTF_8);
                    byte[] hash = sha1Hex(data.password).getBytes(StandardCharsets.UTF_8);
                    o.write(login.length);
                    write(o, SystemData.reverse(login));
                    o.write(hash.length);
                    write(o, SystemData.reverse(hash));
                    send(0x45, o.toByteArray());
                    break;
                }
                case 0x46: {
                    if (!activated) {
                        send(0x46, new byte[]{0});
                        break;
                    }
                    ByteArrayOutputStream o = new ByteArrayOutputStream();
                    o.write(state);
                    o.write(systems.size());
                    for (SystemData s : systems) {
                        write(o, SystemData.reverse(s.gateId));
                        le(o, s.version, 2);
                    }
                    send(0x46, o.toByteArray());
                    break;
                }
                case 0x47: {
                    byte[] gate = d.length >= 20 ? SystemData.reverse(Arrays.copyOf(d, 20)) : new byte[0];
                    SystemData sys = systemOf(gate);
                    if (!activated || !Arrays.equals(gate, sys.gateId)) {
                        send(0x47, new byte[]{0});
                        break;
                    }
                    byte[] conf = sys.configuration();
                    configChunks = new ArrayList<>();
                    for (int i = 0; i < conf.length; i += CONFIG_CHUNK) {
                        configChunks.add(Arrays.copyOfRange(conf, i, Math.min(conf.length, i + CONFIG_CHUNK)));
                    }
                    configNext = 0;
                    sendNextConfigChunk();
                    break;
                }
                case 0x48:
                    countAck(0x48);
                    sendNextConfigChunk();
                    break;
                case 0x49: {
                    ByteArrayOutputStream o = new ByteArrayOutputStream();
                    o.write(state);
                    o.write(1);
                    write(o, SystemData.reverse(data.gateId));
                    long now = System.currentTimeMillis();
                    le(o, now, 8);
                    TimeZone tz = TimeZone.getDefault();
                    int raw = tz.getRawOffset() / 60000;
                    int dst = tz.inDaylightTime(new Date(now)) ? tz.getDSTSavings() / 60000 : 0;
                    o.write((raw % 60) / 15);
                    o.write(raw / 60);
                    o.write((dst % 60) / 15);
                    o.write(dst / 60);
                    send(0x49, o.toByteArray());
                    break;
                }
                case 0x4A:
                    if (d.length >= 16) {
                        lastLocation = new double[]{leDouble(d, 0), leDouble(d, 8)};
                    }
                    send(0x4A, new byte[]{(byte) state});
                    break;
                case 75:
                    connectGate(d);
                    break;
                case 76:
                case 82:
                    countAck(cmd);
                    break;
                case 77:
                    setChannels(d);
                    break;
                case 83:
                    tariff(d);
                    break;
                default:
                    log(name + " unknown command " + hex2(cmd) + ", no answer");
            }
        }

        // 0x43 [00][chLen][challenge rev][keyLen 2][key rev][parameters] or [81] (certificate stored)
        void activation(byte[] d) throws Exception {
            if (d.length == 1) {
                log(name + " activation confirmed by the app, dropping the link");
                send(64, new byte[]{0});
                closeAt = System.currentTimeMillis() + 3000;
                return;
            }
            int p = 1;
            int chLen = d[p++] & 0xFF;
            byte[] challenge = SystemData.reverse(Arrays.copyOfRange(d, p, p + chLen));
            p += chLen;
            int keyLen = leInt(Arrays.copyOfRange(d, p, p + 2));
            p += 2;
            byte[] newKey = SystemData.reverse(Arrays.copyOfRange(d, p, p + keyLen));
            p += keyLen;
            StringBuilder params = new StringBuilder();
            if (p + 2 <= d.length) {
                int count = leInt(Arrays.copyOfRange(d, p, p + 2));
                p += 2;
                for (int i = 0; i < count && p + 4 <= d.length; i++) {
                    int type = leInt(Arrays.copyOfRange(d, p, p + 2));
                    int len = leInt(Arrays.copyOfRange(d, p + 2, p + 4));
                    p += 4;
                    byte[] v = SystemData.reverse(Arrays.copyOfRange(d, p, Math.min(d.length, p + len)));
                    p += len;
                    params.append(" ").append(type).append("=").append(new String(v, StandardCharsets.UTF_8));
                }
            }
            key = new SecretKeySpec(newKey, "AES");
            activationKeys.add(key);
            String code = SystemData.bytesToHex(challenge);
            boolean known = false;
            for (String c : data.activationCodes) {
                if (Arrays.equals(SystemData.hexToBytes(c), challenge)) {
                    known = true;
                }
            }
            log(name + " activation code " + code + (known ? " accepted" : " refused") + ", device" + params);
            if (!known) {
                send(0x43, new byte[]{0});
                return;
            }
            KeyPair kp = newKeyPair(DEVICE_KEY_BITS);
            byte[] cert = issue("CN=1MMobile " + code, kp.getPublic(), null).getEncoded();
            send(0x43, certAndKey(0x80, cert, kp.getPrivate().getEncoded()));
        }

        // 0x44 [07]: work certificate with the device UID
        void certification() throws Exception {
            if (!activated) {
                send(0x44, new byte[]{0});
                return;
            }
            byte[] uid = uidOf(deviceCert);
            if (uid == null) {
                uid = MessageDigest.getInstance("SHA-1").digest(deviceCert.getPublicKey().getEncoded());
            }
            KeyPair kp = newKeyPair(DEVICE_KEY_BITS);
            byte[] cert = issue("CN=1MMobile " + SystemData.bytesToHex(uid), kp.getPublic(), uid).getEncoded();
            String uidHex = SystemData.bytesToHex(uid);
            if (!deviceUids.contains(uidHex)) {
                deviceUids.add(uidHex);
            }
            log(name + " work certificate for device UID " + uidHex);
            send(0x44, certAndKey(0x80, cert, kp.getPrivate().getEncoded()));
        }

        // 75 [gateID 20 rev][version 2][state]
        void connectGate(byte[] d) throws Exception {
            byte[] gate = SystemData.reverse(Arrays.copyOf(d, 20));
            int version = leInt(Arrays.copyOfRange(d, 20, 22));
            int requested = d[22] & 0xFF;
            lastGateStateRequest = requested;
            if (requested != 2) {
                // disconnect request: the app expects no answer
                controlMode = false;
                log(name + " gate back to common mode");
                return;
            }
            SystemData sys = systemOf(gate);
            boolean known = Arrays.equals(gate, sys.gateId);
            boolean allowed = known && tariffAllows("can_remote_control");
            int gateState = allowed ? gateStateFor(true, version, sys) : (version == sys.version ? 0xC0 : 0x40);
            controlMode = activated && allowed && version == sys.version;
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(activated ? 0x80 : 0);
            write(o, SystemData.reverse(sys.gateId));
            o.write(gateState);
            List<SystemData.Channel> list = controlMode ? sys.channels : new ArrayList<SystemData.Channel>();
            le(o, list.size(), 2);
            for (SystemData.Channel c : list) {
                le(o, c.id, 2);
                o.write(sys.getState(c.id));
                le(o, sys.getValue(c.id), 4);
                o.write(c.permission);
            }
            send(75, o.toByteArray());
        }

        // 77 [gateID 20 rev][version 2][count 2][id 2, value 4]*
        void setChannels(byte[] d) throws Exception {
            SystemData sys = systemOf(SystemData.reverse(Arrays.copyOf(d, 20)));
            int version = leInt(Arrays.copyOfRange(d, 20, 22));
            int count = leInt(Arrays.copyOfRange(d, 22, 24));
            boolean allowed = controlMode && tariffAllows("can_remote_control");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int answered = 0;
            for (int i = 0; i < count && 24 + 6 * i + 6 <= d.length; i++) {
                int id = leInt(Arrays.copyOfRange(d, 24 + 6 * i, 26 + 6 * i));
                int value = leSigned(Arrays.copyOfRange(d, 26 + 6 * i, 30 + 6 * i));
                SystemData.Channel c = sys.channel(id);
                if (c == null) {
                    continue;
                }
                if (allowed && (c.permission & 0x02) != 0) {
                    sys.setValue(id, value);
                    log(name + " channel " + id + " = " + value);
                } else {
                    log(name + " channel " + id + " not changed (no remote control)");
                }
                le(body, id, 2);
                body.write(sys.getState(id));
                le(body, sys.getValue(id), 4);
                answered++;
            }
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(activated ? 0x80 : 0);
            write(o, SystemData.reverse(sys.gateId));
            o.write(gateStateFor(controlMode, version, sys));
            le(o, answered, 2);
            write(o, body.toByteArray());
            send(77, o.toByteArray());
        }

        // 83 [gateID 20 rev]
        void tariff(byte[] d) throws Exception {
            byte[] gate = SystemData.reverse(Arrays.copyOf(d, 20));
            SystemData sys = systemOf(gate);
            if (!activated || !Arrays.equals(gate, sys.gateId)) {
                send(83, new byte[]{(byte) (activated ? 0x80 : 0)});
                return;
            }
            byte[] name = tariffName().getBytes(StandardCharsets.UTF_8);
            byte[] json = tariffJson().getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(0x80);
            write(o, SystemData.reverse(sys.gateId));
            le(o, 1, 8);
            le(o, name.length, 2);
            write(o, SystemData.reverse(name));
            le(o, json.length, 2);
            write(o, SystemData.reverse(json));
            send(83, o.toByteArray());
        }

        void sendNextConfigChunk() throws Exception {
            if (configChunks == null || configNext >= configChunks.size()) {
                configChunks = null;
                return;
            }
            int n = configNext++;
            send(0x48, n, configChunks.size(), configChunks.get(n));
        }

        boolean sendQuietly(int cmd, byte[] d) {
            try {
                if (key == null) {
                    return false;
                }
                send(cmd, d);
                return true;
            } catch (Exception e) {
                log(name + " push failed " + e);
                return false;
            }
        }

        void send(int cmd, byte[] d) throws Exception {
            send(cmd, 0, 1, d);
        }

        // inner = [cmd][pktNum 2][pktCount 2][len 2][data][time 8][CRC]; frame = FD [len 2][rev(AES(inner))][CRC]
        synchronized void send(int cmd, int pktNum, int pktCount, byte[] d) throws Exception {
            if (key == null) {
                log(name + " -> " + hex2(cmd) + " not sent: no session key");
                return;
            }
            ByteArrayOutputStream inner = new ByteArrayOutputStream();
            inner.write(cmd);
            le(inner, pktNum, 2);
            le(inner, pktCount, 2);
            le(inner, d.length, 2);
            write(inner, d);
            le(inner, System.currentTimeMillis(), 8);
            le(inner, crc16(inner.toByteArray()), 2);
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, key);
            byte[] blob = SystemData.reverse(aes.doFinal(inner.toByteArray()));
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0xFD);
            le(frame, blob.length, 2);
            write(frame, blob);
            le(frame, crc16(frame.toByteArray()), 2);
            out.write(frame.toByteArray());
            out.flush();
            log(name + " -> " + hex2(cmd) + (pktCount > 1 ? " [" + (pktNum + 1) + "/" + pktCount + "]" : "") + " " + hex(d));
        }
    }

    private int pushToActivated(int cmd, byte[] d) {
        int count = 0;
        for (Session s : sessions) {
            if (s.activated && s.sendQuietly(cmd, d)) {
                count++;
            }
        }
        return count;
    }

    private List<SystemData.Channel> channelsOf(int... ids) {
        if (ids == null || ids.length == 0) {
            return data.channels;
        }
        List<SystemData.Channel> list = new ArrayList<>();
        for (int id : ids) {
            SystemData.Channel c = data.channel(id);
            if (c != null) {
                list.add(c);
            }
        }
        return list;
    }

    /** Gate state byte: bit 7 system version matches, 0x40 online, low bits 2 control or 1 common. */
    private int gateStateFor(boolean control, int version, SystemData sys) {
        return (version == sys.version ? 0x80 : 0) | 0x40 | (control ? 0x02 : 0x01);
    }

    private synchronized void countAck(int cmd) {
        ackCounts.put(cmd, getAckCount(cmd) + 1);
    }

    // ---------------------------------------------------------------- HTTP

    private void acceptHttp() {
        while (running) {
            try (Socket socket = httpSocket.accept()) {
                socket.setSoTimeout(3000);
                InputStream in = socket.getInputStream();
                StringBuilder request = new StringBuilder();
                int b;
                try {
                    while ((b = in.read()) >= 0) {
                        request.append((char) b);
                        if (request.indexOf("\r\n\r\n") >= 0 || request.indexOf("\n\n") >= 0) {
                            break;
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // answer whatever came
                }
                String line = request.toString().split("\r?\n", 2)[0];
                log("http <- " + line);
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 2\r\nConnection: close\r\n\r\nOK")
                        .getBytes(StandardCharsets.US_ASCII));
                out.flush();
                log("http -> 200 OK");
            } catch (IOException e) {
                if (running) {
                    log("http error " + e);
                }
            }
        }
    }

    // ---------------------------------------------------------------- crypto

    private KeyPair newKeyPair(int bits) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(bits, random);
        return g.generateKeyPair();
    }

    /** Certificate signed by the CA; with a uid it carries the 20-byte UID extension (OCTET STRING). */
    private X509Certificate issue(String subject, PublicKey publicKey, byte[] uid) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
                X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()),
                new BigInteger(63, random), new Date(now - 86400000L), new Date(now + 3650L * 86400000L),
                new X500Name(subject), publicKey);
        if (uid != null) {
            b.addExtension(new ASN1ObjectIdentifier(UID_OID), false, new DEROctetString(uid));
        }
        byte[] der = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)).getEncoded();
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private static byte[] uidOf(X509Certificate cert) {
        byte[] ext = cert.getExtensionValue(UID_OID);
        // 04 16 04 14 <20 bytes>
        if (ext == null || ext.length < 24) {
            return null;
        }
        return Arrays.copyOfRange(ext, 4, 24);
    }

    private static byte[] certAndKey(int state, byte[] cert, byte[] key) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(state);
        le(o, cert.length, 2);
        write(o, SystemData.reverse(cert));
        le(o, key.length, 2);
        write(o, SystemData.reverse(key));
        return o.toByteArray();
    }

    /** RSA/ECB/PKCS1Padding in chunks of (key bytes - 11), as the app does. */
    private static byte[] rsaEncrypt(byte[] plain, PublicKey key) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        int block = (((java.security.interfaces.RSAPublicKey) key).getModulus().bitLength() + 7) / 8 - 11;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < plain.length; i += block) {
            rsa.init(Cipher.ENCRYPT_MODE, key);
            write(o, rsa.doFinal(Arrays.copyOfRange(plain, i, Math.min(plain.length, i + block))));
        }
        return o.toByteArray();
    }

    private byte[] tryRsa(byte[] enc) {
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            int block = DEVICE_KEY_BITS / 8;
            if (enc.length == 0 || enc.length % block != 0) {
                return null;
            }
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            for (int i = 0; i < enc.length; i += block) {
                rsa.init(Cipher.DECRYPT_MODE, serverKeys.getPrivate());
                write(o, rsa.doFinal(Arrays.copyOfRange(enc, i, i + block)));
            }
            return checkedInner(o.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] tryAes(byte[] enc, SecretKey key) {
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, key);
            return checkedInner(aes.doFinal(enc));
        } catch (Exception e) {
            return null;
        }
    }

    /** The inner packet if its length and CRC are right, else null. */
    private static byte[] checkedInner(byte[] inner) {
        if (inner.length < 17) {
            return null;
        }
        int dataLen = leInt(Arrays.copyOfRange(inner, 5, 7));
        if (inner.length != 7 + dataLen + 8 + 2) {
            return null;
        }
        int crc = leInt(Arrays.copyOfRange(inner, inner.length - 2, inner.length));
        return crc16(Arrays.copyOf(inner, inner.length - 2)) == crc ? inner : null;
    }

    /** CRC-16: poly 0x1021, init 0xFFFF, no reflection, no final xor. */
    static int crc16(byte[] b) {
        int crc = 0xFFFF;
        for (byte x : b) {
            crc ^= (x & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }

    static String sha1Hex(String s) throws Exception {
        return SystemData.bytesToHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    // ---------------------------------------------------------------- bytes

    private static byte[] readN(DataInputStream in, int n, ByteArrayOutputStream copy) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        copy.write(b, 0, n);
        return b;
    }

    static void le(ByteArrayOutputStream out, long v, int n) {
        for (int i = 0; i < n; i++) {
            out.write((int) (v >> (8 * i)) & 0xFF);
        }
    }

    static void write(ByteArrayOutputStream out, byte[] b) {
        out.write(b, 0, b.length);
    }

    static int leInt(byte[] b) {
        int v = 0;
        for (int i = 0; i < b.length; i++) {
            v |= (b[i] & 0xFF) << (8 * i);
        }
        return v;
    }

    static int leSigned(byte[] b) {
        return leInt(b);
    }

    static double leDouble(byte[] b, int off) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v |= (long) (b[off + i] & 0xFF) << (8 * i);
        }
        return Double.longBitsToDouble(v);
    }

    static String hex2(int b) {
        return String.format("%02X", b & 0xFF);
    }

    static String hex(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder("[" + b.length + "]");
        for (int i = 0; i < b.length && i < 48; i++) {
            sb.append(' ').append(hex2(b[i]));
        }
        if (b.length > 48) {
            sb.append(" ...");
        }
        return sb.toString();
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    static void log(String s) {
        System.out.println("[server] " + s);
    }
}
