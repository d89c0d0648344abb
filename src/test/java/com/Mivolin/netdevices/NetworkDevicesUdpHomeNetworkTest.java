package com.Mivolin.netdevices;

import static com.Mivolin.netdevices.NetworkDevicesSteps.ADDRESS;
import static com.Mivolin.netdevices.NetworkDevicesSteps.BROADCAST;
import static com.Mivolin.netdevices.NetworkDevicesSteps.STEP_MS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Mivolin.gui.NetworkDevicesActivity_UdpSetHomeNetwork;
import com.Mivolin.gui.R;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.ControllerStandIn;
import standins.GateStandIn;
import standins.ServerStandIn;

/**
 * Network devices in the current Wi-Fi (job J18, NetworkDevicesActivity_UdpSetHomeNetwork): the
 * select screen's "Home network", a broadcast status request to a.b.c.255:7780 which the controller
 * stand-in on the broadcast address answers, then its home network and an activation code sent to
 * the address that answered.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkDevicesUdpHomeNetworkTest {

    private ServerStandIn server;
    private ControllerStandIn controller;
    private GateStandIn gate;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.stop();
        }
        if (gate != null) {
            gate.stop();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void broadcastFindsTheControllerThenHomeNetworkAndCodeGoToItsAddress() throws Exception {
        server = Flows.startServer();
        gate = new GateStandIn(Flows.data());
        gate.start();
        Host host = NetworkDevicesSteps.loggedInAtHome(ADDRESS);
        // plugged in now: on the broadcast address it would also take the app's search for the gate
        controller = NetworkDevicesSteps.startController(BROADCAST);
        NetworkDevicesSteps.open(host, "but_network_devices_set_home_network");
        assertTrue(host.top() instanceof NetworkDevicesActivity_UdpSetHomeNetwork);

        host.click("but_network_devices_scan_current_wifi", 0);
        NetworkDevicesSteps.waitForSummary(host, host.top().getString(R.string.controllers_Status_DirectControl_home_network_undefined));

        NetworkDevicesSteps.sendHomeNetwork(host, "secret");
        Flows.waitUntil(host, STEP_MS, controller::isConnected, "the controller on its home network");
        assertEquals("Home", controller.getHomeSsid());
        assertEquals("secret", controller.getHomePassword());

        host.click("but_network_devices_scan_current_wifi", 0);
        NetworkDevicesSteps.waitForSummary(host, "Connected (" + BROADCAST + ")");
        NetworkDevicesSteps.activate(host, "0a1b2c3d");
        Flows.waitUntil(host, STEP_MS, controller::isActivated, "the controller activated");
        assertEquals("0a1b2c3d", controller.getActivationCode().toLowerCase());
    }
}
