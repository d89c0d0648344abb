package com.Mivolin.netdevices;

import static com.Mivolin.netdevices.NetworkDevicesSteps.ADDRESS;
import static com.Mivolin.netdevices.NetworkDevicesSteps.STEP_MS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.Mivolin.gui.R;
import com.Mivolin.start.Host;
import com.Mivolin.testing.Flows;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standins.ControllerStandIn;

/**
 * What the network-devices screens do when a step cannot be done as asked: a code of the wrong
 * format, a controller that does not answer (at all, or not over UDP: the HTTP fallback), a home
 * network the controller cannot join (its status bits), a static address of the wrong format.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkDevicesFailuresTest {

    /** A loopback address where nothing answers. */
    private static final String SILENT = "127.0.0.9";

    private ControllerStandIn controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.stop();
        }
    }

    @Test
    public void codeOfWrongFormatIsRefusedWithItsMessage() throws Exception {
        controller = NetworkDevicesSteps.startController(ADDRESS);
        NetworkDevicesSteps.homeNetworkSetAtController(ADDRESS, "Home", "secret");
        Host host = NetworkDevicesSteps.openFromStart(ADDRESS, "but_network_devices_activation_html");
        NetworkDevicesSteps.waitForSummary(host, "Connected");

        NetworkDevicesSteps.activate(host, "0a1b2c3z");
        String message = host.top().getString(R.string.activationQRCodeFormatIncorrect);
        Flows.waitUntil(host, 5000, () -> message.equals(ShadowToast.getTextOfLatestToast()), "the message");
        assertFalse(controller.isActivated());
    }

    @Test
    public void controllerThatDoesNotAnswerFailsTheTaskWithItsMessage() throws Exception {
        Host host = NetworkDevicesSteps.openFromStart(SILENT, "but_network_devices_activation_html");
        NetworkDevicesSteps.waitForSummary(host, host.top().getString(R.string.NetDevices_Status_Undefined));

        NetworkDevicesSteps.sendHomeNetwork(host, "secret");
        String message = host.top().getString(R.string.NetDevices_Task_Failed);
        Flows.waitUntil(host, STEP_MS, () -> message.equals(ShadowToast.getTextOfLatestToast()), "the message");
    }

    @Test
    public void controllerThatDoesNotAnswerUdpIsServedOverHttp() throws Exception {
        controller = NetworkDevicesSteps.startController(ADDRESS, ControllerStandIn.UDP_PORT + 1);
        Host host = NetworkDevicesSteps.openFromStart(ADDRESS, "but_network_devices_activation_udp");
        host.click("but_network_devices_scan_controllers_wifi", 0);
        NetworkDevicesSteps.waitForSummary(host, host.top().getString(R.string.NetDevices_Status_NotConnected));

        NetworkDevicesSteps.sendHomeNetwork(host, "secret");
        NetworkDevicesSteps.waitForSummary(host, "Connected (" + ADDRESS + ")");
        assertEquals("Home", controller.getHomeSsid());
    }

    @Test
    public void wrongHomePasswordInTheStatusBitsShowsAsWrongPassword() throws Exception {
        controller = NetworkDevicesSteps.startController(ADDRESS);
        controller.setHomeNetworkPassword("secret");
        NetworkDevicesSteps.homeNetworkSetAtController(ADDRESS, "Home", "secrte");
        Host host = NetworkDevicesSteps.openFromStart(ADDRESS, "but_network_devices_activation_udp");
        host.click("but_network_devices_scan_controllers_wifi", 0);

        NetworkDevicesSteps.waitForSummary(host, host.top().getString(R.string.NetDevices_Status_WrongPassword));
        assertFalse(host.find("network_devices_but_activate", 0).isEnabled());
    }

    @Test
    public void staticAddressOfWrongFormatKeepsTheDialogWithItsMessage() throws Exception {
        controller = NetworkDevicesSteps.startController(ADDRESS);
        Host host = NetworkDevicesSteps.openFromStart(ADDRESS, "but_network_devices_activation_udp");
        host.click("but_network_devices_scan_controllers_wifi", 0);
        NetworkDevicesSteps.waitForSummary(host, host.top().getString(R.string.controllers_Status_DirectControl_home_network_undefined));

        host.click("network_devices_but_master_network", 0);
        host.type("EditText", "secret");
        host.click("CheckBox", 1);
        host.type("EditText#1", "192.168.1.");
        host.click("button1", 0);
        host.waitFor(500);

        String message = host.top().getString(R.string.netDevices_static_ip_format_incorrect);
        assertTrue(message.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Flows.shown(host, "button1"));
        assertNull(controller.getHomeSsid());
    }
}
