package com.Mivolin.testing;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Mivolin.gui.R;
import com.Mivolin.start.Host;

import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

import standins.ServerStandIn;
import standins.SystemData;

/**
 * Steps shared by the tests that need the app activated and logged in against the server
 * stand-in. Each step drives the app's own screens through {@link Host}, as a user would, and
 * waits (bounded) for the app's own threads. Call from a {@code @RunWith(RobolectricTestRunner.class)}
 * test:
 * <pre>
 *   ServerStandIn server = Flows.startServer();      // loopback TCP 7778 + HTTP 80, stubs/data/system.json
 *   try {
 *       Host host = Flows.launch();                 // Wi-Fi "Home", 127.0.0.1; the start screen
 *       Flows.activate(host);                       // start "in", a data file code, "activate": on the login screen
 *       Flows.login(host, false);                   // the data file's user: the system's groups are shown
 *       ...
 *   } finally {
 *       server.stop();
 *   }
 * </pre>
 * {@code Flows.startServer(new PaidServer())} starts a subclass instead (e.g. one overriding
 * tariffJson()). {@link #waitUntil} and {@link #shown} help to wait for a screen.
 */
public final class Flows {

    /** Longest wait of a step: the app retries its server connection every 15 s. */
    public static final long STEP_MS = 60000;

    private Flows() {
    }

    /** The data file the stand-ins serve (stubs/data/system.json). */
    public static SystemData data() throws Exception {
        return new SystemData(SystemData.DEFAULT_PATH);
    }

    /** Starts the server stand-in on 127.0.0.1 with the data file. */
    public static ServerStandIn startServer() throws Exception {
        return startServer(new ServerStandIn(data()));
    }

    /**
     * Starts this server stand-in; while another run holds its ports, retries every 5 s for up to
     * 3 minutes.
     */
    public static ServerStandIn startServer(ServerStandIn server) throws Exception {
        long end = System.currentTimeMillis() + 180000;
        while (true) {
            try {
                server.start();
                return server;
            } catch (BindException e) {
                server.stop();
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(5000);
            }
        }
    }

    /** Sets Wi-Fi "Home" with address 127.0.0.1 and launches the app: the start screen. */
    public static Host launch() throws Exception {
        Host host = new Host();
        host.setNetwork("wifi", "Home", "127.0.0.1");
        host.launch();
        return host;
    }

    /** Activates with the data file's first code: start "in", type it, "activate"; ends on the login screen. */
    public static void activate(Host host) throws Exception {
        activate(host, data().activationCodes.get(0));
    }

    /** As {@link #activate(Host)} with this code. */
    public static void activate(Host host, String code) throws Exception {
        host.click("in", 0);
        host.type("code", code);
        host.click("activate", 0);
        waitUntil(host, STEP_MS, () -> shown(host, "login") && shown(host, "remember"), "the login screen");
    }

    /**
     * Logs in on the login screen with the data file's user (ticking "remember" if asked) and waits
     * until the configuration is loaded and the system is shown (its first group's name visible).
     */
    public static void login(Host host, boolean remember) throws Exception {
        SystemData data = data();
        host.type("login", data.login);
        host.type("pass", data.password);
        if (remember) {
            host.click("remember", 0);
        }
        host.click("in", 0);
        String group = data.groups.get(0).name;
        waitUntil(host, STEP_MS, () -> texts(host).contains(group), "the system's groups");
    }

    /**
     * Waits until the server work that follows a login (downloads, the first periodic round, which
     * ends with 0x49) is over: 0x49 received and then 6 s without a request.
     */
    public static void waitServerQuiet(Host host, ServerStandIn server) throws Exception {
        waitServerQuiet(host, server, 6000);
    }

    /** As {@link #waitServerQuiet(Host, ServerStandIn)}, with this long a time without a request. */
    public static void waitServerQuiet(Host host, ServerStandIn server, long quietMs) throws Exception {
        waitUntil(host, STEP_MS, () -> {
            int n = server.getCommands().size();
            host.waitFor(quietMs);
            return server.getCommands().contains(0x49) && server.getCommands().size() == n;
        }, "the server work after the login done");
    }

    /** Opens the side menu and, unless this item of the system shows already, the system's items. */
    public static void menuSystemItem(Host host, String idName) throws Exception {
        host.click("ico_menu", 0);
        // a configuration the app loads again (as after the tariff answer) fills the menu anew
        waitUntil(host, STEP_MS, () -> shown(host, idName) || shown(host, "sm_item_mainLayout"), "the system in the menu");
        if (!shown(host, idName)) {
            host.click("sm_item_mainLayout", 0);
        }
    }

    /** Opens the system's items in the side menu and taps its connection item, which reads this label. */
    public static void menuConnection(Host host, String label) throws Exception {
        menuSystemItem(host, "sm_main_system_connection");
        View item = host.find("sm_main_system_connection", 0);
        assertEquals(label, ((TextView) item.findViewById(R.id.sm_item_title)).getText().toString());
        host.click("sm_main_system_connection", 0);
    }

    /** The n (for Host.find/click) of the visible view with this id name that shows this text. */
    public static int indexOfText(Host host, String idName, String text) {
        for (int n = 0; ; n++) {
            View v = host.find(idName, n);
            if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) {
                return n;
            }
        }
    }

    /** Lets the app run until the condition holds; fails after ms with what the screen shows. */
    public static void waitUntil(Host host, long ms, Condition condition, String what) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not shown within " + ms + " ms: " + what + "; on screen: " + texts(host));
            }
            host.waitFor(100);
        }
    }

    /** Whether a view with this id name is visible. */
    public static boolean shown(Host host, String idName) {
        try {
            host.find(idName, 0);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Texts of the visible text views, dialog last. */
    public static List<String> texts(Host host) {
        List<String> texts = new ArrayList<>();
        for (View root : host.roots()) {
            collect(root, texts);
        }
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString().trim());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    /** A condition checked on the test's thread while the app runs. */
    public interface Condition {
        boolean holds() throws Exception;
    }
}
