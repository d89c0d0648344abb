// Stand-in for a Wi-Fi relay controller (Relay122: outputs 0,1, inputs 2,3, parameters 0-12; or,
// made with GATE100, a Gate100: temperature 0, diode output 1):
// device settings (UDP type 5), direct control E0-E7 (UDP type 4) and the HTTP pages on port 80;
// written from what the app sends and expects, not the real controller.
package standins;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class ControllerStandIn {

    public static final String DEFAULT_BIND = "127.0.0.2";
    public static final String DEFAULT_MAC = "5c:cf:7f:a1:b2:c3";
    public static final int UDP_PORT = 7780;
    public static final int HTTP_PORT = 80;

    public static final int HARDWARE_VERSION = 0x02010100; // Relay122
    public static final int GATE100 = 0x02000000;
    public static final int FIRMWARE_VERSION = 0x00010000;

    static final byte TYPE_DATA = 4;
    static final byte TYPE_DEVICE_SETTINGS = 5;
    static final byte SENDER_CONTROLLER = 3;

    // status bits
    static final int KEY_SET = 0x01;
    static final int HOME_SET = 0x02;
    static final int CONNECTED = 0x04;
    static final int AP_NOT_FOUND = 0x08;
    static final int WRONG_PASSWORD = 0x10;

    static final int CHANNELS = 4;
    static final int PARAMETERS = 13;

    private final String bindAddress;
    private final byte[] mac;
    private final int udpPort;
    private final int httpPort;
    private DatagramSocket udp;
    private ServerSocket http;
    private Thread udpThread;
    private Thread httpThread;
    private volatile boolean running;

    // state
    private SecretKey key;
    private SecretKey settingsKey;
    private String homeSsid;
    private String homePassword;
    private byte[] homeIp = new byte[4];
    private int homeResult;
    private boolean activated;
    private String activationCode;
    private final int hardwareVersion;
    private final int[] channels;
    private final int[] parameters = new int[PARAMETERS];
    private SocketAddress phone;
    private int packetId = 1 + new Random().nextInt(65535);
    private int pushAcks;
    private int lostSetChannels;
    private int answerDelayMs;
    private boolean bothOutputsOn;

    // what the home network accepts; null = anything
    private String acceptedSsid;
    private String acceptedPassword;
    private String dhcpIp;

    public ControllerStandIn() {
        this(DEFAULT_BIND, DEFAULT_MAC, UDP_PORT, HTTP_PORT);
    }

    public ControllerStandIn(String bindAddress, String mac) {
        this(bindAddress, mac, UDP_PORT, HTTP_PORT);
    }

    public ControllerStandIn(String bindAddress, String mac, int udpPort, int httpPort) {
        this(bindAddress, mac, udpPort, httpPort, HARDWARE_VERSION);
    }

    /** A controller of this hardware version: HARDWARE_VERSION (Relay122) or GATE100. */
    public ControllerStandIn(String bindAddress, String mac, int udpPort, int httpPort, int hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
        this.channels = new int[hardwareVersion == GATE100 ? 2 : CHANNELS];
        this.bindAddress = bindAddress;
        this.mac = hexToMac(mac);
        this.udpPort = udpPort;
        this.httpPort = httpPort;
        this.dhcpIp = bindAddress;
    }

    public static void main(String[] args) throws Exception {
        String bind = args.length > 0 ? args[0] : DEFAULT_BIND;
        String mac = args.length > 1 ? args[1] : DEFAULT_MAC;
        int udpPort = args.length > 2 ? Integer.parseInt(args[2]) : UDP_PORT;
        int httpPort = args.length > 3 ? Integer.parseInt(args[3]) : HTTP_PORT;
        ControllerStandIn c = new ControllerStandIn(bind, mac, udpPort, httpPort);
        c.start();
        c.udpThread.join();
    }

    /** Binds UDP and HTTP on the bind address; returns when listening. */
    public synchronized void start() throws Exception {
        InetAddress addr = InetAddress.getByName(bindAddress);
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.setBroadcast(true);
        udp.bind(new InetSocketAddress(addr, udpPort));
        http = new ServerSocket();
        http.setReuseAddress(true);
        http.bind(new InetSocketAddress(addr, httpPort));
        running = true;
        udpThread = new Thread(this::udpLoop, "controller-standin-udp");
        udpThread.setDaemon(true);
        udpThread.start();
        httpThread = new Thread(this::httpLoop, "controller-standin-http");
        httpThread.setDaemon(true);
        httpThread.start();
        log("listening on UDP " + bindAddress + ":" + udpPort + " and HTTP " + bindAddress + ":" + httpPort + ", mac " + macString());
    }

    public void stop() {
        running = false;
        if (udp != null) {
            udp.close();
        }
        try {
            if (http != null) {
                http.close();
            }
        } catch (Exception ignored) {
        }
        log("stopped");
    }

    // ---- API for tests ----

    public String getMac() {
        return macString();
    }

    public synchronized boolean isKeySet() {
        return key != null;
    }

    /** The system key the app set with E1, null when none. */
    public synchronized byte[] getKey() {
        return key == null ? null : key.getEncoded();
    }

    public synchronized boolean isHomeNetworkSet() {
        return homeSsid != null;
    }

    public synchronized String getHomeSsid() {
        return homeSsid;
    }

    public synchronized String getHomePassword() {
        return homePassword;
    }

    public synchronized boolean isConnected() {
        return homeResult == CONNECTED;
    }

    public synchronized boolean isActivated() {
        return activated;
    }

    public synchronized String getActivationCode() {
        return activationCode;
    }

    public synchronized int getChannelValue(int number) {
        return channels[number];
    }

    public synchronized int getParameter(int number) {
        return parameters[number];
    }

    /** Sets a parameter at the controller (as its own settings page would). */
    public synchronized void setParameter(int number, int value) {
        parameters[number] = value;
    }

    /** Status byte as sent: 01 key (set by E1 or activation), 02 home network set, 04 connected, 08 AP not found, 10 wrong password. */
    public synchronized int getStatus() {
        return status();
    }

    /** Password the home network accepts (null = any); a wrong one gives WrongPassword. */
    public synchronized void setHomeNetworkPassword(String password) {
        acceptedPassword = password;
    }

    /** SSID of the only home network in reach (null = any); another one gives APNotFound. */
    public synchronized void setHomeNetworkSsid(String ssid) {
        acceptedSsid = ssid;
    }

    /** Address the controller gets from the home network by DHCP (default: its bind address). */
    public synchronized void setHomeNetworkIp(String ip) {
        dhcpIp = ip;
    }

    public synchronized int getPushAcks() {
        return pushAcks;
    }

    /** A slow link: the next {@code count} set-channels requests (E3) are lost, and answers leave {@code delayMs} late. */
    public synchronized void loseSetChannels(int count, int delayMs) {
        lostSetChannels = count;
        answerDelayMs = delayMs;
    }

    /** Whether outputs 0 and 1 were ever on at the same time (a blind's motor driven both ways). */
    public synchronized boolean wereBothOutputsOn() {
        return bothOutputsOn;
    }

    /** Changes a channel at the controller (e.g. an input) and pushes E6 to the phone that last talked to it. */
    public synchronized void setChannelValue(int number, int value) {
        channels[number] = value;
        log("channel " + number + " set to " + value + " at the controller");
        if (phone == null) {
            log("no phone to push to");
            return;
        }
        int id = nextPacketId();
        byte[] data = concat(replyHead(id), channelsData());
        sendCommand(phone, (byte) 0xE6, data, key);
        log("-> " + phone + " E6 push id " + id);
    }

    // ---- UDP ----

    private void udpLoop() {
        byte[] buf = new byte[2048];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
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

    private synchronized void handle(byte[] f, SocketAddress from) throws Exception {
        if (f.length < GateStandIn.HEADER + 2 || f[0] != (byte) 0xFE) {
            log("<- " + from + " not a frame (" + f.length + " bytes)");
            return;
        }
        int len = GateStandIn.le(f, 23, 2);
        if (f.length < GateStandIn.HEADER + len + 2
                || GateStandIn.crc16(f, 0, GateStandIn.HEADER + len) != GateStandIn.le(f, GateStandIn.HEADER + len, 2)) {
            log("<- " + from + " CRC or length error");
            return;
        }
        if (f[2] != GateStandIn.SENDER_ANDROID) {
            return;
        }
        byte[] payload = Arrays.copyOfRange(f, GateStandIn.HEADER, GateStandIn.HEADER + len);
        if (f[1] == TYPE_DEVICE_SETTINGS) {
            deviceSettings(payload, from);
        } else if (f[1] == TYPE_DATA) {
            directControl(payload, from);
        } else {
            log("<- " + from + " packet type " + f[1] + " ignored");
        }
    }

    // type 5: [requestType] then nothing (0), the phone certificate (1) or AES(settings key, inner) (2)
    private void deviceSettings(byte[] p, SocketAddress from) throws Exception {
        int requestType = p.length > 0 ? p[0] : -1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (requestType) {
            case 0: {
                log("<- " + from + " settings: status");
                head(out, 0);
                out.write(isConnected() ? homeIp : new byte[4], 0, 4);
                log("-> " + from + String.format(" settings status %02X", status()));
                break;
            }
            case 1: {
                X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(Arrays.copyOfRange(p, 1, p.length)));
                byte[] k = new byte[16];
                new SecureRandom().nextBytes(k);
                settingsKey = new SecretKeySpec(k, "AES");
                // [keyLen 2][key]: the app reverses the key bytes twice, so they go in their own order
                byte[] plain = new byte[2 + k.length];
                plain[0] = (byte) k.length;
                System.arraycopy(k, 0, plain, 2, k.length);
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
                byte[] block = rsa.doFinal(plain);
                log("<- " + from + " settings: connection request, phone certificate " + (p.length - 1) + " bytes");
                head(out, 1);
                out.write(block, 0, block.length);
                log("-> " + from + " settings session key (" + block.length + "-byte RSA block)");
                break;
            }
            case 2: {
                if (settingsKey == null) {
                    log("<- " + from + " settings: command without a session key: dropped");
                    return;
                }
                byte[] inner = GateStandIn.aes(Cipher.DECRYPT_MODE, settingsKey, Arrays.copyOfRange(p, 1, p.length));
                if (!innerCrcOk(inner)) {
                    log("<- " + from + " settings: inner CRC error: dropped");
                    return;
                }
                byte cmd = inner[0];
                byte[] d = commandData(inner);
                if (cmd == (byte) 0xF0) {
                    int pos = 0;
                    String ssid = new String(d, pos + 1, d[pos] & 0xFF, StandardCharsets.UTF_8);
                    pos += 1 + (d[pos] & 0xFF);
                    String pass = new String(d, pos + 1, d[pos] & 0xFF, StandardCharsets.UTF_8);
                    pos += 1 + (d[pos] & 0xFF);
                    byte[] ip = Arrays.copyOfRange(d, pos, pos + 4);
                    byte[] mask = Arrays.copyOfRange(d, pos + 4, pos + 8);
                    log("<- " + from + " settings F0: home network \"" + ssid + "\", ip " + ipString(ip) + ", mask " + ipString(mask));
                    setHome(ssid, pass, ip);
                } else if (cmd == (byte) 0xF1) {
                    byte[] code = Arrays.copyOfRange(d, 1, 1 + (d[0] & 0xFF));
                    activate(SystemData.bytesToHex(code));
                    log("<- " + from + " settings F1: activation code " + activationCode);
                } else {
                    log("<- " + from + String.format(" settings command %02X not handled", cmd & 0xFF));
                    return;
                }
                byte[] answer = new byte[5];
                answer[0] = (byte) status();
                System.arraycopy(isConnected() ? homeIp : new byte[4], 0, answer, 1, 4);
                head(out, 2);
                byte[] enc = GateStandIn.aes(Cipher.ENCRYPT_MODE, settingsKey, inner(cmd, answer));
                out.write(enc, 0, enc.length);
                log("-> " + from + String.format(" settings %02X answer, status %02X", cmd & 0xFF, status()));
                break;
            }
            default:
                log("<- " + from + " settings request type " + requestType + " not handled");
                return;
        }
        send(from, TYPE_DEVICE_SETTINGS, out.toByteArray());
    }

    // [requestType][hardware 4][firmware 4][status]
    private void head(ByteArrayOutputStream out, int requestType) {
        out.write(requestType);
        GateStandIn.writeLe(out, hardwareVersion, 4);
        GateStandIn.writeLe(out, FIRMWARE_VERSION, 4);
        out.write(status());
    }

    // type 4: inner in clear (free controller) or AES(system key, inner)
    private void directControl(byte[] p, SocketAddress from) throws Exception {
        SecretKey usedKey = null;
        byte[] inner = p;
        if (!looksLikeCommand(inner)) {
            if (key == null) {
                log("<- " + from + " encrypted command but no key set: dropped");
                return;
            }
            try {
                inner = GateStandIn.aes(Cipher.DECRYPT_MODE, key, p);
            } catch (Exception e) {
                log("<- " + from + " command not decryptable with the key: dropped");
                return;
            }
            if (!looksLikeCommand(inner)) {
                log("<- " + from + " command with a bad inner CRC: dropped");
                return;
            }
            usedKey = key;
        } else if (key != null && inner[0] != (byte) 0xE0) {
            log("<- " + from + String.format(" %02X in clear while a key is set: dropped", inner[0] & 0xFF));
            return;
        }
        phone = from;
        byte cmd = inner[0];
        byte[] d = commandData(inner);
        int requestId = GateStandIn.le(inner, inner.length - 4, 2);
        String addressedTo = d.length >= 6 ? macString(Arrays.copyOf(d, 6)) : "?";
        String head = "<- " + from + String.format(" %02X", cmd & 0xFF) + " id " + requestId + (usedKey != null ? " (encrypted)" : " (clear)")
                + (addressedTo.equals(macString()) ? "" : " addressed to " + addressedTo);
        byte[] answer;
        switch (cmd) {
            case (byte) 0xE0:
                log(head + " handshake");
                answer = concat(replyHead(requestId), versions());
                break;
            case (byte) 0xE1:
                if (d.length > 6) {
                    key = new SecretKeySpec(Arrays.copyOfRange(d, 26, 42), "AES");
                    log(head + " set key " + SystemData.bytesToHex(key.getEncoded()));
                    // a new key sent under the old one is answered under the new key, the one the
                    // phone's system now holds
                    if (usedKey != null) {
                        usedKey = key;
                    }
                } else {
                    key = null;
                    log(head + " remove key");
                }
                answer = concat(replyHead(requestId), versions());
                break;
            case (byte) 0xE2:
                log(head + " get channels");
                answer = concat(replyHead(requestId), channelsData());
                break;
            case (byte) 0xE3: {
                if (lostSetChannels > 0) {
                    lostSetChannels--;
                    log(head + " set channels: lost on the way");
                    return;
                }
                StringBuilder sb = new StringBuilder();
                int count = d[6] & 0xFF;
                for (int i = 0; i < count; i++) {
                    int n = d[7 + 3 * i];
                    int v = (short) GateStandIn.le(d, 8 + 3 * i, 2);
                    if (n == 1 || n == 0 && hardwareVersion != GATE100) {
                        channels[n] = v;
                        sb.append(" ").append(n).append("=").append(v);
                    } else {
                        sb.append(" ").append(n).append("=").append(v).append(" (not an output, ignored)");
                    }
                }
                bothOutputsOn |= channels[0] == 1 && channels[1] == 1;
                log(head + " set channels" + sb);
                answer = concat(replyHead(requestId), channelsData());
                break;
            }
            case (byte) 0xE4:
                log(head + " get parameters");
                answer = concat(replyHead(requestId), parametersData());
                break;
            case (byte) 0xE5: {
                StringBuilder sb = new StringBuilder();
                int count = d[6] & 0xFF;
                for (int i = 0; i < count; i++) {
                    int n = d[7 + 3 * i];
                    int v = (short) GateStandIn.le(d, 8 + 3 * i, 2);
                    if (n >= 0 && n < PARAMETERS) {
                        parameters[n] = v;
                        sb.append(" ").append(n).append("=").append(v);
                    } else {
                        sb.append(" ").append(n).append("=").append(v).append(" (unknown, ignored)");
                    }
                }
                log(head + " set parameters" + sb);
                answer = concat(replyHead(requestId), parametersData());
                break;
            }
            case (byte) 0xE6:
                pushAcks++;
                log(head + " push " + GateStandIn.le(d, 6, 2) + " acknowledged");
                return;
            case (byte) 0xE7: {
                int pos = 6;
                String ssid = new String(d, pos + 1, d[pos] & 0xFF, StandardCharsets.UTF_8);
                pos += 1 + (d[pos] & 0xFF);
                String pass = new String(d, pos + 1, d[pos] & 0xFF, StandardCharsets.UTF_8);
                log(head + " set home network \"" + ssid + "\"");
                setHome(ssid, pass, new byte[4]);
                answer = replyHead(requestId);
                break;
            }
            default:
                log(head + " not handled");
                return;
        }
        Thread.sleep(answerDelayMs);
        sendCommand(from, cmd, answer, usedKey);
        log("-> " + from + String.format(" %02X answer, status %02X", cmd & 0xFF, status()));
    }

    // [MAC 6][request packet id 2][status]
    private byte[] replyHead(int requestId) {
        byte[] b = new byte[9];
        System.arraycopy(mac, 0, b, 0, 6);
        b[6] = (byte) requestId;
        b[7] = (byte) (requestId >> 8);
        b[8] = (byte) status();
        return b;
    }

    private byte[] versions() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GateStandIn.writeLe(out, hardwareVersion, 4);
        GateStandIn.writeLe(out, FIRMWARE_VERSION, 4);
        return out.toByteArray();
    }

    // [count][number 1, value 2]*
    private byte[] channelsData() {
        return numbered(channels);
    }

    private byte[] parametersData() {
        return numbered(parameters);
    }

    private static byte[] numbered(int[] values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(values.length);
        for (int i = 0; i < values.length; i++) {
            out.write(i);
            GateStandIn.writeLe(out, values[i], 2);
        }
        return out.toByteArray();
    }

    private void sendCommand(SocketAddress to, byte cmd, byte[] data, SecretKey withKey) {
        try {
            byte[] inner = inner(cmd, data);
            send(to, TYPE_DATA, withKey == null ? inner : GateStandIn.aes(Cipher.ENCRYPT_MODE, withKey, inner));
        } catch (Exception e) {
            log("send failed: " + e);
        }
    }

    // [cmd][pktNum 2][pktCount 2][cmdLen 2][cmdData][time 8][packet id 2][CRC16 2]
    private byte[] inner(byte cmd, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cmd);
        GateStandIn.writeLe(out, 0, 2);
        GateStandIn.writeLe(out, 1, 2);
        GateStandIn.writeLe(out, data.length, 2);
        out.write(data, 0, data.length);
        GateStandIn.writeLe(out, System.currentTimeMillis(), 8);
        GateStandIn.writeLe(out, nextPacketId(), 2);
        byte[] b = out.toByteArray();
        GateStandIn.writeLe(out, GateStandIn.crc16(b, 0, b.length), 2);
        return out.toByteArray();
    }

    private void send(SocketAddress to, byte type, byte[] payload) throws Exception {
        byte[] f = GateStandIn.frame(type, SENDER_CONTROLLER, Arrays.copyOf(mac, 20), payload);
        udp.send(new DatagramPacket(f, f.length, to));
    }

    private static boolean looksLikeCommand(byte[] inner) {
        if (inner.length < 17 || (inner[0] & 0xF0) != 0xE0) {
            return false;
        }
        return 7 + GateStandIn.le(inner, 5, 2) + 12 == inner.length && innerCrcOk(inner);
    }

    private static boolean innerCrcOk(byte[] inner) {
        return inner.length > 2 && GateStandIn.crc16(inner, 0, inner.length - 2) == GateStandIn.le(inner, inner.length - 2, 2);
    }

    private static byte[] commandData(byte[] inner) {
        return Arrays.copyOfRange(inner, 7, 7 + GateStandIn.le(inner, 5, 2));
    }

    private int nextPacketId() {
        packetId = packetId == 65535 ? 0 : packetId + 1;
        return packetId;
    }

    // ---- state ----

    private int status() {
        // an activated controller has its system key too: the app shows it "activated"
        return (key != null || activated ? KEY_SET : 0) | (homeSsid != null ? HOME_SET | homeResult : 0);
    }

    private void setHome(String ssid, String pass, byte[] staticIp) {
        homeSsid = ssid;
        homePassword = pass;
        if (acceptedSsid != null && !acceptedSsid.equals(ssid)) {
            homeResult = AP_NOT_FOUND;
        } else if (acceptedPassword != null && !acceptedPassword.equals(pass)) {
            homeResult = WRONG_PASSWORD;
        } else {
            homeResult = CONNECTED;
        }
        boolean dhcp = Arrays.equals(staticIp, new byte[4]);
        homeIp = homeResult == CONNECTED ? (dhcp ? ipBytes(dhcpIp) : staticIp) : new byte[4];
        log("home network \"" + ssid + "\": " + homeStatusText());
    }

    private void activate(String code) {
        activated = true;
        activationCode = code;
    }

    // NotConnected | Connected-<ip> | WrongPassword | APNotFound, as the status page shows it
    private String homeStatusText() {
        if (homeSsid == null) {
            return "NotConnected";
        }
        switch (homeResult) {
            case CONNECTED:
                return "Connected-" + ipString(homeIp);
            case WRONG_PASSWORD:
                return "WrongPassword";
            case AP_NOT_FOUND:
                return "APNotFound";
            default:
                return "ConnectFailed";
        }
    }

    // ---- HTTP ----

    private void httpLoop() {
        while (running) {
            Socket s;
            try {
                s = http.accept();
            } catch (Exception e) {
                if (running) {
                    log("accept failed: " + e);
                }
                break;
            }
            try {
                serve(s);
            } catch (Exception e) {
                log("http error: " + e);
            } finally {
                try {
                    s.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // the app writes the request line without CRLF, so read until "HTTP/1.x" or a pause
    private void serve(Socket s) throws Exception {
        s.setSoTimeout(1000);
        InputStream in = s.getInputStream();
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (true) {
            String r = req.toString("UTF-8");
            if (r.contains("\r\n\r\n") || r.matches("(?s).*HTTP/1\\.\\d\\s*")) {
                break;
            }
            int n;
            try {
                n = in.read(buf);
            } catch (SocketTimeoutException e) {
                break;
            }
            if (n < 0) {
                break;
            }
            req.write(buf, 0, n);
        }
        String line = req.toString("UTF-8").split("\r?\n")[0].trim();
        String title;
        synchronized (this) {
            title = handleHttp(line, s.getRemoteSocketAddress());
        }
        String body;
        synchronized (this) {
            body = "<html><head><title>" + title + "</title></head><body><table>"
                    + "<tr><td><b>MAC:</b></td><td>" + macString() + "</td></tr>"
                    + "<tr><td><b>SSID:</b></td><td>" + (homeSsid == null ? "" : homeSsid) + "</td></tr>"
                    + "<tr><td><b>Status:</b></td><td>" + homeStatusText() + "</td></tr>"
                    + "<tr><td><b>Activated:</b></td><td>" + (activated ? "yes" : "no") + "</td></tr>"
                    + "</table></body></html>";
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        String response = "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + b.length
                + "\r\nConnection: close\r\n\r\n" + body;
        OutputStream out = s.getOutputStream();
        // one write, the app reads only what is available at once
        out.write(response.getBytes(StandardCharsets.UTF_8));
        out.flush();
        log("-> " + s.getRemoteSocketAddress() + " HTTP 200, status " + homeStatusText());
        s.shutdownOutput();
        try {
            while (in.read(buf) >= 0) {
                // wait for the app to close
            }
        } catch (Exception ignored) {
        }
    }

    private String handleHttp(String line, SocketAddress from) throws Exception {
        log("<- " + from + " HTTP " + line.replaceAll("pass=[^& ]*", "pass=***"));
        Map<String, String> q = new LinkedHashMap<>();
        String[] parts = line.split(" ");
        if (parts.length > 1 && parts[1].contains("?")) {
            for (String kv : parts[1].substring(parts[1].indexOf('?') + 1).split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                }
            }
        }
        if ("1".equals(q.get("save")) && "net".equals(q.get("page")) && q.containsKey("ssid")) {
            setHome(q.get("ssid"), q.getOrDefault("pass", ""), new byte[4]);
        } else if ("1".equals(q.get("save")) && "ware".equals(q.get("page")) && q.containsKey("activecode")) {
            activate(q.get("activecode"));
            log("activated with code " + activationCode);
        }
        return "Relay122";
    }

    // ---- helpers ----

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] hexToMac(String mac) {
        return SystemData.hexToBytes(mac.replace(":", "").replace("-", ""));
    }

    private String macString() {
        return macString(mac);
    }

    private static String macString(byte[] m) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m.length; i++) {
            sb.append(i > 0 ? ":" : "").append(String.format("%02x", m[i] & 0xFF));
        }
        return sb.toString();
    }

    private static byte[] ipBytes(String ip) {
        try {
            return InetAddress.getByName(ip).getAddress();
        } catch (Exception e) {
            return new byte[4];
        }
    }

    private static String ipString(byte[] ip) {
        return (ip[0] & 0xFF) + "." + (ip[1] & 0xFF) + "." + (ip[2] & 0xFF) + "." + (ip[3] & 0xFF);
    }

    private static void log(String line) {
        GateStandIn.log("[controller]", line);
    }
}
