// Stand-in data: the user, activation codes and a system (channels, commands, groups, messages)
// that the stand-in server and gate serve, read from stubs/data/system.json; not real data.
package standins;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class SystemData {

    public static final String DEFAULT_PATH = "stubs/data/system.json";

    public static class Channel {
        public int id;
        public String name;
        public int type;
        public int kind;
        public boolean visible;
        public boolean impulse;
        public int min;
        public int max;
        public int step;
        public int initial;
        public int signs;
        public String measure;
        public String image;
        public int state;
        public int permission;
        int value;
    }

    public static class Command {
        public int channel;
        public String name;
        public int code;
        public int value;
    }

    public static class Group {
        public String name;
        public String image;
        public List<Integer> channels = new ArrayList<>();
    }

    public static class Message {
        public int id;
        public String text;
    }

    /** Folder of the data file; the stand-ins read the CA files (ca.crt.der, ca.key.p8.der) from it. */
    public final String dataDir;
    public final String login;
    public final String password;
    public final List<String> activationCodes = new ArrayList<>();
    /** Gate ID as the app holds it after reading the configuration (SystemChannel.getGateID()). */
    public final byte[] gateId;
    public final int version;
    public final String name;
    public final int protocol;
    public final String image;
    public final List<Channel> channels = new ArrayList<>();
    public final List<Command> commands = new ArrayList<>();
    public final List<Group> groups = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();

    public SystemData() throws Exception {
        this(DEFAULT_PATH);
    }

    public SystemData(String path) throws Exception {
        JSONObject root = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        java.nio.file.Path parent = Paths.get(path).toAbsolutePath().getParent();
        dataDir = parent == null ? "." : parent.toString();
        JSONObject user = root.getJSONObject("user");
        login = user.getString("login");
        password = user.getString("password");
        JSONArray codes = root.getJSONArray("activation_codes");
        for (int i = 0; i < codes.length(); i++) {
            activationCodes.add(codes.getString(i));
        }
        JSONObject sys = root.getJSONObject("system");
        gateId = hexToBytes(sys.getString("gate_id"));
        version = sys.getInt("version");
        name = sys.getString("name");
        protocol = sys.optInt("protocol", 1);
        image = sys.optString("image", "");
        JSONArray chs = sys.getJSONArray("channels");
        for (int i = 0; i < chs.length(); i++) {
            JSONObject o = chs.getJSONObject(i);
            Channel c = new Channel();
            c.id = o.getInt("id");
            c.name = o.getString("name");
            c.type = o.getInt("type");
            c.kind = o.optInt("kind", 0);
            c.visible = o.optBoolean("visible", true);
            c.impulse = o.optBoolean("impulse", false);
            c.min = o.optInt("min", 0);
            c.max = o.optInt("max", 1);
            c.step = o.optInt("step", 1);
            // "initial" is the configuration's current-value field (the analog offset), not the live value
            c.initial = o.optInt("initial", 0);
            c.value = o.optInt("value", 0);
            c.signs = o.optInt("signs", 1);
            c.measure = o.optString("measure", "");
            c.image = o.optString("image", "");
            c.state = o.optInt("state", 0xB0);
            c.permission = o.optInt("permission", 3);
            channels.add(c);
        }
        JSONArray cmds = sys.optJSONArray("commands");
        for (int i = 0; cmds != null && i < cmds.length(); i++) {
            JSONObject o = cmds.getJSONObject(i);
            Command c = new Command();
            c.channel = o.getInt("channel");
            c.name = o.getString("name");
            c.code = o.getInt("code");
            c.value = o.getInt("value");
            commands.add(c);
        }
        JSONArray grs = sys.optJSONArray("groups");
        for (int i = 0; grs != null && i < grs.length(); i++) {
            JSONObject o = grs.getJSONObject(i);
            Group g = new Group();
            g.name = o.getString("name");
            g.image = o.optString("image", "");
            JSONArray ids = o.getJSONArray("channels");
            for (int j = 0; j < ids.length(); j++) {
                g.channels.add(ids.getInt(j));
            }
            groups.add(g);
        }
        JSONArray msgs = sys.optJSONArray("messages");
        for (int i = 0; msgs != null && i < msgs.length(); i++) {
            JSONObject o = msgs.getJSONObject(i);
            Message m = new Message();
            m.id = o.getInt("id");
            m.text = o.getString("text");
            messages.add(m);
        }
    }

    public String gateIdHex() {
        return bytesToHex(gateId);
    }

    public Channel channel(int id) {
        for (Channel c : channels) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    /** Channels with kind 6, in file order: the first is the armed state, the second the alarm. */
    public List<Channel> securityChannels() {
        List<Channel> list = new ArrayList<>();
        for (Channel c : channels) {
            if (c.kind == 6) {
                list.add(c);
            }
        }
        return Collections.unmodifiableList(list);
    }

    public synchronized int getValue(int id) {
        return channel(id).value;
    }

    public synchronized void setValue(int id, int value) {
        channel(id).value = value;
    }

    public synchronized int getState(int id) {
        return channel(id).state;
    }

    public synchronized void setState(int id, int state) {
        channel(id).state = state;
    }

    /** 20-byte channel idHash of the configuration: SHA-1 of the gate ID and the channel ID. */
    public byte[] idHash(Channel c) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(gateId);
            md.update(new byte[]{(byte) c.id, (byte) (c.id >> 8)});
            return md.digest();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The configuration as ConfigurationManager/ConfigurationV1 read it: byte 1, then system, channels,
     * commands, groups and messages; numbers little-endian, strings and the gate ID byte-reversed.
     */
    public synchronized byte[] configuration() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(reverse(gateId), 0, 20);
        le(out, version, 2);
        str(out, name, 1);
        out.write(protocol);
        str(out, image, 2);

        le(out, channels.size(), 2);
        for (Channel c : channels) {
            out.write(idHash(c), 0, 20);
            le(out, c.id, 2);
            str(out, c.name, 1);
            out.write((c.type << 2) | (c.impulse ? 0x02 : 0) | (c.visible ? 0x01 : 0));
            out.write(c.kind);
            le(out, c.min, 4);
            le(out, c.max, 4);
            le(out, c.step, 4);
            le(out, c.initial, 4);
            le(out, c.signs, 2);
            str(out, c.measure, 1);
            str(out, c.image, 2);
        }

        le(out, commands.size(), 4);
        for (Command c : commands) {
            le(out, c.channel, 2);
            str(out, c.name, 1);
            le(out, c.code, 4);
            le(out, c.value, 4);
        }

        out.write(groups.size());
        for (Group g : groups) {
            out.write(0);
            str(out, g.name, 1);
            str(out, g.image, 2);
            le(out, g.channels.size(), 2);
            for (int id : g.channels) {
                le(out, id, 2);
            }
        }

        out.write(messages.size());
        for (Message m : messages) {
            le(out, m.id, 2);
            str(out, m.text, 2);
        }
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, long v, int n) {
        for (int i = 0; i < n; i++) {
            out.write((int) (v >> (8 * i)) & 0xFF);
        }
    }

    private static void str(ByteArrayOutputStream out, String s, int lenBytes) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        le(out, b.length, lenBytes);
        out.write(reverse(b), 0, b.length);
    }

    public static byte[] reverse(byte[] a) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = a[a.length - 1 - i];
        }
        return r;
    }

    public static byte[] hexToBytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    public static String bytesToHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xFF));
        }
        return sb.toString();
    }

    /** Reads standard input until it ends, one command a line split in words; a line the command refuses prints the usage. */
    static void readCommands(String usage, Consumer<String[]> command) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                command.accept(line.trim().split("\\s+"));
            } catch (RuntimeException e) {
                System.out.println("commands: " + usage);
            }
        }
    }
}
