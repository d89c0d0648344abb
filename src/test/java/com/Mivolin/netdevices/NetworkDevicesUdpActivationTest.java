package com.Mivolin.netdevices;

import static com.Mivolin.netdevices.NetworkDevicesSteps.ADDRESS;
import static com.Mivolin.netdevices.NetworkDevicesSteps.STEP_MS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Mivolin.gui.NetworkDevicesActivity_UdpActivation;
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
 * Network devices over UDP in the controllers' own networks (job J18,
 * NetworkDevicesActivity_UdpActivation): the select screen's "Activation (UDP)", the scan (type 5
 * status), a static home network and an activation code, each sent under a session key the
 * controller gives for the phone's certificate (so the phone is activated and logged in first, at home with its gate).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkDevicesUdpActivationTest {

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
    public void scanThenStaticHomeNetworkAndCodeReachTheControllerInItsNetwork() throws Exception {
        server = Flows.startServer();
        controller = NetworkDevicesSteps.startController(ADDRESS);
        gate = new GateStandIn(Flows.data());
        gate.start();
        Host host = NetworkDevicesSteps.loggedInAtHome(ADDRESS);
        NetworkDevicesSteps.open(host, "but_network_devices_activation_udp");
        assertTrue(host.top() instanceof NetworkDevicesActivity_UdpActivation);

        host.click("but_network_devices_scan_controllers_wifi", 0);
        NetworkDevicesSteps.waitForSummary(host, host.top().getString(R.string.controllers_Status_DirectControl_home_network_undefined));

        host.click("network_devices_but_master_network", 0);
        host.type("EditText", "secret");
        host.click("CheckBox", 1);
        host.type("EditText#1", "192.168.1.50");
        host.type("EditText#2", "255.255.255.0");
        host.click("button1", 0);
        NetworkDevicesSteps.waitForSummary(host, "Connected (192.168.1.50)");
        assertEquals("Home", controller.getHomeSsid());
        assertEquals("secret", controller.getHomePassword());

        NetworkDevicesSteps.activate(host, "0a1b2c3d");
        String activated = " / " + host.top().getString(R.string.netDevices_activated);
        Flows.waitUntil(host, STEP_MS, () -> NetworkDevicesSteps.summary(host).endsWith(activated), "the controller shown activated");
        assertEquals("0a1b2c3d", controller.getActivationCode().toLowerCase());
    }
}
