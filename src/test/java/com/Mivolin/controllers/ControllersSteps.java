package com.Mivolin.controllers;

import android.view.ViewGroup;

import com.Mivolin.gui.R;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import java.net.BindException;
import java.util.Arrays;

import standins.ControllerStandIn;

/**
 * Steps shared by the direct-control tests. The controller stand-in listens on a loopback address
 * of its own (127.0.0.3, the network-devices tests use 127.0.0.2), which the app's
 * "network_device_ip" setting points at; the host's Wi-Fi scan finds its access point
 * STATION1M_5CCF7FA1B2C3 besides the home network, and the host lets the app's joins succeed.
 */
final class ControllersSteps {

    static final String ADDRESS = "127.0.0.3";
    static final String MAC = ControllerStandIn.DEFAULT_MAC;
    static final String AP = "STATION1M_5CCF7FA1B2C3";
    /** Longest wait of a step: a controller task is sent up to 3 times, 4 s apart. */
    static final long STEP_MS = 20000;

    private ControllersSteps() {
    }

    /** Starts a controller stand-in of this hardware version; retries while another run holds the address. */
    static ControllerStandIn startController(int hardwareVersion) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            ControllerStandIn controller = new ControllerStandIn(ADDRESS, MAC, ControllerStandIn.UDP_PORT,
                    ControllerStandIn.HTTP_PORT, hardwareVersion);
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

    /** Launches the app on Wi-Fi "Home" and opens the direct-control screen: demo, menu, Wi-Fi controllers, Direct control. */
    static Host openControllers() throws Exception {
        Host host = new Host();
        host.setNetwork("wifi", "Home", "127.0.0.1");
        host.setScanResults(Arrays.asList("Home", AP));
        host.setNetworkDeviceIp(ADDRESS);
        host.launch();
        host.click("demo", 0);
        Flows.waitUntil(host, STEP_MS, () -> {
            ViewGroup systems = (ViewGroup) host.top().findViewById(R.id.sm_main_systems);
            return systems != null && systems.getChildCount() == 2;
        }, "the demo systems in the menu");
        enterControllers(host);
        return host;
    }

    /** From the main screen: menu, Wi-Fi controllers, Direct control. */
    static void enterControllers(Host host) throws Exception {
        host.click("ico_menu", 0);
        host.click("sm_main_network_devices_udp", 0);
        host.click("but_network_devices_controllers", 0);
    }

    /** On the create screen: types the name and password and taps Create. */
    static void createSystem(Host host, String name, String password) throws Exception {
        host.type("et_controllers_direct_control_create_system_name", name);
        host.type("et_controllers_direct_control_create_system_password", password);
        host.click("controllers_direct_control_create_system_but_create", 0);
    }

    /** On the adding screen: waits for the free stand-in, adds it and waits for the system's list with it active. */
    static void addController(Host host) throws Exception {
        Flows.waitUntil(host, STEP_MS, () -> Flows.texts(host).contains(MAC), "the free controller");
        // a controller that holds a system's key hides its access point (set before the tap: the
        // app scans for the system's controllers as soon as the adding is done)
        host.setScanResults(Arrays.asList("Home", "[" + AP + "]"));
        host.click("controllers_direct_control_controllers_list_checking_but_action", 0);
        Flows.waitUntil(host, STEP_MS, () -> Flows.shown(host, "ib_settings_controllers_direct_control_controllers_list_item")
                && host.find("ib_settings_controllers_direct_control_controllers_list_item", 0).isEnabled(),
                "the system's controller, answering");
    }

    /** Opens the app, creates a system and adds the stand-in: ends on the system's list. */
    static Host systemWithController(String name, String password) throws Exception {
        Host host = openControllers();
        createSystem(host, name, password);
        addController(host);
        return host;
    }
}
