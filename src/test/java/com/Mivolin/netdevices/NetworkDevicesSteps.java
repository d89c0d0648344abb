package com.Mivolin.netdevices;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.gui.R;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import standins.ControllerStandIn;

/**
 * Steps shared by the network-devices tests. The controller stand-in listens on a loopback
 * address, which the app's "network_device_ip" setting points at; the host's Wi-Fi scan finds its
 * access point STATION1M_5CCF7FA1B2C3 besides the home network "Home", and the host lets the app's
 * joins succeed.
 */
final class NetworkDevicesSteps {

    static final String ADDRESS = ControllerStandIn.DEFAULT_BIND;
    /** The broadcast address of the phone's Wi-Fi 127.0.0.1: a controller there answers a scan of the current Wi-Fi. */
    static final String BROADCAST = "127.0.0.255";
    static final String AP = "STATION1M_5CCF7FA1B2C3";
    static final String TITLE = "5CCF7FA1B2C3";
    /** Longest wait of a step: joins, answers awaited for up to 10 s, one retry. */
    static final long STEP_MS = 40000;

    private NetworkDevicesSteps() {
    }

    /** Starts a controller stand-in on this address; retries while another run holds it. */
    static ControllerStandIn startController(String address) throws Exception {
        return startController(address, ControllerStandIn.UDP_PORT);
    }

    /** As {@link #startController(String)}, its UDP on this port (HTTP on 80). */
    static ControllerStandIn startController(String address, int udpPort) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            ControllerStandIn controller = new ControllerStandIn(address, ControllerStandIn.DEFAULT_MAC, udpPort,
                    ControllerStandIn.HTTP_PORT);
            try {
                controller.start();
                return controller;
            } catch (BindException e) {
                controller.stop();
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(5000);
            }
        }
    }

    /**
     * Launches the app on Wi-Fi "Home" with the controller in reach, activates the phone (its
     * certificate gets the controller's session key) and logs in; waits until the system is
     * connected by the gate stand-in, so that the app's search for the gate, which shares the UDP
     * receiver with the network-devices screens, is over.
     */
    static Host loggedInAtHome(String address) throws Exception {
        Host host = Flows.launch();
        controllerInReach(host, address);
        Flows.activate(host);
        Flows.login(host, false);
        Flows.waitUntil(host, STEP_MS, App::isConnectedToSystemByGate, "connected by the gate");
        return host;
    }

    /** The host's part: the scan finds "Home" and the controller's access point, reached at this address. */
    static void controllerInReach(Host host, String address) {
        host.setScanResults(Arrays.asList("Home", AP));
        host.setNetworkDeviceIp(address);
    }

    /** Launches the app on Wi-Fi "Home" with the controller in reach and enters the demo. */
    static Host demo(String address) throws Exception {
        Host host = Flows.launch();
        controllerInReach(host, address);
        host.click("demo", 0);
        return host;
    }

    /**
     * From the main screen: once the (hidden) sliding menu holds its systems, opens it, taps Wi-Fi
     * controllers, then this select screen button.
     */
    static void open(Host host, String button) throws Exception {
        Flows.waitUntil(host, STEP_MS, () -> {
            ViewGroup systems = (ViewGroup) host.top().findViewById(R.id.sm_main_systems);
            return systems != null && systems.getChildCount() > 0;
        }, "the systems in the menu");
        host.click("ico_menu", 0);
        host.click("sm_main_network_devices_udp", 0);
        host.click(button, 0);
    }

    /** The summary of the first listed device, or "" while none is listed. */
    static String summary(Host host) {
        return Flows.shown(host, "network_devices_item_summary")
                ? ((TextView) host.find("network_devices_item_summary", 0)).getText().toString() : "";
    }

    /** Waits until the first listed device's summary starts with this text. */
    static void waitForSummary(Host host, String start) throws Exception {
        Flows.waitUntil(host, STEP_MS, () -> summary(host).startsWith(start) && !Flows.shown(host, "progress"),
                "a device \"" + start + "...\"");
    }

    /** Taps the first device's Home network, types the password into the dialog (SSID "Home" preselected) and sends. */
    static void sendHomeNetwork(Host host, String password) throws Exception {
        host.click("network_devices_but_master_network", 0);
        host.type("EditText", password);
        host.click("button1", 0);
    }

    /** Taps the first device's Activate (which must be enabled), types the code and taps Activate. */
    static void activate(Host host, String code) throws Exception {
        assertTrue(host.find("network_devices_but_activate", 0).isEnabled());
        host.click("network_devices_but_activate", 0);
        host.type("code", code);
        host.click("activate", 0);
    }

    /** The controller's own settings page sets its home network (a controller set up before). */
    static void homeNetworkSetAtController(String address, String ssid, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + address
                + "/?save=1&page=net&ssid=" + ssid + "&pass=" + password).openConnection();
        c.getResponseCode();
        c.disconnect();
    }
}
