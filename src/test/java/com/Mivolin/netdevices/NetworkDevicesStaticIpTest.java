/*
 * Scans for the controller over UDP and opens its home network dialog. It then ticks the second
 * check box and types a static address with only three parts into the second field. After OK, the
 * latest toast must be the format message, the dialog's button1 must still be shown, and the
 * controller must have no home SSID.
 */
package com.Mivolin.netdevices;

import static com.Mivolin.netdevices.NetworkDevicesSteps.ADDRESS;
import static org.junit.Assert.assertEquals;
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
 * Network devices over UDP (job J18): a static home address of the wrong format (Constants
 * pattern) keeps the home network dialog open with its message; nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkDevicesStaticIpTest {

    /**
     * Stopped in tearDown; null if startController threw.
     */
    private ControllerStandIn controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.stop();
        }
    }

    @Test
    public void staticAddressOfWrongFormatKeepsTheDialogWithItsMessage() throws Exception {
        controller = NetworkDevicesSteps.startController(ADDRESS);
        Host host = NetworkDevicesSteps.demo(ADDRESS);
        NetworkDevicesSteps.open(host, "but_network_devices_activation_udp");
        host.click("but_network_devices_scan_controllers_wifi", 0);
        // The device is listed with its home network undefined before the dialog is opened.
        NetworkDevicesSteps.waitForSummary(host, host.top().getString(R.string.controllers_Status_DirectControl_home_network_undefined));

        host.click("network_devices_but_master_network", 0);
        host.type("EditText", "secret");
        // Ticks the second check box before the static address goes into the second field.
        host.click("CheckBox", 1);
        // "192.168.1." has three parts and a trailing dot, so it does not match the address
        // format.
        host.type("EditText#1", "192.168.1.");
        host.click("button1", 0);
        // Gives the toast time to appear.
        host.waitFor(500);

        assertEquals(host.top().getString(R.string.netDevices_static_ip_format_incorrect), ShadowToast.getTextOfLatestToast());
        // The dialog stays open.
        assertTrue(Flows.shown(host, "button1"));
        // A null SSID shows that nothing reached the controller.
        assertNull(controller.getHomeSsid());
    }
}
