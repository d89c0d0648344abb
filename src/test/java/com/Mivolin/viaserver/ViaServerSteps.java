package com.Mivolin.viaserver;

import com.Mivolin.App;
import com.Mivolin.database.DBManager;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.RuntimeEnvironment;

import standins.ServerStandIn;
import standins.SystemData;

/**
 * Steps shared by the tests of the work through the server: the phone away from the home Wi-Fi
 * (on mobile data), activated and logged in as a new user, and the server stand-in with the
 * unpaid plan or, set by test code only, a paid one.
 */
public final class ViaServerSteps {

    private ViaServerSteps() {
    }

    /** The server stand-in whose tariff (83) allows remote control and monitoring. */
    public static class PaidServer extends ServerStandIn {
        public PaidServer(SystemData data) throws Exception {
            super(data);
        }

        @Override
        protected String tariffJson() {
            return super.tariffJson().replace("\"can_remote_control\":0", "\"can_remote_control\":1")
                    .replace("\"can_remote_monitor\":0", "\"can_remote_monitor\":1");
        }

        @Override
        protected String tariffName() {
            return "Paid";
        }
    }

    public static ServerStandIn startPaidServer() throws Exception {
        return Flows.startServer(new PaidServer(Flows.data()));
    }

    /**
     * On mobile data: launches and activates (the app asks whether to use mobile internet: yes);
     * ends on the login screen.
     */
    public static Host activateAway() throws Exception {
        Host host = new Host();
        host.setNetwork("mobile", "", "127.0.0.1");
        host.launch();
        host.click("in", 0);
        host.type("code", Flows.data().activationCodes.get(0));
        host.click("activate", 0);
        host.click("but_NoInetAtActivation_useMobileInet", 0);
        Flows.waitUntil(host, Flows.STEP_MS, () -> Flows.shown(host, "login") && Flows.shown(host, "remember"), "the login screen");
        return host;
    }

    /**
     * As activateAway, and logs in with the data file's user. The system's default connection then
     * goes through the server, as there is no Wi-Fi.
     */
    static Host loginAway() throws Exception {
        Host host = activateAway();
        Flows.login(host, false);
        return host;
    }

    /** As loginAway, and waits until the app is connected to the system through the server. */
    public static Host loginConnectedByServer() throws Exception {
        Host host = loginAway();
        Flows.waitUntil(host, Flows.STEP_MS, App::isConnectedToSystemByServer, "connected through the server");
        return host;
    }

    /** Taps the group of the shown system with this name (its arrow). */
    static void openGroup(Host host, String name) throws Exception {
        host.click("right", Flows.indexOfText(host, "nameGroup", name));
    }

    /** The system as the app has stored it. */
    static Configuration stored() {
        return new DBManager(RuntimeEnvironment.getApplication()).getConfigurations().get(0);
    }

    /** The data file with texts replaced (from, to, from, to...), written to a new folder with the CA files. */
    static SystemData dataWith(String... fromTo) throws Exception {
        Path dir = Files.createTempDirectory("server-data");
        Path data = Paths.get(SystemData.DEFAULT_PATH);
        for (String file : new String[]{"ca.crt.der", "ca.key.p8.der"}) {
            Files.copy(data.resolveSibling(file), dir.resolve(file));
        }
        String json = new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
        for (int i = 0; i < fromTo.length; i += 2) {
            if (!json.contains(fromTo[i])) {
                throw new AssertionError("not in the data file: " + fromTo[i]);
            }
            json = json.replace(fromTo[i], fromTo[i + 1]);
        }
        Files.write(dir.resolve("system.json"), json.getBytes(StandardCharsets.UTF_8));
        return new SystemData(dir.resolve("system.json").toString());
    }
}
